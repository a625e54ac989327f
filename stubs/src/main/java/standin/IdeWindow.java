/*
 * Stand-in part of the IDE host, for running the plug-in without the IDE: the one plain window of
 * `stubs/bin/ide <project-dir>`, not the IDE's. A frame titled with the project's name holding
 *  - a menu bar: File (Settings… with the registered application and project configurables,
 *    Exit), View (Inlay Hints: the registered hint options as check items; a change restarts
 *    DaemonCodeAnalyzer) and one menu per platform menu group (Analyze: the group AnalyzeMenu the
 *    plug-in's actions are added to), built from the registered actions in the data context of
 *    the focused component (else the editor);
 *  - the project's source files on the left (choosing one opens it) and the editor pane;
 *  - the tool windows of plugin.xml (registered on the project by Registrar) as tabs at the bottom,
 *    one tab while a tool window is available;
 *  - a status line showing the balloons of standin.StatusLine and, while a queued task runs, its
 *    indicator's text and percentage with a Cancel button when the task can be cancelled.
 * Navigation (standin.EditorNavigation) opens files in the editor pane. The frame's root gives
 * the project to actions. Activating the frame synchronizes the project's files with the disk, as
 * the IDE does. Closing the window or File > Exit saves the state and ends the process.
 */
package standin;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.hints.declarative.InlayHintsProvider;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.UiDataProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.impl.PsiManagerEx;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The IDE window of the stand-in. */
public final class IdeWindow {
  private final Project project;
  private final JFrame frame;
  private final EditorPane editor;
  private final JList<VirtualFile> files;
  private final JTabbedPane toolTabs = new JTabbedPane(JTabbedPane.BOTTOM);
  private final List<ToolWindow> toolWindows = new ArrayList<>();
  private final JLabel status = new JLabel(" ");
  private final JPanel progress = new JPanel(new FlowLayout(FlowLayout.RIGHT, JBUI.scale(8), 0));
  private final JLabel progressText = new JLabel();
  private final JButton cancel = new JButton("Cancel");
  private @Nullable ProgressIndicator shownIndicator;
  private final Map<String, String> optionNames = new LinkedHashMap<>();

