/*
 * Turns ftp4j transfer callbacks into percentage updates for one item of a CopyMoveTask through
 * forwardProgress. The other callbacks do nothing.
 */
package app.filebrowser;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

/**
 * listener to show progress for a task
 */
public class ProgressUpdater implements FTPDataTransferListener {
	public final int index;
	public final double total;
	public final CopyMoveTask task;

	public ProgressUpdater(CopyMoveTask task, double total, int index) {
		this.task = task;
		this.total = total;
		this.index = index;
	}

	@Override
	public void transferred(int p) {
		// p adds to the shared done count. For example, done 1500 of total 3000 sends index with
		// 50.
		double prc = (task.done += p);
		CopyMoveTask.forwardProgress(task,
				new Integer[] { index, (int) (prc * 100 / total) });
	}

	@Override
	public void started() {
	}

	@Override
	public void completed() {
	}

	@Override
	public void aborted() {
	}

	@Override
	public void failed() {
	}
}
