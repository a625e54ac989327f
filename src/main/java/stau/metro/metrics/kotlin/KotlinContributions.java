/*
 * Builds a fixed lookup from metric ids to the row contributions that compute them over one Kotlin
 * file. Each contribution walks the file's PSI and reports to a tally: addRows marks the elements
 * that form rows, add adds a value for an element, and addDenominator adds to the divisor that
 * average and ratio metrics need. The static initializer registers each contribution under several
 * package, module and project ids, and contribution(id) reads the map afterwards. Every
 * contribution casts the file to KtFile, so it must only be handed Kotlin files.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiRecursiveElementWalkingVisitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.kdoc.psi.api.KDoc;
import org.jetbrains.kotlin.lexer.KtTokens;
import org.jetbrains.kotlin.psi.KtClassBody;
import org.jetbrains.kotlin.psi.KtClassOrObject;
import org.jetbrains.kotlin.psi.KtDeclaration;
import org.jetbrains.kotlin.psi.KtFile;
import org.jetbrains.kotlin.psi.KtLambdaExpression;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtProperty;
import org.jetbrains.kotlin.psi.KtPropertyAccessor;

import stau.metro.core.MetricDefinition;
import stau.metro.core.RowContribution;
import stau.metro.core.RunContext;
import stau.metro.metrics.dependency.ClassReferenceCache;
import stau.metro.metrics.modules.ModuleMetrics;
import stau.metro.metrics.packages.PackageMetrics;
import stau.metro.metrics.project.ProjectMetrics;
import stau.metro.metrics.psi.LineCounts;
import stau.metro.metrics.psi.TestSources;

/**
 * Maps metric ids to the {@link RowContribution row contributions} that compute them for Kotlin files.
 */
final class KotlinContributions {
    private KotlinContributions() {
    }

    /**
     * Wraps a one-argument class predicate in the two-argument form and ignores the run context.
     */
    private static RowContribution classCount(final Predicate<KtClassOrObject> kind) {
        return classCount((klass, context) -> kind.test(klass));
    }

    /**
     * Every class from allClasses() gets a row whether or not it matches, so a class of another
     * kind adds zero rather than being left out. Only a match adds 1.
     */
    private static RowContribution classCount(final BiPredicate<KtClassOrObject, RunContext> kind) {
        return (psiFile, context, tally) -> {
            KotlinComputations.FileRows rows = KotlinComputations.FileRows.of(psiFile, context);
            for (KtClassOrObject klass : rows.allClasses()) {
                tally.addRows(klass);
                if (kind.test(klass, context)) {
                    tally.add(klass, 1);
                }
            }
        };
    }

    /**
     * Sums the complexity of each method that isn't abstract. Abstract methods get no row and add
     * nothing.
     */
    private static final RowContribution TOTAL_CYCLOMATIC_COMPLEXITY = (psiFile, context, tally) -> {
        for (KtDeclaration method : KotlinRows.methods((KtFile) psiFile)) {
            if (!KotlinComputations.isAbstract(method)) {
                tally.addRows(method);
                tally.add(method, KotlinCyclomaticComplexity.calculate(method));
            }
        }
    };

    /**
     * Adds the same numerator as the total, plus a denominator of 1 per counted method. For
     * methods of complexity 1, 3 and 5 this adds 9 over a denominator of 3.
     */
    private static final RowContribution AVERAGE_CYCLOMATIC_COMPLEXITY = (psiFile, context, tally) -> {
        for (KtDeclaration method : KotlinRows.methods((KtFile) psiFile)) {
            if (!KotlinComputations.isAbstract(method)) {
                tally.addRows(method);
                tally.add(method, KotlinCyclomaticComplexity.calculate(method));
                tally.addDenominator(method, 1);
            }
        }
    };

