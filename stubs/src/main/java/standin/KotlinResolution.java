/*
 * Stand-in helper behind the Kotlin Analysis API stand-in (org.jetbrains.kotlin.analysis.api), for
 * running the plug-in without the IDE, where no Kotlin resolver is available. It resolves Kotlin
 * names by reading the PSI of the project's Kotlin files (and Java classes through JavaPsiFacade):
 * the class a type name stands for (type parameters, enclosing and nested classes, explicit
 * imports, the file, the package, star imports, Kotlin built-ins, java.lang), the supertypes in a
 * class header, the functions a class declares or inherits, the declarations a function overrides
 * (same name and parameters), the subclasses of a sealed class in its package, and the type of
 * simple expressions from declared types (variables, parameters, properties, functions, `this`,
 * constructor calls, comparisons). Whatever it cannot read from the PSI answers null or nothing.
 */
package standin;

import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiArrayType;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassType;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEllipsisType;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifier;
import com.intellij.psi.PsiPackage;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiTypeParameter;
import com.intellij.psi.PsiTypes;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.name.FqName;
import org.jetbrains.kotlin.name.Name;
import org.jetbrains.kotlin.psi.KtBinaryExpression;
import org.jetbrains.kotlin.psi.KtBlockExpression;
import org.jetbrains.kotlin.psi.KtCallExpression;
import org.jetbrains.kotlin.psi.KtCallableDeclaration;
import org.jetbrains.kotlin.psi.KtCatchClause;
import org.jetbrains.kotlin.psi.KtClass;
import org.jetbrains.kotlin.psi.KtClassBody;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtConstantExpression;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression;
import org.jetbrains.kotlin.psi.KtElement;
import org.jetbrains.kotlin.psi.KtEnumEntry;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtForExpression;
import org.jetbrains.kotlin.psi.KtFunction;
import org.jetbrains.kotlin.psi.KtFunctionLiteral;
import org.jetbrains.kotlin.psi.KtFunctionType;
import org.jetbrains.kotlin.psi.KtImportDirective;
import org.jetbrains.kotlin.psi.KtIsExpression;
import org.jetbrains.kotlin.psi.KtLambdaExpression;
import org.jetbrains.kotlin.psi.KtNameReferenceExpression;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtNullableType;
import org.jetbrains.kotlin.psi.KtObjectDeclaration;
import org.jetbrains.kotlin.psi.KtParameter;
import org.jetbrains.kotlin.psi.KtPrefixExpression;
import org.jetbrains.kotlin.psi.KtProperty;
import org.jetbrains.kotlin.psi.KtPropertyAccessor;
import org.jetbrains.kotlin.psi.KtPsiUtil;
import org.jetbrains.kotlin.psi.KtQualifiedExpression;
import org.jetbrains.kotlin.psi.KtSafeQualifiedExpression;
import org.jetbrains.kotlin.psi.KtSuperTypeListEntry;
import org.jetbrains.kotlin.psi.KtThisExpression;
import org.jetbrains.kotlin.psi.KtTypeElement;
import org.jetbrains.kotlin.psi.KtTypeParameter;
import org.jetbrains.kotlin.psi.KtTypeParameterListOwner;
import org.jetbrains.kotlin.psi.KtTypeReference;
import org.jetbrains.kotlin.psi.KtUserType;
import org.jetbrains.kotlin.psi.KtWhenExpression;

/** Name and type resolution over the Kotlin PSI of the project, by name only. */
public final class KotlinResolution {

  /**
   * A resolved type: the class declaration ({@code KtClassOrObject} or {@code PsiClass}; null for
   * Kotlin built-ins), its qualified name and whether it is marked nullable.
   */
  public record Type(@Nullable PsiElement declaration, @NotNull String qualifiedName, boolean nullable) {
    public @NotNull Type withNullable(boolean marked) {
      return marked == nullable ? this : new Type(declaration, qualifiedName, marked);
    }
  }

  public static final Type UNIT = new Type(null, "kotlin.Unit", false);
  public static final Type BOOLEAN = new Type(null, "kotlin.Boolean", false);

  /** Kotlin built-in classes imported by default (package kotlin), which have no PSI here. */
  private static final Set<String> BUILT_INS = Set.of("Any", "Nothing", "Unit", "Boolean", "Byte",
      "Short", "Int", "Long", "Float", "Double", "Char", "String", "Number", "CharSequence",
      "Comparable", "Enum", "Array", "Throwable");
  /** Kotlin names of the Java types that Kotlin maps, for comparing parameter types. */
  private static final Map<String, String> JAVA_TO_KOTLIN = Map.of("int", "Int", "long", "Long",
      "short", "Short", "byte", "Byte", "char", "Char", "boolean", "Boolean", "float", "Float",
      "double", "Double", "Object", "Any");
  /** Guard against resolution cycles, such as two functions whose bodies call each other. */
  private static final int MAX_DEPTH = 8;

