/*
 * Walks Java PSI trees and records, for each named class, every class it refers to through its
 * header, signatures, declared types, casts, patterns, annotations, lambdas and resolved member
 * accesses. namedClasses holds the named classes the walk is inside: visitClass pushes a class and
 * elementFinished pops it when the walk leaves it. Uses inside type parameters, anonymous classes
 * and classes ClassTraits reports as unnamed are therefore charged to the enclosing named class.
 * Every visit method funnels into addType or addClass, which reduce types to resolved classes
 * before calling map.addUse.
 */
package stau.metro.metrics.dependency;

import com.intellij.psi.PsiAnnotation;
import com.intellij.psi.PsiAnonymousClass;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassObjectAccessExpression;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiDeconstructionPattern;
import com.intellij.psi.PsiDisjunctionType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiInstanceOfExpression;
import com.intellij.psi.PsiIntersectionType;
import com.intellij.psi.PsiJavaCodeReferenceElement;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiMethodReferenceExpression;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeCastExpression;
import com.intellij.psi.PsiTypeElement;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.PsiWildcardType;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.NotNull;

import stau.metro.metrics.psi.ClassTraits;
import stau.metro.metrics.psi.JavaWalkingVisitor;

/**
 * Visitor that updates a {@link DependencyMap} with the dependencies of visited code elements.
 *
 * <p>To examine a code base, create a {@code DependencyCollector} and pass it to {@code
 * file.accept(collector)} for each file. Then the {@link DependencyMap} can be queried to see
 * dependencies.
 */
final class DependencyCollector extends JavaWalkingVisitor {
    private final DependencyMap map;

    /** Named classes whose uses are being added, innermost first. */
    private final Deque<PsiClass> namedClasses = new ArrayDeque<>();

    DependencyCollector(DependencyMap map) {
        this.map = map;
    }

    @Override
    public void visitClass(@NotNull PsiClass aClass) {
        // Only the bounds are added, and the type parameter is not pushed, so they count as uses
        // by the enclosing named class.
        if (aClass instanceof PsiTypeParameter typeParameter) {
            addTypes(typeParameter.getExtendsListTypes());
            super.visitClass(aClass);
            return;
        }

        // The base type is added here once, because visitNewExpression skips expressions that
        // create anonymous classes.
        if (aClass instanceof PsiAnonymousClass anonymousClass) {
            addType(anonymousClass.getBaseClassType());
            super.visitClass(aClass);
            return;
        }

        // Pushing before the header types are added makes this class, not an outer one, the
        // dependent of its extends, implements and permits types.
        if (!ClassTraits.isUnnamed(aClass)) {
            map.addNamedClass(aClass);
            namedClasses.push(aClass);
        }

        // All explicit uses of names in the class header.
        addTypes(aClass.getExtendsListTypes());
        addTypes(aClass.getImplementsListTypes());
        addTypes(aClass.getPermitsListTypes());

        super.visitClass(aClass);
    }

    @Override
    protected void elementFinished(@NotNull PsiElement element) {
        // The identity check pops only when the finished element is the class pushed last; classes
        // never pushed leave the stack unchanged.
        if (element == namedClasses.peek()) {
            namedClasses.pop();
        }
    }

    @Override
    public void visitMethodCallExpression(@NotNull PsiMethodCallExpression expression) {
        // The declaring class of the called method is recorded; an unresolved call yields null,
        // which addMemberClass ignores.
        addMemberClass(expression.resolveMethod());
        super.visitMethodCallExpression(expression);
    }

    @Override
    public void visitReferenceExpression(@NotNull PsiReferenceExpression expression) {
        // Records explicit type arguments such as String in Collections.<String>emptyList().
        addTypes(expression.getTypeParameters());

        // Method call targets are handled in `visitMethodCallExpression`.
        if (!(expression.getParent() instanceof PsiMethodCallExpression call)
                || call.getMethodExpression() != expression) {
            // A class name records that class, a field records its declaring class, and anything
            // else, including unresolved references, adds nothing.
            switch (expression.resolve()) {
                case PsiClass aClass -> addClass(aClass);
                case PsiField field -> addMemberClass(field);
                case null, default -> {}
            }
        }

        super.visitReferenceExpression(expression);
    }

