/*
 * Computes and caches, per file, the per-element values of local metrics for editor hints and
 * problems. The static of(file) returns the instance stored in the file's user data and replaces
 * it once the modification stamp has moved. The instance method of(metrics) then computes only the
 * metrics not yet measured and reads every result from the shared values map. Each computation
 * runs one metric's pass over the file into a Sink, and rows turns any such result into elements
 * in document order.
 */
package stau.metro.editor;

import com.intellij.analysis.AnalysisScope;
import com.intellij.openapi.diagnostic.ControlFlowException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;

import stau.metro.core.Metric;
import stau.metro.core.ResultSink;
import stau.metro.core.RunContext;
import stau.metro.core.SimpleRunContext;
import stau.metro.run.FileElements;
import stau.metro.run.MetricPass;

/**
 * The local metrics' per-element values for one file, computed from that file alone through the
 * metrics' passes. The result is cached on the file keyed by its modification stamp.
 *
 * <p>Only metrics accepted by {@link LocalMetrics} are measured here; a pass that throws is logged
 * and yields no values for that file.
 */
final class FileValues {
    private static final Logger LOG = Logger.getInstance(FileValues.class);
    private static final Key<FileValues> KEY = Key.create("stau.metro.editor.values");

    private final PsiFile file;
    private final long stamp;
    /**
     * Keyed by metric ID and shared by every caller of this instance; each entry is written once
     * and never replaced.
     */
    private final Map<String, Map<PsiElement, Double>> values = new ConcurrentHashMap<>();

    private FileValues(PsiFile file, long stamp) {
        this.file = file;
        this.stamp = stamp;
    }

    /** The file's memoized values, recomputed only once its content has changed. */
    @NotNull
    static FileValues of(@NotNull PsiFile file) {
        long stamp = file.getModificationStamp();
        FileValues known = file.getUserData(KEY);
        // A changed stamp discards the whole instance, so every metric is measured anew on the
        // next request.
        if (known != null && known.stamp == stamp) {
            return known;
        }
        FileValues fresh = new FileValues(file, stamp);
        file.putUserData(KEY, fresh);
        return fresh;
    }

    /** Forgets the memoized values. */
    @TestOnly
    static void drop(@NotNull PsiFile file) {
        file.putUserData(KEY, null);
    }

    /** Each metric's per-element figures: computed on first ask, then served from the cache. */
    @NotNull
    Map<Metric, Map<PsiElement, Double>> of(@NotNull Collection<? extends Metric> metrics) {
        List<Metric> missing = new ArrayList<>();
        for (Metric metric : metrics) {
            // Non-local metrics are never computed, and a metric listed twice is computed only
            // once.
            if (LocalMetrics.isLocal(metric) && !values.containsKey(metric.getId()) && !missing.contains(metric)) {
                missing.add(metric);
            }
        }
        if (!missing.isEmpty()) {
            compute(missing);
        }
        Map<Metric, Map<PsiElement, Double>> result = new LinkedHashMap<>();
        for (Metric metric : metrics) {
            // Non-local and failed metrics map to an empty map, and the result keeps the caller's
            // order.
            result.put(metric, values.getOrDefault(metric.getId(), Map.of()));
        }
        return Collections.unmodifiableMap(result);
    }

    /** Runs the missing metrics' passes over the file, sharing one context and element set. */
    private void compute(List<Metric> metrics) {
        RunContext context = new SimpleRunContext(file.getProject(), new AnalysisScope(file));
        FileElements elements = FileElements.of(file);
        for (Metric metric : metrics) {
            // Check for cancellation between metric passes.
            ProgressManager.checkCanceled();
            // When two callers compute the same metric at once, putIfAbsent keeps the first
            // result. A failure's empty map is stored as well, so that metric is not retried until
            // the file changes.
            values.putIfAbsent(metric.getId(), measure(metric, context, elements));
        }
    }

    private Map<PsiElement, Double> measure(Metric metric, RunContext context, FileElements elements) {
        Sink sink = new Sink();
        try {
            MetricPass pass = MetricPass.of(metric);
            // The pass lifecycle runs in this order: prepare, begin with the sink, process the
            // file, then end.
            pass.prepare(context);
            pass.begin(sink, context);
            pass.processFile(file, elements);
            pass.end();
        } catch (RuntimeException | StackOverflowError | LinkageError error) {
            // Cancellation and control-flow exceptions pass through, so an aborted run is neither
            // logged nor cached as an empty result.
            if (error instanceof ControlFlowException || error instanceof CancellationException) {
                throw error;
            }
            // A failing pass is logged and contributes no values instead of propagating.
            LOG.warn("Stau Metro could not compute " + metric.getId() + " for " + file.getName(), error);
            return Map.of();
        }
        return Collections.unmodifiableMap(sink.values);
    }

    /** The measured elements across all metrics, in document order. */
    @NotNull
    static List<PsiElement> rows(@NotNull Map<Metric, Map<PsiElement, Double>> values) {
        // Keys are compared by identity, and each element's start offset is computed once even
        // when several metrics measured it.
        Map<PsiElement, Integer> offsets = new IdentityHashMap<>();
        for (Map<PsiElement, Double> byElement : values.values()) {
            for (PsiElement element : byElement.keySet()) {
                offsets.computeIfAbsent(element, each -> each.getTextRange().getStartOffset());
            }
        }
        List<PsiElement> rows = new ArrayList<>(offsets.keySet());
        // Sorting by start offset puts a class at offset 40 before its method at 120; elements
        // sharing an offset come out in no defined order.
        rows.sort(Comparator.comparingInt(offsets::get));
        return rows;
    }

    /**
     * Captures the measured PSI elements of a pass; non-PSI elements, zero denominators and keyed
     * file-level results are ignored.
     */
    private static final class Sink implements ResultSink {
        private final Map<PsiElement, Double> values = new LinkedHashMap<>();

        @Override
        public void record(@NotNull Metric metric, @NotNull Object element, double value) {
            if (element instanceof PsiElement psi) {
                values.put(psi, value);
            }
        }

        @Override
        public void record(@NotNull Metric metric, @NotNull Object element, double numerator, double denominator) {
            // A ratio of 3 over 4 is stored as 0.75; a zero denominator drops the result instead
            // of recording an infinite or NaN value.
            if (denominator != 0.0) {
                record(metric, element, numerator / denominator);
            }
        }

        @Override
        public void record(@NotNull Metric metric, @NotNull String key, @NotNull PsiElement element, double numerator,
                double denominator) {
            // The key is not kept, and a later result for the same element replaces the earlier
            // one.
            if (denominator != 0.0 && !(element instanceof PsiFile)) {
                values.put(element, numerator / denominator);
            }
        }
    }
}
