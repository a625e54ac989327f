/*
 * Stand-in helper for running the plug-in without the IDE: runs a declarative inlay hints
 * provider's collector over a file, as the IDE does for an open editor, and returns the hints it
 * adds. Options come from InlayOptions. Used by the launcher's editor pane and by tests.
 */
package standin;

import com.intellij.codeInsight.hints.declarative.AboveLineIndentedPosition;
import com.intellij.codeInsight.hints.declarative.HintFormat;
import com.intellij.codeInsight.hints.declarative.InlayHintsCollector;
import com.intellij.codeInsight.hints.declarative.InlayHintsProvider;
import com.intellij.codeInsight.hints.declarative.InlayPayload;
import com.intellij.codeInsight.hints.declarative.InlayPosition;
import com.intellij.codeInsight.hints.declarative.InlayTreeSink;
import com.intellij.codeInsight.hints.declarative.OwnBypassCollector;
import com.intellij.codeInsight.hints.declarative.PresentationTreeBuilder;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects the inlay hints of one file from a provider.
 */
public final class InlayHints {

  private InlayHints() {
  }

  /**
   * Asks {@code provider} for a collector for {@code file} and runs it under a read action.
   *
   * @return the hints ordered by offset (in the order added where offsets are equal); empty when
   *     the provider offers no collector for the file
   */
  @NotNull
  public static List<Hint> collect(@NotNull InlayHintsProvider provider, @NotNull PsiFile file,
          @NotNull Editor editor) {
    return ReadAction.compute(() -> {
      InlayHintsCollector collector = provider.createCollector(file, editor);
      if (collector == null) {
        return List.of();
      }
      if (!(collector instanceof OwnBypassCollector own)) {
        throw new UnsupportedOperationException("Only OwnBypassCollector is supported: " + collector);
      }
      Sink sink = new Sink();
      own.collectHintsForFile(file, sink);
      sink.hints.sort(Comparator.comparingInt(Hint::offset));
      return List.copyOf(sink.hints);
    });
  }

  /**
   * One hint: the offset of its position, its text and hover text.
   */
  public record Hint(int offset, @NotNull String text, @Nullable String tooltip) {
  }

  private static final class Sink implements InlayTreeSink {
    private final List<Hint> hints = new ArrayList<>();

    @Override
    public void addPresentation(@NotNull InlayPosition position, @Nullable List<InlayPayload> payloads,
            @Nullable String tooltip, @NotNull HintFormat hintFormat,
            @NotNull Function1<? super PresentationTreeBuilder, Unit> builder) {
      if (!(position instanceof AboveLineIndentedPosition above)) {
        throw new UnsupportedOperationException("Unsupported hint position: " + position);
      }
      StringBuilder text = new StringBuilder();
      builder.invoke((PresentationTreeBuilder) (part, actionData) -> text.append(part));
      hints.add(new Hint(above.getOffset(), text.toString(), tooltip));
    }

    @Override
    public void whenOptionEnabled(@NotNull String optionId, @NotNull Function0<Unit> block) {
      if (InlayOptions.isEnabled(optionId)) {
        block.invoke();
      }
    }
  }
}
