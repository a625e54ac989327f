/*
 * Reports package instability as efferent coupling over the sum of efferent and afferent coupling,
 * handed to the sink as two values.
 */
package stau.metro.metrics.packages;

import com.intellij.psi.PsiPackage;

import stau.metro.core.Metric;
import stau.metro.core.ResultSink;

class InstabilityCalculator extends AbstractPackageCouplingCalculator
{
    public InstabilityCalculator(Metric metric)
    {
        super(metric);
    }

    @Override
    protected void postPackage(ResultSink sink,
                               PsiPackage aPackage,
                               int numClasses,
                               int numAbstractClasses,
                               int afferentCoupling,
                               int efferentCoupling)
    {
        var totalCoupling = efferentCoupling + afferentCoupling;

        // A package with no coupling in either direction is left out rather than given a zero
        // denominator.
        if (totalCoupling == 0)
        {
            return;
        }

        // Example: efferent 2 and afferent 6 are passed as 2 and 8.
        sink.record(metric, aPackage, efferentCoupling, totalCoupling);
    }
}
