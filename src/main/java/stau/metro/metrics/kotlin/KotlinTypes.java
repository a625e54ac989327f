/*
 * Answers type questions about Kotlin PSI through the Kotlin Analysis API. Each method runs one
 * query inside AnalyzeKt.analyze and returns its Boolean answer.
 */
package stau.metro.metrics.kotlin;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.kotlin.analysis.api.KaSession;
import org.jetbrains.kotlin.analysis.api.session.AnalyzeKt;
import org.jetbrains.kotlin.psi.KtNamedFunction;
import org.jetbrains.kotlin.psi.KtWhenExpression;

final class KotlinTypes {
    private KotlinTypes() {
    }

    static boolean returnsUnit(@NotNull KtNamedFunction function) {
        return AnalyzeKt.analyze(function, (KaSession session) ->
                session.isUnitType(session.getReturnType(function)));
    }

    /**
     * A when expression counts as exhaustive exactly when the session reports no missing cases.
     */
    static boolean isExhaustive(@NotNull KtWhenExpression expression) {
        return AnalyzeKt.analyze(expression, (KaSession session) ->
                session.computeMissingCases(expression).isEmpty());
    }
}