  private KotlinResolution() {}

  // ---- classes ------------------------------------------------------------------------------

  /** The type a type reference stands for, or null when it cannot be resolved. */
  public static @Nullable Type typeOf(@Nullable KtTypeReference reference) {
    if (reference == null) {
      return null;
    }
    KtTypeElement element = reference.getTypeElement();
    boolean nullable = false;
    while (element instanceof KtNullableType marked) {
      nullable = true;
      element = marked.getInnerType();
    }
    if (!(element instanceof KtUserType user)) {
      return null;
    }
    List<String> segments = new ArrayList<>();
    for (KtUserType part = user; part != null; part = part.getQualifier()) {
      if (part.getReferencedName() == null) {
        return null;
      }
      segments.addFirst(part.getReferencedName());
    }
    Type type = resolveClass(user, segments);
    return type == null ? null : type.withNullable(nullable);
  }

  /** The class a (possibly qualified) name stands for where {@code context} is written. */
  public static @Nullable Type resolveClass(@NotNull KtElement context, @NotNull List<String> segments) {
    Type first = resolveSimpleClass(context, segments.getFirst());
    Type nested = first == null ? null : nested(first, segments.subList(1, segments.size()));
    if (nested != null || segments.size() == 1) {
      return nested;
    }
    return resolveQualified(context.getContainingKtFile(), String.join(".", segments));
  }

  private static @Nullable Type resolveSimpleClass(KtElement context, String name) {
    // Type parameters, enclosing classes and their nested classes, walking outwards.
    for (PsiElement element = context; element != null && !(element instanceof KtFile);
         element = element.getParent()) {
      if (element instanceof KtTypeParameterListOwner owner) {
        for (KtTypeParameter parameter : owner.getTypeParameters()) {
          if (name.equals(parameter.getName())) {
            return null;
          }
        }
      }
      if (element instanceof KtClassOrObject aClass && !(aClass instanceof KtEnumEntry)) {
        if (name.equals(aClass.getName())) {
          return classType(aClass);
        }
        KtClassOrObject member = nestedClass(aClass, name);
        if (member != null) {
          return classType(member);
        }
      }
    }
    KtFile file = context.getContainingKtFile();
    for (KtImportDirective directive : file.getImportDirectives()) {
      FqName imported = directive.getImportedFqName();
      if (!directive.isAllUnder() && imported != null && !imported.isRoot()) {
        String alias = directive.getAliasName();
        if (name.equals(alias != null ? alias : imported.shortName().asString())) {
          Type type = resolveQualified(file, imported.asString());
          if (type != null) {
            return type;
          }
        }
      }
    }
    for (KtFile member : packageFiles(file, file.getPackageFqName())) {
      KtClassOrObject aClass = topLevelClass(member, name);
      if (aClass != null) {
        return classType(aClass);
      }
    }
    PsiClass samePackage = javaClass(file.getProject(), file.getPackageFqName().child(Name.identifier(name)).asString());
    if (samePackage != null) {
      return classType(samePackage);
    }
    for (KtImportDirective directive : file.getImportDirectives()) {
      FqName imported = directive.getImportedFqName();
      if (directive.isAllUnder() && imported != null) {
        Type type = resolveQualified(file, imported.child(
            Name.identifier(name)).asString());
        if (type != null) {
          return type;
        }
      }
    }
    if (BUILT_INS.contains(name)) {
      return new Type(null, "kotlin." + name, false);
    }
    PsiClass java = javaClass(file.getProject(), "java.lang." + name);
    return java == null ? null : classType(java);
  }

  /** The class with the qualified name {@code name}: a Kotlin class of the project or a Java class. */
  private static @Nullable Type resolveQualified(KtFile from, String name) {
    List<String> segments = List.of(name.split("\\."));
    for (int split = segments.size() - 1; split >= 0; split--) {
      FqName packageName = new FqName(String.join(".", segments.subList(0, split)));
      for (KtFile file : packageFiles(from, packageName)) {
        KtClassOrObject aClass = topLevelClass(file, segments.get(split));
        Type type = aClass == null ? null
            : nested(classType(aClass), segments.subList(split + 1, segments.size()));
        if (type != null) {
          return type;
        }
      }
    }
    PsiClass java = javaClass(from.getProject(), name);
    if (java != null) {
      return classType(java);
    }
    return segments.size() == 2 && segments.getFirst().equals("kotlin") && BUILT_INS.contains(segments.get(1))
        ? new Type(null, name, false) : null;
  }

  private static @Nullable Type nested(Type outer, List<String> names) {
    PsiElement current = outer.declaration();
    for (String name : names) {
      current = switch (current) {
        case KtClassOrObject aClass -> nestedClass(aClass, name);
        case PsiClass aClass -> aClass.findInnerClassByName(name, false);
        case null, default -> null;
      };
    }
    return names.isEmpty() ? outer : current == null ? null : classType(current);
  }

