/*
 * Counts, for each receiver class, the extension functions declared across a run's traversed
 * Kotlin files, and is built through INPUT from a RunContext. build reads each Kotlin file inside
 * SmartReadAction. receiversOf collects one receiver class per extension function with the help of
 * receiverClass, and build merges them into the extensions map. extensionsOf then answers lookups
 * from that map, giving 0 for unknown classes.
 */
package stau.metro.metrics.kotlin;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.idea.KotlinFileType;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtNullableType;
import org.jetbrains.kotlin.psi.KtTypeElement;
import org.jetbrains.kotlin.psi.KtTypeReference;
import org.jetbrains.kotlin.psi.KtUserType;

import stau.metro.core.LanguageSupport;
import stau.metro.core.RunContext;
import stau.metro.core.RunInput;
import stau.metro.run.SmartReadAction;

/**
 * The per-run index of extension functions by receiver class: for each class, how many extension
 * functions in the run's Kotlin files have it as their receiver type.
 */
final class KotlinExtensionReceivers {
  static final RunInput<KotlinExtensionReceivers> INPUT = RunInput.of("KotlinExtensionReceivers", KotlinExtensionReceivers::build);

  /**
   * Keys are Kotlin class declarations where one exists and Java classes otherwise, so a Kotlin
   * receiver resolved as a light class and one resolved as source land in the same entry.
   */
  private final Map<PsiElement, Integer> extensions = new HashMap<>();

  private KotlinExtensionReceivers() {
  }

  /** How many extension methods anywhere in the run have this class as receiver. */
  int extensionsOf(@NotNull final PsiElement aClass) {
    return extensions.getOrDefault(aClass, 0);
  }

  private static KotlinExtensionReceivers build(final RunContext context) {
    final KotlinExtensionReceivers receivers = new KotlinExtensionReceivers();
    final Project project = context.getProject();
    final PsiManager psiManager = PsiManager.getInstance(project);
    for (final VirtualFile virtualFile : context.getTraversedFiles()) {
      ProgressManager.checkCanceled();
      // Only files of the Kotlin file type are examined, so other files are skipped before any
      // read action.
      if (virtualFile.getFileType() != KotlinFileType.INSTANCE) {
        continue;
      }
      // PSI is read inside the smart read action; a file that is no longer valid gives null, which
      // receiversOf turns into an empty list.
      final List<PsiElement> found = SmartReadAction.compute(project,
        () -> receiversOf(virtualFile.isValid() ? psiManager.findFile(virtualFile) : null));
      for (final PsiElement receiver : found) {
        // Each extension adds 1 to its receiver, so fun Foo.a() and fun Foo?.b() in any of the
        // files give Foo a count of 2.
        receivers.extensions.merge(receiver, 1, Integer::sum);
      }
    }
    return receivers;
  }

  private static List<PsiElement> receiversOf(@Nullable final PsiFile file) {
    // Files that are not KtFile, or are not handled by the Kotlin language support, contribute
    // nothing.
    if (!(file instanceof final KtFile ktFile) || !(LanguageSupport.forFile(file) instanceof KotlinLanguageSupport)) {
      return List.of();
    }
    final List<PsiElement> found = new ArrayList<>();
    for (final KtDeclaration method : KotlinRows.methods(ktFile)) {
      if (KotlinIdioms.isExtension(method)) {
        // isExtension gates the cast to KtNamedFunction; a receiver that does not resolve to a
        // class adds nothing.
        final PsiElement receiver = receiverClass(((KtNamedFunction) method).getReceiverTypeReference());
        if (receiver != null) {
          found.add(receiver);
        }
      }
    }
    return found;
  }

  /**
   * The class a {@code KtUserType} extension receiver refers to (a nullable wrapper is unwrapped, and a
   * light class is replaced by its Kotlin declaration), or null.
   */
  @Nullable
  private static PsiElement receiverClass(@Nullable final KtTypeReference receiver) {
    // A null receiver reference or a missing type element falls through to the null return below.
    KtTypeElement type = receiver == null ? null : receiver.getTypeElement();
    // The loop unwraps nested nullable wrappers, so Foo? and Foo both reach the same user type.
    while (type instanceof final KtNullableType nullable) {
      type = nullable.getInnerType();
    }
    // Receivers that are not user types, such as the function type (Int) -> Unit, have no class
    // and give null.
    if (!(type instanceof final KtUserType user) || user.getReferenceExpression() == null) {
      return null;
    }
    // The first class-like target wins; a light class is replaced by its Kotlin navigation element
    // when it has one, so Kotlin classes are keyed by their declaration.
    for (final PsiElement target : KotlinTargets.of(user.getReferenceExpression())) {
      if (target instanceof KtClassOrObject) {
        return target;
      }
      if (target instanceof final PsiClass aClass) {
        return aClass.getNavigationElement() instanceof final KtClassOrObject kotlin ? kotlin : aClass;
      }
    }
    return null;
  }
}
