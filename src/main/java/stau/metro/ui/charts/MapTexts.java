/*
 * Stateless static helpers that turn the chart model and a laid-out MapGroup or MapItem into the
 * user-facing texts of the map. tooltipLines is the single source for a cell's text: tooltip
 * escapes and wraps it as HTML, and focusDescription joins it for keyboard focus. groupTitle names
 * groups in the same way for both the breadcrumb and the focus description. The legend and the
 * accessible description are both derived from the MapFill values the cells carry, so their
 * wording matches the drawn colours.
 */
package stau.metro.ui.charts;

import com.intellij.openapi.util.text.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

import stau.metro.core.Metric;
import stau.metro.help.ThresholdTexts;
import stau.metro.i18n.MetricValueFormat;
import stau.metro.i18n.MetroBundle;
import stau.metro.i18n.NumberTexts;
import stau.metro.thresholds.Severity;
import stau.metro.thresholds.ThresholdResolver;
import stau.metro.ui.results.ChartData;
import stau.metro.ui.results.ChartElement;

/**
 * The texts of {@link MapTab}: the tooltip of a cell, the summary lines, the colour legend and the
 * accessible texts.
 *
 * <p>
 * A cell is only coloured and gives no number, so the tooltip is where its name, value, assessment
 * and line count are written out.
 */
final class MapTexts {

	/**
	 * One entry of the colour legend: the swatch as a {@link MapFill} so that it is drawn in exactly
	 * the hue the treemap uses, and its explanation.
	 *
	 * @param fill the swatch
	 * @param text the explanation beside it
	 */
	record LegendEntry(@NotNull MapFill fill, @NotNull @Nls String text) {
	}

	/**
	 * Only static helpers live here, so no instance is ever made.
	 */
	private MapTexts() {
	}

	/**
	 * Builds the lines of the tooltip of one cell: the name, the value or its absence, the
	 * assessment of the value if there is one, and the line count.
	 *
	 * @param data the model behind the map
	 * @param item the cell being pointed at
	 * @return the lines, in the order they are shown, never empty
	 */
	static @NotNull List<String> tooltipLines(@NotNull ChartData data, @NotNull MapItem item) {
		Metric metric = data.metric();
		ChartElement element = item.element();
		// A null value means the element has no current value; it gets a no-value line and no
		// assessment.
		Double value = element.current();
		// Sized for at most four lines: name, value, assessment and line count.
		List<String> lines = new ArrayList<>(4);
		lines.add(element.shownName());
		if (value == null) {
			lines.add(MetroBundle.message("charts.map.tip.no.value", metric.getAbbreviation()));
		} else {
			lines.add(MetroBundle.message("charts.map.tip.value", metric.getAbbreviation(),
					MetricValueFormat.format(metric, value)));
			String assessment = ThresholdTexts.cellTooltip(metric, value, ThresholdResolver.assess(data.limits(), value));
			// The assessment line is added only when cellTooltip returns text for the resolved
			// severity.
			if (assessment != null) {
				lines.add(assessment);
			}
		}
		// The line count comes last and is always present, which is why the result is never empty.
		lines.add(MetroBundle.message("charts.map.tip.lines", NumberTexts.formatCount(item.lines())));
		// The result is an unmodifiable copy, so callers cannot change the shared lines.
		return List.copyOf(lines);
	}

	/**
	 * The same lines as an HTML tooltip. The lines are escaped rather than concatenated raw, so that
	 * markup characters in them are shown as text.
	 *
	 * @param data the model behind the map
	 * @param item the cell being pointed at
	 * @return an HTML fragment
	 */
	static @NotNull @Nls String tooltip(@NotNull ChartData data, @NotNull MapItem item) {
		// Each line is escaped before joining. For example, lines "a<b" and "c" become
		// "<html>a&lt;b<br>c</html>".
		return tooltipLines(data, item).stream()
				.map(StringUtil::escapeXmlEntities)
				.collect(Collectors.joining("<br>", "<html>", "</html>"));
	}

	/**
	 * Builds the colour legend: the five classes of an ungraded metric, or the three zones of a
	 * graded one.
	 *
	 * @param thresholds whether the metric is graded - this is {@code data.hasThresholds()}
	 * @param used       the colours the map actually shows; decides whether the no-value swatch is
	 *                   listed
	 * @return the entries, in the order they are drawn
	 */
	static @NotNull List<LegendEntry> legend(boolean thresholds, @NotNull Set<MapFill> used) {
		// At most six entries: five classes plus the no-value swatch.
		List<LegendEntry> entries = new ArrayList<>(6);
		if (thresholds) {
			// The zones are listed in rising severity: OK, then warning, then error.
			entries.add(new LegendEntry(MapFill.INSIDE, ChartTexts.zone(Severity.OK)));
			entries.add(new LegendEntry(MapFill.WARNING, ChartTexts.zone(Severity.WARNING)));
			entries.add(new LegendEntry(MapFill.ERROR, ChartTexts.zone(Severity.ERROR)));
		} else {
			// Only the two ends of the five classes are put into words.
			entries.add(new LegendEntry(MapFill.Q1, MetroBundle.message("charts.map.legend.low")));
			entries.add(new LegendEntry(MapFill.Q2, ""));
			entries.add(new LegendEntry(MapFill.Q3, ""));
			entries.add(new LegendEntry(MapFill.Q4, ""));
			entries.add(new LegendEntry(MapFill.Q5, MetroBundle.message("charts.map.legend.high")));
		}
		// The no-value swatch is listed only when some cell of the map has no value.
		if (used.contains(MapFill.NO_VALUE)) {
			entries.add(new LegendEntry(MapFill.NO_VALUE, MetroBundle.message("charts.map.legend.no.value")));
		}
		return List.copyOf(entries);
	}

