/*
 * Forwards each download-task event from the Aria scheduler to the matching package-private
 * handler on MainActivity. setListener must run first, because every callback dereferences the
 * activity it stores. For a failure, the exception is dropped and only the task reaches taskFail.
 * The resume, stop and cancel events reach handlers that do nothing.
 */
package frontier.sonoswebs.Activity;

import com.arialyy.aria.core.scheduler.AptNormalTaskListener;
import com.arialyy.aria.core.task.DownloadTask;

public final class MainActivity$$DownloadListenerProxy extends AptNormalTaskListener<DownloadTask> {
  private MainActivity activity;

  @Override
  public void onTaskResume(DownloadTask task) {
    this.activity.taskResume(task);
  }

  @Override
  public void onTaskComplete(DownloadTask task) {
    this.activity.taskComplete(task);
  }

  @Override
  public void onTaskRunning(DownloadTask task) {
    this.activity.running(task);
  }

  @Override
  public void onTaskStop(DownloadTask task) {
    this.activity.taskStop(task);
  }

  @Override
  public void onTaskCancel(DownloadTask task) {
    this.activity.taskCancel(task);
  }

  @Override
  public void onTaskFail(DownloadTask task, Exception e) {
    this.activity.taskFail(task);
  }

  @Override
  public void onTaskStart(DownloadTask task) {
    this.activity.taskStart(task);
  }

  @Override
  public void setListener(Object obj) {
    this.activity = (MainActivity) obj;
  }
}