  private static @Nullable KtClassOrObject nestedClass(KtClassOrObject owner, String name) {
    for (KtDeclaration declaration : owner.getDeclarations()) {
      if (declaration instanceof KtClassOrObject aClass && name.equals(aClass.getName())) {
        return aClass;
      }
    }
    return null;
  }

  private static @Nullable KtClassOrObject topLevelClass(KtFile file, String name) {
    for (KtDeclaration declaration : file.getDeclarations()) {
      if (declaration instanceof KtClassOrObject aClass && name.equals(aClass.getName())) {
        return aClass;
      }
    }
    return null;
  }

  private static @Nullable PsiClass javaClass(Project project, String name) {
    return JavaPsiFacade.getInstance(project).findClass(name, GlobalSearchScope.allScope(project));
  }

  /** The type of a class declaration ({@code KtClassOrObject} or {@code PsiClass}). */
  public static @Nullable Type classType(@NotNull PsiElement declaration) {
    String name = switch (declaration) {
      case KtClassOrObject aClass -> aClass.getFqName() == null ? null : aClass.getFqName().asString();
      case PsiClass aClass -> aClass.getQualifiedName();
      default -> null;
    };
    return name == null ? null : new Type(declaration, name, false);
  }

  // ---- files of a package -------------------------------------------------------------------

  /**
   * The Kotlin files of package {@code packageName}: {@code from} itself when it is in that
   * package, and the Kotlin files in the package's directories, found relative to the source root
   * of {@code from} and through the Java package index. Cached on {@code from} until PSI changes.
   */
  public static @NotNull List<KtFile> packageFiles(@NotNull KtFile from, @NotNull FqName packageName) {
    Map<FqName, List<KtFile>> cache = CachedValuesManager.getCachedValue(from, () ->
        CachedValueProvider.Result.create(new ConcurrentHashMap<FqName, List<KtFile>>(),
            PsiModificationTracker.MODIFICATION_COUNT));
    return cache.computeIfAbsent(packageName, name -> findPackageFiles(from, name));
  }

  private static List<KtFile> findPackageFiles(KtFile from, FqName packageName) {
    Set<PsiDirectory> directories = new LinkedHashSet<>();
    PsiDirectory root = from.getContainingDirectory();
    List<Name> own = from.getPackageFqName().pathSegments();
    for (int i = own.size() - 1; i >= 0 && root != null; i--) {
      root = root.getName().equals(own.get(i).asString()) ? root.getParentDirectory() : null;
    }
    PsiDirectory directory = root;
    for (Name segment : packageName.pathSegments()) {
      directory = directory == null ? null : directory.findSubdirectory(segment.asString());
    }
    if (directory != null) {
      directories.add(directory);
    }
    PsiPackage javaPackage = JavaPsiFacade.getInstance(from.getProject()).findPackage(packageName.asString());
    if (javaPackage != null) {
      directories.addAll(List.of(javaPackage.getDirectories()));
    }
    List<KtFile> files = new ArrayList<>();
    if (from.getPackageFqName().equals(packageName)) {
      files.add(from);
    }
    for (PsiDirectory each : directories) {
      for (PsiFile file : each.getFiles()) {
        if (file instanceof KtFile kotlin && !files.contains(kotlin)
            && kotlin.getPackageFqName().equals(packageName)) {
          files.add(kotlin);
        }
      }
    }
    return List.copyOf(files);
  }

  // ---- hierarchy ----------------------------------------------------------------------------

  /**
   * The resolved direct supertypes of a class ({@code KtClassOrObject} or {@code PsiClass}): the
   * types named in a Kotlin class header (an enum entry's is its enum class), a Java class's supers.
   */
  public static @NotNull List<PsiElement> supertypes(@NotNull PsiElement declaration) {
    List<PsiElement> supertypes = new ArrayList<>();
    switch (declaration) {
      case KtEnumEntry entry -> {
        KtClass owner = PsiTreeUtil.getParentOfType(entry, KtClass.class);
        if (owner != null) {
          supertypes.add(owner);
        }
      }
      case KtClassOrObject aClass -> {
        for (KtSuperTypeListEntry entry : aClass.getSuperTypeListEntries()) {
          Type type = typeOf(entry.getTypeReference());
          if (type != null && type.declaration() != null && type.declaration() != aClass) {
            supertypes.add(type.declaration());
          }
        }
      }
      case PsiClass aClass -> supertypes.addAll(List.of(aClass.getSupers()));
      default -> {}
    }
    return supertypes;
  }

