/*
 * Stand-in for the platform class com.intellij.openapi.wm.ToolWindow, for running the plug-in
 * without the IDE. A tool window of a project: titles, availability, its content manager (filled
 * by the factory the first time its component is asked for or it is activated) and a Disposable
 * that ends with the project. Its component gives the project to the actions inside it; its
 * availability and stripe title are client properties of the component, so the IDE window can
 * listen to them; activate selects it in the tabbed panes it sits in.
 */
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.UiDataProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.ContentManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A tool window. */
public final class ToolWindow {
  /** The client property of {@link #getComponent()} that holds the availability (a Boolean). */
  public static final String AVAILABLE_PROPERTY = "ToolWindow.available";
  /** The client property of {@link #getComponent()} that holds the stripe title. */
  public static final String STRIPE_TITLE_PROPERTY = "ToolWindow.stripeTitle";
  private final Project project;
  private final ToolWindowFactory factory;
  private final ContentManager contentManager = new ContentManager();
  private final Disposable disposable;
  private final JPanel component = new ToolWindowPanel();
  private String stripeTitle;
  private boolean contentCreated;
  private boolean disposed;

  ToolWindow(@NotNull Project project, @NotNull String id, @NotNull ToolWindowFactory factory) {
    this.project = project;
    this.factory = factory;
    this.stripeTitle = id;
    disposable = Disposer.newDisposable("Tool window " + id);
    Disposer.register(project, disposable);
    Disposer.register(disposable, () -> {
      disposed = true;
      contentManager.removeAllContents(true);
    });
    component.add(contentManager.getComponent(), BorderLayout.CENTER);
    component.putClientProperty(AVAILABLE_PROPERTY, Boolean.TRUE);
  }

  public @NotNull Project getProject() {
    return project;
  }

  /** Disposed when the tool window goes away (with its project). */
  public @NotNull Disposable getDisposable() {
    return disposable;
  }

  public boolean isDisposed() {
    return disposed;
  }

  public @NotNull String getStripeTitle() {
    return stripeTitle;
  }

  /** The name on the tool window's button (tab). */
  public void setStripeTitle(@NotNull String stripeTitle) {
    this.stripeTitle = stripeTitle;
    component.putClientProperty(STRIPE_TITLE_PROPERTY, stripeTitle);
  }

  /** The stand-in window shows no title over a tool window's content: the title is not kept. */
  public void setTitle(@NotNull String title) {
  }

  public boolean isAvailable() {
    return Boolean.TRUE.equals(component.getClientProperty(AVAILABLE_PROPERTY));
  }

  /** Whether the tool window can be opened (has a button). */
  public void setAvailable(boolean available) {
    component.putClientProperty(AVAILABLE_PROPERTY, available);
  }

  /** The content manager; it exists from the start, but is filled by the factory only when the window is first shown. */
  public @NotNull ContentManager getContentManager() {
    return contentManager;
  }

  /** The content manager once the factory has filled it, else null. */
  public @Nullable ContentManager getContentManagerIfCreated() {
    return contentCreated ? contentManager : null;
  }

  /** The component showing the tool window; asking for it fills the window. */
  public @NotNull JComponent getComponent() {
    ensureContent();
    return component;
  }

  /** Shows the tool window: fills it, makes it available and selects it where it sits; then runs {@code runnable}. */
  public void activate(@Nullable Runnable runnable) {
    ensureContent();
    setAvailable(true);
    Component child = component;
    for (Component parent = component.getParent(); parent != null; child = parent, parent = parent.getParent()) {
      if (parent instanceof JTabbedPane tabs && tabs.indexOfComponent(child) >= 0) {
        tabs.setSelectedComponent(child);
      }
      if (parent instanceof Window window) {
        window.toFront();
      }
    }
    if (runnable != null) {
      SwingUtilities.invokeLater(runnable);
    }
  }

  private void ensureContent() {
    if (!contentCreated && !disposed) {
      contentCreated = true;
      factory.createToolWindowContent(project, this);
    }
  }

  /** The tool window's panel; it gives the project to the actions inside. */
  private final class ToolWindowPanel extends JPanel implements UiDataProvider {
    ToolWindowPanel() {
      super(new BorderLayout());
    }

    @Override
    public void uiDataSnapshot(@NotNull DataSink sink) {
      sink.set(CommonDataKeys.PROJECT, project);
    }
  }
}