    @Override
    public void visitMethod(@NotNull PsiMethod method) {
        // The return type and each declared thrown type are uses of the method's class.
        addTypeElement(method.getReturnTypeElement());
        addTypes(method.getThrowsList().getReferencedTypes());
        super.visitMethod(method);
    }

    @Override
    public void visitNewExpression(@NotNull PsiNewExpression expression) {
        // Anonymous classes add their base type in `visitClass`.
        if (expression.getAnonymousClass() == null) {
            addType(expression.getType());
        }
        super.visitNewExpression(expression);
    }

    @Override
    public void visitVariable(@NotNull PsiVariable variable) {
        // Covers fields, parameters and locals; declarations written with var are skipped in
        // addTypeElement.
        addTypeElement(variable.getTypeElement());
        super.visitVariable(variable);
    }

    @Override
    public void visitClassObjectAccessExpression(@NotNull PsiClassObjectAccessExpression exp) {
        addTypeElement(exp.getOperand());
        super.visitClassObjectAccessExpression(exp);
    }

    @Override
    public void visitInstanceOfExpression(@NotNull PsiInstanceOfExpression exp) {
        addTypeElement(exp.getCheckType());
        super.visitInstanceOfExpression(exp);
    }

    @Override
    public void visitTypeCastExpression(@NotNull PsiTypeCastExpression exp) {
        addTypeElement(exp.getCastType());
        super.visitTypeCastExpression(exp);
    }

    @Override
    public void visitAnnotation(@NotNull PsiAnnotation annotation) {
        PsiJavaCodeReferenceElement reference = annotation.getNameReferenceElement();
        // An annotation whose name does not resolve to a class adds nothing.
        if (reference != null && reference.resolve() instanceof PsiClass annotationType) {
            addClass(annotationType);
        }
        super.visitAnnotation(annotation);
    }

    @Override
    public void visitDeconstructionPattern(@NotNull PsiDeconstructionPattern pattern) {
        addTypeElement(pattern.getTypeElement());
        super.visitDeconstructionPattern(pattern);
    }

    @Override
    public void visitMethodReferenceExpression(@NotNull PsiMethodReferenceExpression expression) {
        // Both the target functional interface and the class declaring the referenced member are
        // recorded.
        addType(expression.getFunctionalInterfaceType());
        if (expression.resolve() instanceof PsiMember member) {
            addMemberClass(member);
        }
        super.visitMethodReferenceExpression(expression);
    }

    @Override
    public void visitLambdaExpression(@NotNull PsiLambdaExpression expression) {
        addType(expression.getFunctionalInterfaceType());
        super.visitLambdaExpression(expression);
    }

    /**
     * A null member, from an unresolved call or reference, adds nothing.
     */
    private void addMemberClass(PsiMember member) {
        if (member != null) {
            addClass(member.getContainingClass());
        }
    }

    private void addTypeElement(PsiTypeElement typeElement) {
        // Inferred declarations such as `var foo = 42` have no explicit type to record.
        if (typeElement != null && !typeElement.isInferredType()) {
            addType(typeElement.getType());
        }
    }

    private void addTypes(PsiType[] types) {
        for (var type : types) {
            addType(type);
        }
    }

    private void addType(PsiType type) {
        switch (type) {
            // Uses the innermost element type, so String[][] adds String and int[][] adds nothing.
            case PsiArrayType arrayType -> addType(arrayType.getDeepComponentType());
            case PsiDisjunctionType disjunction -> disjunction.getDisjunctions().forEach(this::addType);
            case PsiIntersectionType intersection -> addTypes(intersection.getConjuncts());
            // An unbounded ? has no bound, which falls through to the null case.
            case PsiWildcardType wildcard -> addType(wildcard.getBound());
            // Type arguments are followed recursively, so Map<String, List<Integer>> adds Map,
            // String, List and Integer.
            case PsiClassType classType -> {
                addClass(classType.resolve());
                addTypes(classType.getParameters());
            }
            case null, default -> {}
        }
    }

    private void addClass(PsiClass dependency) {
        // The innermost named class is the dependent; uses seen outside any named class, or whose
        // type does not resolve, are dropped.
        var dependent = namedClasses.peek();
        if (dependent != null && dependency != null) {
            map.addUse(dependent, dependency);
        }
    }
}
