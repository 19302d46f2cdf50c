/*
 * onPostExecute is posted to the main Looper from a finally block, so it runs even when
 * doInBackground throws, though the exception still ends the worker thread. onPreExecute runs on
 * the thread that calls execute, so execute must be called on the main thread. Each call starts a
 * new thread, and nothing in this class ever calls onCancel.
 */
package task;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on a worker thread between onPreExecute and onPostExecute, which both run on
 * the main thread. The base onPostExecute ends in onComplete.
 */
public abstract class BackgroundTask {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void execute() {
		onPreExecute();
		new Thread() {
			@Override
			public void run() {
				try {
					doInBackground();
				} finally {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							onPostExecute();
						}
					});
				}
			}
		}.start();
	}

	protected void onPreExecute() {
	}

	protected abstract void doInBackground();

	protected void onPostExecute() {
		onComplete();
	}

	protected void onComplete() {
	}

	protected void onCancel() {
	}
}
