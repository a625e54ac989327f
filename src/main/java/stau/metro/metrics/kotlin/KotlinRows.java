/*
 * Decides which parts of a Kotlin PSI tree get table rows, and lists them in order. Class-likes
 * are admitted by hasRow, header rows by hasInitRow over initializationOf, and methods by
 * isMethodKind. methodRows and classes walk the file's declarations with explicit stacks, pushing
 * each class-like with a row as a new level. During the walk, addUnnamedRows scans class headers,
 * property initializers, delegates and initializer blocks. It collects the member methods of
 * class-likes found there and numbers every class-like in them with a per-container counter. The
 * single-class and file-class variants reuse the same helpers over one level of declarations only.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtAnonymousInitializer;
import org.jetbrains.kotlin.psi.KtBlockExpression;
import org.jetbrains.kotlin.psi.KtClass;
import org.jetbrains.kotlin.psi.KtClassBody;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtDelegatedSuperTypeEntry;
import org.jetbrains.kotlin.psi.KtElement;
import org.jetbrains.kotlin.psi.KtEnumEntry;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtObjectDeclaration;
import org.jetbrains.kotlin.psi.KtPrimaryConstructor;
import org.jetbrains.kotlin.psi.KtProperty;
import org.jetbrains.kotlin.psi.KtPropertyAccessor;
import org.jetbrains.kotlin.psi.KtScript;
import org.jetbrains.kotlin.psi.KtScriptInitializer;
import org.jetbrains.kotlin.psi.KtSecondaryConstructor;
import org.jetbrains.kotlin.psi.KtSuperTypeCallEntry;
import org.jetbrains.kotlin.psi.KtSuperTypeListEntry;

/**
 * The rows of Kotlin code: one row per named class-like or companion object, one header (initialization) row
 * per class with initialization code, and one row per method (named function, secondary constructor or
 * property accessor with a body). Class-likes without a row found in initialization code are numbered
 * within their container.
 */

@SuppressWarnings("DuplicatedCode")
final class KotlinRows
{
    /**
     * Holds only static helpers; the private constructor blocks instances.
     */
    private KotlinRows()
    {
    }

    /**
     * The methods which have a row in {@code file}, in AST order: for each class with a row its header row,
     * the member methods found in its initialization code and its declared methods, recursing into nested
     * classes with a row.
     */
    @NotNull
    static List<KtDeclaration> methods(@NotNull KtFile file)
    {
        // Delegates to methodRows and drops the numbering of class-likes without a row.
        return methodRows(file).methods();
    }

    /**
     * The row methods of {@linkplain #methods(KtFile) methods} together with the class-likes without a row
     * found in initialization code, each one numbered within its enclosing container. Computed in a single
     * depth-first pass over the declarations below {@code file}.
     */
    @NotNull
    static MethodRows methodRows(@NotNull KtFile file)
    {
        // One list is shared by every level of the walk, because a nested class is walked fully
        // before its container resumes. So its rows fall between the rows of the declarations
        // before and after it.
        List<KtDeclaration> methods = new ArrayList<>();
        // Keyed by the class-like itself, and file-wide: it collects the numbers given in every
        // container, each tagged with its container.
        Map<KtClassOrObject, Unnamed> unnamed = new HashMap<>();

        // Iterative depth-first walk of the declarations below {@code file}.
        // Each class-like with a row becomes the container of its own declarations.
        Deque<Container> stack = new ArrayDeque<>();
        // The file is the bottom container and is never an enum entry; for a script file its
        // declarations come from the script.
        stack.push(new Container(file, declarationsOf(file).iterator(), false));
        while (!stack.isEmpty()) {
            Container container = stack.peek();
            // An exhausted container is popped, which resumes the enclosing container just after
            // the nested class it had entered.
            if (!container.declarations.hasNext()) {
                stack.pop();
                continue;
            }

            // Each declaration is consumed once from the innermost open container, so the walk is
            // depth-first in AST order.
            KtDeclaration declaration = container.declarations.next();
            if (declaration instanceof KtClassOrObject aClass) {
                // Inside an enum entry body no class-like is entered, even a named one. A
                // class-like without a row is skipped with all it contains: its methods and the
                // class-likes inside it get neither rows nor numbers here.
                if (!container.inEntry && hasRow(aClass)) {
                    // Continue collecting in the class.
                    Container inner = new Container(aClass, aClass.getDeclarations().iterator(),
                            aClass instanceof KtEnumEntry);
                    // Header rows go in before the class's declarations and are numbered against
                    // the inner container. For class C(val x: Any = object {}), the object gets
                    // number 1 in C, ahead of any found in C's property initializers.
                    addHeaderRows(aClass, inner, methods, unnamed);
                    // Pushed last, so the next iteration walks this class's declarations before
                    // the outer container resumes.
                    stack.push(inner);
                }

                // else: a class-like declared in an enum entry body or a class without row is not walked.
            } else {
                // Functions, properties, initializer blocks, secondary constructors and script
                // initializers all go through addRows, which numbers class-likes against the
                // current container.
                addRows(declaration, container, methods, unnamed);
            }
        }

        return new MethodRows(methods, unnamed);
    }

