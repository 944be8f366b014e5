package com.pelmevio.ui.screens;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelmevio.R;

/**
 * Shows the shared toast layout with an image chosen by the method.
 */
public class ToastMessage {

	/**
	 * The gravity argument is not applied. A non-null group only supplies layout parameters; the
	 * layout is not attached to it, so the toast gets its own view.
	 */
	public static void displayToastFromResource(Context c, int duration, int gravity, ViewGroup group) {
	    LayoutInflater inflater = LayoutInflater.from(c);
	    View view = inflater.inflate(R.layout.toast_layout , group, false);
	    ImageView imageView = (ImageView)view.findViewById(R.id.toast_image);
	    imageView.setImageResource(R.drawable.toast_message); 
	    Toast toast = new Toast(c);
	    toast.setDuration(duration);
	    toast.setView(view);
	    toast.show();
	} 

	public static void displayNegativeToastFromResource(Context c, int duration, int gravity, ViewGroup group) {
	    LayoutInflater inflater = LayoutInflater.from(c);
	    View view = inflater.inflate(R.layout.toast_layout , group, false);
	    ImageView imageView = (ImageView)view.findViewById(R.id.toast_image);
	    imageView.setImageResource(R.drawable.not_sent); 
	    Toast toast = new Toast(c);
	    toast.setDuration(duration);
	    toast.setView(view);
	    toast.show();
	} 
}
