/*
 * Stand-in for the platform class com.intellij.ui.content.ContentManager, for running the plug-in
 * without the IDE. The contents of a tool window, in order, one of them selected, shown as tabs of
 * a JTabbedPane (closeable ones with a close button that removes and disposes them); a single
 * content without title is shown without a tab. Listeners hear every addition, removal and
 * change of selection.
 */
package com.intellij.ui.content;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The contents (tabs) of a tool window. */
public final class ContentManager {
  private final List<Content> contents = new ArrayList<>();
  private final List<ContentManagerListener> listeners = new CopyOnWriteArrayList<>();
  private final JPanel component = new JPanel(new BorderLayout());
  private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
  private Content selected;
  private boolean updatingTabs;

  public ContentManager() {
    tabs.addChangeListener(e -> {
      int index = tabs.getSelectedIndex();
      if (!updatingTabs && index >= 0 && index < contents.size()) {
        setSelectedContent(contents.get(index), false);
      }
    });
  }

  /** The component showing the contents. */
  public @NotNull JComponent getComponent() {
    return component;
  }

  /** Adds {@code content} at the end; it is selected when nothing was. */
  public void addContent(@NotNull Content content) {
    contents.add(content);
    content.manager = this;
    layout();
    ContentManagerEvent event = new ContentManagerEvent(this, content);
    for (ContentManagerListener listener : listeners) {
      listener.contentAdded(event);
    }
    if (selected == null && contents.contains(content)) {
      setSelectedContent(content, false);
    }
  }

  /** Removes {@code content}, disposing its disposer when {@code dispose}; returns whether it was there. */
  public boolean removeContent(@NotNull Content content, boolean dispose) {
    int index = contents.indexOf(content);
    if (index < 0) {
      return false;
    }
    contents.remove(index);
    content.manager = null;
    if (selected == content) {
      selected = contents.isEmpty() ? null : contents.get(Math.min(index, contents.size() - 1));
    }
    layout();
    ContentManagerEvent event = new ContentManagerEvent(this, content);
    for (ContentManagerListener listener : listeners) {
      listener.contentRemoved(event);
    }
    if (dispose && content.getDisposer() != null) {
      Disposer.dispose(content.getDisposer());
    }
    return true;
  }

  /** Removes every content. */
  public void removeAllContents(boolean dispose) {
    for (Content content : getContents()) {
      removeContent(content, dispose);
    }
  }

  public Content @NotNull [] getContents() {
    return contents.toArray(new Content[0]);
  }

  public int getContentCount() {
    return contents.size();
  }

  /** The index of {@code content}, or -1. */
  public int getIndexOfContent(@NotNull Content content) {
    return contents.indexOf(content);
  }

  public @Nullable Content getSelectedContent() {
    return selected;
  }

  /** Selects {@code content}; {@code requestFocus} moves the focus into it. */
  public void setSelectedContent(@NotNull Content content, boolean requestFocus) {
    int index = contents.indexOf(content);
    if (index < 0) {
      return;
    }
    boolean changed = selected != content;
    selected = content;
    if (tabs.getParent() != null && tabs.getSelectedIndex() != index) {
      updatingTabs = true;
      tabs.setSelectedIndex(index);
      updatingTabs = false;
    }
    if (requestFocus) {
      content.getComponent().requestFocusInWindow();
    }
    if (changed) {
      ContentManagerEvent event = new ContentManagerEvent(this, content);
      for (ContentManagerListener listener : listeners) {
        listener.selectionChanged(event);
      }
    }
  }

  public void addContentManagerListener(@NotNull ContentManagerListener listener) {
    listeners.add(listener);
  }

  public void removeContentManagerListener(@NotNull ContentManagerListener listener) {
    listeners.remove(listener);
  }

  /** Shows a changed title, tooltip or closeability of {@code content}. */
  void contentChanged(@NotNull Content content) {
    int index = contents.indexOf(content);
    if (index >= 0 && index < tabs.getTabCount()) {
      tabs.setTabComponentAt(index, tab(content));
      tabs.setToolTipTextAt(index, content.getDescription());
    } else {
      layout();
    }
  }

  /** Puts the contents into the component: alone when it is one without title, else as tabs. */
  private void layout() {
    updatingTabs = true;
    try {
      component.removeAll();
      tabs.removeAll();
      if (contents.size() == 1 && contents.getFirst().getDisplayName().isEmpty()) {
        component.add(contents.getFirst().getComponent(), BorderLayout.CENTER);
      } else if (!contents.isEmpty()) {
        for (int i = 0; i < contents.size(); i++) {
          Content content = contents.get(i);
          tabs.addTab(content.getDisplayName(), content.getComponent());
          tabs.setTabComponentAt(i, tab(content));
          tabs.setToolTipTextAt(i, content.getDescription());
        }
        if (selected != null && contents.contains(selected)) {
          tabs.setSelectedIndex(contents.indexOf(selected));
        }
        component.add(tabs, BorderLayout.CENTER);
      }
    } finally {
      updatingTabs = false;
    }
    component.revalidate();
    component.repaint();
  }

  private @NotNull JComponent tab(@NotNull Content content) {
    JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, JBUI.scale(4), 0));
    tab.setOpaque(false);
    tab.add(new JLabel(content.getDisplayName()));
    if (content.isCloseable()) {
      JLabel close = new JLabel(AllIcons.Actions.Cancel);
      close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      close.setToolTipText("Close");
      close.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          removeContent(content, true);
        }
      });
      tab.add(close);
    }
    return tab;
  }
}
