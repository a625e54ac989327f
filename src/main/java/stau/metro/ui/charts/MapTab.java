/*
 * Builds the treemap tab in two phases, because the map needs a line span for every element before
 * it can be laid out. build returns one of three things: a message, the finished map, or a holder
 * panel. The holder starts counting the first time it is shown. Counting reads spans in batched
 * read actions on a pooled thread, then hands them to counted on the EDT. counted stores them in
 * the shared MapSpans, builds root and navigation, and map then assembles the breadcrumb,
 * TreemapPanel, legend and summary. The fields root, navigation and failure are written only on
 * the EDT, and together they decide which of those views appears.
 */
package stau.metro.ui.charts;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.ui.components.ActionLink;
import com.intellij.ui.components.JBLabel;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.ui.JBUI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.i18n.MetroBundle;
import stau.metro.ui.results.ChartData;
import stau.metro.ui.results.ChartElement;

/**
 * The "Map" tab: one coloured rectangle per element, sized by how many lines of code it holds and
 * coloured through {@link MapFill}. It needs the line count of every element, which is read from
 * the code later than the other tabs are built.
 *
 * <p>
 * Building it is therefore split in two. {@link #build(Disposable)} shows a placeholder panel that
 * is filled once {@link #startCounting counting} has finished; the count fetches every line span off
 * the UI thread and then lays the map out.
 *
 * <p>
 * The drawing itself is {@link TreemapPanel} and the layout is {@link MapGroup}; everything in this
 * class is wiring between the two and the rest of the chart view.
 */
final class MapTab implements ChartTab {

	private static final Logger LOG = Logger.getInstance(MapTab.class);

	// How many elements one read action covers, so writes can run between the batches.
	private static final int BATCH = 500;

	private final ChartData data;
	/**
	 * Handed to TreemapPanel for cells that openCode cannot serve, and called with the element's
	 * full name.
	 */
	private final Predicate<String> navigator;
	/**
	 * Holds the name-to-pointer lookup and, once any tab sharing it has counted, the spans, so a
	 * second tab can lay out its map without reading the code again.
	 */
	private final MapSpans shared;
	/**
	 * Stays null until counted runs, so isCounted, map, export and summary all key off it.
	 */
	private @Nullable MapGroup root;
	private @Nullable MapNavigation navigation;
	// The reason the count could not be made, shown instead of the map once it has failed; null
	// while it has not failed.
	private @Nullable String failure;

	/**
	 * Creates the tab for a normal report.
	 *
	 * @param data       the model behind the report
	 * @param navigator  opens a cell that is not a code element, handing over its full name
	 * @param pointers   a source pointer for each element, by its name
	 */
	MapTab(@NotNull ChartData data, @NotNull Predicate<String> navigator,
			@NotNull Function<String, @Nullable SmartPsiElementPointer<?>> pointers) {
		// The names are taken from the model's elements in their model order, each paired with the
		// pointer lookup.
		this(data, navigator, new MapSpans(
				data.elements().stream().map(ChartElement::name).toList(), pointers));
	}

	/**
	 * Creates the tab over an already mapped set of elements, whose counted spans may be shared with
	 * other tabs.
	 */
	MapTab(@NotNull ChartData data, @NotNull Predicate<String> navigator, @NotNull MapSpans shared) {
		this.data = data;
		this.navigator = navigator;
		this.shared = shared;
	}

	@Override
	public @NotNull ChartKind kind() {
		return ChartKind.MAP;
	}