  private IdeWindow(@NotNull Project project) {
    this.project = project;
    frame = new JFrame(project.getName() + " – Stau Metro (stand-in IDE window)");
    editor = new EditorPane(project, inlayProviders());
    files = new JList<>();
    files.setListData(sourceFiles().toArray(new VirtualFile[0]));
    files.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    files.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected,
                                                    boolean focused) {
        return super.getListCellRendererComponent(list, EditorPane.relativePath(project, (VirtualFile) value), index,
            selected, focused);
      }
    });
    files.addListSelectionListener(e -> {
      VirtualFile file = files.getSelectedValue();
      if (!e.getValueIsAdjusting() && file != null && !file.equals(editor.getFile())) {
        editor.open(file, -1);
      }
    });
    JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(files), editor);
    top.setDividerLocation(JBUI.scale(260));
    JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, toolTabs);
    main.setResizeWeight(0.55);
    JPanel statusBar = new JPanel(new BorderLayout());
    statusBar.setBorder(BorderFactory.createCompoundBorder(JBUI.Borders.customLineTop(JBColor.border()), JBUI.Borders.empty(3, 8)));
    statusBar.add(status, BorderLayout.CENTER);
    statusBar.add(progress, BorderLayout.EAST);
    statusBar.add(Box.createVerticalStrut(cancel.getPreferredSize().height), BorderLayout.WEST);
    progress.add(progressText);
    progress.add(cancel);
    progress.setVisible(false);
    cancel.setFocusable(false);
    cancel.addActionListener(e -> shownIndicator.cancel());
    JPanel root = new RootPanel();
    root.add(main, BorderLayout.CENTER);
    root.add(statusBar, BorderLayout.SOUTH);
    frame.setContentPane(root);
    frame.setJMenuBar(menuBar());
    showToolWindows();
    StatusLine.setHandler(this::showStatus);
    StatusLine.setProgressHandler(this::showProgress);
    EditorNavigation.setHandler(this::navigate);
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        exit();
      }

      @Override
      public void windowActivated(WindowEvent e) {
        synchronizeFiles();
      }
    });
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    frame.setSize(Math.min(JBUI.scale(1280), screen.width), Math.min(JBUI.scale(860), screen.height));
    frame.setLocationRelativeTo(null);
    SwingUtilities.invokeLater(() -> main.setDividerLocation(0.55));
  }

  /** Shows the window of {@code project} on the event dispatch thread. */
  public static void show(@NotNull Project project) {
    EventQueue.invokeLater(() -> new IdeWindow(project).frame.setVisible(true));
  }

  private @NotNull JMenuBar menuBar() {
    JMenuBar bar = new JMenuBar();
    JMenu file = new JMenu("File");
    file.setMnemonic('F');
    JMenuItem settings = new JMenuItem("Settings…", 'S');
    settings.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK));
    settings.addActionListener(e -> new SettingsDialog(project, configurables()).show());
    JMenuItem exit = new JMenuItem("Exit", 'x');
    exit.addActionListener(e -> exit());
    file.add(settings);
    file.addSeparator();
    file.add(exit);
    bar.add(file);
    JMenu view = new JMenu("View");
    view.setMnemonic('V');
    JMenu hints = new JMenu("Inlay Hints");
    for (String option : InlayOptions.optionIds()) {
      JCheckBoxMenuItem item = new JCheckBoxMenuItem(optionNames.getOrDefault(option, option), InlayOptions.isEnabled(option));
      item.addActionListener(e -> {
        InlayOptions.setEnabled(option, item.isSelected());
        DaemonCodeAnalyzer.getInstance(project).restart("Inlay hint options changed");
      });
      hints.add(item);
    }
    view.add(hints);
    bar.add(view);
    for (String groupId : ActionRegistration.MENU_GROUPS.keySet()) {
      if (ActionManager.getInstance().getAction(groupId) instanceof ActionGroup group) {
        bar.add(ActionMenus.menu(group, this::dataContext, true));
      }
    }
    return bar;
  }

  /** The data context of the focused component in the window, else of the editor. */
  private @NotNull DataContext dataContext() {
    Component focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
    return new ComponentDataContext(focused != null && SwingUtilities.isDescendingFrom(focused, frame)
        ? focused : editor.getTextComponent());
  }

  /** Creates the declarative inlay providers by language id and notes the names of their options. */
  private @NotNull Map<String, List<InlayHintsProvider>> inlayProviders() {
    Map<String, List<InlayHintsProvider>> providers = new LinkedHashMap<>();
    for (PluginDescriptor plugin : Host.getPlugins()) {
      for (PluginDescriptor.Node node : plugin.getExtensions("com.intellij.codeInsight.declarativeInlayProvider")) {
        for (PluginDescriptor.Node option : node.children("option")) {
          String id = String.valueOf(option.attribute("optionId"));
          String name = message(option.attribute("bundle"), option.attribute("nameKey"));
          if (name != null) {
            optionNames.putIfAbsent(id, name);
          }
        }
        InlayHintsProvider provider = (InlayHintsProvider) Registrar.tryCreate(node.attribute("implementationClass"),
            ApplicationManager.getApplication());
        if (provider != null) {
          providers.computeIfAbsent(String.valueOf(node.attribute("language")), k -> new ArrayList<>()).add(provider);
        }
      }
    }
    return providers;
  }

  /** New instances of the registered configurables, by display name. */
  private @NotNull Map<String, Configurable> configurables() {
    Map<String, Configurable> pages = new LinkedHashMap<>();
    for (PluginDescriptor plugin : Host.getPlugins()) {
      for (String kind : List.of("applicationConfigurable", "projectConfigurable")) {
        for (PluginDescriptor.Node node : plugin.getExtensions("com.intellij." + kind)) {
          ComponentManager owner = kind.startsWith("project") ? project : ApplicationManager.getApplication();
          if (Registrar.tryCreate(node.attribute("instance"), owner) instanceof Configurable page) {
            String name = node.attribute("displayName") != null ? node.attribute("displayName")
                : message(node.attribute("bundle") != null ? node.attribute("bundle") : plugin.getResourceBundle(),
                    node.attribute("key"));
            pages.put(name != null ? name : page.getDisplayName(), page);
          }
        }
      }
    }
    return pages;
  }

  private void showToolWindows() {
    for (PluginDescriptor plugin : Host.getPlugins()) {
      for (PluginDescriptor.Node node : plugin.getExtensions("com.intellij.toolWindow")) {
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow(node.attribute("id"));
        if (toolWindow != null) {
          toolWindows.add(toolWindow);
          toolWindow.getComponent().addPropertyChangeListener(e -> {
            if (ToolWindow.AVAILABLE_PROPERTY.equals(e.getPropertyName())
                || ToolWindow.STRIPE_TITLE_PROPERTY.equals(e.getPropertyName())) {
              refreshToolTabs();
            }
          });
        }
      }
    }
    refreshToolTabs();
  }

  /** One tab per available tool window, in registration order. */
  private void refreshToolTabs() {
    int index = 0;
    for (ToolWindow toolWindow : toolWindows) {
      JComponent component = toolWindow.getComponent();
      int at = toolTabs.indexOfComponent(component);
      if (!toolWindow.isAvailable()) {
        if (at >= 0) {
          toolTabs.removeTabAt(at);
        }
        continue;
      }
      if (at < 0) {
        toolTabs.insertTab(toolWindow.getStripeTitle(), null, component, null, index);
      } else {
        toolTabs.setTitleAt(at, toolWindow.getStripeTitle());
      }
      index++;
    }
  }

  private void showStatus(@Nullable Project target, @NotNull MessageType type, @NotNull String html) {
    SwingUtilities.invokeLater(() -> {
      status.setIcon(type.getDefaultIcon());
      status.setText(StatusLine.plainText(html).replaceAll("\\s*\n\\s*", " – "));
      status.setToolTipText("<html>" + html + "</html>");
    });
  }

  /** Shows the indicator's text and percentage (and Cancel, when the task can be cancelled) until it stops. */
  private void showProgress(@NotNull Task task, @NotNull ProgressIndicator indicator) {
    SwingUtilities.invokeLater(() -> {
      shownIndicator = indicator;
      cancel.setVisible(task.isCancellable());
      Timer timer = new Timer(200, null);
      timer.addActionListener(e -> {
        if (indicator != shownIndicator) {
          timer.stop();
        } else if (!indicator.isRunning()) {
          timer.stop();
          progress.setVisible(false);
        } else {
          progressText.setText(indicator.getText()
              + (indicator.isIndeterminate() ? "" : " " + Math.round(indicator.getFraction() * 100) + "%"));
          progress.setVisible(true);
        }
      });
      timer.setInitialDelay(0);
      timer.start();
    });
  }

  private boolean navigate(@Nullable Project target, @NotNull VirtualFile file, int offset, boolean requestFocus) {
    Runnable open = () -> {
      editor.open(file, offset);
      files.setSelectedValue(file, true);
      if (requestFocus) {
        frame.toFront();
        editor.getTextComponent().requestFocusInWindow();
      }
    };
    if (EventQueue.isDispatchThread()) {
      open.run();
    } else {
      EventQueue.invokeLater(open);
    }
    return true;
  }

  /** As the IDE does on frame activation: files changed on disk are read anew, the open one too. */
  private void synchronizeFiles() {
    List<VirtualFile> changed = new ArrayList<>();
    if (PsiManager.getInstance(project) instanceof PsiManagerEx manager) {
      for (PsiFile cached : manager.getFileManager().getAllCachedFiles()) {
        VirtualFile file = cached.getVirtualFile();
        if (file != null && file.isInLocalFileSystem() && !file.getFileType().isBinary()
            && !EditorPane.load(file).equals(ReadAction.compute(cached::getText))) {
          changed.add(file);
        }
      }
    }
    if (!changed.isEmpty()) {
      VfsUtil.markDirtyAndRefresh(false, false, false, changed.toArray(VirtualFile[]::new));
    }
    editor.reloadIfChanged();
  }

  private void exit() {
    frame.dispose();
    Host.exit(0);
  }

  /** The project's source files (main and test roots), by path. */
  private @NotNull List<VirtualFile> sourceFiles() {
    ProjectModel model = ProjectModel.of(project);
    List<VirtualFile> sources = new ArrayList<>();
    for (VirtualFile file : model.contentFiles()) {
      if (model.isInSource(file)) {
        sources.add(file);
      }
    }
    sources.sort(Comparator.comparing(VirtualFile::getPath));
    return sources;
  }

  private static @Nullable String message(@Nullable String bundle, @Nullable String key) {
    try {
      return bundle == null || key == null ? null : ResourceBundle.getBundle(bundle).getString(key);
    } catch (MissingResourceException e) {
      return null;
    }
  }

  /**
   * The frame's root; it gives the project to the actions in the window and, as the project view
   * does, the file selected in the list where the focused component gives none.
   */
  private final class RootPanel extends JPanel implements UiDataProvider {
    RootPanel() {
      super(new BorderLayout());
    }

    @Override
    public void uiDataSnapshot(@NotNull DataSink sink) {
      sink.set(CommonDataKeys.PROJECT, project);
      sink.set(CommonDataKeys.VIRTUAL_FILE, files.getSelectedValue());
    }
  }
}
