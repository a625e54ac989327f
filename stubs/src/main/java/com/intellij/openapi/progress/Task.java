/*
 * Stand-in (shadow) for the platform class com.intellij.openapi.progress.Task, for running the
 * plug-in without the IDE. It keeps the members of kotlin-compiler's version (with Modal,
 * Backgroundable and WithResult) and adds the constructors Backgroundable(Project, String[,
 * boolean]) and queue(): the task runs on a pooled thread under a progress indicator, then its
 * callbacks run on the event dispatch thread (see standin.TaskRunner).
 */
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.EdtReplacementThread;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import standin.TaskRunner;

/**
 * A piece of work with a title that runs under a progress indicator.
 */
public abstract class Task implements Progressive, TaskInfo {
  private static final Logger LOG = Logger.getInstance(Task.class);

  protected final @Nullable Project myProject;
  protected final @Nullable JComponent myParentComponent;
  protected String myTitle;
  private final boolean myCanBeCancelled;
  private String myCancelText = "Cancel";
  private String myCancelTooltipText = "Cancel";

  private Task(@Nullable Project project, @Nullable JComponent parentComponent, @NotNull String title, boolean canBeCancelled) {
    myProject = project;
    myParentComponent = parentComponent;
    myTitle = title;
    myCanBeCancelled = canBeCancelled;
  }

  /** Called on the event dispatch thread when the task was cancelled. */
  public void onCancel() {
  }

  /** Called on the event dispatch thread when the task ended normally. */
  public void onSuccess() {
  }

  /** Called on the event dispatch thread when the task failed; logs the error. */
  public void onThrowable(@NotNull Throwable error) {
    LOG.error(error);
  }

  /** Called on the event dispatch thread after any of the other callbacks. */
  public void onFinished() {
  }

  public @NotNull EdtReplacementThread whereToRunCallbacks() {
    return EdtReplacementThread.EDT_WITH_IW;
  }

  public final @Nullable Project getProject() {
    return myProject;
  }

  public final @Nullable JComponent getParentComponent() {
    return myParentComponent;
  }

  public final @NotNull String getTitle() {
    return myTitle;
  }

  public final @NotNull String getCancelText() {
    return myCancelText;
  }

  public boolean isHeadless() {
    return ApplicationManager.getApplication().isUnitTestMode() || ApplicationManager.getApplication().isHeadlessEnvironment();
  }

  public final boolean isCancellable() {
    return myCanBeCancelled;
  }

  public abstract boolean isModal();

  public final @NotNull Modal asModal() {
    if (isModal()) {
      return (Modal) this;
    }
    throw new IllegalStateException("Not a modal task");
  }

  public final @NotNull Backgroundable asBackgroundable() {
    if (!isModal()) {
      return (Backgroundable) this;
    }
    throw new IllegalStateException("Not a backgroundable task");
  }

  /**
   * Starts the task: it runs on a pooled thread and reports back on the event dispatch thread.
   */
  public void queue() {
    TaskRunner.queue(this);
  }

  /**
   * A task that blocks the user interface while it runs.
   */
  public abstract static class Modal extends Task {

    public Modal(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
      super(project, null, title, canBeCancelled);
    }

    public Modal(@Nullable Project project, @Nullable JComponent parentComponent, @NotNull String title, boolean canBeCancelled) {
      super(project, parentComponent, title, canBeCancelled);
    }

    @Override
    public final boolean isModal() {
      return true;
    }
  }

  /**
   * A task that runs in the background.
   */
  public abstract static class Backgroundable extends Task implements PerformInBackgroundOption {
    private final @Nullable PerformInBackgroundOption myBackgroundOption;

    public Backgroundable(@Nullable Project project, @NotNull String title) {
      this(project, title, true);
    }

    public Backgroundable(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
      this(project, title, canBeCancelled, null);
    }

    public Backgroundable(@Nullable Project project, @NotNull String title, boolean canBeCancelled,
        @Nullable PerformInBackgroundOption backgroundOption) {
      this(project, null, title, canBeCancelled, backgroundOption);
    }

    public Backgroundable(@Nullable Project project, @Nullable JComponent parentComponent, @NotNull String title,
        boolean canBeCancelled, @Nullable PerformInBackgroundOption backgroundOption) {
      super(project, parentComponent, title, canBeCancelled);
      myBackgroundOption = backgroundOption;
    }

    @Override
    public boolean shouldStartInBackground() {
      return myBackgroundOption == null || myBackgroundOption.shouldStartInBackground();
    }

    @Override
    public final boolean isModal() {
      return false;
    }

    public boolean isConditionalModal() {
      return false;
    }
  }

  /**
   * A modal task that computes a result. kotlin-compiler keeps only its result getter.
   *
   * @param <T> the result type
   * @param <E> the exception type
   */
  public abstract static class WithResult<T, E extends Exception> extends Modal {
    private volatile T myResult;
    private volatile Throwable myError;

    private WithResult(@Nullable Project project, @NotNull String title, boolean canBeCancelled) {
      super(project, title, canBeCancelled);
    }

    @SuppressWarnings("unchecked")
    public T getResult() throws E {
      Throwable error = myError;
      if (error instanceof RuntimeException runtime) {
        throw runtime;
      }
      if (error instanceof Error fatal) {
        throw fatal;
      }
      if (error != null) {
        throw (E) error;
      }
      return myResult;
    }
  }
}
