/*
 * Collects a finger-drawn signature and writes it as a PNG named by the file_name extra under
 * GTConstants.sendfileFolder. GTConstants.isSignature reports the outcome: it is cleared on entry
 * and on cancel, and set only after the file has been written. The nested view gathers every touch
 * into one Path, which is used both to draw the screen and to build the saved bitmap.
 */
package com.pelmevio.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelmevio.R;
import com.pelmevio.util.GTConstants;

import java.io.FileOutputStream;

//*************************** Signature Screen ****************************
// Takes the finger's strokes and saves them as a PNG under the given file name in GT/s
public class SignatureScreen extends Activity {

	String fileName = "";
	SignatureView signatureView;

	// ***************************** onCreate *****************************
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signaturescreen);
		// Cleared here so that leaving by the back key, without saving, also reads as no
		// signature.
		GTConstants.isSignature = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			fileName = extras.getString("file_name", "");

		signatureView = new SignatureView(this);
		((LinearLayout) findViewById(R.id.linearLayout1)).addView(signatureView,
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		findViewById(R.id.capture_signature).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty path means nothing was drawn, so no file is written.
				if (signatureView.path.isEmpty()) {
					Toast.makeText(SignatureScreen.this, "Please sign first", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					FileOutputStream out = new FileOutputStream(GTConstants.sendfileFolder + fileName);
					// PNG is lossless, so the quality value 90 has no effect.
					signatureView.getBitmap().compress(Bitmap.CompressFormat.PNG, 90, out);
					out.close();
					GTConstants.isSignature = true;
					finish();
				} catch (Exception e) {
					Toast.makeText(SignatureScreen.this, "Error: " + e, Toast.LENGTH_SHORT).show();
				}
			}
		});
		findViewById(R.id.clear_signature).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signatureView.clear();
			}
		});
		findViewById(R.id.cancel_signature).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GTConstants.isSignature = false;
				finish();
			}
		});
	}

	// ***************************** SignatureView *****************************
	// Draws the strokes as one path, black on white
	static class SignatureView extends View {
		Path path = new Path();
		Paint paint = new Paint();

		SignatureView(Context ctx) {
			super(ctx);
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5f);
			setBackgroundColor(Color.WHITE);
		}

		void clear() {
			path.reset();
			invalidate();
		}

		Bitmap getBitmap() {
			// The bitmap takes the view's current size. The max with 1 keeps createBitmap from
			// rejecting a 0 by 0 view that has not been laid out yet.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// A new ARGB_8888 bitmap is transparent and the view's background is not copied, so
			// white is filled in first.
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			return bitmap;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// DOWN starts a new stroke at the finger, with no line from the last point. MOVE and
			// UP extend the stroke. Returning true keeps the rest of the gesture's events coming
			// to this view.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				path.moveTo(event.getX(), event.getY());
			else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP)
				path.lineTo(event.getX(), event.getY());
			invalidate();
			return true;
		}
	}
}
