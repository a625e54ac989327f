/*
 * Stand-in for the Kotlin Analysis API session org.jetbrains.kotlin.analysis.api.KaSession, for
 * running the plug-in without the IDE, where no Kotlin resolver exists. Each member answers from the
 * Kotlin PSI (through standin.KotlinResolution, which resolves names among the project's Kotlin
 * files and Java classes) and conservatively where the PSI does not show the answer:
 * - getReturnType: the declared type; Unit for a function without declared type whose body is a
 *   block or absent; else the type of the expression body where it is evident (Unit, calls of
 *   functions found by name, constructor calls, comparisons, variables with declared types);
 *   otherwise an unknown type, which isUnitType rejects.
 * - computeMissingCases: for a when with an else branch none; with a subject of type Boolean, an
 *   enum (Kotlin or Java) or a sealed class or interface of the project, the true/false, entries or
 *   subclasses (objects by name too) no unguarded branch covers, and null for a nullable subject
 *   without a null branch; otherwise (no subject, another or an unresolved type) one Unknown case.
 * - getSymbol, getClassSymbol: symbols holding the PSI declaration.
 * - getDirectlyOverriddenSymbols, getAllOverriddenSymbols: the functions of the supertypes named in
 *   the class header (resolved by name, then up their hierarchies) with the same name and parameter
 *   types, for a function marked override; a Java method's super methods.
 * - getMemberScope: the functions a class declares and inherits (properties are not modelled).
 * - getFakeOverrideOriginal: the symbol itself, since this session never creates fake overrides:
 *   scopes and overridden lists hold the declarations themselves.
 */
package org.jetbrains.kotlin.analysis.api;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiEnumConstant;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.sequences.Sequence;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.analysis.api.scopes.KaScope;
import org.jetbrains.kotlin.analysis.api.symbols.KaCallableSymbol;
import org.jetbrains.kotlin.analysis.api.symbols.KaClassSymbol;
import org.jetbrains.kotlin.analysis.api.symbols.KaNamedFunctionSymbol;
import org.jetbrains.kotlin.analysis.api.types.KaType;
import org.jetbrains.kotlin.diagnostics.WhenMissingCase;
import org.jetbrains.kotlin.name.CallableId;
import org.jetbrains.kotlin.name.ClassId;
import org.jetbrains.kotlin.name.FqName;
import org.jetbrains.kotlin.name.Name;
import org.jetbrains.kotlin.psi.KtClass;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtConstantExpression;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression;
import org.jetbrains.kotlin.psi.KtEnumEntry;
import org.jetbrains.kotlin.psi.KtExpression;
import org.jetbrains.kotlin.psi.KtNameReferenceExpression;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtNullableType;
import org.jetbrains.kotlin.psi.KtObjectDeclaration;
import org.jetbrains.kotlin.psi.KtProperty;
import org.jetbrains.kotlin.psi.KtPsiUtil;
import org.jetbrains.kotlin.psi.KtWhenCondition;
import org.jetbrains.kotlin.psi.KtWhenConditionIsPattern;
import org.jetbrains.kotlin.psi.KtWhenConditionWithExpression;
import org.jetbrains.kotlin.psi.KtWhenEntry;
import org.jetbrains.kotlin.psi.KtWhenExpression;

import standin.KotlinResolution;

/** An analysis session: the questions the plug-in asks about Kotlin code. */
public final class KaSession {

  public KaSession() {}

  /** The return type of a function, or the type of a property or parameter. */
  public @NotNull KaType getReturnType(@NotNull KtDeclaration declaration) {
    return new KaType(declaration instanceof KtNamedFunction function ? KotlinResolution.returnType(function)
        : KotlinResolution.variableType(declaration));
  }

  /** Whether the type is the non-nullable {@code kotlin.Unit}. */
  public boolean isUnitType(@NotNull KaType type) {
    return KotlinResolution.UNIT.equals(type.getResolved());
  }

  /** The cases a {@code when} does not cover; empty when it is exhaustive. Cached until PSI changes. */
  public @NotNull List<WhenMissingCase> computeMissingCases(@NotNull KtWhenExpression expression) {
    return CachedValuesManager.getCachedValue(expression, () -> CachedValueProvider.Result.create(
        List.copyOf(missingCases(expression)), PsiModificationTracker.MODIFICATION_COUNT));
  }

