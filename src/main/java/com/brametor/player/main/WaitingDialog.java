/*
 * Shows an indeterminate progress dialog, then checks the given CompletionChecker every 100 ms on
 * a thread that the constructor starts. It dismisses the dialog once the check returns true or the
 * thread sees an interrupt.
 */
package com.brametor.player.main;

import android.app.ProgressDialog;

public class WaitingDialog extends Thread {
	
	public interface CompletionChecker {
		public boolean checkCompletion();
	}
	
	private ProgressDialog dialog = null;
	private CompletionChecker completionChecker = null;
	
	public WaitingDialog(final String title, final String message, final CompletionChecker completionChecker) {
		dialog = ProgressDialog.show(AppGlobal.mainActivity, title, message, true);
		this.completionChecker = completionChecker;
		start();
	}
	
	// Polls the checker until it reports completion, then dismisses the progress dialog.
	@Override
	public void run() {
		while (interrupted() == false && completionChecker.checkCompletion() == false) {
			// An interrupt that lands during sleep is swallowed here, so the loop keeps polling.
			try { sleep(100); } catch (InterruptedException e) { }
		}
		dialog.dismiss();
	}
	
}