    /**
     * The classes which have a row in the whole {@code file}, in order of class end (inner classes before their enclosing
     * class).
     */
    @NotNull
    static List<KtClassOrObject> classes(@NotNull KtFile file)
    {
        // Filled in post-order: a class is added only when its declarations are exhausted, so
        // nested classes precede their owner.
        List<KtClassOrObject> classes = new ArrayList<>();

        // Iterative preorder walk of the declarations below {@code file}, collecting the class-likes on end.
        Deque<Iterator<KtDeclaration>> stack = new ArrayDeque<>();
        // owners holds the open classes, always one fewer than the iterators on the stack, because
        // the bottom iterator belongs to the file and has no owner.
        Deque<KtClassOrObject> owners = new ArrayDeque<>();
        stack.push(declarationsOf(file).iterator());
        while (!stack.isEmpty()) {
            Iterator<KtDeclaration> declarations = stack.peek();
            if (!declarations.hasNext()) {
                // For class A { class B }: after pushing A and B, the stack holds 3 iterators and
                // owners holds [B, A]. Exhausting B's iterator leaves 2 and 2, so B is added.
                // Exhausting A's leaves 1 and 1, so A is added. Exhausting the file's leaves 0,
                // and owners is empty.
                stack.pop();

                // When the declarations of the innermost open class are exhausted, that class is finished.
                if (!owners.isEmpty() && stack.size() == owners.size())
                    classes.add(owners.pop());
                continue;
            }

            // Non-class declarations are ignored, so class-likes inside initializers or function
            // bodies never appear in this list.
            KtDeclaration declaration = declarations.next();
            if (declaration instanceof KtClassOrObject aClass) {
                // Unlike methodRows, enum entries are neither collected nor entered, so
                // class-likes declared in their bodies are absent too.
                if (!(aClass instanceof KtEnumEntry) && hasRow(aClass)) {
                    // Continue collecting in the class.
                    owners.push(aClass);
                    stack.push(aClass.getDeclarations().iterator());
                }

                // else: an enum entry or a class without row is not collected.
            }
        }
        return classes;
    }

    /**
     * The row methods of a class-like, in AST order, without those of its nested class-likes.
     */
    @NotNull
    static List<KtDeclaration> methodsOf(@NotNull KtClassOrObject aClass)
    {
        List<KtDeclaration> methods = new ArrayList<>();
        // The numbers are thrown away, but the scan is still needed: the member methods of
        // class-likes found in initialization code are added to methods.
        Map<KtClassOrObject, Unnamed> unnamed = new HashMap<>(); // not returned
        // inEntry only matters for entering nested class-likes, which this loop never does.
        Container container = new Container(aClass, aClass.getDeclarations().iterator(), false);
        // For an enum entry this scans its initializer list and adds no header row.
        addHeaderRows(aClass, container, methods, unnamed);
        while (container.declarations.hasNext()) {
            KtDeclaration declaration = container.declarations.next();

            // The methods of nested classes belong to the nested class-like.
            if (!(declaration instanceof KtClassOrObject))
                addRows(declaration, container, methods, unnamed);
        }
        return methods;
    }

    /**
     * The methods declared directly in {@code aClass}: its header row, if any, and its declared methods,
     * without the member methods found in initialization code.
     */
    @NotNull
    static List<KtDeclaration> declaredMethodsOf(@NotNull KtClassOrObject aClass)
    {
        List<KtDeclaration> methods = new ArrayList<>();
        // The class itself stands for its header row, matching isInitRow.
        if (hasInitRow(aClass))
            methods.add(aClass);
        // Nested class-likes pass through without effect, since isMethodKind rejects them;
        // initializers and delegates are not scanned.
        for (KtDeclaration declaration : aClass.getDeclarations())
            addMethodRows(declaration, methods);
        return methods;
    }

