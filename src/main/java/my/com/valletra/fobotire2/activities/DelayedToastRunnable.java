/*
 * Posted on the UI thread by DeleteResultListener.onProgress. It reloads the car list, and
 * ErrorToastCallback finishes the flow once loading is done.
 */
package my.com.valletra.fobotire2.activities;

import app.document.DocumentHelper;

class DelayedToastRunnable implements Runnable {
	final DeleteResultListener deleteResultListener;

	DelayedToastRunnable(DeleteResultListener deleteResultListener) {
		this.deleteResultListener = deleteResultListener;
	}

	@Override
	public void run() {
		// reload car list
		DocumentHelper.getInCarList(new ErrorToastCallback(this));
	}
}