  /** The direct subclasses of a sealed class or interface, among the classes of its package. */
  public static @NotNull List<KtClassOrObject> sealedSubclasses(@NotNull KtClassOrObject sealed) {
    return CachedValuesManager.getCachedValue(sealed, () -> {
      List<KtClassOrObject> subclasses = new ArrayList<>();
      KtFile file = sealed.getContainingKtFile();
      for (KtFile member : packageFiles(file, file.getPackageFqName())) {
        for (KtClassOrObject aClass : PsiTreeUtil.findChildrenOfType(member, KtClassOrObject.class)) {
          if (!(aClass instanceof KtEnumEntry) && !aClass.isLocal() && supertypes(aClass).contains(sealed)) {
            subclasses.add(aClass);
          }
        }
      }
      return CachedValueProvider.Result.create(List.copyOf(subclasses), PsiModificationTracker.MODIFICATION_COUNT);
    });
  }

  /** The class or object whose body declares {@code function}, or null. */
  public static @Nullable KtClassOrObject ownerOf(@NotNull KtDeclaration function) {
    return function.getParent() instanceof KtClassBody body
           && body.getParent() instanceof KtClassOrObject owner ? owner : null;
  }

  // ---- functions ----------------------------------------------------------------------------

  /** The functions a class declares: Kotlin named functions, or a Java class's methods. */
  public static @NotNull List<PsiElement> functions(@NotNull PsiElement declaration) {
    List<PsiElement> functions = new ArrayList<>();
    if (declaration instanceof KtClassOrObject aClass) {
      for (KtDeclaration member : aClass.getDeclarations()) {
        if (member instanceof KtNamedFunction function) {
          functions.add(function);
        }
      }
    } else if (declaration instanceof PsiClass aClass) {
      for (PsiMethod method : aClass.getMethods()) {
        if (!method.isConstructor()) {
          functions.add(method);
        }
      }
    }
    return functions;
  }

  /**
   * The functions a class declares followed by those it inherits: non-private, non-static
   * functions of its supertypes that no function found before (lower in the hierarchy) overrides.
   */
  public static @NotNull List<PsiElement> memberFunctions(@NotNull KtClassOrObject aClass) {
    List<PsiElement> members = functions(aClass);
    Set<PsiElement> visited = new HashSet<>();
    Deque<PsiElement> pending = new ArrayDeque<>(supertypes(aClass));
    while (!pending.isEmpty()) {
      PsiElement supertype = pending.removeFirst();
      // Kotlin classes see java.lang.Object's members only as those of kotlin.Any, which has no PSI.
      if (visited.add(supertype) && !isJavaObject(supertype)) {
        for (PsiElement function : functions(supertype)) {
          if (isInheritable(function) && members.stream().noneMatch(member -> sameSignature(member, function))) {
            members.add(function);
          }
        }
        pending.addAll(supertypes(supertype));
      }
    }
    return members;
  }

  private static boolean isJavaObject(PsiElement type) {
    return type instanceof PsiClass aClass && "java.lang.Object".equals(aClass.getQualifiedName());
  }

  /**
   * What an {@code override} function overrides directly: in each direct supertype, the functions
   * with the same signature, or if it declares none, the nearest ones above it.
   */
  public static @NotNull List<PsiElement> directlyOverridden(@NotNull KtNamedFunction function) {
    Set<PsiElement> overridden = new LinkedHashSet<>();
    KtClassOrObject owner = ownerOf(function);
    if (owner != null && function.hasModifier(KtTokens.OVERRIDE_KEYWORD)) {
      Set<PsiElement> visited = new HashSet<>();
      for (PsiElement supertype : supertypes(owner)) {
        nearest(supertype, function, visited, overridden);
      }
    }
    return List.copyOf(overridden);
  }

  private static void nearest(PsiElement type, KtNamedFunction function, Set<PsiElement> visited,
                              Set<PsiElement> found) {
    if (!visited.add(type)) {
      return;
    }
    List<PsiElement> matching = matching(type, function);
    if (!matching.isEmpty()) {
      found.addAll(matching);
      return;
    }
    for (PsiElement supertype : supertypes(type)) {
      nearest(supertype, function, visited, found);
    }
  }

  /** Everything an {@code override} function overrides, in all supertypes however far up. */
  public static @NotNull List<PsiElement> allOverridden(@NotNull KtNamedFunction function) {
    Set<PsiElement> overridden = new LinkedHashSet<>();
    KtClassOrObject owner = ownerOf(function);
    if (owner != null && function.hasModifier(KtTokens.OVERRIDE_KEYWORD)) {
      Set<PsiElement> visited = new HashSet<>();
      Deque<PsiElement> pending = new ArrayDeque<>(supertypes(owner));
      while (!pending.isEmpty()) {
        PsiElement supertype = pending.removeFirst();
        if (visited.add(supertype)) {
          overridden.addAll(matching(supertype, function));
          pending.addAll(supertypes(supertype));
        }
      }
    }
    return List.copyOf(overridden);
  }

  private static List<PsiElement> matching(PsiElement type, KtNamedFunction function) {
    return functions(type).stream()
        .filter(candidate -> isInheritable(candidate) && sameSignature(function, candidate))
        .toList();
  }

