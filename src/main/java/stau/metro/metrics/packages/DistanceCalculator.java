/*
 * Reports each package's distance from the line where abstractness plus instability equals one,
 * computed from the counts gathered by the base class.
 */
package stau.metro.metrics.packages;

import com.intellij.psi.PsiPackage;

import stau.metro.core.Metric;
import stau.metro.core.ResultSink;

class DistanceCalculator extends AbstractPackageCouplingCalculator
{
    public DistanceCalculator(Metric metric)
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

        // A package with no coupling in either direction gets no value, which also keeps the
        // instability division from having a zero denominator.
        if(totalCoupling == 0)
        {
            return;
        }

        var instability = (double)efferentCoupling / totalCoupling;
        // numClasses is at least 1 here, since finish only visits packages that counted a class.
        var abstractness = (double) numAbstractClasses / numClasses;
        // Example: efferent 3 and afferent 1 give instability 0.75; 1 abstract class out of 4
        // gives abstractness 0.25; distance is |1 - 0.75 - 0.25| = 0.
        var distance = Math.abs(1.0 - instability - abstractness);

        sink.record(metric, aPackage, distance);
    }
}
