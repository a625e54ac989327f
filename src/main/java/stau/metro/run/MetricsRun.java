/*
 * Collects the values of one metrics run into one MetricsResult per level, along with where the
 * run came from and which metrics were calculated, partial or failed. Each record call checks the
 * element against the metric's level and derives a row key from it: a name, a method signature or
 * a key joined with the element's origin. The value is then posted to that level's result. Method
 * signatures and row origins are cached for the last file seen, so recording works best file by
 * file; mixing files stays correct but recomputes more often. The origin fields let runs be
 * matched as the same origin or series, and emptyCopy carries them into the filtered copies.
 */
package stau.metro.run;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.Module;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiPackage;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.baseline.Acceptances;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.core.ResultSink;
import stau.metro.metrics.psi.MethodSignatures;
import stau.metro.profile.MetricsProfile;
import stau.metro.scope.ScopeKey;

/**
 * The results of one metrics run, per {@link MetricLevel}.
 *
 * <p>Filled through the {@link ResultSink} interface. Besides the per-level results it also holds
 * the origin of the run: its profile, its {@link AnalysisScope} and its timestamp.</p>
 */
public class MetricsRun implements ResultSink {

	/** One {@link MetricsResult} per level, so can be iterated in declaration order. */
	private final Map<MetricLevel, MetricsResult> metricResults = new EnumMap<>(MetricLevel.class);

	/** The name of the profile the run was calculated for. */
	private String profileName = null;

	/** The analyzed scope, if any. */
	private AnalysisScope scope = null;

	/** When the run was started. */
	private TimeStamp timestamp = null;

	/** The project the run refers to when there is no {@link #scope} to ask for it. */
	private @Nullable String projectName = null;

	/** The name of the analyzed scope when there is no {@link #scope} to ask for it. */
	private @Nullable String scopeName = null;

	/** The stable key of the analyzed scope when there is no {@link #scope} to ask for it. */
	private @Nullable String scopeKey = null;

	/** The stable key of the metrics profile, see {@link #profileKeyOf(MetricsProfile)}. */
	private @Nullable String profileKey = null;

	/**
	 * The metrics this run calculated, or {@code null} if unknown.
	 *
	 * <p>An unmodifiable set, or absent.
	 */
	private @Nullable Set<Metric> calculatedMetrics = null;

	/**
	 * The metrics that were only partially calculated.
	 *
	 * <p>An unmodifiable set.
	 */
	private Set<Metric> partialMetrics = Set.of();

	/**
	 * The metrics whose calculation failed.
	 *
	 * An unmodifiable set, as {@link #partialMetrics}.
	 */
	private Set<Metric> failedMetrics = Set.of();

	// The file the remembered PSI <-> signature links belong to, so they can be reset when the file changes.
	private @Nullable PsiFile signatureFile = null;

	// PSI <-> signature links of the file that is being analyzed (see methodKey()). Lives only the analysis of one file,
	// forgotten when the file changes.
	private final Map<PsiMethod, String> signatures = new HashMap<>();

	// The origin of the last file seen, computed once per file and used for all of its elements.
	private @Nullable PsiFile originFile = null;
	/**
	 * Paired with originFile: it only holds for elements of that file, and forgetCurrentFile
	 * clears both together.
	 */
	private @Nullable RowOrigin fileOrigin = null;

	public MetricsRun() {
		// Pre-fill every level, so getResults() is uniformly available (and empty).
		for (MetricLevel level : MetricLevel.values()) {
			metricResults.put(level, new MetricsResult());
		}
	}

	/** The metrics present in this run (each listed once). */
	public List<Metric> getMetrics() {
		// EnumMap iteration follows level declaration order, and distinct keeps first occurrences,
		// so the list is ordered by level and then by each result's own metric order; toList makes
		// it unmodifiable.
		return metricResults.values()
			.stream()
			.flatMap(r -> Arrays.stream(r.getMetrics()))
			.distinct()
			.toList();
	}

