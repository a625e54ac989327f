/*
 * Counts lambda expressions for the package rows. An anonymous walking visitor registers each Java
 * file with the row counts, then adds one for every lambda expression it reaches in that file.
 */
package stau.metro.metrics.packages;

import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiJavaFile;
import com.intellij.psi.PsiLambdaExpression;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.metrics.aggregate.RowCountAccumulator;
import stau.metro.metrics.psi.JavaWalkingVisitor;

final class NumLambdasPackageCalculator extends RowCountAccumulator
{
    NumLambdasPackageCalculator(Metric metric)
    {
        super(metric);
    }

    @Override
    protected PsiElementVisitor createVisitor()
    {
        return new JavaWalkingVisitor()
        {
            @Override
            public void visitJavaFile(@NotNull PsiJavaFile file)
            {
                // The file is registered before any of its lambdas are counted, so a file with no
                // lambdas still goes through addRows.
                counts.addRows(file);
                super.visitJavaFile(file);
            }

            @Override
            public void visitLambdaExpression(@NotNull PsiLambdaExpression expression)
            {
                super.visitLambdaExpression(expression);
                // Every lambda reached adds exactly 1, so a file with three lambdas contributes 3.
                counts.add(expression, 1);
            }
        };
    }
}
