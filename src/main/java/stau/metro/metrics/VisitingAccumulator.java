/*
 * Routes each accepted file one of three ways: to a language support's row contribution, to the
 * processSupportFile hook for support files with a Java view, or to the subclass visitor walking
 * the file's tree. The visitor is built on first use and reused across files until rollback drops
 * it. Each language support is asked for its contribution at most once, and the answer is cached.
 */
package stau.metro.metrics;

import com.intellij.psi.JavaElementVisitor;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.LanguageSupport;
import stau.metro.core.Metric;
import stau.metro.core.RowContribution;
import stau.metro.core.RowTally;
import stau.metro.core.RunAccumulator;
import stau.metro.core.RunContext;
import stau.metro.metrics.dependency.DependencyMap;

/**
 * Shared base for file-visiting accumulations: aggregates that measure by
 * walking each file's tree with a {@link PsiElementVisitor}. Subclasses
 * supply the visitor and register their staged state through {@link #staging};
 * this base owns the run context, the tree walk, the
 * {@link stau.metro.core.RowContribution} fast path, and the commit/rollback
 * lifecycle.
 */
public abstract class VisitingAccumulator implements RunAccumulator {
	protected final Metric metric;
	protected RunContext context;
	protected final Staging staging = new Staging();

	private PsiElementVisitor visitor = null;
	/**
	 * Also caches Optional.empty, so a support with no contribution for this metric is not asked
	 * again on later files.
	 */
	private final Map<LanguageSupport, Optional<RowContribution>> contributions
			= new HashMap<>();

	protected VisitingAccumulator(Metric metric) {
		this.metric = metric;
	}

	@Override
	public void start(@NotNull RunContext context) {
		this.context = context;
	}

	@Override
	public final void processFile(@NotNull PsiFile file) {
		// Filtering happens before any routing, so neither the fast path nor the tree walk ever
		// sees a rejected file.
		if (!acceptsFile(file)) return;
		LanguageSupport support = LanguageSupport.forFile(file);
		if (support != null) {
			RowTally tally = tally();
			if (tally != null) {
				Optional<RowContribution> contribution = contributions
						.computeIfAbsent(support, s -> Optional.ofNullable(
								s.rowContribution(metric)));
				if (contribution.isPresent()) {
					contribution.get().contribute(file, context, tally);
					return;
				}
			}
			// With a Java visitor, a recognised support file never falls through to the plain
			// walk. It goes to processSupportFile only when the support offers a Java view, and is
			// dropped otherwise.
			if (visitor() instanceof JavaElementVisitor) {
				if (support.hasJavaView(file)) processSupportFile(file, support);
				return;
			}
		}
		PsiElementVisitor fileVisitor = visitor();
		// Without a recognised support, a Java visitor runs only on Java files, while any other
		// visitor walks every accepted file.
		if (fileVisitor instanceof JavaElementVisitor && !(file instanceof PsiJavaFile)) return;
		file.accept(fileVisitor);
	}

	/**
	 * Called for a file a {@link LanguageSupport} recognises and gives a Java view,
	 * when the visitor is a Java visitor. Does nothing by default; subclasses
	 * override to measure such files. {@link #acceptsFile} has already been
	 * applied when this is called.
	 */
	protected void processSupportFile(@NotNull PsiFile file, @NotNull LanguageSupport support) {
	}

	@Override
	public final void commit() {
		staging.commit();
	}

	@Override
	public final void rollback() {
		staging.rollback();
		// Clearing the visitor makes the next processed file build a fresh one through
		// createVisitor.
		visitor = null;
	}

	protected boolean acceptsFile(@NotNull PsiFile file) {
		return true;
	}

	/**
	 * A tally the shared {@link stau.metro.core.RowContribution} fast path routes
	 * each support file into, or {@code null} to keep the file-tree walk — the
	 * default.
	 */
	@Nullable
	protected RowTally tally() {
		return null;
	}

	/**
	 * Needs start to have run first, since context is null until then.
	 */
	protected DependencyMap dependencyMap() {
		return context.get(DependencyMap.INPUT);
	}

	protected abstract PsiElementVisitor createVisitor();

	private PsiElementVisitor visitor() {
		if (visitor == null) visitor = createVisitor();
		return visitor;
	}
}