	@Override
	public void record(@NotNull Metric metric, @NotNull Object element, double value) {
		// A plain value is stored as a ratio over 1.0, so a value of 7 is posted as 7 / 1.
		record(metric, element, value, 1.0);
	}

	@Override
	public void record(@NotNull Metric metric, @NotNull Object element, double numerator, double denominator) {
		MetricLevel level = metric.getLevel();
		// Checked before anything is posted, so a PsiClass passed for a METHOD metric throws and
		// leaves the results unchanged; this check is also what makes the casts in the switch
		// below valid.
		if (!level.elementType()
			.isInstance(element)) {
			throw new IllegalArgumentException(
				metric.getId() + " is a " + level + " metric: expected a " + level.elementType()
					.getSimpleName() + ", got " + element.getClass()
					.getName());
		}
		MetricsResult results = getResults(level);
		// The measured-object key: the element's name, or the signature for a method.
		// A null key leaves no row to record the value under.
		String key = switch (level) {
			case PROJECT -> "project";
			case MODULE -> ((Module) element).getName();
			case PACKAGE -> ((PsiPackage) element).getQualifiedName();
			case FILE_TYPE -> ((FileType) element).getName();
			case CLASS, INTERFACE -> ((PsiClass) element).getQualifiedName();
			// Goes through the per-file signature cache, which may clear both file caches when the
			// method lives in another file.
			case METHOD -> methodKey((PsiMethod) element);
		};
		// PsiClass.getQualifiedName is null for anonymous and local classes, so their values are
		// dropped without an error.
		if (key == null) {
			return;
		}
		// A package row is keyed by its name alone; the element behind it is kept with the row.
		if (level == MetricLevel.PACKAGE) {
			// No origin is joined to the key, so the same package name seen from different places
			// always shares one row.
			results.postValue(metric, key, numerator, denominator);
			results.setElementForMeasuredObject(key, (PsiElement) element);
		} else if (element instanceof PsiElement psi) {
			// A class or method: keyed together with its origin, see post().
			post(results, metric, key, psi, numerator, denominator);
		} else if (element instanceof Module || element instanceof FileType) {
			results.postValue(metric, key, numerator, denominator);
			// A module or file type is keyed by its name: keep the instance itself as the measured object's original.
			results.setOriginalForMeasuredObject(key, element);
		} else {
			// What is left, such as the project level, posts under its name key with nothing kept
			// beside the row.
			results.postValue(metric, key, numerator, denominator);
		}
	}

	@Override
	public void record(@NotNull Metric metric, @NotNull String key, @NotNull PsiElement element,
		double numerator, double denominator) {
		MetricLevel level = metric.getLevel();
		// A caller-supplied key is only joined with an origin in post, which only these three
		// levels use, so other levels are refused rather than keyed wrongly.
		if (level != MetricLevel.METHOD && level != MetricLevel.CLASS && level != MetricLevel.INTERFACE) {
			throw new IllegalArgumentException(metric.getId() + " is a " + level
				+ " metric: only method, class and interface values are recorded under a given key");
		}
		post(getResults(level), metric, key, element, numerator, denominator);
	}

	// Posts a value under the row key made from the given key and the element's origin, and keeps the element with the row.
	private void post(MetricsResult results, Metric metric, String key, PsiElement element,
		double numerator, double denominator) {
		// keyFor joins the name with the element's origin, so the same qualified name or signature
		// from different origins can land on separate rows instead of merging.
		String rowKey = results.keyFor(key, originOf(element));
		results.postValue(metric, rowKey, numerator, denominator);
		results.setElementForMeasuredObject(rowKey, element);
	}

	/** The {@link RowOrigin} of an element, computed once per file (and per element when it lives in no file). */
	private @Nullable RowOrigin originOf(@NotNull PsiElement element) {
		PsiFile file = element.getContainingFile();
		// An element without a file gets its origin computed every time and leaves the file cache
		// untouched.
		if (file == null) {
			return RowOrigin.of(element);
		}
		// Compared by identity: elements from files A, A, B, A compute the origin three times,
		// because only consecutive elements of one file share the cached value.
		if (file != originFile) {
			originFile = file;
			fileOrigin = RowOrigin.of(element);
		}
		return fileOrigin;
	}