  /** The symbol of a named function. */
  public @NotNull KaNamedFunctionSymbol getSymbol(@NotNull KtNamedFunction function) {
    return new KaNamedFunctionSymbol(function);
  }

  /** The symbol of a class or object. */
  public @Nullable KaClassSymbol getClassSymbol(@NotNull KtClassOrObject aClass) {
    return new KaClassSymbol(aClass);
  }

  /** The functions {@code symbol} overrides directly (the nearest ones in each supertype). */
  public @NotNull Sequence<KaCallableSymbol> getDirectlyOverriddenSymbols(@NotNull KaCallableSymbol symbol) {
    return switch (symbol.getPsi()) {
      case KtNamedFunction function -> symbols(KotlinResolution.directlyOverridden(function));
      case PsiMethod method -> symbols(List.of(method.findSuperMethods()));
      case null, default -> symbols(List.of());
    };
  }

  /** All the functions {@code symbol} overrides, however far up. */
  public @NotNull Sequence<KaCallableSymbol> getAllOverriddenSymbols(@NotNull KaCallableSymbol symbol) {
    return switch (symbol.getPsi()) {
      case KtNamedFunction function -> symbols(KotlinResolution.allOverridden(function));
      case PsiMethod method -> {
        Set<PsiElement> all = new LinkedHashSet<>();
        List<PsiMethod> pending = new ArrayList<>(List.of(method.findSuperMethods()));
        while (!pending.isEmpty()) {
          PsiMethod next = pending.removeFirst();
          if (all.add(next)) {
            pending.addAll(List.of(next.findSuperMethods()));
          }
        }
        yield symbols(all);
      }
      case null, default -> symbols(List.of());
    };
  }

  /** The declaration a fake override stands for: here always the symbol itself. */
  public @NotNull KaCallableSymbol getFakeOverrideOriginal(@NotNull KaCallableSymbol symbol) {
    return symbol;
  }

  /** The scope of a class's members: the functions it declares and inherits. */
  public @NotNull KaScope getMemberScope(@NotNull KaClassSymbol symbol) {
    Sequence<KaCallableSymbol> callables = symbols(KotlinResolution.memberFunctions(symbol.getPsi()));
    return () -> callables;
  }

  private static Sequence<KaCallableSymbol> symbols(Iterable<? extends PsiElement> functions) {
    List<KaCallableSymbol> symbols = new ArrayList<>();
    for (PsiElement function : functions) {
      symbols.add(new KaNamedFunctionSymbol(function));
    }
    return symbols::iterator;
  }

  // ---- when exhaustiveness ------------------------------------------------------------------

  private static List<WhenMissingCase> missingCases(KtWhenExpression expression) {
    Covered covered = new Covered();
    for (KtWhenEntry entry : expression.getEntries()) {
      if (entry.isElse()) {
        return List.of();
      }
      if (entry.getGuard() == null) {
        for (KtWhenCondition condition : entry.getConditions()) {
          covered.add(condition);
        }
      }
    }
    KtProperty variable = expression.getSubjectVariable();
    KotlinResolution.Type subject = variable != null ? KotlinResolution.variableType(variable)
        : expression.getSubjectExpression() != null ? KotlinResolution.typeOf(expression.getSubjectExpression())
        : null;
    if (subject == null) {
      return List.of(WhenMissingCase.Unknown.INSTANCE);
    }
    List<WhenMissingCase> missing = new ArrayList<>();
    if (subject.nullable() && !covered.values.contains("null")) {
      missing.add(WhenMissingCase.NullIsMissing.INSTANCE);
    }
    PsiElement declaration = subject.declaration();
    if (declaration != null && covered.types.contains(declaration)) {
      return missing;
    }
    if (subject.equals(KotlinResolution.BOOLEAN.withNullable(subject.nullable()))) {
      if (!covered.values.contains("true")) {
        missing.add(WhenMissingCase.BooleanIsMissing.TrueIsMissing.INSTANCE);
      }
      if (!covered.values.contains("false")) {
        missing.add(WhenMissingCase.BooleanIsMissing.FalseIsMissing.INSTANCE);
      }
    } else if (isEnum(declaration) || (declaration instanceof KtClass aClass && aClass.isSealed())) {
      addMissing(declaration, covered, missing, new HashSet<>());
    } else {
      missing.add(WhenMissingCase.Unknown.INSTANCE);
    }
    return missing;
  }