    /**
     * Whether the file-level class of {@code file} has a row: true when {@code file} has file-level code.
     */
    static boolean hasFileClassRow(@NotNull KtFile file)
    {
        // A property without initializer or accessor body still counts, so the file-class row can
        // exist with no methods at all.
        return !topLevelCode(file).isEmpty();
    }

    /**
     * The file-level code units of {@code file}: file-level functions, properties and script initializers,
     * which constitute its file-level class.
     */
    @NotNull
    static List<KtDeclaration> topLevelCode(@NotNull KtFile file)
    {
        // Class-likes and any other top-level declaration kinds are left out.
        List<KtDeclaration> code = new ArrayList<>();
        for (KtDeclaration declaration : declarationsOf(file))
            if (declaration instanceof KtNamedFunction || declaration instanceof KtProperty || declaration instanceof KtScriptInitializer)
                code.add(declaration);
        return code;
    }

    /**
     * The top-level declarations of {@code file}: those of its script for a script file, otherwise those of the file.
     */
    @NotNull
    static List<KtDeclaration> declarationsOf(@NotNull KtFile file)
    {
        // For a script file the top-level declarations sit under the script rather than directly
        // in the file.
        KtScript script = file.getScript();
        return script == null ? file.getDeclarations() : script.getDeclarations();
    }

    /**
     * The row methods of a {@linkplain KotlinRows#methods(KtFile) file} and its class-likes without a row.
     *
     * @param methods the row methods, in AST order
     * @param unnamed for each class-like without a row found in initialization code, its container and number
     */
    record MethodRows(@NotNull List<KtDeclaration> methods, @NotNull Map<KtClassOrObject, Unnamed> unnamed)
    {
    }

    /**
     * A class-like without a row: the container it was found in and its serial number of occurrence within
     * that container, starting at 1.
     */
    record Unnamed(@NotNull PsiElement container, int number)
    {
    }

    /**
     * Whether {@code element} is a top-level container: a file or the block of a script.
     *
     * @param element the container to check
     * @return true when {@code element} is a file or a script block
     */
    static boolean isTopLevelContainer(@Nullable PsiElement element)
    {
        // && binds tighter than ||, so any file qualifies, while a block qualifies only when its
        // parent is a script.
        return element instanceof KtFile ||
                element instanceof KtBlockExpression && element.getParent() instanceof KtScript;
    }

    /**
     * The row methods of the file-level class of {@code file}, in AST order.
     */
    @NotNull static List<KtDeclaration> fileClassMethodsOf(@NotNull KtFile file)
    {
        List<KtDeclaration> methods = new ArrayList<>();
        Map<KtClassOrObject, Unnamed> unnamed = new HashMap<>(); // not returned
        // Walks only the file's own level like methodsOf, but adds no header row, since a file has
        // no primary constructor or super-type list to scan.
        Container container = new Container(file, declarationsOf(file).iterator(), false);
        while (container.declarations.hasNext()) {
            KtDeclaration declaration = container.declarations.next();

            // The methods of nested classes belong to the nested class-like.
            if (!(declaration instanceof KtClassOrObject))
                addRows(declaration, container, methods, unnamed);
        }
        return methods;
    }

    /**
     * The methods declared directly in the file-level class of {@code file}, without the member methods
     * found in initialization code.
     */
    @NotNull
    static List<KtDeclaration> declaredFileClassMethodsOf(@NotNull KtFile file)
    {
        List<KtDeclaration> methods = new ArrayList<>();
        // Script initializers are in topLevelCode but add nothing here, being neither properties
        // nor of a method kind.
        for (KtDeclaration declaration : topLevelCode(file))
            addMethodRows(declaration, methods);
        return methods;
    }

    /**
     * Whether {@code aClass} has a header (initialization) row: it is no enum entry, interface or annotation
     * class and has initialization code.
     */
    static boolean hasInitRow(@NotNull KtClassOrObject aClass)
    {
        // The type checks run first; initializationOf builds a list only so that its emptiness can
        // be tested.
        return !(aClass instanceof KtEnumEntry) && !isInterface(aClass) && !isAnnotation(aClass) && !initializationOf(aClass).isEmpty();
    }

    /**
     * Whether {@code method} is a class header (initialization) row: just class-likes have them.
     */
    @SuppressWarnings("unused")
    static boolean isInitRow(@NotNull PsiElement method)
    {
        // In the lists built here, class-likes appear only as header rows, so a type test
        // suffices.
        return method instanceof KtClassOrObject;
    }

