/*
 * Declares the Kotlin metrics and how each one's value is produced. Every definition pairs a key,
 * a `MetricLevel` and an `Aggregation` with a factory that turns the `Metric` into a calculator.
 * File and line counts use `FileMeasureCalculator` filtered by `isKotlinSourceFile`. Package and
 * module suspend and extension counts use a row accumulator limited to non-Java files. The
 * extensions-received metrics read a shared `KotlinExtensionReceivers` input from the
 * `RunContext`, which their definitions declare with `requiring`. `IDIOMS` and `ALL` gather the
 * definitions into immutable lists, with `ALL` putting the four file metrics first.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.kotlin.psi.KtFile;

import stau.metro.core.Aggregation;
import stau.metro.core.ClassMeasure;
import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.Metric;
import stau.metro.core.MetricDefinition;
import stau.metro.core.MetricLevel;
import stau.metro.core.RunContext;
import stau.metro.metrics.aggregate.FileMeasure;
import stau.metro.metrics.aggregate.FileMeasureCalculator;
import stau.metro.metrics.aggregate.RowCountAccumulator;
import stau.metro.metrics.psi.ClassTraits;

/**
 * Registry and implementation of Kotlin-specific metrics.
 */
public final class KotlinMetrics {

	/**
	 * The private constructor stops instances being made, since every member here is static.
	 */
	private KotlinMetrics() {}

	/**
	 * A Kotlin file counts unless it is a script that {@link KotlinFiles#isMeasuredScript} rejects.
	 */
	private static boolean isKotlinSourceFile(PsiFile file) {
		// The `&&` short-circuits: a non-`KtFile` is rejected at once, and a `KtFile` whose
		// `isScript()` is false counts without calling `isMeasuredScript`.
		return file instanceof KtFile ktFile && (!ktFile.isScript() || KotlinFiles.isMeasuredScript(ktFile));
	}

	// File-based metrics over every Kotlin source file.
	public static final MetricDefinition NUM_KOTLIN_FILES_PROJECT = MetricDefinition.define(
			"project.kotlin-files",
			MetricLevel.PROJECT,
			Aggregation.SUM,
			m -> new FileMeasureCalculator(m, FileMeasure.FILES, KotlinMetrics::isKotlinSourceFile)
	);

	/**
	 * This uses the same calculator, `FileMeasure` and filter as the project definition above, and
	 * differs only in key and `MetricLevel`.
	 */
	public static final MetricDefinition NUM_KOTLIN_FILES_MODULE = MetricDefinition.define(
			"module.kotlin-files",
			MetricLevel.MODULE,
			Aggregation.SUM,
			m -> new FileMeasureCalculator(m, FileMeasure.FILES, KotlinMetrics::isKotlinSourceFile)
	);

	/**
	 * `FileMeasure.LINES` replaces `FILES`, while the same Kotlin file filter decides which files
	 * contribute lines.
	 */
	public static final MetricDefinition LINES_OF_KOTLIN_PROJECT = MetricDefinition.define(
			"project.kotlin-lines",
			MetricLevel.PROJECT,
			Aggregation.SUM,
			m -> new FileMeasureCalculator(m, FileMeasure.LINES, KotlinMetrics::isKotlinSourceFile)
	);

	/**
	 * This is the module-level twin of the project line count, with an identical calculator
	 * factory.
	 */
	public static final MetricDefinition LINES_OF_KOTLIN_MODULE = MetricDefinition.define(
			"module.kotlin-lines",
			MetricLevel.MODULE,
			Aggregation.SUM,
			m -> new FileMeasureCalculator(m, FileMeasure.LINES, KotlinMetrics::isKotlinSourceFile)
	);

	// Kotlin idiom metrics: null-safety operators, scope-function nesting, lambdas, suspend
	// functions and extension functions.

	public static final MetricDefinition METHOD_NOT_NULL_ASSERTIONS = MetricDefinition.define(
			"method.not-null-assertions",
			MetricLevel.METHOD,
			Aggregation.SUM,
			m -> new KotlinOnlyMethodMeasure()
	);

	/**
	 * The class-level definition gets its own `KotlinOnlyClassMeasure`, because the
	 * `MetricDefinition` factory is built per level.
	 */
	public static final MetricDefinition CLASS_NOT_NULL_ASSERTIONS = MetricDefinition.define(
			"class.not-null-assertions",
			MetricLevel.CLASS,
			Aggregation.SUM,
			m -> new KotlinOnlyClassMeasure()
	);

	/**
	 * The density definitions use `Aggregation.RATIO` instead of `SUM`, so roll-up follows the
	 * ratio rule rather than adding values.
	 */
	public static final MetricDefinition METHOD_NOT_NULL_ASSERTION_DENSITY = MetricDefinition.define(
			"method.not-null-assertion-density",
			MetricLevel.METHOD,
			Aggregation.RATIO,
			m -> new KotlinOnlyMethodMeasure()
	);

