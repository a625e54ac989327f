/*
 * Maps a visited element to the row keys of its metric's level: packages, a module, a file type or
 * the project. An element with no package, module or file type yields an empty list, so its counts
 * reach no row. Any other level throws as soon as an element is resolved.
 */
package stau.metro.metrics.aggregate;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPackage;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.psi.ElementLocation;

final class RowsOf {
  private RowsOf() {}

  static @NotNull Collection<?> of(@NotNull Metric metric, @NotNull PsiElement element) {
    return switch (metric.getLevel()) {
      // Recursive package metrics take their rows from ElementLocation.packageAndParentsOf instead
      // of only the element's own package.
      case PACKAGE -> metric.isRecursive()
              ? List.of(ElementLocation.packageAndParentsOf(element))
              : packageOf(element);
      case MODULE -> {
        com.intellij.openapi.module.Module module = ElementLocation.moduleOf(element);
        yield module == null ? List.of() : List.of(module);
      }
      case FILE_TYPE -> {
        FileType fileType = ElementLocation.fileTypeOf(element);
        yield fileType == null ? List.of() : List.of(fileType);
      }
      // The row key is element.getProject(), the same kind of key that RowRatios.addProjectRow
      // adds from the run context.
      case PROJECT -> List.of(element.getProject());
      default -> throw unsupported(metric);
    };
  }

  private static List<PsiPackage> packageOf(PsiElement element) {
    PsiPackage psiPackage = ElementLocation.packageOf(element);
    return psiPackage == null ? List.of() : List.of(psiPackage);
  }

  private static IllegalArgumentException unsupported(Metric metric) {
    return new IllegalArgumentException(
        "Only package, module, file type and project metrics add up by rows: "
            + metric.getId() + " is " + metric.getLevel());
  }
}