	@Override
	public @NotNull JComponent build(@NotNull Disposable parent) {
		// With no pointers at all there is nothing to count; exportable reports false in the same
		// case.
		if (shared.pointers().isEmpty()) {
			return ChartTab.message(MetroBundle.message("charts.map.no.code"));
		}
		if (!isCounted() && shared.spans() != null) {
			// A map already counted by another tab needs no second pass over the code.
			counted(shared.spans());
		}
		// After a failure, map() shows the failure text, so a later build never starts counting
		// again.
		if (isCounted() || failure != null) {
			return map();
		}
		// Not counted yet: hold a panel with the counting message that is filled from the EDT once
		// the spans are ready.
		JPanel holder = new JPanel(new BorderLayout());
		holder.add(ChartTab.message(MetroBundle.message("charts.map.counting")), BorderLayout.CENTER);
		// Counting starts with the holder's own modality state, taken once it is showing.
		holder.addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				// Count once, only when actually showing rather than merely created, and fill this
				// very panel.
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && holder.isShowing()) {
					// The listener is removed before counting starts, so showing the panel a
					// second time never starts a second count.
					holder.removeHierarchyListener(this);
					// The modality of the holder is used rather than the default one, so the
					// result can be delivered while a modal window containing the holder is open.
					startCounting(parent, ModalityState.stateForComponent(holder), () -> {
						// The placeholder message is swapped for the map in the same holder, and
						// Swing only lays out and paints the new child after the revalidate and
						// repaint that follow.
						holder.removeAll();
						holder.add(map(), BorderLayout.CENTER);
						holder.revalidate();
						holder.repaint();
					});
				}
			}
		});
		return holder;
	}

	// The full map view: breadcrumb, drawing and legend - or the failure or empty message once
	// counting is over.
	private JComponent map() {
		// Failure is checked first because root is still null when counting failed.
		if (failure != null) {
			return ChartTab.message(MetroBundle.message("charts.render.failed", failure));
		}
		// Callers reach this point only after counted has run, which sets root and navigation
		// together.
		assert root != null;
		if (root.allItems().isEmpty()) {
			return ChartTab.message(MetroBundle.message("charts.map.no.code"));
		}
		// The set of fills actually drawn decides whether the legend lists the no-value swatch.
		Set<MapFill> used = root.allItems().stream().map(MapItem::fill)
				.collect(Collectors.toSet());
		assert navigation != null;
		TreemapPanel panel = new TreemapPanel(data, navigation, navigator, this::openCode);
		JPanel content = new JPanel(new BorderLayout());
		content.add(breadcrumb(panel), BorderLayout.NORTH);
		content.add(panel, BorderLayout.CENTER);
		content.add(TreemapPanel.legend(MapTexts.legend(data.hasThresholds(), used)), BorderLayout.SOUTH);
		return ChartTab.withSummary(summary(), content);
	}

	// The path being viewed, with an "up" link while the view can zoom out, so a zoomed group can
	// also be left without the mouse. Both are refreshed whenever the view changes.
	private static JComponent breadcrumb(TreemapPanel panel) {
		JBLabel path = new JBLabel();
		ActionLink up = new ActionLink(MetroBundle.message("charts.map.up"),
				e -> {
					panel.zoomOut();
					panel.requestFocusInWindow();
				});
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, JBUI.scale(8), JBUI.scale(2)));
		bar.add(path);
		bar.add(up);
		Runnable update = () -> {
			path.setText(MapTexts.breadcrumb(panel.viewPath()));
			up.setVisible(panel.canZoomOut());
		};
		// Runs once so the bar is right before the first view change, then again on every change.
		update.run();
		panel.addViewListener(update);
		return bar;
	}

	/**
	 * Opens the code behind one element.
	 *
	 * @param element the qualified name, as in the {@link ChartData model}
	 * @return whether it could be reached
	 */
	boolean openCode(@NotNull String element) {
		return CodeNavigation.open(shared.pointers().get(element));
	}

	/**
	 * Counts the lines of every element and lays the map out, off the UI thread. Read actions run
	 * in batches so the IDE stays responsive, and the result is handed back on the EDT in the
	 * default modality.
	 *
	 * @param parent the window the tab lives in, which cancels the work when it closes
	 * @param whenDone runs once the map exists or counting has failed
	 */
	void startCounting(@NotNull Disposable parent, @NotNull Runnable whenDone) {
		// For callers without a component to take a modality from; the result is handed back in
		// the default modality.
		startCounting(parent, ModalityState.defaultModalityState(), whenDone);
	}

	// The shared body, with the modality in which the result is handed back on the EDT.
	private void startCounting(Disposable parent, ModalityState modality, Runnable whenDone) {
		// This is the same reuse check as in build, so a map another tab has already counted
		// finishes at once and whenDone runs on the calling thread.
		if (!isCounted() && shared.spans() != null) {
			counted(shared.spans());
		}
		if (isCounted()) {
			whenDone.run();
			return;
		}
		// Set when parent is disposed. It is checked between batches and again on the EDT before
		// any field is touched.
		AtomicBoolean released = new AtomicBoolean();
		// If parent is already disposed, registration fails and nothing runs, so whenDone is never
		// called.
		if (!Disposer.tryRegister(parent, () -> released.set(true))) {
			return;
		}
		// The entry list is taken on the calling thread before the work moves to the pooled
		// thread.
		List<Map.Entry<String, SmartPsiElementPointer<?>>> all = shared.entries();
		AppExecutorUtil.getAppExecutorService().execute(() -> {
			try {
				Map<String, CodeSpan> spans = new HashMap<>();
				// Batches step by BATCH. With 1200 entries, they cover 0–500, 500–1000 and
				// 1000–1200. Disposal ends the loop early.
				for (int from = 0; from < all.size() && !released.get(); from += BATCH) {
					List<Map.Entry<String, SmartPsiElementPointer<?>>> batch =
							new ArrayList<>(all.subList(from, Math.min(all.size(), from + BATCH)));
					// Each batch is its own non-blocking read action, tied to parent's lifetime.
					// putAll merges the batches, and a name repeated in a later batch overwrites
					// the earlier span.
					spans.putAll(ReadAction.nonBlocking(() -> CodeSpans.read(batch))
							.expireWith(parent).executeSynchronously());
				}
				// If the loop stopped early because of disposal, the partial spans still reach
				// inEdt, but inEdt drops them because released is set.
				inEdt(released, modality, () -> {
					counted(spans);
					whenDone.run();
				});
			} catch (ProcessCanceledException cancelled) {
				// The work was cancelled; leave nothing behind.
			} catch (RuntimeException failed) {
				// Record why, so the panel can say it instead of showing the map, and log it.
				LOG.warn("Stau Metro could not count the lines of the map", failed);
				// Only failure is set here; root stays null, so map() shows the failure message.
				inEdt(released, modality, () -> {
					failure = failed.toString();
					whenDone.run();
				});
			}
		});
	}

	// Runs the action on the EDT unless the tab has been disposed meanwhile.
	private static void inEdt(AtomicBoolean released, ModalityState modality, Runnable action) {
		ApplicationManager.getApplication().invokeLater(() -> {
			// Checked again on the EDT, because disposal can happen between queuing the action and
			// running it.
			if (!released.get()) {
				action.run();
			}
		}, modality);
	}

	/**
	 * Lays the map out once the line counts are known.
	 *
	 * @param spans the span of every element that carried a pointer
	 */
	void counted(@NotNull Map<String, CodeSpan> spans) {
		// The spans go into the shared holder first, so other tabs using it can reuse them.
		shared.counted(spans);
		root = MapGroup.of(data.metric().getLevel(), data.hasThresholds(), data.elements(), spans);
		navigation = new MapNavigation(root);
		// Cleared so that a successful count overrides an earlier failure.
		failure = null;
	}

	/**
	 * Whether the line counts have been read and the map laid out.
	 */
	boolean isCounted() {
		return root != null;
	}

	@Override
	public boolean exportable() {
		// This is true whenever pointers exist, even before counting, in which case export still
		// returns null.
		return !shared.pointers().isEmpty();
	}

	@Override
	public @Nullable ChartExport export() {
		if (root == null || navigation == null || root.allItems().isEmpty()) {
			return null;
		}
		// The view as it is on screen, with the breadcrumb written out while zoomed.
		return new MapExport(data, navigation.view(),
				navigation.isZoomed() ? MapTexts.breadcrumb(navigation.path()) : null);
	}

	/**
	 * The lines above the map; empty until the map has been counted.
	 *
	 * @return the lines, in the order the panel shows them
	 */
	@NotNull List<String> summary() {
		// The missing count is elements minus cells. For example, 120 elements laid out as 115
		// cells gives 5 missing.
		return root == null
				? List.of()
				: MapTexts.summary(data, root, data.elements().size() - root.allItems().size());
	}
}
