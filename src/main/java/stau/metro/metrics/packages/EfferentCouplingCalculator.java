/*
 * Reports, for each package, how many of its classes depend on at least one analysed production
 * class in another package.
 */
package stau.metro.metrics.packages;

import com.intellij.psi.PsiPackage;

import stau.metro.core.Metric;
import stau.metro.core.ResultSink;

class EfferentCouplingCalculator extends AbstractPackageCouplingCalculator
{
    public EfferentCouplingCalculator(Metric metric)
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
        // Zero is recorded too, so packages whose classes use nothing outside still appear.
        sink.record(metric, aPackage, efferentCoupling);
    }
}
