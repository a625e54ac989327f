/*
 * Resolves a stored PSI pointer to a navigatable position inside a read action, then opens it in
 * the editor outside that action. It returns false instead of navigating when the pointer is null,
 * its element is gone, no position exists, or the position refuses navigation.
 */
package stau.metro.ui.charts;

import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.openapi.application.ReadAction;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.util.OpenSourceUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Opens a stored element in the editor at the element's own position.
 */
final class CodeNavigation {
    private CodeNavigation() {
    }

    /** {@code true} when the element resolved and was opened. */
    static boolean open(@Nullable SmartPsiElementPointer<?> pointer) {
        Navigatable target = pointer == null
                ? null
                : ReadAction.computeBlocking(() -> positionOf(pointer));
        if (target == null || !target.canNavigate()) {
            return false;
        }
        OpenSourceUtil.navigate(true, target);
        return true;
    }

    private static @Nullable Navigatable positionOf(@NotNull SmartPsiElementPointer<?> pointer) {
        PsiElement element = pointer.getElement();
        if (element == null) {
            return null;
        }
        // The navigation descriptor is preferred, and the element itself is the fallback only when
        // it is Navigatable.
        Navigatable position = PsiNavigationSupport.getInstance().getDescriptor(element);
        return position != null ? position : element instanceof Navigatable navigatable ? navigatable : null;
    }
}
