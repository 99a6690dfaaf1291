/*
 * Base task with no parameters, progress or result; subclasses override doInBackground and
 * onPostExecute, and startTask runs them on the shared thread pool from Honeycomb on, otherwise
 * through execute.
 */
package fr.bramerel.zebra.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public class APAsyncTask extends AsyncTask<Void, Void, Void> {
	
	@SuppressLint("NewApi")
	public void startTask()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			execute();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}
	
	@Override protected void onPostExecute(final Void unused)
	{
	}
}
