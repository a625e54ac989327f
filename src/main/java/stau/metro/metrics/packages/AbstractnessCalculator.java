/*
 * Reports package abstractness by passing each package's count of interfaces and abstract classes
 * together with its total class count to the sink.
 */
package stau.metro.metrics.packages;

import com.intellij.psi.PsiPackage;

import stau.metro.core.Metric;
import stau.metro.core.ResultSink;

class AbstractnessCalculator extends AbstractPackageCouplingCalculator
{
    public AbstractnessCalculator(Metric metric)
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
        // The abstract count goes first and the total second, and unlike instability and distance,
        // packages with no coupling are still recorded.
        sink.record(metric, aPackage, numAbstractClasses, numClasses);
    }
}