	public static final MetricDefinition CLASS_NOT_NULL_ASSERTION_DENSITY = MetricDefinition.define(
			"class.not-null-assertion-density",
			MetricLevel.CLASS,
			Aggregation.RATIO,
			m -> new KotlinOnlyClassMeasure()
	);

	public static final MetricDefinition METHOD_SAFE_CALLS = MetricDefinition.define(
			"method.safe-calls",
			MetricLevel.METHOD,
			Aggregation.SUM,
			m -> new KotlinOnlyMethodMeasure()
	);

	public static final MetricDefinition CLASS_SAFE_CALLS = MetricDefinition.define(
			"class.safe-calls",
			MetricLevel.CLASS,
			Aggregation.SUM,
			m -> new KotlinOnlyClassMeasure()
	);

	public static final MetricDefinition METHOD_ELVIS_OPERATORS = MetricDefinition.define(
			"method.elvis-operators",
			MetricLevel.METHOD,
			Aggregation.SUM,
			m -> new KotlinOnlyMethodMeasure()
	);

	public static final MetricDefinition CLASS_ELVIS_OPERATORS = MetricDefinition.define(
			"class.elvis-operators",
			MetricLevel.CLASS,
			Aggregation.SUM,
			m -> new KotlinOnlyClassMeasure()
	);

	/**
	 * `Aggregation.NONE` marks this depth as not combined across elements, unlike the summed
	 * counts.
	 */
	public static final MetricDefinition METHOD_SCOPE_FUNCTION_DEPTH = MetricDefinition.define(
			"method.scope-function-depth",
			MetricLevel.METHOD,
			Aggregation.NONE,
			m -> new KotlinOnlyMethodMeasure()
	);

	public static final MetricDefinition METHOD_LAMBDAS = MetricDefinition.define(
			"method.lambdas",
			MetricLevel.METHOD,
			Aggregation.SUM,
			m -> new KotlinOnlyMethodMeasure()
	);

	/**
	 * Lambda depth uses `Aggregation.NONE` like scope-function depth, while the lambda count
	 * beside it uses `SUM`.
	 */
	public static final MetricDefinition METHOD_LAMBDA_DEPTH = MetricDefinition.define(
			"method.lambda-depth",
			MetricLevel.METHOD,
			Aggregation.NONE,
			m -> new KotlinOnlyMethodMeasure()
	);

	public static final MetricDefinition CLASS_SUSPEND_FUNCTIONS = MetricDefinition.define(
			"class.suspend-functions",
			MetricLevel.CLASS,
			Aggregation.SUM,
			m -> new KotlinOnlyClassMeasure()
	);

	/**
	 * This is the same calculator type as the class variant, registered at
	 * `MetricLevel.INTERFACE`.
	 */
	public static final MetricDefinition INTERFACE_SUSPEND_FUNCTIONS = MetricDefinition.define(
			"interface.suspend-functions",
			MetricLevel.INTERFACE,
			Aggregation.SUM,
			m -> new KotlinOnlyClassMeasure()
	);

	// Counts rows in non-Java files only.
	public static final MetricDefinition PACKAGE_SUSPEND_FUNCTIONS = MetricDefinition.define(
			"package.suspend-functions",
			MetricLevel.PACKAGE,
			Aggregation.SUM,
			KotlinOnlyRowCount::new
	);

	/**
	 * `KotlinOnlyRowCount::new` fits the factory because its constructor takes the `Metric` the
	 * factory receives.
	 */
	public static final MetricDefinition MODULE_SUSPEND_FUNCTIONS = MetricDefinition.define(
			"module.suspend-functions",
			MetricLevel.MODULE,
			Aggregation.SUM,
			KotlinOnlyRowCount::new
	);

	public static final MetricDefinition PACKAGE_EXTENSION_FUNCTIONS = MetricDefinition.define(
			"package.extension-functions",
			MetricLevel.PACKAGE,
			Aggregation.SUM,
			KotlinOnlyRowCount::new
	);

	public static final MetricDefinition MODULE_EXTENSION_FUNCTIONS = MetricDefinition.define(
			"module.extension-functions",
			MetricLevel.MODULE,
			Aggregation.SUM,
			KotlinOnlyRowCount::new
	);

	// The number of extensions received by a class or interface, read from the
	// KotlinExtensionReceivers input.
	public static final MetricDefinition CLASS_EXTENSIONS_RECEIVED = MetricDefinition.define(
			"class.extensions-received",
			MetricLevel.CLASS,
			Aggregation.SUM,
			m -> new ExtensionsReceivedCalculator(ClassTraits::isMeasuredClass)
	).requiring(KotlinExtensionReceivers.INPUT);