	/**
	 * The signature of a method, see {@link MethodSignatures#of(PsiMethod)}, remembered against it.
	 * <p>The {@link PsiMethod} -> signature links are kept only while their file is being analyzed and
	 * forgotten with it ({@link #forgetCurrentFile()}).
	 */
	String methodKey(@NotNull PsiMethod method) {
		// A different file means the remembered signatures no longer apply.
		PsiFile file = method.getContainingFile();
		// A method without a file also resets the cache once, and after that such methods share a
		// cache under a null signatureFile.
		if (file != signatureFile) {
			forgetCurrentFile();
			signatureFile = file;
		}
		// computeIfAbsent only computes the signature on a miss.
		return signatures.computeIfAbsent(method, MethodSignatures::of);
	}

	/** Forgets the remembered PSI <-> signature links, so they don't outlive the file that is being analyzed. */
	void forgetCurrentFile() {
		// Clears the origin cache as well, so one call resets both per-file caches.
		signatureFile = null;
		signatures.clear();
		originFile = null;
		fileOrigin = null;
	}

	public MetricsResult getResults(@NotNull MetricLevel level) {
		// Never null for a real level: the constructor fills every level, and setResults only
		// replaces entries.
		return metricResults.get(level);
	}

	private void setResults(@NotNull MetricLevel level, @NotNull MetricsResult results) {
		metricResults.put(level, results);
	}

	public @Nullable Set<Metric> getCalculatedMetrics() {
		return calculatedMetrics;
	}

	/** @see #calculatedMetrics */
	public void setCalculatedMetrics(@NotNull Collection<Metric> metrics) {
		// Set.copyOf drops duplicates, throws on a null element and returns an unmodifiable set,
		// so the getter can hand it out directly.
		this.calculatedMetrics = Set.copyOf(metrics);
	}

	public @NotNull Set<Metric> getPartialMetrics() {
		return partialMetrics;
	}

	/** @see #partialMetrics */
	public void setPartialMetrics(@NotNull Collection<Metric> metrics) {
		this.partialMetrics = Set.copyOf(metrics);
	}

	public @NotNull Set<Metric> getFailedMetrics() {
		return failedMetrics;
	}

	/** @see #failedMetrics */
	public void setFailedMetrics(@NotNull Collection<Metric> metrics) {
		this.failedMetrics = Set.copyOf(metrics);
	}

	/**
	 * Discards the calculated values of one metric.
	 */
	public void discardValues(@NotNull Metric metric) {
		MetricLevel level = metric.getLevel();
		// Only that metric's level is replaced by a copy without it. The calculated, partial and
		// failed sets still list the metric.
		setResults(level, getResults(level).withMetrics(m -> !m.equals(metric)));
	}

	/** The name of the profile this calculation was made with. */
	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public TimeStamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(TimeStamp timestamp) {
		this.timestamp = timestamp;
	}

	public void setScope(AnalysisScope scope) {
		this.scope = scope;
	}

	/**
	 * Sets the analysis's origin. The timestamp is taken now.
	 */
	public void setOrigin(String profileName, AnalysisScope scope) {
		setProfileName(profileName);
		setScope(scope);
		setTimestamp(new TimeStamp());
	}

	/** {@link #setOrigin(String, AnalysisScope) The origin}, under the profile's name, and its {@linkplain #profileKey stable key}. */
	public void setOrigin(@NotNull MetricsProfile profile, AnalysisScope scope) {
		setOrigin(profile.getName(), scope);
		// The name and timestamp are set first, then the key, so a run set up this way carries
		// both the name and the stable key used by sameSeriesAs.
		setProfileKey(profileKeyOf(profile));
	}

