/*
 * Builds the string keys that Kotlin walks report rows under, for classes, file classes and
 * methods. ofMethods drives the method side: it asks KotlinRows for the method rows and for the
 * numbering of owners that get numbered keys. It then keys each row through ofMethod, which
 * chooses a form by declaration kind. ofMethod takes the owner prefix from containerOf, or ofClass
 * for a class row, and the signature from parameters. parameters and receiver both go through
 * typeText, so a type written with different spacing or comments still yields the same key.
 */
package stau.metro.metrics.kotlin;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.kotlin.fileClasses.JvmFileClassUtil;
import org.jetbrains.kotlin.psi.KtCallableDeclaration;
import org.jetbrains.kotlin.psi.KtClassBody;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtContextParameterList;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtModifierList;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtObjectDeclaration;
import org.jetbrains.kotlin.psi.KtParameter;
import org.jetbrains.kotlin.psi.KtProperty;
import org.jetbrains.kotlin.psi.KtPropertyAccessor;
import org.jetbrains.kotlin.psi.KtScript;
import org.jetbrains.kotlin.psi.KtStringTemplateExpression;
import org.jetbrains.kotlin.psi.KtTypeReference;

/// The declaration keys the Kotlin walks report under: class keys, file class keys and method keys
/// built from the PSI names and type texts.
final class KotlinKeys {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private KotlinKeys() {
    }

    /// The key of a class or object: its qualified name, nested declarations joined with `.`; a
    /// class at the top level of a script nests under the script's fully qualified name.
    static @NotNull String ofClass(@NotNull KtClassOrObject aClass) {
        // Names are prepended from the innermost class outward. For example, class C in the body
        // of B in the body of A, in package p, gives "p.A.B.C".
        StringBuilder key = new StringBuilder(name(aClass));
        var parent = aClass.getParent();
        // The loop stops at the first parent that is not a class body directly inside a class or
        // object. A class declared in a function body therefore keeps only its own name before
        // qualification.
        while (parent instanceof KtClassBody body && body.getParent() instanceof KtClassOrObject owner) {
            key.insert(0, name(owner) + ".");
            parent = owner.getParent();
        }
        // parent is now the element holding the outermost class. When KotlinRows treats it as a
        // script's top-level container, the script's name replaces the package prefix.
        if (parent != null && parent.getParent() instanceof KtScript script && KotlinRows.isTopLevelContainer(parent)) {
            return script.getFqName().asString() + "." + key;
        }
        return qualified(aClass.getContainingKtFile(), key.toString());
    }

    /// The key of a file's facade class, or of its script.
    static @NotNull String ofFileClass(@NotNull KtFile file) {
        // A script file is keyed by its script. Any other file goes to JvmFileClassUtil without
        // resolving, unlike fileClassKey, which builds the name from the file name itself.
        var script = file.getScript();
        return script != null
            ? script.getFqName().asString()
            : JvmFileClassUtil.getFileClassInfoNoResolve(file).getFacadeClassFqName().asString();
    }

    /// Every method row of the file, each mapped to its key: a class's primary constructor as
    /// `<init>`, an accessor as the owning property with `.get()` or `.set()`, anything else as its
    /// name with its parameter types. A key seen more than once gets `#` and its count, in encounter
    /// order.
    static @NotNull Map<KtDeclaration, String> ofMethods(@NotNull KtFile file) {
        // The LinkedHashMap keeps row order, and the duplicate counts below follow that same
        // order.
        Map<KtDeclaration, String> keys = new LinkedHashMap<>();
        Map<String, Integer> seen = new HashMap<>();
        var rows = KotlinRows.methodRows(file);
        for (KtDeclaration method : rows.methods()) {
            String key = ofMethod(method, rows.unnamed());
            // merge returns the updated count. The first occurrence keeps the plain key, and a
            // third occurrence of "p.UtilKt.f(Int)" becomes "p.UtilKt.f(Int)#3".
            int count = seen.merge(key, 1, Integer::sum);
            keys.put(method, count == 1 ? key : key + "#" + count);
        }
        return keys;
    }

