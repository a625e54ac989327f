/*
 * Plugs the metric hints into the IDE's declarative inlay hint system. createCollector offers a
 * collector only for files that EditorElements.measures accepts. The collector reads which hint
 * options are enabled from the sink and resolves the limits of the selected profile for the file's
 * project. It then places each hint from MetricHints above its anchor line, with the tooltip as
 * the hover text.
 */
package stau.metro.editor;

import com.intellij.codeInsight.hints.declarative.AboveLineIndentedPosition;
import com.intellij.codeInsight.hints.declarative.HintFormat;
import com.intellij.codeInsight.hints.declarative.InlayHintsCollector;
import com.intellij.codeInsight.hints.declarative.InlayHintsProvider;
import com.intellij.codeInsight.hints.declarative.InlayTreeSink;
import com.intellij.codeInsight.hints.declarative.OwnBypassCollector;
import com.intellij.codeInsight.hints.declarative.PresentationTreeBuilder;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import java.util.EnumSet;
import java.util.Set;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows inline metric hints above the declarations in the editor, assessed against the thresholds
 * of the selected metrics profile.
 */
public final class MetricsInlayHintsProvider implements InlayHintsProvider {

  @Override
  public @Nullable InlayHintsCollector createCollector(@NotNull PsiFile file, @NotNull Editor editor) {
    // Returning null means the IDE collects no hints from this provider for the file.
    return EditorElements.measures(file) ? new Collector() : null;
  }

  /**
   * Collects for the whole file in one call instead of being visited element by element.
   */
  private static final class Collector implements OwnBypassCollector {
    @Override
    public void collectHintsForFile(@NotNull PsiFile file, @NotNull InlayTreeSink sink) {
      // Gathers the hint options that are enabled.
      Set<HintOption> options = EnumSet.noneOf(HintOption.class);
      for (HintOption option : HintOption.values()) {
        // The callback runs only when the option is enabled, so the set is filled before
        // MetricHints.collect reads it; the Kotlin lambda must return Unit.
        sink.whenOptionEnabled(option.id(), () -> {
          options.add(option);
          return Unit.INSTANCE;
        });
      }
      // This key resolves to the selected profile of the file's project.
      ProfileLimits limits = ProfileLimits.of(ProfileLimits.LAST_USED, file.getProject());
      for (var hint : MetricHints.collect(file, options, limits)) {
        // The hint's offset fixes the line it appears above.
        sink.addPresentation(
            new AboveLineIndentedPosition(hint.offset(), 0, 0), null, hint.tooltip(),
            HintFormat.Companion.getDefault(), (PresentationTreeBuilder tree) -> {
              tree.text(hint.text(), null);
              return Unit.INSTANCE;
            });
      }
    }
  }
}