	/**
	 * The stable key of a profile: the built-in id of a prebuilt profile, the name otherwise, each
	 * prefixed to tell a built-in profile from a user one.
	 */
	public static @NotNull String profileKeyOf(@NotNull MetricsProfile profile) {
		String prebuiltId = profile.getPrebuiltId();
		// A prebuilt profile with id "x" gives "builtin:x". A prebuilt profile with no id falls
		// back to "user:" plus its name. The prefixes keep a user profile named "x" apart from it.
		return profile.isPrebuilt() && prebuiltId != null
			? "builtin:" + prebuiltId
			: "user:" + profile.getName();
	}

	/** The stable key of this run's metrics profile ({@code null} if unknown). */
	public @Nullable String getProfileKey() {
		return profileKey;
	}

	public void setProfileKey(@Nullable String profileKey) {
		this.profileKey = profileKey;
	}

	/** The name of the project this run refers to ({@code null} if unknown). */
	public @Nullable String getProjectName() {
		// A set scope always wins: the stored projectName is only read when there is no scope,
		// such as for a run built without one.
		return scope != null ? scope.getProject()
			.getName() : projectName;
	}

	public void setProjectName(@Nullable String projectName) {
		this.projectName = projectName;
	}

	/** The name of the analyzed scope ({@code null} if unknown). */
	public @Nullable String getScopeName() {
		// The display name is read inside a blocking read action, so this call can wait for write
		// actions to finish.
		return scope != null ? ReadAction.computeBlocking(scope::getDisplayName) : scopeName;
	}

	public void setScopeName(@Nullable String scopeName) {
		this.scopeName = scopeName;
	}

	/** The stable key of this run's analyzed scope ({@code null} if unknown). */
	public @Nullable String getScopeKey() {
		return scope != null ? ScopeKey.of(scope) : scopeKey;
	}

	public void setScopeKey(@Nullable String scopeKey) {
		this.scopeKey = scopeKey;
	}

	/**
	 * Whether this run and the other one refer to the same project and the same analyzed scope.
	 *
	 * An unknown project name matches any, so the scope decides.
	 */
	public boolean sameOriginAs(@NotNull MetricsRun other) {
		// A null project on either side matches, so a run with project "A" and one with no project
		// name compare by scope only.
		return compatible(getProjectName(), other.getProjectName()) && sameScopeAs(other);
	}

	// By the stable key when both carry one, by compatible names otherwise.
	private boolean sameScopeAs(MetricsRun other) {
		String key = getScopeKey();
		String otherKey = other.getScopeKey();
		// Keys decide only when both exist: keys "k1" and null fall back to names, and a null name
		// on either side then matches.
		return key != null && otherKey != null ? key.equals(otherKey) : compatible(getScopeName(), other.getScopeName());
	}

	/**
	 * Whether the other run belongs to the same series as this one: the same profile and the same scope,
	 * each matched by its stable key when both carry one, by its name otherwise.
	 */
	public boolean sameSeriesAs(@NotNull MetricsRun other) {
		// This is stricter than sameOriginAs, because same treats a null name as equal only to
		// another null. The project name is not compared here.
		return same(getProfileKey(), other.getProfileKey(), getProfileName(), other.getProfileName())
			&& same(getScopeKey(), other.getScopeKey(), getScopeName(), other.getScopeName());
	}

	// By the key when both sides carry one, the name decides otherwise; two null names are equal.
	private static boolean same(@Nullable String key, @Nullable String otherKey,
		@Nullable String name, @Nullable String otherName) {
		return key != null && otherKey != null ? key.equals(otherKey) : Objects.equals(name, otherName);
	}

	// An unknown (null) name is compatible with any.
	private static boolean compatible(@Nullable String name, @Nullable String otherName) {
		// If "A" is compared with null, the result is true; if "A" is compared with "B", it is
		// false.
		return name == null || otherName == null || name.equals(otherName);
	}

