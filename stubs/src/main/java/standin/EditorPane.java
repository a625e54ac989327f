/*
 * Stand-in part of the IDE host, for running the plug-in without the IDE: the editor pane of the
 * IDE window. A read-only view of one file's text (its PSI text, so offsets match the PSI) with
 * line numbers; open(file, offset) shows a file, selects the identifier (else the line) at the
 * offset and scrolls to it. The declarative inlay hints of the providers registered for the
 * file's language (standin.InlayHints) show as small grey lines above their lines, with their
 * tooltips; they are collected in the background when a file opens and again on every
 * DaemonCodeAnalyzer restart of the project (standin.DaemonRestarts). The pane is the Editor the
 * providers are asked about and gives EDITOR, VIRTUAL_FILE, PSI_FILE and NAVIGATABLE (the caret's
 * place) to actions.
 */
package standin;

import com.intellij.codeInsight.hints.declarative.InlayHintsProvider;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.UiDataProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.JBColor;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A read-only editor of one file at a time, with inlay hints. */
public final class EditorPane extends JPanel implements Editor, UiDataProvider {
  private static final Logger LOG = Logger.getInstance(EditorPane.class);
  private static final Color HINT_COLOR = new JBColor(0x8C8C8C, 0x787878);
  private final Project project;
  private final Map<String, List<InlayHintsProvider>> providers;
  private final JLabel header = new JLabel(" ");
  private final JTextPane text = new CodeText();
  private final JComponent gutter = new Gutter();
  private @Nullable VirtualFile file;
  private @Nullable PsiFile psiFile;
  private String content = "";
  private int[] lineStarts = {0};
  /** Each shown hint line: the file offset of the line it stands above, its length and tooltip. */
  private int[] insertedAt = {};
  private int[] insertedLength = {};
  private String[] insertedTooltip = {};
  private List<InlayHints.Hint> hints = List.of();
  private int generation;