  private static boolean isInheritable(PsiElement function) {
    return switch (function) {
      case KtNamedFunction kotlin -> !kotlin.hasModifier(KtTokens.PRIVATE_KEYWORD);
      case PsiMethod java -> !java.hasModifierProperty(PsiModifier.PRIVATE)
                             && !java.hasModifierProperty(PsiModifier.STATIC);
      default -> false;
    };
  }

  /**
   * Whether two functions (Kotlin or Java) have the same name, receiver presence and parameter
   * types by simple name; a type parameter matches any type.
   */
  public static boolean sameSignature(@NotNull PsiElement first, @NotNull PsiElement second) {
    List<String> firstTypes = parameterTypes(first);
    List<String> secondTypes = parameterTypes(second);
    if (firstTypes == null || secondTypes == null || firstTypes.size() != secondTypes.size()
        || !Objects.equals(functionName(first), functionName(second))
        || hasReceiver(first) != hasReceiver(second)) {
      return false;
    }
    for (int i = 0; i < firstTypes.size(); i++) {
      String a = firstTypes.get(i);
      String b = secondTypes.get(i);
      if (a != null && b != null && !a.equals(b)) {
        return false;
      }
    }
    return true;
  }

  private static @Nullable String functionName(PsiElement function) {
    return function instanceof KtNamedFunction kotlin ? kotlin.getName()
        : function instanceof PsiMethod java ? java.getName() : null;
  }

  private static boolean hasReceiver(PsiElement function) {
    return function instanceof KtNamedFunction kotlin && kotlin.getReceiverTypeReference() != null;
  }

  /** Simple names of the parameter types, null for a type parameter; null if not a function. */
  private static @Nullable List<String> parameterTypes(PsiElement function) {
    List<String> types = new ArrayList<>();
    if (function instanceof KtNamedFunction kotlin) {
      for (KtParameter parameter : kotlin.getValueParameters()) {
        types.add(simpleName(kotlin, parameter.getTypeReference()));
      }
    } else if (function instanceof PsiMethod java) {
      for (PsiParameter parameter : java.getParameterList().getParameters()) {
        types.add(simpleName(parameter.getType()));
      }
    } else {
      return null;
    }
    return types;
  }

  private static @Nullable String simpleName(KtNamedFunction function, @Nullable KtTypeReference reference) {
    KtTypeElement element = reference == null ? null : reference.getTypeElement();
    while (element instanceof KtNullableType marked) {
      element = marked.getInnerType();
    }
    return switch (element) {
      case KtFunctionType type -> "Function" + type.getParameters().size();
      case KtUserType type when isTypeParameter(function, type.getReferencedName()) -> null;
      case KtUserType type -> type.getReferencedName();
      case null, default -> null;
    };
  }

