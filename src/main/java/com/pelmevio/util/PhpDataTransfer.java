/*
 * Runs as an AsyncTask whose background step ignores its parameters and returns an empty string.
 */
package com.pelmevio.util;

import android.os.AsyncTask;

public class PhpDataTransfer extends AsyncTask<String, Object, String> {

	@Override
	protected String doInBackground(String... params) {
		return "";
	}



}
