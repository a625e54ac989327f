/*
 * Reports, for each package, the number of distinct production classes in other packages that
 * depend on one of its classes.
 */
package stau.metro.metrics.packages;

import com.intellij.psi.PsiPackage;

import stau.metro.core.Metric;
import stau.metro.core.ResultSink;

class AfferentCouplingCalculator extends AbstractPackageCouplingCalculator
{
    public AfferentCouplingCalculator(Metric metric)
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
        // Zero is recorded too, so every package with a counted class gets an entry.
        sink.record(metric, aPackage, afferentCoupling);
    }
}
