package com.cyrevik.samir_albashiri;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread; the callback gets true when every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// With no paths the result stays true.
		boolean success = true;
		for (String path : paths) {
			// &= does not short-circuit: every path is still tried after a failure, and one false
			// makes the result false.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onDeleted(success);
		}
	}
}
