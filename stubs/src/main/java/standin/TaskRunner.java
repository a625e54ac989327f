/*
 * Runs queued tasks (Task.queue) for the stand-in, for running the plug-in without the IDE: the
 * task runs on a pooled thread under its own progress indicator, then onSuccess, onCancel or
 * onThrowable and finally onFinished run on the event dispatch thread. While it runs, the IDE
 * window's status line shows the indicator (standin.StatusLine).
 */
package standin;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;

import org.jetbrains.annotations.NotNull;

/**
 * Starts tasks in the background and reports their end on the event dispatch thread.
 */
public final class TaskRunner {
  private TaskRunner() {
  }

  /**
   * Starts the task and returns at once.
   */
  public static void queue(@NotNull Task task) {
    Application application = ApplicationManager.getApplication();
    ProgressIndicator indicator = new AbstractProgressIndicatorExBase();
    indicator.setText(task.getTitle());
    application.executeOnPooledThread(() -> {
      Throwable failure = null;
      try {
        indicator.start();
        StatusLine.showProgress(task, indicator);
        ProgressManager.getInstance().runProcess(() -> task.run(indicator), indicator);
      }
      catch (ProcessCanceledException cancelled) {
        indicator.cancel();
      }
      catch (Throwable error) {
        failure = error;
      }
      finally {
        if (indicator.isRunning()) {
          indicator.stop();
        }
      }
      Throwable error = failure;
      application.invokeLater(() -> {
        try {
          if (indicator.isCanceled()) {
            task.onCancel();
          }
          else if (error != null) {
            task.onThrowable(error);
          }
          else {
            task.onSuccess();
          }
        }
        finally {
          task.onFinished();
        }
      }, ModalityState.defaultModalityState());
    });
  }
}