  /** An editor for {@code project} showing the hints of {@code providers} (by language id). */
  public EditorPane(@NotNull Project project, @NotNull Map<String, List<InlayHintsProvider>> providers) {
    super(new BorderLayout());
    this.project = project;
    this.providers = providers;
    text.setEditable(false);
    text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, JBUI.scale(13)));
    DefaultCaret caret = new DefaultCaret() {
      @Override
      public void setSelectionVisible(boolean visible) {
        super.setSelectionVisible(true);
      }
    };
    caret.setBlinkRate(0);
    text.setCaret(caret);
    caret.setSelectionVisible(true);
    ToolTipManager.sharedInstance().registerComponent(text);
    JScrollPane scroll = new JScrollPane(text);
    scroll.setRowHeaderView(gutter);
    header.setBorder(JBUI.Borders.empty(3, 6));
    add(header, BorderLayout.NORTH);
    add(scroll, BorderLayout.CENTER);
    DaemonRestarts.addListener((restarted, reason) -> {
      if (restarted == project) {
        SwingUtilities.invokeLater(this::collectHints);
      }
    }, project);
  }

  /** The open file, or null. */
  public @Nullable VirtualFile getFile() {
    return file;
  }

  /** The component that takes the focus. */
  public @NotNull JComponent getTextComponent() {
    return text;
  }

  /** Shows {@code target} (reading it when it is not the open file) and selects the place at {@code offset} (-1: none). */
  public void open(@NotNull VirtualFile target, int offset) {
    if (!target.equals(file)) {
      file = target;
      psiFile = ReadAction.compute(() -> target.isValid() ? PsiManager.getInstance(project).findFile(target) : null);
      content = psiFile != null ? ReadAction.compute(psiFile::getText) : load(target);
      List<Integer> starts = new ArrayList<>(List.of(0));
      for (int i = 0; i < content.length(); i++) {
        if (content.charAt(i) == '\n') {
          starts.add(i + 1);
        }
      }
      lineStarts = starts.stream().mapToInt(Integer::intValue).toArray();
      header.setText(relativePath(project, target));
      hints = List.of();
      render(0);
      collectHints();
    }
    select(offset);
  }

  /** Reads the open file anew when its text on disk is no longer the shown one. */
  public void reloadIfChanged() {
    VirtualFile open = file;
    if (open != null && !load(open).equals(content)) {
      file = null;
      open(open, -1);
    }
  }

  /** The file's path from the project folder, else its whole path. */
  static @NotNull String relativePath(@NotNull Project project, @NotNull VirtualFile file) {
    String base = project.getBasePath();
    String path = file.getPath();
    return base != null && path.startsWith(base + "/") ? path.substring(base.length() + 1) : path;
  }

  static @NotNull String load(@NotNull VirtualFile target) {
    try {
      return new String(target.contentsToByteArray(), StandardCharsets.UTF_8).replace("\r\n", "\n");
    } catch (IOException e) {
      return "Cannot read " + target.getPath() + ": " + e.getMessage();
    }
  }

  /** Selects the identifier at {@code offset}, else its line, and scrolls there. */
  private void select(int offset) {
    int start = Math.clamp(offset, 0, content.length());
    int end = start;
    while (end < content.length() && Character.isJavaIdentifierPart(content.charAt(end))) {
      end++;
    }
    if (end == start && offset >= 0) {
      end = content.indexOf('\n', start);
      end = end < 0 ? content.length() : end;
    }
    int displayStart = toDisplay(start);
    text.setCaretPosition(toDisplay(end));
    text.moveCaretPosition(displayStart);
    SwingUtilities.invokeLater(() -> {
      try {
        Rectangle place = text.modelToView2D(displayStart).getBounds();
        int height = text.getVisibleRect().height;
        text.scrollRectToVisible(new Rectangle(0, Math.max(0, place.y - height / 3), 1, height * 2 / 3));
      } catch (BadLocationException e) {
        LOG.warn(e);
      }
    });
  }

  /** Collects the hints of the open file in the background and shows them when they are in. */
  private void collectHints() {
    int current = ++generation;
    PsiFile target = psiFile;
    if (target == null) {
      return;
    }
    List<InlayHintsProvider> matching = providers.getOrDefault(ReadAction.compute(() -> target.getLanguage().getID()),
        List.of());
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      List<InlayHints.Hint> found = new ArrayList<>();
      for (InlayHintsProvider provider : matching) {
        try {
          if (ReadAction.compute(target::isValid)) {
            found.addAll(InlayHints.collect(provider, target, this));
          }
        } catch (RuntimeException e) {
          LOG.warn("The hints of " + provider + " for " + target + " failed", e);
        }
      }
      found.sort(Comparator.comparingInt(InlayHints.Hint::offset));
      SwingUtilities.invokeLater(() -> {
        if (current == generation && target == psiFile) {
          hints = found;
          render(toFile(text.getCaretPosition()));
        }
      });
    });
  }

  /** Rebuilds the shown text: the file's lines with the hint lines above them; keeps the caret at {@code caretOffset}. */
  private void render(int caretOffset) {
    DefaultStyledDocument document = new DefaultStyledDocument();
    SimpleAttributeSet hintStyle = new SimpleAttributeSet();
    StyleConstants.setForeground(hintStyle, HINT_COLOR);
    StyleConstants.setFontSize(hintStyle, JBUI.scale(11));
    StyleConstants.setFontFamily(hintStyle, Font.SANS_SERIF);
    int[] at = new int[hints.size()];
    int[] length = new int[hints.size()];
    String[] tooltip = new String[hints.size()];
    try {
      int next = 0;
      for (int line = 0; line < lineStarts.length; line++) {
        int start = lineStarts[line];
        int end = line + 1 < lineStarts.length ? lineStarts[line + 1] : content.length();
        for (; next < hints.size() && (line + 1 == lineStarts.length || hints.get(next).offset() < end); next++) {
          int indent = start;
          while (indent < end && (content.charAt(indent) == ' ' || content.charAt(indent) == '\t')) {
            indent++;
          }
          String hintLine = content.substring(start, indent) + hints.get(next).text() + "\n";
          document.insertString(document.getLength(), hintLine, hintStyle);
          at[next] = start;
          length[next] = hintLine.length();
          tooltip[next] = hints.get(next).tooltip();
        }
        document.insertString(document.getLength(), content.substring(start, end), null);
      }
    } catch (BadLocationException e) {
      throw new IllegalStateException(e);
    }
    insertedAt = at;
    insertedLength = length;
    insertedTooltip = tooltip;
    text.setDocument(document);
    text.setCaretPosition(toDisplay(Math.clamp(caretOffset, 0, content.length())));
    gutter.revalidate();
    gutter.repaint();
  }

  /** The shown offset of a file offset. */
  private int toDisplay(int fileOffset) {
    int shift = 0;
    for (int i = 0; i < insertedAt.length && insertedAt[i] <= fileOffset; i++) {
      shift += insertedLength[i];
    }
    return fileOffset + shift;
  }

  /** The file offset of a shown offset (a hint line counts as the start of its line). */
  private int toFile(int displayOffset) {
    int shift = 0;
    for (int i = 0; i < insertedAt.length; i++) {
      int hintStart = insertedAt[i] + shift;
      if (displayOffset < hintStart) {
        break;
      }
      if (displayOffset < hintStart + insertedLength[i]) {
        return insertedAt[i];
      }
      shift += insertedLength[i];
    }
    return displayOffset - shift;
  }

  @Override
  public void uiDataSnapshot(@NotNull DataSink sink) {
    VirtualFile open = file;
    if (open == null) {
      return;
    }
    sink.set(CommonDataKeys.EDITOR, this);
    sink.set(CommonDataKeys.VIRTUAL_FILE, open);
    sink.set(CommonDataKeys.PSI_FILE, psiFile);
    sink.set(CommonDataKeys.NAVIGATABLE, new OpenFileDescriptor(project, open, toFile(text.getCaretPosition())));
  }

  /** The text component: no line wrapping, hint tooltips. */
  private final class CodeText extends JTextPane {
    @Override
    public boolean getScrollableTracksViewportWidth() {
      return getParent() == null || getUI().getPreferredSize(this).width <= getParent().getWidth();
    }

    @Override
    public String getToolTipText(MouseEvent event) {
      int offset = viewToModel2D(event.getPoint());
      int shift = 0;
      for (int i = 0; i < insertedAt.length; i++) {
        int hintStart = insertedAt[i] + shift;
        if (offset >= hintStart && offset < hintStart + insertedLength[i]) {
          return insertedTooltip[i];
        }
        shift += insertedLength[i];
      }
      return null;
    }
  }

  /** The line numbers beside the text. */
  private final class Gutter extends JComponent {
    @Override
    public Dimension getPreferredSize() {
      int digits = String.valueOf(lineStarts.length).length();
      return new Dimension(getFontMetrics(text.getFont()).charWidth('0') * (digits + 2), text.getPreferredSize().height);
    }

    @Override
    protected void paintComponent(Graphics g) {
      g.setFont(text.getFont());
      g.setColor(HINT_COLOR);
      Rectangle clip = g.getClipBounds();
      int ascent = g.getFontMetrics().getAscent();
      int width = getWidth() - g.getFontMetrics().charWidth('0');
      for (int line = 0; line < lineStarts.length; line++) {
        try {
          Rectangle place = text.modelToView2D(toDisplay(lineStarts[line])).getBounds();
          if (place.y > clip.y + clip.height) {
            break;
          }
          if (place.y + place.height >= clip.y) {
            String number = String.valueOf(line + 1);
            g.drawString(number, width - g.getFontMetrics().stringWidth(number), place.y + ascent);
          }
        } catch (BadLocationException e) {
          return;
        }
      }
    }
  }

  @Override
  public String toString() {
    return "EditorPane(" + (file == null ? "" : file.getPath()) + ")";
  }
}
