/*
 * A Swing table whose selected rows are opened in the editor through row locators supplied by a
 * subclass. Enter opens the selection. The IDE data context receives the same targets as
 * NAVIGATABLE_ARRAY, along with a copy provider. Locators are resolved under a read action, and
 * PSI elements become file descriptors. The result is capped at the editor tab limit, with one
 * target per file. A flag records whether the latest selection change came from restoreSelection,
 * so autoscroll can tell programmatic reselection from user selection.
 */
package stau.metro.ui.results;

import com.intellij.ide.ui.UISettings;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.UiDataProvider;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.ui.table.JBTable;
import com.intellij.util.OpenSourceUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.run.MetricsResult;

/** Table whose rows can be opened in the editor and copied. */
abstract class NavigatableTable extends JBTable implements UiDataProvider {
  /**
   * True only when the latest selection event fired inside restoreSelection; any other selection
   * event or a mouse press clears it.
   */
  private boolean selectionRestored = false;
  /**
   * Set only while restoreSelection's callback runs.
   */
  private boolean restoringSelection = false;
  private final TableCopy.Provider copyProvider = new TableCopy.Provider(this);

  NavigatableTable() {
    // Each selection event copies restoringSelection, so only changes made during restoreSelection
    // leave the flag true.
    getSelectionModel().addListSelectionListener(event -> selectionRestored = restoringSelection);
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        // Clicking an already selected row fires no selection event, so the flag is cleared here
        // instead.
        selectionRestored = false;
      }
    });
    KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    // The table's own Enter action is captured before the new binding replaces it, so it can serve
    // as the fallback.
    ActionListener tableAction = getActionForKeyStroke(enter);
    registerKeyboardAction(event -> openSelection(event, tableAction), enter, WHEN_FOCUSED);
  }

  private void openSelection(@NotNull ActionEvent event, @Nullable ActionListener tableAction) {
    List<Supplier<@Nullable Navigatable>> locators = selectedLocators();
    // An empty selection skips the read action; null targets mean nothing was navigable.
    Navigatable[] targets = locators.isEmpty() ? null : ReadAction.computeBlocking(() -> targetsOf(locators));
    if (targets != null) {
      OpenSourceUtil.navigate(true, targets);
    } else if (tableAction != null) {
      tableAction.actionPerformed(event);
    }
  }

  /**
   * Keeps the order of getSelectedRows and skips rows whose locate returns null.
   */
  private List<Supplier<@Nullable Navigatable>> selectedLocators() {
    List<Supplier<@Nullable Navigatable>> locators = new ArrayList<>();
    for (int row : getSelectedRows()) {
      Supplier<@Nullable Navigatable> locator = locate(row);
      if (locator != null) {
        locators.add(locator);
      }
    }
    return locators;
  }

  /**
   * A null cell value yields the text "null", because String.valueOf(Object) formats it that way.
   */
  protected @NotNull String cellText(int viewRow, int viewColumn) {
    return String.valueOf(getValueAt(viewRow, viewColumn));
  }

  final void copySelection() {
    TableCopy.copy(this);
  }

  /**
   * Returns null when the row has nothing to open; the supplier itself may also return null when
   * called.
   */
  protected abstract @Nullable Supplier<@Nullable Navigatable> locate(int row);

  @Override
  public final void uiDataSnapshot(@NotNull DataSink sink) {
    // The copy provider is published even when no row is navigable.
    sink.set(PlatformDataKeys.COPY_PROVIDER, copyProvider);
    List<Supplier<@Nullable Navigatable>> locators = selectedLocators();
    if (locators.isEmpty()) {
      return;
    }
    // Locators are taken from the current selection now, but resolving them waits until the key is
    // requested.
    sink.lazy(CommonDataKeys.NAVIGATABLE_ARRAY, () -> ReadAction.computeBlocking(() -> targetsOf(locators)));
  }

  private static Navigatable @Nullable [] targetsOf(@NotNull List<Supplier<@Nullable Navigatable>> locators) {
    // Floored at 1, so a tab limit of 0 still allows one target.
    int limit = Math.max(1, UISettings.getInstance().getEditorTabLimit());
    Set<VirtualFile> files = new HashSet<>();
    List<Navigatable> targets = new ArrayList<>();
    for (Supplier<@Nullable Navigatable> locator : locators) {
      // The limit counts targets kept, not locators tried.
      if (targets.size() >= limit) {
        break;
      }
      Navigatable target = positionOf(locator.get());
      // Only the first descriptor per file is kept: rows in A, A, B give two targets. Targets that
      // are not descriptors are never deduplicated.
      if (target instanceof OpenFileDescriptor position && !files.add(position.getFile())) {
        continue;
      }
      if (target != null) {
        targets.add(target);
      }
    }
    // Null rather than an empty array, so openSelection can tell "nothing to open" apart.
    return targets.isEmpty() ? null : targets.toArray(new Navigatable[0]);
  }

  private static @Nullable Navigatable positionOf(@Nullable Navigatable target) {
    if (target instanceof PsiElement element) {
      Navigatable position = PsiNavigationSupport.getInstance().getDescriptor(element);
      // A PSI element without a descriptor is navigated to directly.
      return position != null ? position : target;
    }
    return target;
  }

  /**
   * Opens a single row, without the tab limit or the per-file check.
   */
  final void open(int viewRow, boolean requestFocus) {
    Supplier<@Nullable Navigatable> locator = locate(viewRow);
    Navigatable navigatable = locator == null ? null : ReadAction.computeBlocking(() -> positionOf(locator.get()));
    if (navigatable != null) {
      OpenSourceUtil.navigate(requestFocus, navigatable);
    }
  }

  final void restoreSelection(@NotNull Runnable reselect) {
    restoringSelection = true;
    try {
      reselect.run();
    } finally {
      restoringSelection = false;
    }
  }

  final boolean isSelectionRestored() {
    return selectionRestored;
  }

  final void openLeadRow(boolean requestFocus) {
    int lead = getSelectionModel().getLeadSelectionIndex();
    // The lead index can be -1, beyond the row count, or on a deselected row; in those cases
    // nothing opens.
    if (lead >= 0 && lead < getRowCount() && isRowSelected(lead)) {
      open(lead, requestFocus);
    }
  }

  static @NotNull Supplier<@Nullable Navigatable> elementOf(@NotNull MetricsResult results, @NotNull String measuredObject) {
    // The lookup runs only when the supplier is called; a null or non-Navigatable element gives
    // null.
    return () -> results.getElementForMeasuredObject(measuredObject) instanceof Navigatable navigatable ? navigatable : null;
  }
}