	/**
	 * This shares `ExtensionsReceivedCalculator` with the class metric; only the predicate,
	 * `isMeasuredInterface`, selects different classes.
	 */
	public static final MetricDefinition INTERFACE_EXTENSIONS_RECEIVED = MetricDefinition.define(
			"interface.extensions-received",
			MetricLevel.INTERFACE,
			Aggregation.SUM,
			m -> new ExtensionsReceivedCalculator(ClassTraits::isMeasuredInterface)
	).requiring(KotlinExtensionReceivers.INPUT);

	/**
	 * The order here is the order these definitions take in `ALL`, after the four file metrics.
	 */
	public static final List<MetricDefinition> IDIOMS = List.of(
			METHOD_NOT_NULL_ASSERTIONS,
			CLASS_NOT_NULL_ASSERTIONS,
			METHOD_NOT_NULL_ASSERTION_DENSITY,
			CLASS_NOT_NULL_ASSERTION_DENSITY,
			METHOD_SAFE_CALLS,
			CLASS_SAFE_CALLS,
			METHOD_ELVIS_OPERATORS,
			CLASS_ELVIS_OPERATORS,
			METHOD_SCOPE_FUNCTION_DEPTH,
			METHOD_LAMBDAS,
			METHOD_LAMBDA_DEPTH,
			CLASS_SUSPEND_FUNCTIONS,
			INTERFACE_SUSPEND_FUNCTIONS,
			PACKAGE_SUSPEND_FUNCTIONS,
			MODULE_SUSPEND_FUNCTIONS,
			PACKAGE_EXTENSION_FUNCTIONS,
			MODULE_EXTENSION_FUNCTIONS,
			CLASS_EXTENSIONS_RECEIVED,
			INTERFACE_EXTENSIONS_RECEIVED
	);

	/**
	 * The file-based metrics followed by all idiom metrics.
	 */
	public static final List<MetricDefinition> ALL = all();

	/**
	 * `ALL` is initialised after `IDIOMS` and the file definitions in declaration order, so they
	 * are already set when this runs. If `ALL` were moved above them, these references would be
	 * null and `List.of` would throw a `NullPointerException` during class initialisation.
	 */
	private static List<MetricDefinition> all() {
		List<MetricDefinition> all = new ArrayList<>(List.of(
				NUM_KOTLIN_FILES_PROJECT,
				NUM_KOTLIN_FILES_MODULE,
				LINES_OF_KOTLIN_PROJECT,
				LINES_OF_KOTLIN_MODULE
		));
		all.addAll(IDIOMS);
		// `List.copyOf` makes the returned list unmodifiable, so callers of `ALL` cannot add or
		// remove definitions.
		return List.copyOf(all);
	}

	/**
	 * Method measure that records no value.
	 */
	static final class KotlinOnlyMethodMeasure implements MethodMeasure {
		@Override
		public void measure(@NotNull PsiMethod method, @NotNull RunContext context, @NotNull Measurement out) {
		}
	}

	/** See {@link KotlinOnlyMethodMeasure}; the class-level counterpart. */
	static final class KotlinOnlyClassMeasure implements ClassMeasure {
		@Override
		public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
		}
	}

	/**
	 * Reads the extension count of one class or interface from the {@link KotlinExtensionReceivers}
	 * input, for classes accepted by the predicate.
	 */
	static final class ExtensionsReceivedCalculator implements ClassMeasure {
		/**
		 * The predicate decides whether this instance serves the class or the interface metric.
		 */
		private final Predicate<PsiClass> measured;

		ExtensionsReceivedCalculator(Predicate<PsiClass> measured) {
			this.measured = measured;
		}

		@Override
		public void measure(@NotNull PsiClass aClass, @NotNull RunContext context, @NotNull Measurement out) {
			// When the predicate rejects a class, nothing is written to `out`, so that class gets
			// no value rather than zero.
			if (measured.test(aClass)) {
				// `context.get` relies on the input that the definitions declared through
				// `requiring(KotlinExtensionReceivers.INPUT)`.
				out.value(context.get(KotlinExtensionReceivers.INPUT).extensionsOf(aClass));
			}
		}
	}

	/**
	 * Row count restricted to files that are not Java files.
	 */
	static final class KotlinOnlyRowCount extends RowCountAccumulator {
		KotlinOnlyRowCount(Metric metric) {
			super(metric);
		}

		@Override
		protected boolean acceptsFile(@NotNull PsiFile file) {
			// Any file that is not a `PsiJavaFile` is accepted, not just `KtFile`s.
			return !(file instanceof PsiJavaFile);
		}

		@Override
		protected PsiElementVisitor createVisitor() {
			return new JavaElementVisitor() {};
		}
	}

}
