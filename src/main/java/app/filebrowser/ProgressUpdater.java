package app.filebrowser;

import c.a.a.Yi5D;

/**
 * listener to show progress for a task
 */
public class ProgressUpdater implements Yi5D {
	public final int index;
	public final double total;
	public final TransferTask task;

	public ProgressUpdater(TransferTask task, double total, int index) {
		this.task = task;
		this.total = total;
		this.index = index;
	}

	@Override
	public void RWE(int p) {
		// Adds p to task.done, then reports the percentage. With done 250 and total 1000 it
		// reports 25.
		double prc = (task.done += p);
		TransferTask.reportProgress(task,
				new Integer[] { index, (int) (prc * 100 / total) });
	}

	@Override
	public void Jxy() {
	}

	@Override
	public void OkQ() {
	}

	@Override
	public void V5q() {
	}

	@Override
	public void spr() {
	}
}