    /// The text of a type reference without whitespace and comments, with a single space between two
    /// words, after `,` and `:`, around `->` and `&`, and after leading modifiers. No space is added
    /// inside one string template, and a comma right before `)` or `>` is dropped.
    static String typeText(KtTypeReference type) {
        StringBuilder text = new StringBuilder();
        // The visitor remembers the last token it emitted, that token's outermost string template,
        // and whether that token ended a modifier. Each leaf is judged against these three values.
        type.accept(new PsiRecursiveElementWalkingVisitor() {
            private String previous = "";
            private PsiElement previousTemplate;
            private boolean afterModifier;

            @Override
            public void visitElement(@NotNull PsiElement element) {
                // Whitespace and comments are dropped entirely, and the rules below add spacing
                // back in a fixed form.
                if (element instanceof PsiWhiteSpace || element instanceof PsiComment) {
                    return;
                }
                // Only leaves emit text, and composite elements are walked in source order.
                if (element.getFirstChild() != null) {
                    super.visitElement(element);
                    return;
                }
                String token = element.getText();
                // Skipping empty leaves keeps previous non-empty, so
                // previous.charAt(previous.length() - 1) stays valid.
                if (token.isEmpty()) {
                    return;
                }
                PsiElement template = stringTemplateOf(element);
                // A trailing comma is removed only outside string templates, so "Map<String,
                // Int,>" becomes "Map<String, Int>".
                if (template == null && token.equals(",") && closesAfterComma(element)) {
                    return;
                }
                // No space goes before the first token or between two tokens of the same template.
                // For example, "suspend ()->Unit" becomes "suspend () -> Unit": the space after
                // suspend comes from afterModifier, and both spaces around the arrow come from
                // isSpaced.
                if (!text.isEmpty()
                    && (template == null || template != previousTemplate)
                    && (afterModifier
                    || (isWord(previous.charAt(previous.length() - 1)) && isWord(token.charAt(0)))
                    || previous.equals(",") || previous.equals(":")
                    || isSpaced(previous) || isSpaced(token))) {
                    text.append(' ');
                }
                text.append(token);
                previous = token;
                previousTemplate = template;
                // Set for every emitted token, and read only when the next token is emitted.
                afterModifier = endsModifier(element, type);
            }
        });
        return text.toString();
    }

    /// The outermost string template containing a token, or null.
    private static PsiElement stringTemplateOf(PsiElement leaf) {
        PsiElement template = null;
        // The walk continues to the root rather than stopping at the first match. Tokens inside a
        // nested template expression therefore share the outermost template with the text around
        // them.
        for (PsiElement element = leaf.getParent(); element != null; element = element.getParent()) {
            if (element instanceof KtStringTemplateExpression) {
                template = element;
            }
        }
        return template;
    }

    /// True when the next token after a comma, skipping whitespace and comments, is `)` or `>`.
    private static boolean closesAfterComma(PsiElement comma) {
        PsiElement next = PsiTreeUtil.nextLeaf(comma);
        // Whitespace and comments are skipped, so a comma followed by a line break and then `>` is
        // still dropped.
        while (next instanceof PsiWhiteSpace || next instanceof PsiComment) {
            next = PsiTreeUtil.nextLeaf(next);
        }
        return next != null && (next.getText().equals(")") || next.getText().equals(">"));
    }

    /// True when the token renders with surrounding spaces.
    private static boolean isSpaced(String token) {
        return token.equals("->") || token.equals("&");
    }

    /// True when a character belongs to an identifier or is a backtick.
    private static boolean isWord(char aChar) {
        // Counting the backtick lets a backticked name be spaced from an adjacent word like any
        // identifier.
        return Character.isUnicodeIdentifierPart(aChar) || aChar == '`';
    }

    /// True when a token is the last token of a modifier list entry or of a context parameter list
    /// within the type.
    private static boolean endsModifier(PsiElement leaf, KtTypeReference type) {
        // The climb goes on only while the leaf is the last leaf of each ancestor, and stops at
        // the type itself. An inner token of an annotation therefore never triggers a space, and
        // only modifiers inside this type count.
        for (PsiElement element = leaf; element != null && element != type; element = element.getParent()) {
            if (PsiTreeUtil.lastChild(element) != leaf) {
                return false;
            }
            if (element.getParent() instanceof KtModifierList || element instanceof KtContextParameterList) {
                return true;
            }
        }
        return false;
    }

