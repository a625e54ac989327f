/*
 * Counts calls in Kotlin PSI for method-level and class-level metrics. isCall decides which
 * elements are calls. inMethod counts calls and object literals inside one declaration. messagesOf
 * counts calls in a class, skipping nested row classes and object creations. responseOf collects
 * the class's own methods plus distinct call targets into a set, whose size is the response. Every
 * walk uses PsiRecursiveElementWalkingVisitor and prunes a subtree by returning before
 * super.visitElement. Targets come from KotlinTargets.called, and interfaces never enter a
 * response set.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtAnnotationEntry;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtClass;
import org.jetbrains.kotlin.psi.KtClassBody;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtConstructorDelegationCall;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtEnumEntry;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtObjectLiteralExpression;
import org.jetbrains.kotlin.psi.KtPrimaryConstructor;
import org.jetbrains.kotlin.psi.KtSuperTypeCallEntry;
import org.jetbrains.kotlin.psi.KtSuperTypeListEntry;

final class KotlinCalls {

    private KotlinCalls() {
    }

    /**
     * A binary expression counts only when its operator token is an identifier, which is an infix
     * call such as a shl b. Implicit delegation calls are not calls. Super type entries without
     * arguments, or on enum entries, are not calls either.
     */
    static boolean isCall(@NotNull PsiElement element) {
        boolean call = switch (element) {
            case KtCallExpression ignored -> true;
            case KtBinaryExpression binary -> binary.getOperationToken() == KtTokens.IDENTIFIER;
            case KtConstructorDelegationCall delegationCall -> !delegationCall.isImplicit();
            case KtSuperTypeCallEntry entry -> !entry.getValueArguments().isEmpty() && !isOfEnumEntry(entry);
            default -> false;
        };
        // Anything nested inside an annotation entry is never a call, even a call expression in an
        // annotation argument.
        if (call && PsiTreeUtil.getParentOfType(element, KtAnnotationEntry.class) == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each object literal counts once. The super type call of that literal is excluded, so object
     * : Base(x) {} adds 1, not 2, while calls inside its body still count. code.skips prunes whole
     * subtrees.
     */
    static int inMethod(@NotNull KtDeclaration method) {
        // The one-element array lets the anonymous visitor increment a counter captured from this
        // method.
        int[] count = {0};
        KotlinCode code = KotlinCode.of(method);
        code.accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                if (code.skips(element)) {
                    return;
                }
                if (element instanceof KtObjectLiteralExpression) {
                    count[0]++;
                } else if (isCall(element) && !isOfObjectExpression(element)) {
                    count[0]++;
                }
                super.visitElement(element);
            }
        });
        return count[0];
    }

    static int messagesOf(@NotNull KtClassOrObject aClass) {
        // Inner classes that KotlinRows reports are pruned below, so their calls don't count here.
        // Set.copyOf throws on a null element.
        Set<KtClassOrObject> nested = Set.copyOf(KotlinRows.innerClassesWithRow(aClass));
        int[] count = {0};
        aClass.accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                if (element instanceof KtClassOrObject inner && nested.contains(inner)) {
                    return;
                }
                if (isCall(element) && !isOfObjectExpression(element)) {
                    // Call expressions that KotlinTargets.createsObject accepts are not messages.
                    // Other call kinds, such as delegation calls and infix calls, are always
                    // counted.
                    if (!(element instanceof KtCallExpression) || !KotlinTargets.createsObject(element)) {
                        count[0]++;
                    }
                }
                super.visitElement(element);
            }
        });
        return count[0];
    }

    /**
     * Every declared method enters the set. An init row is replaced by the primary constructor
     * when one exists, so several init rows collapse into one entry. Targets already in the set
     * add nothing, so a function called three times counts once.
     */
    static int responseOf(@NotNull KtClassOrObject aClass) {
        Set<PsiElement> response = new HashSet<>();
        for (KtDeclaration method : KotlinRows.declaredMethodsOf(aClass)) {
            KtPrimaryConstructor primaryConstructor = aClass.getPrimaryConstructor();
            response.add(KotlinRows.isInitRow(method) && primaryConstructor != null ? primaryConstructor : method);
        }
        addResponse(response, aClass, aClass);
        return response.size();
    }

    /**
     * Starts from the file class methods and adds the targets of calls in top-level code. Passing
     * null means no class is the start, so every nested class or object except enum entries is
     * pruned.
     */
    static int responseOf(@NotNull KtFile file) {
        Set<PsiElement> response = new HashSet<>(KotlinRows.declaredFileClassMethodsOf(file));
        for (KtDeclaration code : KotlinRows.topLevelCode(file)) {
            addResponse(response, code, null);
        }
        return response.size();
    }

    private static void addResponse(Set<PsiElement> response, PsiElement code, @Nullable KtClassOrObject aClass) {
        code.accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                // An object literal adds only the constructors its super type calls target. It
                // then stops, so calls inside its body stay out of the response.
                if (element instanceof KtObjectLiteralExpression object) {
                    for (KtSuperTypeListEntry entry : object.getObjectDeclaration().getSuperTypeListEntries()) {
                        if (entry instanceof KtSuperTypeCallEntry call) {
                            addResponse(response, KotlinTargets.called(call));
                        }
                    }
                    return;
                }
                // An enum entry's body is pruned unless the walk started at that entry. The
                // entry's own super type call is still visited, because the entry passes the next
                // check.
                if (element instanceof KtClassBody
                    && element.getParent() instanceof KtEnumEntry entry
                    && entry != aClass) {

                    return;
                }
                // Nested classes and objects other than the start are pruned. Enum entries pass so
                // that their constructor arguments are still seen.
                if (element != aClass
                    && element instanceof KtClassOrObject
                    && !(element instanceof KtEnumEntry)) {

                    return;
                }
                if (isCall(element)) {
                    addResponse(response, KotlinTargets.called(element));
                }
                super.visitElement(element);
            }
        });
    }

    private static void addResponse(Set<PsiElement> response, List<PsiElement> targets) {
        for (PsiElement target : targets) {
            // Interfaces are dropped whether a target arrives as a Java PsiClass or as a Kotlin
            // KtClass.
            if (target instanceof PsiClass psiClass && psiClass.isInterface()) {
                continue;
            }
            if (target instanceof KtClass ktClass && ktClass.isInterface()) {
                continue;
            }
            response.add(target);
        }
    }

    private static boolean isOfEnumEntry(KtSuperTypeCallEntry call) {
        // The call entry's parent is the super type list, and that list's parent is the enum
        // entry.
        return call.getParent() != null && call.getParent().getParent() instanceof KtEnumEntry;
    }

    static boolean isOfObjectExpression(PsiElement call) {
        // Walks up three levels from the call entry: super type list, then object declaration,
        // then object literal expression.
        return call instanceof KtSuperTypeCallEntry
               && call.getParent() != null
               && call.getParent().getParent() != null
               && call.getParent().getParent().getParent() instanceof KtObjectLiteralExpression;
    }

}