  private static boolean isTypeParameter(KtNamedFunction function, @Nullable String name) {
    for (PsiElement element = function; element != null && !(element instanceof KtFile);
         element = element.getParent()) {
      if (element instanceof KtTypeParameterListOwner owner) {
        for (KtTypeParameter parameter : owner.getTypeParameters()) {
          if (parameter.getName() != null && parameter.getName().equals(name)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static @Nullable String simpleName(PsiType type) {
    return switch (type) {
      case PsiEllipsisType varargs -> simpleName(varargs.getComponentType());
      case PsiArrayType _ -> "Array";
      case PsiPrimitiveType primitive -> JAVA_TO_KOTLIN.getOrDefault(primitive.getName(), primitive.getName());
      case PsiClassType reference when reference.resolve() instanceof PsiTypeParameter -> null;
      case PsiClassType reference -> JAVA_TO_KOTLIN.getOrDefault(reference.getClassName(), reference.getClassName());
      default -> type.getPresentableText();
    };
  }

  // ---- expression types ---------------------------------------------------------------------

  /** The declared or evident type of a Kotlin expression, or null when the PSI does not show it. */
  public static @Nullable Type typeOf(@Nullable KtExpression expression) {
    return typeOf(expression, 0);
  }

  /**
   * The return type of a function: declared, {@code Unit} without a declared type for a block
   * body or no body, else the type of its expression body; a Java method's declared type.
   */
  public static @Nullable Type returnType(@NotNull PsiElement function) {
    return returnType(function, 0);
  }

  /** The type of a variable, parameter or property: declared, else that of its initializer. */
  public static @Nullable Type variableType(@NotNull PsiElement variable) {
    return variableType(variable, 0);
  }

  private static @Nullable Type typeOf(@Nullable KtExpression expression, int depth) {
    KtExpression bare = expression == null ? null : KtPsiUtil.safeDeparenthesize(expression);
    if (bare == null || depth > MAX_DEPTH) {
      return null;
    }
    return switch (bare) {
      case KtConstantExpression constant ->
          constant.getText().equals("true") || constant.getText().equals("false") ? BOOLEAN : null;
      case KtIsExpression _ -> BOOLEAN;
      case KtPrefixExpression prefix -> prefix.getOperationToken() == KtTokens.EXCL ? BOOLEAN : null;
      case KtBinaryExpression binary -> isComparison(binary) ? BOOLEAN : null;
      case KtThisExpression self -> thisType(self);
      case KtNameReferenceExpression name -> nameType(name, depth);
      case KtCallExpression call -> callType(null, call, depth);
      case KtQualifiedExpression qualified -> qualifiedType(qualified, depth);
      default -> null;
    };
  }

  private static boolean isComparison(KtBinaryExpression binary) {
    var token = binary.getOperationToken();
    return token == KtTokens.EQEQ || token == KtTokens.EXCLEQ || token == KtTokens.EQEQEQ
           || token == KtTokens.EXCLEQEQEQ || token == KtTokens.LT || token == KtTokens.GT
           || token == KtTokens.LTEQ || token == KtTokens.GTEQ || token == KtTokens.ANDAND
           || token == KtTokens.OROR || token == KtTokens.IN_KEYWORD || token == KtTokens.NOT_IN;
  }

  /** {@code this}: the receiver of the enclosing extension, or the enclosing class; unknown in a lambda. */
  private static @Nullable Type thisType(KtThisExpression self) {
    String label = self.getLabelName();
    for (PsiElement element = self.getParent(); element != null; element = element.getParent()) {
      switch (element) {
        case KtLambdaExpression _ when label == null -> {
          return null;
        }
        case KtCallableDeclaration callable when callable.getReceiverTypeReference() != null
            && (label == null || label.equals(callable.getName())) -> {
          return typeOf(callable.getReceiverTypeReference());
        }
        case KtEnumEntry entry when label == null -> {
          KtClass owner = PsiTreeUtil.getParentOfType(entry, KtClass.class);
          return owner == null ? null : classType(owner);
        }
        case KtClassOrObject aClass when label == null || label.equals(aClass.getName()) -> {
          return classType(aClass);
        }
        default -> {}
      }
    }
    return null;
  }

  private static @Nullable Type nameType(KtNameReferenceExpression reference, int depth) {
    String name = reference.getReferencedName();
    PsiElement variable = findVariable(reference, name);
    if (variable != null) {
      return variableType(variable, depth + 1);
    }
    Type type = resolveSimpleClass(reference, name);
    // A class name as a value is its companion, except for objects (and Unit, an object).
    return type != null && (type.declaration() instanceof KtObjectDeclaration || type.equals(UNIT)) ? type : null;
  }

  private static @Nullable Type variableType(PsiElement variable, int depth) {
    if (variable instanceof KtCallableDeclaration declaration && declaration.getTypeReference() != null) {
      return typeOf(declaration.getTypeReference());
    }
    return variable instanceof KtProperty property ? typeOf(property.getInitializer(), depth + 1) : null;
  }

  /**
   * The nearest declaration named {@code name} that a simple name at {@code at} can read: local
   * variables and functions' parameters walking outwards, members of enclosing classes, top-level
   * properties of the file, the package and explicit imports. An implicit {@code it} gives its lambda.
   */
  private static @Nullable PsiElement findVariable(KtElement at, String name) {
    PsiElement child = at;
    for (PsiElement element = at.getParent(); element != null; child = element, element = element.getParent()) {
      PsiElement inner = child;
      PsiElement found = switch (element) {
        case KtBlockExpression block -> localBefore(block, inner, name);
        case KtWhenExpression subject when subject.getSubjectVariable() != null
            && subject.getSubjectVariable() != inner && name.equals(subject.getSubjectVariable().getName()) ->
            subject.getSubjectVariable();
        case KtForExpression loop when loop.getLoopParameter() != null
            && name.equals(loop.getLoopParameter().getName()) -> loop.getLoopParameter();
        case KtCatchClause clause when clause.getCatchParameter() != null
            && name.equals(clause.getCatchParameter().getName()) -> clause.getCatchParameter();
        case KtFunctionLiteral literal when literal.getValueParameters().isEmpty() && name.equals("it") -> literal;
        case KtFunction function -> parameter(function.getValueParameters(), name);
        case KtPropertyAccessor accessor when name.equals("field") -> accessor.getProperty();
        case KtClassOrObject aClass -> memberProperty(aClass, name, true);
        case KtFile file -> topLevelProperty(file, name);
        default -> null;
      };
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static @Nullable PsiElement localBefore(KtBlockExpression block, PsiElement child, String name) {
    PsiElement found = null;
    for (KtExpression statement : block.getStatements()) {
      if (statement == child) {
        break;
      }
      if (statement instanceof KtProperty property && name.equals(property.getName())) {
        found = property;
      }
    }
    return found;
  }

  private static @Nullable KtParameter parameter(List<KtParameter> parameters, String name) {
    for (KtParameter parameter : parameters) {
      if (name.equals(parameter.getName())) {
        return parameter;
      }
    }
    return null;
  }

  /** A property (or constructor parameter) of a class, its companion objects or its supertypes. */
  private static @Nullable PsiElement memberProperty(KtClassOrObject aClass, String name, boolean withCompanions) {
    Set<PsiElement> visited = new HashSet<>();
    Deque<PsiElement> pending = new ArrayDeque<>(List.of(aClass));
    while (!pending.isEmpty()) {
      if (pending.removeFirst() instanceof KtClassOrObject current && visited.add(current)) {
        for (KtDeclaration declaration : current.getDeclarations()) {
          if (declaration instanceof KtProperty property && name.equals(property.getName())) {
            return property;
          }
          PsiElement inCompanion = withCompanions && declaration instanceof KtObjectDeclaration object
              && object.isCompanion() ? memberProperty(object, name, false) : null;
          if (inCompanion != null) {
            return inCompanion;
          }
        }
        KtParameter parameter = parameter(current.getPrimaryConstructorParameters(), name);
        if (parameter != null && (current == aClass || parameter.hasValOrVar())) {
          return parameter;
        }
        pending.addAll(supertypes(current));
      }
    }
    return null;
  }

  private static @Nullable PsiElement topLevelProperty(KtFile file, String name) {
    for (KtFile member : packageFiles(file, file.getPackageFqName())) {
      for (KtDeclaration declaration : member.getDeclarations()) {
        if (declaration instanceof KtProperty property && name.equals(property.getName())) {
          return property;
        }
      }
    }
    for (KtFile imported : importedPackages(file, name)) {
      for (KtDeclaration declaration : imported.getDeclarations()) {
        if (declaration instanceof KtProperty property && name.equals(property.getName())) {
          return property;
        }
      }
    }
    return null;
  }

  /** The files of the packages from which {@code name} is imported explicitly. */
  private static List<KtFile> importedPackages(KtFile file, String name) {
    List<KtFile> files = new ArrayList<>();
    for (KtImportDirective directive : file.getImportDirectives()) {
      FqName imported = directive.getImportedFqName();
      if (!directive.isAllUnder() && directive.getAliasName() == null && imported != null
          && !imported.isRoot() && imported.shortName().asString().equals(name)) {
        files.addAll(packageFiles(file, imported.parent()));
      }
    }
    return files;
  }

  /** The type of {@code receiver.call(…)} or of an unqualified call (receiver null). */
  private static @Nullable Type callType(@Nullable KtExpression receiver, KtCallExpression call, int depth) {
    if (!(call.getCalleeExpression() instanceof KtNameReferenceExpression callee)) {
      return null;
    }
    String name = callee.getReferencedName();
    int arguments = (call.getValueArgumentList() == null ? 0 : call.getValueArgumentList().getArguments().size())
                    + call.getLambdaArguments().size();
    List<PsiElement> candidates;
    if (receiver == null) {
      // A call of a variable of function type gives the function type's return type.
      if (findVariable(call, name) instanceof KtCallableDeclaration variable && variable.getTypeReference() != null
          && variable.getTypeReference().getTypeElement() instanceof KtFunctionType function) {
        return typeOf(function.getReturnTypeReference());
      }
      candidates = functionsInScope(call, name, arguments);
      if (candidates.isEmpty()) {
        // No function of that name: a constructor call.
        Type type = resolveSimpleClass(call, name);
        return type != null && type.declaration() != null ? type : null;
      }
    } else {
      Type type = typeOf(receiver, depth + 1);
      if (type == null || type.declaration() == null) {
        return null;
      }
      candidates = new ArrayList<>();
      List<PsiElement> members = type.declaration() instanceof KtClassOrObject aClass
          ? memberFunctions(aClass) : functionsWithSupers(type.declaration());
      for (PsiElement member : members) {
        if (name.equals(functionName(member)) && accepts(member, arguments)) {
          candidates.add(member);
        }
      }
    }
    return commonReturnType(candidates, depth);
  }

  private static List<PsiElement> functionsWithSupers(PsiElement declaration) {
    List<PsiElement> functions = new ArrayList<>();
    if (declaration instanceof PsiClass aClass) {
      functions.addAll(List.of(aClass.getAllMethods()));
    }
    return functions;
  }

  private static @Nullable Type commonReturnType(List<PsiElement> candidates, int depth) {
    Type common = null;
    for (PsiElement candidate : candidates) {
      Type type = returnType(candidate, depth + 1);
      if (type == null || (common != null && !common.equals(type))) {
        return null;
      }
      common = type;
    }
    return common;
  }

  /** Functions named {@code name} that an unqualified call can reach, from the nearest scope that has any. */
  private static List<PsiElement> functionsInScope(KtElement at, String name, int arguments) {
    PsiElement child = at;
    for (PsiElement element = at.getParent(); element != null; child = element, element = element.getParent()) {
      List<PsiElement> found = new ArrayList<>();
      switch (element) {
        case KtBlockExpression block -> {
          for (KtExpression statement : block.getStatements()) {
            if (statement == child) {
              break;
            }
            found.add(statement);
          }
        }
        case KtClassOrObject aClass -> found.addAll(memberFunctions(aClass));
        case KtFile file -> {
          for (KtFile member : packageFiles(file, file.getPackageFqName())) {
            found.addAll(member.getDeclarations());
          }
          if (found.stream().noneMatch(candidate -> matches(candidate, name, arguments))) {
            found.clear();
            for (KtFile imported : importedPackages(file, name)) {
              found.addAll(imported.getDeclarations());
            }
          }
        }
        default -> {}
      }
      List<PsiElement> matching = found.stream().filter(candidate -> matches(candidate, name, arguments)).toList();
      if (!matching.isEmpty()) {
        return matching;
      }
    }
    return List.of();
  }

  private static boolean matches(PsiElement candidate, String name, int arguments) {
    return (candidate instanceof KtNamedFunction || candidate instanceof PsiMethod)
           && name.equals(functionName(candidate)) && accepts(candidate, arguments);
  }

  /** Whether a function can take {@code arguments} arguments (defaults and varargs considered). */
  private static boolean accepts(PsiElement function, int arguments) {
    if (function instanceof PsiMethod java) {
      int count = java.getParameterList().getParametersCount();
      return java.isVarArgs() ? arguments >= count - 1 : arguments == count;
    }
    if (!(function instanceof KtNamedFunction kotlin)) {
      return false;
    }
    int required = 0;
    boolean varargs = false;
    for (KtParameter parameter : kotlin.getValueParameters()) {
      varargs |= parameter.isVarArg();
      if (!parameter.hasDefaultValue() && !parameter.isVarArg()) {
        required++;
      }
    }
    return arguments >= required && (varargs || arguments <= kotlin.getValueParameters().size());
  }

  private static @Nullable Type returnType(PsiElement function, int depth) {
    if (function instanceof KtNamedFunction kotlin) {
      if (kotlin.getTypeReference() != null) {
        return typeOf(kotlin.getTypeReference());
      }
      return !kotlin.hasBody() || kotlin.hasBlockBody() ? UNIT : typeOf(kotlin.getBodyExpression(), depth + 1);
    }
    if (function instanceof PsiMethod java && java.getReturnType() != null) {
      PsiType type = java.getReturnType();
      if (PsiTypes.voidType().equals(type)) {
        return UNIT;
      }
      if (PsiTypes.booleanType().equals(type)) {
        return BOOLEAN;
      }
      PsiClass aClass = type instanceof PsiClassType reference ? reference.resolve() : null;
      return aClass == null || aClass instanceof PsiTypeParameter ? null : classType(aClass);
    }
    return null;
  }

  /** {@code receiver.name}, {@code receiver?.name}, {@code receiver.call()}, {@code Enum.ENTRY}. */
  private static @Nullable Type qualifiedType(KtQualifiedExpression qualified, int depth) {
    KtExpression receiver = qualified.getReceiverExpression();
    boolean safe = qualified instanceof KtSafeQualifiedExpression;
    Type type = switch (qualified.getSelectorExpression()) {
      case KtCallExpression call -> callType(receiver, call, depth);
      case KtNameReferenceExpression name -> propertyType(receiver, name.getReferencedName(), depth);
      case null, default -> null;
    };
    return type == null ? null : safe ? type.withNullable(true) : type;
  }

  private static @Nullable Type propertyType(KtExpression receiver, String name, int depth) {
    Type owner = classReference(receiver);
    if (owner != null) {
      // An enum entry or a nested object named through its class.
      if (owner.declaration() instanceof KtClassOrObject aClass) {
        for (KtDeclaration declaration : aClass.getDeclarations()) {
          if (declaration instanceof KtEnumEntry entry && name.equals(entry.getName())) {
            return owner;
          }
          if (declaration instanceof KtObjectDeclaration object && name.equals(object.getName())) {
            return classType(object);
          }
        }
      }
      return null;
    }
    Type type = typeOf(receiver, depth + 1);
    if (type != null && type.declaration() instanceof KtClassOrObject aClass) {
      PsiElement property = memberProperty(aClass, name, false);
      return property == null ? null : variableType(property, depth + 1);
    }
    return null;
  }

  /** The class a receiver names ({@code Color} in {@code Color.RED}), or null for a value. */
  private static @Nullable Type classReference(KtExpression receiver) {
    List<String> segments = new ArrayList<>();
    KtExpression part = receiver;
    while (part instanceof KtDotQualifiedExpression dotted
           && dotted.getSelectorExpression() instanceof KtNameReferenceExpression name) {
      segments.addFirst(name.getReferencedName());
      part = dotted.getReceiverExpression();
    }
    if (!(part instanceof KtNameReferenceExpression first) || findVariable(first, first.getReferencedName()) != null) {
      return null;
    }
    segments.addFirst(first.getReferencedName());
    Type type = resolveClass(first, segments);
    return type != null && type.declaration() != null ? type : null;
  }
}