    /**
     * The initialization code of {@code aClass}, in AST order: the primary constructor, the super-type calls
     * with arguments, the delegated super-type entries, the non-const properties with an initializer or a
     * delegate and the initializer blocks.
     */
    @NotNull
    static List<KtElement> initializationOf(@NotNull KtClassOrObject aClass)
    {
        List<KtElement> pieces = new ArrayList<>();
        // A present primary constructor counts by itself, whether or not its parameters have
        // defaults.
        KtPrimaryConstructor primary = aClass.getPrimaryConstructor();
        if (primary != null)
            pieces.add(primary); // parameter defaults

        for (KtSuperTypeListEntry entry : aClass.getSuperTypeListEntries())
            if (entry instanceof KtSuperTypeCallEntry call && !call.getValueArguments().isEmpty() || entry instanceof KtDelegatedSuperTypeEntry) {
                pieces.add(entry); // a parent call may contain expressions
            }

        // A property with neither initializer nor delegate, such as one with only accessors, adds
        // nothing here.
        for (KtDeclaration declaration : aClass.getDeclarations())
            if (declaration instanceof KtAnonymousInitializer || declaration instanceof KtProperty property &&
                    // const properties are initialized at compile time: they are declarations, not expressions
                    ((property.hasInitializer() || property.hasDelegate()) &&
                    !property.hasModifier(KtTokens.CONST_KEYWORD)))
                pieces.add(declaration);
        return pieces;
    }

    /**
     * Whether {@code element} is a member method: a secondary constructor, or a function or property
     * accessor of a method kind declared in a class body.
     */
    static boolean isMemberMethod(@NotNull PsiElement element)
    {
        // Anonymous functions, body-less accessors and all other elements are ruled out first.
        if (!isMethodKind(element))
            return false;
        // A function or accessor counts only when declared directly in a class body. So local
        // functions, say in a lambda inside an initializer, are walked into rather than added, and
        // the remaining kind, a secondary constructor, is accepted as is.
        return switch (element) {
            case KtNamedFunction function -> function.getParent() instanceof KtClassBody;
            case KtPropertyAccessor accessor -> accessor.getParent() instanceof KtProperty property && property.getParent() instanceof KtClassBody;
            default -> true;
        };
    }

    /**
     * Whether {@code aClass} has a table row: named class-likes and companion objects.
     */
    private static boolean hasRow(KtClassOrObject aClass)
    {
        // Object expressions have no name, so they get no row and are numbered instead; a
        // companion qualifies even when getName returns null.
        return aClass.getName() != null || aClass instanceof KtObjectDeclaration object && object.isCompanion();
    }

    /**
     * {@code aClass} is an interface or not.
     *
     * @param aClass the class element to check
     * @return true when {@code aClass} is an interface
     */
    static boolean isInterface(@NotNull KtClassOrObject aClass)
    {
        return aClass instanceof KtClass kClass && kClass.isInterface();
    }

    /**
     * {@code aClass} is an annotation class or not.
     *
     * @param aClass the class element to check
     * @return true when {@code aClass} is an annotation class
     */
    static boolean isAnnotation(@NotNull KtClassOrObject aClass)
    {
        return aClass instanceof KtClass kClass && kClass.isAnnotation();
    }

    /**
     * The class-likes declared directly in {@code aClass}, except enum entries, in AST order.
     */
    @NotNull
    static List<KtClassOrObject> innerClasses(@NotNull KtClassOrObject aClass)
    {
        List<KtClassOrObject> inner = new ArrayList<>();
        // Enum entries are class-likes too and are excluded; nested class-likes without a row stay
        // in.
        for (KtDeclaration declaration : aClass.getDeclarations())
            if (declaration instanceof KtClassOrObject nested && !(nested instanceof KtEnumEntry))
                inner.add(nested);
        return inner;
    }

    /**
     * The {@linkplain #innerClasses(KtClassOrObject) inner classes} of {@code aClass} which have a row.
     */
    @NotNull
    static List<KtClassOrObject> innerClassesWithRow(@NotNull KtClassOrObject aClass)
    {
        List<KtClassOrObject> inner = innerClasses(aClass);
        // Filters the fresh list from innerClasses in place, keeping AST order.
        inner.removeIf(nested -> !hasRow(nested));
        return inner;
    }

    /**
     * Whether {@code element} is of a method kind: a named function, a secondary constructor or a property
     * accessor with a body.
     */
    static boolean isMethodKind(@NotNull PsiElement element)
    {
        return switch (element) {
            // An anonymous function is a KtNamedFunction with no name, so this excludes it.
            case KtNamedFunction function -> function.getName() != null; // a named function has a row
            case KtSecondaryConstructor ignored -> true;
            // An accessor written without a body, such as a bare get or private set, is no method.
            case KtPropertyAccessor accessor -> accessor.hasBody();
            default -> false;
        };
    }