	/**
	 * Builds the lines above the map: how many elements and lines the map holds, how many elements
	 * are missing from it if any, and the hints on how to use it.
	 *
	 * @param data    the model behind the map
	 * @param root    the laid-out map
	 * @param missing how many elements of the model have no cell in the map
	 * @return the lines, in the order the panel shows them
	 */
	static @NotNull List<String> summary(@NotNull ChartData data, @NotNull MapGroup root, int missing) {
		List<String> lines = new ArrayList<>(3);
		// The summary gives the element word for the metric's level, the number of cells and the
		// total lines of the root group.
		lines.add(MetroBundle.message("charts.map.summary", ChartTexts.elements(data.metric().getLevel()),
				NumberTexts.formatCount(root.allItems().size()), NumberTexts.formatCount(root.lines())));
		// When missing is zero or negative, the missing line is left out altogether.
		if (missing > 0) {
			lines.add(MetroBundle.message("charts.map.missing", NumberTexts.formatCount(missing)));
		}
		// The two hint lines always close the summary.
		lines.add(MetroBundle.message("charts.map.hint"));
		lines.add(MetroBundle.message("charts.map.hint.keys"));
		return List.copyOf(lines);
	}

	/**
	 * The accessible name of the map, naming the metric it shows.
	 *
	 * @param data the model behind the map
	 * @return the name
	 */
	static @NotNull @Nls String accessibleName(@NotNull ChartData data) {
		return MetroBundle.message("charts.map.accessible.name", data.metric().getDisplayName());
	}

	/**
	 * The accessible description of the map. Contents are described in numbers: how many cells the
	 * map holds, and - for a graded metric - how many are in the error and in the warning zone,
	 * counted off the same fills the colours are drawn with.
	 *
	 * @param data the model behind the map
	 * @param root the laid-out map
	 * @return the description
	 */
	static @NotNull @Nls String accessibleDescription(@NotNull ChartData data, @NotNull MapGroup root) {
		List<MapItem> items = root.allItems();
		String count = NumberTexts.formatCount(items.size());
		if (!data.hasThresholds()) {
			return MetroBundle.message("charts.map.accessible.plain", count);
		}
		// Only ERROR and WARNING fills are counted. Cells inside the limits or without a value add
		// to the total count alone.
		long errors = items.stream().filter(i -> i.fill() == MapFill.ERROR).count();
		long warnings = items.stream().filter(i -> i.fill() == MapFill.WARNING).count();
		return MetroBundle.message("charts.map.accessible.zones",
				count, NumberTexts.formatCount(errors), NumberTexts.formatCount(warnings));
	}

	/**
	 * The text of the cell or group the keyboard currently points at.
	 *
	 * @param data the model behind the map
	 * @param node where the point rests
	 * @return for a cell its tooltip lines joined into one; for a group its title, cell count and
	 *         line count
	 */
	static @NotNull @Nls String focusDescription(@NotNull ChartData data, @NotNull MapNode node) {
		if (node instanceof MapItem item) {
			// The cell's tooltip lines are joined with ". ". For example, the lines a, b and c
			// read as "a. b. c".
			return String.join(". ", tooltipLines(data, item));
		}
		// Any node that is not an item is treated as a group; a node of another type would fail
		// this cast.
		MapGroup group = (MapGroup) node;
		return MetroBundle.message("charts.map.accessible.group", groupTitle(group),
				NumberTexts.formatCount(group.allItems().size()), NumberTexts.formatCount(group.lines()));
	}

	/**
	 * Builds the breadcrumb of the current view.
	 *
	 * @param path the view from the root to the current one
	 * @return the whole path, with the root named by its own fixed word
	 */
	static @NotNull @Nls String breadcrumb(@NotNull List<MapGroup> path) {
		List<String> names = new ArrayList<>(path.size());
		// The first entry of path, the root, is always shown by the fixed root word instead of its
		// own title.
		names.add(MetroBundle.message("charts.map.root"));
		// subList(1, …) assumes path holds at least the root; an empty path would throw here. For
		// example, [root, a, b] gives "root word › a › b".
		for (MapGroup group : path.subList(1, path.size())) {
			names.add(groupTitle(group));
		}
		return String.join(" › ", names);
	}

	/**
	 * The name of one group, used wherever a group is named.
	 *
	 * @param group the group
	 * @return its name, or the default package's name when empty, plus its qualifier if it has one
	 */
	static @NotNull @Nls String groupTitle(@NotNull MapGroup group) {
		// An empty name stands for the default package and is replaced by its word.
		String name = group.name().isEmpty() ? MetroBundle.message("charts.map.default.package") : group.name();
		// A non-empty qualifier is appended in parentheses. For example, name "util" with
		// qualifier "core" gives "util (core)".
		return group.qualifier().isEmpty() ? name : name + " (" + group.qualifier() + ")";
	}
}