  private static boolean isEnum(@Nullable PsiElement declaration) {
    return declaration instanceof KtClass aClass ? aClass.isEnum()
        : declaration instanceof PsiClass javaClass && javaClass.isEnum();
  }

  /** The entries of an enum, or the subclasses of a sealed class, that the branches miss. */
  private static void addMissing(PsiElement declaration, Covered covered, List<WhenMissingCase> missing,
                                 Set<PsiElement> visited) {
    if (!visited.add(declaration) || covered.types.contains(declaration)) {
      return;
    }
    ClassId classId = classId(declaration);
    if (isEnum(declaration)) {
      for (String entry : enumEntries(declaration)) {
        if (!covered.values.contains(entry)) {
          missing.add(classId == null ? WhenMissingCase.Unknown.INSTANCE
              : new WhenMissingCase.EnumCheckIsMissing(new CallableId(classId, Name.identifier(entry))));
        }
      }
    } else if (declaration instanceof KtClass aClass && aClass.isSealed()) {
      for (KtClassOrObject subclass : KotlinResolution.sealedSubclasses(aClass)) {
        addMissing(subclass, covered, missing, visited);
      }
    } else if (declaration instanceof KtClassOrObject aClass
               && !(aClass instanceof KtObjectDeclaration && covered.values.contains(aClass.getName()))) {
      missing.add(classId == null ? WhenMissingCase.Unknown.INSTANCE
          : new WhenMissingCase.IsTypeCheckIsMissing(classId, aClass instanceof KtObjectDeclaration,
                                                     aClass.getTypeParameters().size()));
    }
  }

  private static List<String> enumEntries(PsiElement declaration) {
    List<String> entries = new ArrayList<>();
    if (declaration instanceof KtClass aClass) {
      for (KtDeclaration member : aClass.getDeclarations()) {
        if (member instanceof KtEnumEntry entry && entry.getName() != null) {
          entries.add(entry.getName());
        }
      }
    } else if (declaration instanceof PsiClass aClass) {
      for (PsiField field : aClass.getFields()) {
        if (field instanceof PsiEnumConstant) {
          entries.add(field.getName());
        }
      }
    }
    return entries;
  }

  private static @Nullable ClassId classId(PsiElement declaration) {
    if (declaration instanceof KtClassOrObject aClass) {
      return aClass.getClassId();
    }
    String name = declaration instanceof PsiClass aClass ? aClass.getQualifiedName() : null;
    return name == null ? null : ClassId.topLevel(new FqName(name));
  }

  /** What the unguarded branches of a when check: values by simple name, and types. */
  private static final class Covered {
    final Set<String> values = new HashSet<>();
    final Set<PsiElement> types = new HashSet<>();

    void add(KtWhenCondition condition) {
      if (condition instanceof KtWhenConditionWithExpression value && value.getExpression() != null) {
        KtExpression expression = KtPsiUtil.safeDeparenthesize(value.getExpression());
        switch (expression) {
          case KtConstantExpression constant -> values.add(constant.getText());
          case KtNameReferenceExpression name -> values.add(name.getReferencedName());
          case KtDotQualifiedExpression qualified
              when qualified.getSelectorExpression() instanceof KtNameReferenceExpression name ->
              values.add(name.getReferencedName());
          default -> {}
        }
      } else if (condition instanceof KtWhenConditionIsPattern pattern && !pattern.isNegated()) {
        KotlinResolution.Type type = KotlinResolution.typeOf(pattern.getTypeReference());
        if (type != null && type.declaration() != null) {
          types.add(type.declaration());
        }
        if (pattern.getTypeReference() != null
            && pattern.getTypeReference().getTypeElement() instanceof KtNullableType) {
          values.add("null");
        }
      }
    }
  }
}
