/*
 * Checks the signature capture screen. setUp points the send folder at GT/s under external
 * storage, sets isSignature and opens the screen with a file name. Strokes are drawn by
 * dispatching touch events to the first child of the pad layout. A save writes a PNG with that
 * name into the folder, while an empty pad, a cleared pad or a cancel saves nothing. tearDown
 * restores the folder so later tests see the value they started with.
 */
package com.pelmevio.ui.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.pelmevio.R;
import com.pelmevio.util.GTConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SignatureScreenTest {

	static final String NAME = "4711_171226_101309_518.png";
	String sendFolder;
	SignatureScreen screen;
	View pad;

	@Before
	public void setUp() {
		sendFolder = GTConstants.sendfileFolder;
		GTConstants.sendfileFolder = Environment.getExternalStorageDirectory() + "/GT/s/";
		new File(GTConstants.sendfileFolder).mkdirs();
		// Set true so the tests can see the screen clear it on open and set it again only on a
		// save.
		GTConstants.isSignature = true;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignatureScreen.class).putExtra("file_name", NAME);
		screen = Robolectric.buildActivity(SignatureScreen.class, intent).setup().get();
		pad = ((LinearLayout) screen.findViewById(R.id.linearLayout1)).getChildAt(0);
	}

	@After
	public void tearDown() {
		GTConstants.sendfileFolder = sendFolder;
	}

	// One stroke of the finger through the points x0,y0,x1,y1,...
	void stroke(float... xy) {
		for (int i = 0; i < xy.length; i += 2) {
			// The first point is the down event, the last is the up, and the rest are moves. Event
			// times grow by 10 ms per array index. With a single point, only the down event is
			// sent, because the first test wins.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			pad.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, xy[i], xy[i + 1], 0));
		}
	}

	@Test
	public void strokesAreSavedAsPngInSendFolder() throws Exception {
		assertFalse(GTConstants.isSignature);
		stroke(10, 10, 60, 80, 150, 40);
		screen.findViewById(R.id.capture_signature).performClick();

		assertTrue(GTConstants.isSignature);
		assertTrue(screen.isFinishing());
		File png = new File(GTConstants.sendfileFolder + NAME);
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'},
				Arrays.copyOf(Files.readAllBytes(png.toPath()), 8));
		// A PNG that a plain image reader opens, of the drawing view's size
		BufferedImage image = ImageIO.read(png);
		// Image size equals the pad's laid-out width and height, so the whole drawing view is
		// captured.
		assertEquals(pad.getWidth(), image.getWidth());
		assertEquals(pad.getHeight(), image.getHeight());
	}

	@Test
	public void nothingIsSavedUnsignedClearedOrCancelled() {
		// Capture on an empty pad and capture after clear each toast Please sign first, so two
		// toasts in all, and the screen stays open.
		screen.findViewById(R.id.capture_signature).performClick();
		stroke(10, 10, 90, 90);
		screen.findViewById(R.id.clear_signature).performClick();
		screen.findViewById(R.id.capture_signature).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Please sign first", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		stroke(10, 10, 90, 90);
		// Cancel after signing finishes the screen without a file and leaves isSignature false.
		screen.findViewById(R.id.cancel_signature).performClick();
		assertTrue(screen.isFinishing());
		assertFalse(GTConstants.isSignature);
		assertFalse(new File(GTConstants.sendfileFolder + NAME).exists());
	}
}