	/**
	 * A copy of this run with the rows that carry no warning cut out.
	 *
	 * @see #filterRowsWithoutWarnings(MetricsProfile, MetricsRun)
	 */
	public MetricsRun filterRowsWithoutWarnings(@NotNull MetricsProfile profile) {
		return filterRowsWithoutWarnings(profile, null);
	}

	/**
	 * A copy of this run with the rows that carry no warning cut out, judged against the other run's
	 * results of the same level when one is given.
	 *
	 * @param other the run to compare against, or {@code null} for none
	 */
	public MetricsRun filterRowsWithoutWarnings(@NotNull MetricsProfile profile, @Nullable MetricsRun other) {
		return filterRowsWithoutWarnings(profile, other, Acceptances.NONE);
	}

	/**
	 * Like {@link #filterRowsWithoutWarnings(MetricsProfile, MetricsRun)}, with the given {@linkplain Acceptances acceptances}.
	 */
	public MetricsRun filterRowsWithoutWarnings(@NotNull MetricsProfile profile, @Nullable MetricsRun other, @NotNull Acceptances acceptances) {
		// The origin and metric lists of this run, with the filtered results of each level.
		MetricsRun out = emptyCopy();
		// The sets are shared by reference. They are unmodifiable, so neither run can change the
		// other's through them.
		out.calculatedMetrics = calculatedMetrics;
		out.partialMetrics = partialMetrics;
		out.failedMetrics = failedMetrics;
		// Covers every level, because the constructor filled them all, so the copy has a filtered
		// result at each level.
		for (MetricLevel level : metricResults.keySet()) {
			MetricsResult results = getResults(level);
			// Each level is judged only against the other run's result of the same level, or
			// against null when no run is given.
			MetricsResult filtered = results.filterRowsWithoutWarnings(
				profile,
				other == null ? null : other.getResults(level),
				acceptances
			);
			out.setResults(level, filtered);
		}
		return out;
	}

	/** Only the metrics fulfilling {@code keep}: levels, partial metrics and all. */
	public @NotNull MetricsRun withMetrics(@NotNull Predicate<Metric> keep) {
		MetricsRun out = emptyCopy();
		// Unknown stays unknown: a null set is not turned into an empty one, which would claim
		// nothing was calculated.
		out.calculatedMetrics = calculatedMetrics == null
			? null
			: calculatedMetrics.stream().filter(keep).collect(Collectors.toUnmodifiableSet());
		out.partialMetrics = partialMetrics.stream().filter(keep).collect(Collectors.toUnmodifiableSet());
		out.failedMetrics = failedMetrics.stream().filter(keep).collect(Collectors.toUnmodifiableSet());
		for (Map.Entry<MetricLevel, MetricsResult> e : metricResults.entrySet()) {
			// Each level's result is filtered with the same predicate, so values and metric lists
			// stay consistent.
			out.setResults(e.getKey(), e.getValue().withMetrics(keep));
		}
		return out;
	}

	/**
	 * A new run with this run's origin and no values, for the copies to fill.
	 */
	private MetricsRun emptyCopy() {
		// The constructor gives the copy empty results at every level. The per-file caches are not
		// copied and start empty.
		MetricsRun out = new MetricsRun();
		out.scope = scope;
		out.projectName = projectName;
		out.scopeName = scopeName;
		out.scopeKey = scopeKey;
		out.profileKey = profileKey;
		out.profileName = profileName;
		out.timestamp = timestamp;
		return out;
	}

	/**
	 * Whether the results of any level have warnings under the given profile.
	 */
	public boolean hasWarnings(@NotNull MetricsProfile profile) {
		// Stops at the first level whose result has a warning under the profile.
		return metricResults.values()
			.stream()
			.anyMatch(r -> r.hasWarnings(profile));
	}

	/**
	 * Whether the run holds any value at all, on any level.
	 */
	public boolean hasResults() {
		// True as soon as one level has any value. Levels that are only pre-filled empty results
		// count as no results.
		return metricResults.values()
			.stream()
			.anyMatch(MetricsResult::hasValues);
	}
}