    private static String ofMethod(KtDeclaration method, Map<KtClassOrObject, KotlinRows.Unnamed> unnamed) {
        if (method instanceof KtClassOrObject aClass) {
            // For example, class A(x: Int) in package p gives "p.A.<init>(Int)".
            return ofClass(aClass) + ".<init>" + parameters(aClass.getPrimaryConstructorParameters());
        }
        if (method instanceof KtPropertyAccessor accessor) {
            KtProperty property = accessor.getProperty();
            // For example, the getter of a property x of class p.A gives "p.A.x.get()". An
            // extension property adds its receiver: "p.A.String.x.get()".
            return containerOf(property, unnamed) + "." + receiver(property) + name(property)
                + (accessor.isGetter() ? ".get()" : ".set()");
        }
        String name = method instanceof KtNamedFunction function
            ? receiver(function) + name(function) : "constructor";
        // For example, the top-level fun String.f(a: Int, vararg b: List<Int>) in util.kt, package
        // p, gives "p.UtilKt.String.f(Int, vararg List<Int>)".
        return containerOf(method, unnamed) + "." + name + parameters(((KtCallableDeclaration) method).getValueParameters());
    }

    private static String parameters(List<KtParameter> parameters) {
        StringJoiner text = new StringJoiner(", ", "(", ")");
        for (var parameter : parameters) {
            var type = parameter.getTypeReference();
            // A parameter without a type reference adds an empty entry, so the parameter count
            // still shows, as in "(, Int)".
            text.add((parameter.isVarArg() ? "vararg " : "") + (type == null ? "" : typeText(type)));
        }
        return text.toString();
    }

    private static String containerOf(KtDeclaration declaration, Map<KtClassOrObject, KotlinRows.Unnamed> unnamed) {
        // A declaration that is not directly in the body of a class or object gets the file-class
        // key. This covers both top-level declarations and ones nested in function bodies.
        if (!(declaration.getParent() instanceof KtClassBody body)
            || !(body.getParent() instanceof KtClassOrObject owner)) {
            return fileClassKey(declaration.getContainingKtFile());
        }
        // The map from KotlinRows holds a number only for owners keyed relative to their
        // container. Any other owner uses its ordinary class key.
        var number = unnamed.get(owner);
        if (number == null) {
            return ofClass(owner);
        }
        String container = number.container() instanceof KtClassOrObject aClass
            ? ofClass(aClass)
            : fileClassKey(owner.getContainingKtFile());
        String name = owner.getName();
        // For example, an owner numbered 1 and named Local inside class p.A gives "p.A$1Local",
        // and an unnamed one gives "p.A$1".
        return container + "$" + number.number() + (name == null ? "" : name);
    }

    /// The key of a declaration directly in a file: the script's fully qualified name, or the file
    /// class named after the file.
    private static String fileClassKey(KtFile file) {
        var script = file.getScript();
        return script != null
            ? script.getFqName().asString()
            : qualified(file, fileClass(file));
    }

    /// The file class name derived from the file name: `.kt` trimmed, characters that cannot be part
    /// of a Java identifier replaced by `_`, capitalized, with `Kt` appended.
    private static String fileClass(KtFile file) {
        // For example, "my-utils.kt" becomes "my_utils", then "My_utilsKt", and qualified then
        // adds the package.
        String name = StringUtil.trimEnd(file.getName(), ".kt");
        StringBuilder fileClass = new StringBuilder(name.length() + 2);
        for (int i = 0; i < name.length(); i++) {
            char aChar = name.charAt(i);
            fileClass.append(Character.isJavaIdentifierPart(aChar) ? aChar : '_');
        }
        return StringUtil.capitalize(fileClass.toString()) + "Kt";
    }

    private static String qualified(KtFile file, String name) {
        String packageName = file.getPackageFqName().asString();
        // A file in the default package yields the bare name, with no leading dot.
        return packageName.isEmpty() ? name : packageName + "." + name;
    }

    private static String receiver(KtCallableDeclaration declaration) {
        var receiver = declaration.getReceiverTypeReference();
        // The receiver ends with a dot so it can be prepended to the name, for example
        // "List<Int>.f".
        return receiver == null ? "" : typeText(receiver) + ".";
    }

    /// The declaration's name; `Companion` for an unnamed companion object, empty for any other
    /// unnamed declaration.
    private static String name(KtDeclaration declaration) {
        String name = declaration.getName();
        // Any other declaration without a name contributes an empty segment to the key.
        return name != null
            ? name
            : declaration instanceof KtObjectDeclaration object && object.isCompanion() ? "Companion" : "";
    }
}