    /**
     * One instance serves both the total and the maximum ids, so both receive identical per-method
     * values. Abstract methods are skipped as in the cyclomatic case.
     */
    private static final RowContribution COGNITIVE_COMPLEXITY = (psiFile, context, tally) -> {
        for (KtDeclaration method : KotlinRows.methods((KtFile) psiFile)) {
            if (!KotlinComputations.isAbstract(method)) {
                tally.addRows(method);
                tally.add(method, KotlinCognitiveComplexity.calculate(method));
            }
        }
    };

    /**
     * Numerator and denominator work as in the cyclomatic average: two methods of cognitive
     * complexity 2 and 6 add 8 over a denominator of 2.
     */
    private static final RowContribution AVERAGE_COGNITIVE_COMPLEXITY = (psiFile, context, tally) -> {
        for (KtDeclaration method : KotlinRows.methods((KtFile) psiFile)) {
            if (!KotlinComputations.isAbstract(method)) {
                tally.addRows(method);
                tally.add(method, KotlinCognitiveComplexity.calculate(method));
                tally.addDenominator(method, 1);
            }
        }
    };

    /**
     * The whole file is one row. The visitor does not descend into a method-kind element, so a
     * function nested in a method body is never reached and never counted. A method-kind element
     * that isMethod rejects also hides its children. Each class that KotlinRows.hasInitRow accepts
     * then adds one more.
     */
    private static final RowContribution METHODS = (psiFile, context, tally) -> {
        tally.addRows(psiFile);
        psiFile.accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                if (KotlinRows.isMethodKind(element)) {
                    if (isMethod(element)) {
                        tally.add(element, 1);
                    }
                } else {
                    super.visitElement(element);
                }
            }
        });
        for (KtClassOrObject klass : KotlinRows.classes((KtFile) psiFile)) {
            if (KotlinRows.hasInitRow(klass)) {
                tally.add(klass, 1);
            }
        }
    };

    /**
     * The visitor always descends, so nested lambdas each count: a lambda inside another lambda
     * adds 2 to the file's row. Unnamed functions that are not members count as lambdas too.
     */
    private static final RowContribution LAMBDAS = (psiFile, context, tally) -> {
        tally.addRows(psiFile);
        psiFile.accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                if (element instanceof KtLambdaExpression || isAnonymousFunction(element)) {
                    tally.add(element, 1);
                }
                super.visitElement(element);
            }
        });
    };

    /**
     * The visitor stops at a KDoc and adds its line count without descending, so each doc block's
     * lines are counted once.
     */
    private static final RowContribution DOC_LINES = (psiFile, context, tally) -> {
        tally.addRows(psiFile);
        psiFile.accept(new PsiRecursiveElementWalkingVisitor() {
            @Override
            public void visitElement(@NotNull PsiElement element) {
                if (element instanceof KDoc doc) {
                    tally.add(doc, LineCounts.countLines(doc));
                } else {
                    super.visitElement(element);
                }
            }
        });
    };

    /**
     * With perFile true the file is the only row; with false each counted declaration is its own
     * row. Each declaration adds 1 to the denominator and 1 to the value only if documented, so 4
     * declarations with 3 documented give 3 over 4.
     */
    private static RowContribution docCoverage(final boolean perFile, final Function<KtFile, List<KtDeclaration>> counted) {
        return (psiFile, context, tally) -> {
            if (perFile) {
                tally.addRows(psiFile);
            }
            for (KtDeclaration element : counted.apply((KtFile) psiFile)) {
                if (!perFile) {
                    tally.addRows(element);
                }
                tally.addDenominator(element, 1);
                if (KotlinComments.isDocumented(element)) {
                    tally.add(element, 1);
                }
            }
        };
    }

    /**
     * A method can add more than one, since the value is KotlinTests.testCount. Spec-style classes
     * add the test count from KotlinSpecs. Only positive counts are added.
     */
    private static final RowContribution TEST_METHODS = (psiFile, context, tally) -> {
        tally.addRows(psiFile);
        for (KtDeclaration method : KotlinRows.methods((KtFile) psiFile)) {
            int tests = KotlinTests.testCount(method);
            if (tests > 0) {
                tally.add(method, tests);
            }
        }
        for (KtClassOrObject klass : KotlinRows.classes((KtFile) psiFile)) {
            int tests = KotlinSpecs.of(klass).tests();
            if (tests > 0) {
                tally.add(klass, tests);
            }
        }
    };

    /**
     * Methods are filtered by isTestMethod and add their assertion count even when it is zero.
     * Classes add their spec assertion count only when it is positive.
     */
    private static final RowContribution TEST_ASSERTIONS = (psiFile, context, tally) -> {
        tally.addRows(psiFile);
        for (KtDeclaration method : KotlinRows.methods((KtFile) psiFile)) {
            if (KotlinTests.isTestMethod(method)) {
                tally.add(method, KotlinTests.assertions(method));
            }
        }
        for (KtClassOrObject klass : KotlinRows.classes((KtFile) psiFile)) {
            int assertions = KotlinSpecs.of(klass).assertions();
            if (assertions > 0) {
                tally.add(klass, assertions);
            }
        }
    };

    /**
     * Classes with no PsiClass node in the file's graph, and classes in test sources, get neither
     * a row nor a denominator. Every other class adds 1 to the denominator and 1 to the value
     * unless it is non-private and the predicate reports it used outside. A private class adds 1
     * before the reference cache is consulted.
     */
    private static RowContribution encapsulation(final BiPredicate<ClassReferenceCache, PsiClass> isUsedOutside) {
        return (psiFile, context, tally) -> {
            Map<PsiElement, PsiClass> nodes = KotlinGraph.nodes((KtFile) psiFile);
            for (KtClassOrObject klass : KotlinRows.classes((KtFile) psiFile)) {
                PsiClass node = nodes.get(klass);
                if (node == null || TestSources.isTest(klass)) {
                    continue;
                }
                tally.addRows(klass);
                tally.addDenominator(klass, 1);
                if (!klass.hasModifier(KtTokens.PRIVATE_KEYWORD) && isUsedOutside.test(context.get(ClassReferenceCache.INPUT), node)) {
                    continue;
                }
                tally.add(klass, 1);
            }
        };
    }

    /**
     * Copies into a new list so that the classes can be returned as a list of KtDeclaration.
     */
    private static List<KtDeclaration> classesOf(KtFile file) {
        return new ArrayList<>(KotlinRows.classes(file));
    }

    /**
     * Collects the documentable methods of each class, then the named functions among the file's
     * own declarations. The name check leaves out unnamed function literals.
     */
    private static List<KtDeclaration> methodsOf(KtFile file) {
        List<KtDeclaration> methods = new ArrayList<>();
        for (KtClassOrObject klass : KotlinRows.classes(file)) {
            methods.addAll(KotlinComments.documentableMethods(klass));
        }
        for (KtDeclaration declaration : KotlinRows.declarationsOf(file)) {
            if (declaration instanceof KtNamedFunction function && function.getName() != null) {
                methods.add(declaration);
            }
        }
        return methods;
    }

    /**
     * Collects the documentable fields of each class, then every property among the file's own
     * declarations.
     */
    private static List<KtDeclaration> fieldsOf(KtFile file) {
        List<KtDeclaration> fields = new ArrayList<>();
        for (KtClassOrObject klass : KotlinRows.classes(file)) {
            fields.addAll(KotlinComments.documentableFields(klass));
        }
        for (KtDeclaration declaration : KotlinRows.declarationsOf(file)) {
            if (declaration instanceof KtProperty) {
                fields.add(declaration);
            }
        }
        return fields;
    }

    // Functions and property accessors count only when declared at top level or in a class body;
    // every other method kind counts itself.
    private static boolean isMethod(PsiElement element) {
        // A local function's parent is neither a top-level container nor a class body, so it
        // returns false; an accessor of a local property fails in the same way.
        return switch (element) {
            case KtNamedFunction function -> isMember(function.getParent());
            case KtPropertyAccessor accessor -> accessor.getParent() instanceof KtProperty property
                    && isMember(property.getParent());
            default -> true;
        };
    }

    /**
     * Treats a function as a member when its parent is a top-level container, as KotlinRows
     * defines it, or a class body.
     */
    private static boolean isMember(PsiElement container) {
        return KotlinRows.isTopLevelContainer(container) || container instanceof KtClassBody;
    }

    /**
     * A function counts as anonymous only when it has no name and its parent is not a member
     * container. LAMBDAS counts these alongside lambda expressions.
     */
    static boolean isAnonymousFunction(PsiElement element) {
        return element instanceof KtNamedFunction function && function.getName() == null && !isMember(function.getParent());
    }

    /**
     * Keyed by metric id and filled only by register during class initialization; lookups after
     * that only read it.
     */
    private static final Map<String, RowContribution> CONTRIBUTIONS = new HashMap<>();

    static {
        // Registration order matters only when an id repeats, since a later put replaces an
        // earlier one.
        register(TOTAL_CYCLOMATIC_COMPLEXITY,
                PackageMetrics.TOTAL_CYCLOMATIC_COMPLEXITY, ModuleMetrics.TOTAL_CYCLOMATIC_COMPLEXITY,
                ProjectMetrics.TOTAL_CYCLOMATIC_COMPLEXITY);
        register(AVERAGE_CYCLOMATIC_COMPLEXITY,
                PackageMetrics.AVERAGE_CYCLOMATIC_COMPLEXITY, ModuleMetrics.AVERAGE_CYCLOMATIC_COMPLEXITY,
                ProjectMetrics.AVERAGE_CYCLOMATIC_COMPLEXITY);
        register(COGNITIVE_COMPLEXITY,
                PackageMetrics.TOTAL_COGNITIVE_COMPLEXITY, ModuleMetrics.TOTAL_COGNITIVE_COMPLEXITY,
                ProjectMetrics.TOTAL_COGNITIVE_COMPLEXITY);
        register(AVERAGE_COGNITIVE_COMPLEXITY,
                PackageMetrics.AVERAGE_COGNITIVE_COMPLEXITY, ModuleMetrics.AVERAGE_COGNITIVE_COMPLEXITY,
                ProjectMetrics.AVERAGE_COGNITIVE_COMPLEXITY);
        // COGNITIVE_COMPLEXITY is registered again here under the maximum ids; the keys differ, so
        // the total ids registered above are kept.
        register(COGNITIVE_COMPLEXITY,
                PackageMetrics.MAXIMUM_COGNITIVE_COMPLEXITY, ModuleMetrics.MAXIMUM_COGNITIVE_COMPLEXITY,
                ProjectMetrics.MAXIMUM_COGNITIVE_COMPLEXITY);
        register(classCount(KotlinClassKinds.ALL),
                PackageMetrics.NUM_CLASSES, PackageMetrics.NUM_CLASSES_RECURSIVE, ModuleMetrics.NUM_CLASSES,
                ProjectMetrics.NUM_CLASSES);
        register(classCount(KotlinClassKinds.ABSTRACT),
                PackageMetrics.NUM_ABSTRACT_CLASSES, PackageMetrics.NUM_ABSTRACT_CLASSES_RECURSIVE,
                ModuleMetrics.NUM_ABSTRACT_CLASSES, ProjectMetrics.NUM_ABSTRACT_CLASSES);
        register(classCount(KotlinClassKinds.CONCRETE),
                PackageMetrics.NUM_CONCRETE_CLASSES, PackageMetrics.NUM_CONCRETE_CLASSES_RECURSIVE,
                ModuleMetrics.NUM_CONCRETE_CLASSES, ProjectMetrics.NUM_CONCRETE_CLASSES);
        register(classCount(KotlinClassKinds.ENUM),
                PackageMetrics.NUM_ENUM_CLASSES, PackageMetrics.NUM_ENUM_CLASSES_RECURSIVE, ModuleMetrics.NUM_ENUM_CLASSES,
                ProjectMetrics.NUM_ENUM_CLASSES);
        register(classCount(KotlinClassKinds.ANNOTATION),
                PackageMetrics.NUM_ANNOTATION_CLASSES, PackageMetrics.NUM_ANNOTATION_CLASSES_RECURSIVE,
                ModuleMetrics.NUM_ANNOTATION_CLASSES, ProjectMetrics.NUM_ANNOTATION_CLASSES);
        register(classCount(KotlinClassKinds.INTERFACE),
                PackageMetrics.NUM_INTERFACES, PackageMetrics.NUM_INTERFACES_RECURSIVE, ModuleMetrics.NUM_INTERFACES,
                ProjectMetrics.NUM_INTERFACES);
        register(classCount(KotlinClassKinds.TOP_LEVEL_CLASS),
                PackageMetrics.NUM_TOP_LEVEL_CLASSES, PackageMetrics.NUM_TOP_LEVEL_CLASSES_RECURSIVE,
                ModuleMetrics.NUM_TOP_LEVEL_CLASSES, ProjectMetrics.NUM_TOP_LEVEL_CLASSES);
        register(classCount(KotlinClassKinds.TOP_LEVEL_INTERFACE),
                PackageMetrics.NUM_TOP_LEVEL_INTERFACES, PackageMetrics.NUM_TOP_LEVEL_INTERFACES_RECURSIVE,
                ModuleMetrics.NUM_TOP_LEVEL_INTERFACES, ProjectMetrics.NUM_TOP_LEVEL_INTERFACES);
        register(classCount(KotlinClassKinds.PRODUCT),
                PackageMetrics.NUM_PRODUCT_CLASSES, PackageMetrics.NUM_PRODUCT_CLASSES_RECURSIVE,
                ModuleMetrics.NUM_PRODUCT_CLASSES, ProjectMetrics.NUM_PRODUCT_CLASSES);
        // Anonymous classes are registered under the package id only, so no module or project
        // value for this metric comes from here.
        register(classCount(KotlinClassKinds.ANONYMOUS), PackageMetrics.NUM_ANONYMOUS_CLASSES);
        register(classCount(KotlinClassKinds::isRoot),
                PackageMetrics.NUM_ROOT_CLASSES, PackageMetrics.NUM_ROOT_CLASSES_RECURSIVE, ModuleMetrics.NUM_ROOT_CLASSES,
                ProjectMetrics.NUM_ROOT_CLASSES);
        register(classCount(KotlinClassKinds::isLeaf),
                PackageMetrics.NUM_LEAF_CLASSES, PackageMetrics.NUM_LEAF_CLASSES_RECURSIVE, ModuleMetrics.NUM_LEAF_CLASSES,
                ProjectMetrics.NUM_LEAF_CLASSES);
        register(LAMBDAS, PackageMetrics.NUM_LAMBDAS);
        register(DOC_LINES, PackageMetrics.JAVADOC_LINES_OF_CODE, PackageMetrics.JAVADOC_LINES_OF_CODE_RECURSIVE,
                ModuleMetrics.JAVADOC_LINES_OF_CODE, ProjectMetrics.JAVADOC_LINES_OF_CODE);
        // Package and project ids take per-declaration rows (perFile false), while the module id
        // below takes one row per file.
        register(docCoverage(false, KotlinContributions::classesOf),
                PackageMetrics.PERCENT_CLASSES_JAVADOCED, PackageMetrics.PERCENT_CLASSES_JAVADOCED_RECURSIVE,
                ProjectMetrics.PERCENT_CLASSES_JAVADOCED);
        register(docCoverage(true, KotlinContributions::classesOf), ModuleMetrics.PERCENT_CLASSES_JAVADOCED);
        register(docCoverage(false, KotlinContributions::methodsOf),
                PackageMetrics.PERCENT_METHODS_JAVADOCED, PackageMetrics.PERCENT_METHODS_JAVADOCED_RECURSIVE,
                ProjectMetrics.PERCENT_METHODS_JAVADOCED);
        register(docCoverage(true, KotlinContributions::methodsOf), ModuleMetrics.PERCENT_METHODS_JAVADOCED);
        register(docCoverage(false, KotlinContributions::fieldsOf),
                PackageMetrics.PERCENT_FIELDS_JAVADOCED, PackageMetrics.PERCENT_FIELDS_JAVADOCED_RECURSIVE,
                ProjectMetrics.PERCENT_FIELDS_JAVADOCED);
        register(docCoverage(true, KotlinContributions::fieldsOf), ModuleMetrics.PERCENT_FIELDS_JAVADOCED);
        register(classCount(KotlinClassKinds.TEST),
                PackageMetrics.NUM_TEST_CLASSES, PackageMetrics.NUM_TEST_CLASSES_RECURSIVE, ModuleMetrics.NUM_TEST_CLASSES,
                ProjectMetrics.NUM_TEST_CLASSES);
        register(classCount(KotlinClassKinds.TEST_CASE),
                PackageMetrics.NUM_TEST_CASES, PackageMetrics.NUM_TEST_CASES_RECURSIVE, ModuleMetrics.NUM_TEST_CASES,
                ProjectMetrics.NUM_TEST_CASES);
        register(TEST_METHODS,
                PackageMetrics.NUM_TEST_METHODS, PackageMetrics.NUM_TEST_METHODS_RECURSIVE, ModuleMetrics.NUM_TEST_METHODS,
                ProjectMetrics.NUM_TEST_METHODS);
        register(TEST_ASSERTIONS,
                PackageMetrics.NUM_TEST_ASSERTS, PackageMetrics.NUM_TEST_ASSERTS_RECURSIVE, ModuleMetrics.NUM_TEST_ASSERTS,
                ProjectMetrics.NUM_TEST_ASSERTS);
        // Both encapsulation ids use one builder; only the check differs, package here and module
        // below.
        register(encapsulation(ClassReferenceCache::isUsedOutsideItsPackage),
                PackageMetrics.ENCAPSULATION_RATIO);
        register(encapsulation(ClassReferenceCache::isUsedOutsideItsModule),
                ModuleMetrics.ENCAPSULATION_RATIO);
        // Kotlin-only idiom counts from KotlinIdioms, registered under Kotlin-specific package and
        // module ids.
        register(KotlinIdioms.SUSPEND_FUNCTIONS, KotlinMetrics.PACKAGE_SUSPEND_FUNCTIONS, KotlinMetrics.MODULE_SUSPEND_FUNCTIONS);
        register(KotlinIdioms.EXTENSION_FUNCTIONS, KotlinMetrics.PACKAGE_EXTENSION_FUNCTIONS, KotlinMetrics.MODULE_EXTENSION_FUNCTIONS);
        register(METHODS, PackageMetrics.NUM_METHODS, PackageMetrics.NUM_METHODS_RECURSIVE, ModuleMetrics.NUM_METHODS,
                ProjectMetrics.NUM_METHODS);
    }

    /**
     * Maps every given id to the same contribution; an id that repeats takes the last contribution
     * registered.
     */
    private static void register(RowContribution contribution, MetricDefinition... metrics) {
        for (MetricDefinition metric : metrics) {
            CONTRIBUTIONS.put(metric.getId(), contribution);
        }
    }

    /**
     * Returns null for any id that has no Kotlin contribution registered.
     */
    @Nullable
    static RowContribution contribution(@NotNull String metricId) {
        return CONTRIBUTIONS.get(metricId);
    }
}
