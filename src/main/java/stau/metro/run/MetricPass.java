/*
 * Drives one metric over a scan in a fixed order. prepare pulls the metric's inputs from the run
 * context, begin stores the sink and context, processFile runs once per file, and end finishes the
 * scan. commit or rollback keeps or discards an accumulator's state. The sink set in begin is held
 * by the reused element measurement and read by the keyed measurement too, so both record into the
 * same sink. Which of the three computation kinds the metric created decides what each step does.
 */
package stau.metro.run;

import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.ClassMeasure;
import stau.metro.core.KeyedMeasurement;
import stau.metro.core.LanguageMeasure;
import stau.metro.core.LanguageSupport;
import stau.metro.core.Measurement;
import stau.metro.core.MethodMeasure;
import stau.metro.core.Metric;
import stau.metro.core.MetricComputation;
import stau.metro.core.ResultSink;
import stau.metro.core.RunAccumulator;
import stau.metro.core.RunContext;
import stau.metro.core.RunInput;

/**
 * Runs one metric's {@link MetricComputation} over the files of a scan, recording into a {@link ResultSink}.
 *
 * <p>Method and class measures record through one reused {@link Measurement} that is pointed at the element
 * being measured; files with a {@link LanguageSupport} are measured by that language's measure instead.
 * Run accumulators receive the whole files.</p>
 */
public final class MetricPass {

    private final Metric metric;
    private final MetricComputation computation;
    private final ElementMeasurement measurement = new ElementMeasurement();
    private final KeyedMeasurement keyedMeasurement = new KeyedSinkMeasurement();
    /**
     * Caches each language's measure, including a null result, so support.measure is called at
     * most once per language in this pass.
     */
    private final Map<LanguageSupport, LanguageMeasure> languageMeasures = new HashMap<>();
    /**
     * Null until begin; processFile and the measures read it, so begin must be called first.
     */
    private RunContext context = null;

    private MetricPass(Metric metric, MetricComputation computation) {
        this.metric = metric;
        this.computation = computation;
    }

    @NotNull
    public static MetricPass of(@NotNull Metric metric) {
        return new MetricPass(metric, metric.createComputation());
    }

    public @NotNull Metric metric() {
        return metric;
    }

    /** Collects the metric's inputs from the run context. */
    public void prepare(@NotNull RunContext context) {
        for (RunInput<?> input : metric.getInputs()) {
            // The result is discarded; only the lookup itself matters here.
            context.get(input);
        }
    }

    public void begin(@NotNull ResultSink sink, @NotNull RunContext context) {
        this.context = context;
        measurement.sink = sink;
        switch (computation) {
            case MethodMeasure m -> {}
            case ClassMeasure c -> {}
            // Only accumulators need setup; the per-element measures have nothing to start.
            case RunAccumulator r -> r.start(context);
        }
    }

    /** Measures one file with its cached elements. */
    public void processFile(@NotNull PsiFile file, @NotNull FileElements elements) {
        switch (computation) {
            case MethodMeasure m -> {
                LanguageSupport support = elements.support();
                // When the file's language has its own support, that language's measure replaces
                // the per-method walk. break leaves the switch, so the methods are not also
                // measured below.
                if (support != null) {
                    measureInLanguage(support, file);
                    break;
                }
                measureEach(elements.methods(), method -> m.measure(method, context, measurement));
            }
            case ClassMeasure c -> {
                LanguageSupport support = elements.support();
                if (support != null) {
                    measureInLanguage(support, file);
                    break;
                }
                measureEach(elements.classes(), cls -> c.measure(cls, context, measurement));
            }
            case RunAccumulator r -> r.processFile(file);
        }
    }

    private void measureInLanguage(LanguageSupport support, PsiFile file) {
        // Using containsKey rather than checking get for null lets a null measure be cached, so a
        // language with no measure for this metric is not asked again.
        if (!languageMeasures.containsKey(support)) {
            languageMeasures.put(support, support.measure(metric));
        }
        LanguageMeasure measure = languageMeasures.get(support);
        if (measure != null) {
            measure.measure(file, context, keyedMeasurement);
        }
    }

    private <E> void measureEach(List<E> elements, Consumer<E> measure) {
        try {
            for (E element : elements) {
                // Pointing the shared measurement at the element before the call is what makes
                // value and ratio record against the right element.
                measurement.element = element;
                measure.accept(element);
            }
        } finally {
            // Cleared even when a measure throws, so a later record cannot attach to a stale
            // element.
            measurement.element = null;
        }
    }

    /** Finishes the scan. */
    public void end() {
        switch (computation) {
            case MethodMeasure m -> {}
            case ClassMeasure c -> {}
            // Accumulators receive the sink only here, the one stored by begin.
            case RunAccumulator r -> r.finish(measurement.sink);
        }
    }

    /** Publishes an accumulator's retained state;
     * no-op for the per file computations. */
    public void commit() {
        if (computation instanceof RunAccumulator r) {
            r.commit();
        }
    }

    /** Discards an accumulator's retained state. */
    public void rollback() {
        if (computation instanceof RunAccumulator r) {
            r.rollback();
        }
    }

    /** A keyed measurement recording straight into the pass's sink. */
    private final class KeyedSinkMeasurement implements KeyedMeasurement {

        @Override
        public void value(@NotNull String key, @NotNull PsiElement element, double value) {
            // A plain value is recorded as a ratio over 1.0, through the same sink call that ratio
            // uses.
            measurement.sink.record(metric, key, element, value, 1.0);
        }

        @Override
        public void ratio(@NotNull String key, @NotNull PsiElement element, double numerator, double denominator) {
            measurement.sink.record(metric, key, element, numerator, denominator);
        }
    }

    /** The reused per element measurement, recording against the element currently being measured. */
    private final class ElementMeasurement implements Measurement {

        private ResultSink sink = null;
        private Object element = null;

        @Override
        public void value(double value) {
            sink.record(metric, element, value);
        }

        @Override
        public void ratio(double numerator, double denominator) {
            sink.record(metric, element, numerator, denominator);
        }
    }
}