    //
    // Class-like declaration collations
    //

    /** A container walked during the row collection: a class-like or a file. */
    private static final class Container
    {
        /** The PSI element whose declarations are walked. */
        private final PsiElement element;

        /** The remaining direct declarations of {@link #element}. */
        private final Iterator<KtDeclaration> declarations;

        /** Whether the container is an enum entry: class-likes declared in its body are not walked. */
        private final boolean inEntry;

        /** Serial number of the last class-like without a row found in this container. */
        private int unnamed = 0;

        Container(PsiElement element, Iterator<KtDeclaration> declarations, boolean inEntry)
        {
            this.element = element;
            this.declarations = declarations;
            this.inEntry = inEntry;
        }
    }

    /**
     * Add the header row of {@code aClass} and the rows found in its header: the initializer list of an enum
     * entry, or the primary constructor and super-type list of any other class-like.
     */
    private static void addHeaderRows(KtClassOrObject aClass, Container container, List<KtDeclaration> methods, Map<KtClassOrObject, Unnamed> unnamed)
    {
        // An enum entry has no primary constructor or super-type list to scan; its constructor
        // arguments sit in its initializer list.
        if (aClass instanceof KtEnumEntry entry) {
            addUnnamedRows(entry.getInitializerList(), container, methods, unnamed);
        } else {
            // The header row is added before any member methods found in the constructor or
            // super-type list, which keeps AST order.
            if (hasInitRow(aClass))
                methods.add(aClass);
            addUnnamedRows(aClass.getPrimaryConstructor(), container, methods, unnamed);
            addUnnamedRows(aClass.getSuperTypeList(), container, methods, unnamed);
        }
    }

    /**
     * Add the rows of a non-class declaration: those found in a property initializer or delegate or in an
     * initializer block, and its declared methods.
     */
    private static void addRows(KtDeclaration declaration, Container container, List<KtDeclaration> methods, Map<KtClassOrObject, Unnamed> unnamed)
    {
        if (declaration instanceof KtProperty property) {
            addUnnamedRows(property.getInitializer(), container, methods, unnamed);
            addUnnamedRows(property.getDelegate(), container, methods, unnamed);
        } else if (declaration instanceof KtAnonymousInitializer initializer) {
            addUnnamedRows(initializer.getBody(), container, methods, unnamed);
        }
        // Runs after the scans, so methods found in a property's initializer or delegate precede
        // the property's own accessors.
        addMethodRows(declaration, methods);
    }

    /**
     * Add the rows found in {@code code}: member methods are added to {@code methods} without walking their
     * bodies, and every class-like is numbered within {@code container}.
     *
     * @param code the maybe {@code null} subtree to scan
     */
    private static void addUnnamedRows(@Nullable PsiElement code, Container container, List<KtDeclaration> methods, Map<KtClassOrObject, Unnamed> unnamed)
    {
        // Absent parts, such as a missing initializer, delegate or primary constructor, arrive as
        // null and add nothing.
        if (code == null)
            return;

        code.accept(new PsiRecursiveElementWalkingVisitor() {

            @Override
            public void visitElement(@NotNull PsiElement element)
            {
                // Returning without calling super stops the walk at a member method: class-likes
                // in its body are not numbered and functions in it are not added.
                if (isMemberMethod(element)) {
                    methods.add((KtDeclaration) element);
                    return;
                }
                // Every class-like is numbered, named or not, and the walk continues into it.
                // Nested ones therefore draw the next numbers of the same container, so object {
                // val y = object {} } yields 1 for the outer object, then 2.
                if (element instanceof KtClassOrObject aClass)
                    unnamed.put(aClass, new Unnamed(container.element, ++container.unnamed));
                super.visitElement(element);
            }
        });
    }

    /**
     * Add the declared methods of {@code declaration}: the accessors of a property which are of a method kind,
     * or the declaration itself when it is of a method kind.
     */
    private static void addMethodRows(KtDeclaration declaration, List<KtDeclaration> methods)
    {
        if (declaration instanceof KtProperty property) {
            // A property never becomes a row itself; only those of its accessors that have a body
            // do.
            for (KtPropertyAccessor accessor : property.getAccessors())
                if (isMethodKind(accessor))
                    methods.add(accessor);
        } else if (isMethodKind(declaration)) {
            methods.add(declaration);
        }
    }
}
