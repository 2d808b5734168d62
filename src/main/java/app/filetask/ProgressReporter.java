/*
 * Turns progress within one file into an overall percentage: with offset 300, total 1000 and
 * progress 350, report publishes the file index and 65.
 */
package app.filetask;

public class ProgressReporter implements ProgressCallback {
    public final double offset;
    public final double total;
    public final FileCopyTask task;
    public final int index;

    public ProgressReporter(FileCopyTask task, double offset, double total, int index) {
        this.task = task;
        this.offset = offset;
        this.total = total;
        this.index = index;
    }

    public void report(double progress) {
        FileCopyTask.publish(task, new Integer[]{index, (int) (100 * (progress + offset) / total)});
    }
}
