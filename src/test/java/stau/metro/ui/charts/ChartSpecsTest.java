/*
 * Checks what the charts dialog shows for a real run of the sample project "charts": the
 * histogram bins, the cumulative steps, the concentration shares, the changes between two runs,
 * the map tiles and the evolution points as the tabs build them, the dialog's tabs and log-scale
 * switch, and the PNG and SVG exports at the size they are asked for.
 */
package stau.metro.ui.charts;

import com.intellij.analysis.AnalysisScope;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stau.metro.SampleProjects;
import stau.metro.catalog.Direction;
import stau.metro.core.Metric;
import stau.metro.core.MetricLevel;
import stau.metro.i18n.NumberTexts;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.run.MetricsResult;
import stau.metro.thresholds.Limit;
import stau.metro.thresholds.ThresholdResolver;
import stau.metro.ui.results.ChartData;
import stau.metro.ui.results.ChartElement;
import stau.metro.ui.results.ChartsProvider;
import stau.metro.ui.results.EvolutionData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * All tests share two measurements made once in measureTwice: the charts sample as it is, and an
 * edited copy opened as a second project.
 */
class ChartSpecsTest {

  private static final String DISCOUNT = "shop.Cart.discount(int, boolean)";

  private static Project first;
  private static Project second;
  private static Metric metric;
  /**
   * The effective method.cc limits of the prebuilt complexity profile; every chart below zones its
   * values with them.
   */
  private static List<Limit> limits;
  /** The method cyclomatic complexity of the sample as it is, and after the edits below. */
  private static MetricsResult before;
  private static MetricsResult after;

  @BeforeAll
  static void measureTwice() throws Exception {
    first = SampleProjects.open("charts");
    metric = Objects.requireNonNull(MetricsProfileRepository.getInstance().getMetric("method.cc"));
    limits = ThresholdResolver.effectiveLimits(Objects.requireNonNull(
        MetricsProfileRepository.getInstance().getPrebuiltProfile("complexity")).getMetricInstance(metric));
    before = measure(first);
    // discount gets 7 more conditions (4 -> 11, into the warning zone), clear() comes, blank() goes.
    Path copy = SampleProjects.copy("charts");
    // Seven more || conditions raise discount from 4 to 11.
    edit(copy.resolve("src/main/java/shop/Cart.java"), "total > 100)",
        "total > 100 || total == 1 || total == 2 || total == 3 || total == 4 || total == 5 || total == 6 || total == 7)");
    // clear() is added with complexity 1, and blank(), with complexity 2, is removed below, so the
    // second run has one row more and one row less than the first.
    edit(copy.resolve("src/main/java/shop/Cart.java"), "  public int total() {", "  public void clear() {\n    prices.clear();\n  }\n\n  public int total() {");
    edit(copy.resolve("src/main/java/shop/util/Text.java"), "  public static boolean blank(String text) {\n    return text == null || text.isEmpty();\n  }\n", "");
    // The edits go to a copy opened as a second project, so the first project stays as it was for
    // the before values.
    second = Objects.requireNonNull(ProjectUtil.openOrImport(copy, null, true));
    after = measure(second);
  }

  @AfterAll
  static void close() {
    SampleProjects.close(first);
    SampleProjects.close(second);
  }

  private static MetricsResult measure(Project project) {
    // Only the method level of each run is kept, since method.cc is the one metric measured.
    return SampleProjects.measure(project, new AnalysisScope(project), List.of(metric)).getResults(MetricLevel.METHOD);
  }

  private static void edit(Path file, String from, String to) throws Exception {
    String text = Files.readString(file);
    // An edit whose text is not found fails at once instead of leaving the file unchanged.
    assertTrue(text.contains(from), from);
    Files.writeString(file, text.replace(from, to));
  }

  /** The chart data of the first run, as the threshold editor's histogram gets it. */
  private static ChartData current() {
    return ChartData.ofValues(metric, limits, before.getValuesByElement(metric));
  }

  /** The second run against the first as a snapshot: one element per row of either run. */
  private static ChartData changes() {
    List<ChartElement> elements = new ArrayList<>();
    // Rows are the sorted union of both runs, so a row added in the second run has no before value
    // and a removed row has no current value.
    TreeSet<String> rows = new TreeSet<>(before.getValuesByElement(metric).keySet());
    rows.addAll(after.getValuesByElement(metric).keySet());
    for (String row : rows) {
      Double now = after.getValueForMetric(metric, row);
      Double then = before.getValueForMetric(metric, row);
      elements.add(new ChartElement(row, now, then, ThresholdResolver.assess(limits, now).severity(),
          ThresholdResolver.assess(limits, then).severity()));
    }
    // Higher values are marked as worse, matching complexity.
    return new ChartData(metric, Direction.HIGHER_IS_WORSE, limits, true, elements);
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> layer(Map<String, Object> spec, int index) {
    // A plot spec keeps its layers as a list of maps; this picks one by position.
    return (Map<String, Object>) ((List<Object>) spec.get("layers")).get(index);
  }

  @SuppressWarnings("unchecked")
  private static List<Object> column(Map<String, Object> layerOrPlot, String name) {
    // Each layer, or a whole plot, holds its data as named columns.
    return (List<Object>) ((Map<String, Object>) layerOrPlot.get("data")).get(name);
  }

  @SuppressWarnings("unchecked")
  private static List<Object> constants(Map<String, Object> spec, String geom, String key) {
    // Gives the value of key from each layer drawn with the given geom, in layer order.
    return ((List<Map<String, Object>>) (List<?>) spec.get("layers")).stream()
        .filter(layer -> geom.equals(layer.get("geom"))).map(layer -> layer.get(key)).toList();
  }

  private static Map<String, Object> spec(ChartExport export) {
    // Only plot exports have a spec; a map export here would fail the cast.
    return ((ChartExport.PlotExport) Objects.requireNonNull(export)).spec();
  }

  /**
   * Depth-first search of a Swing tree for the first component of the type, or null if there is
   * none.
   */
  private static <T> T find(Component component, Class<T> type) {
    if (type.isInstance(component)) {
      return type.cast(component);
    }
    for (Component child : component instanceof Container c ? c.getComponents() : new Component[0]) {
      T found = find(child, type);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test
  void distributionStacksOneUnitBinPerValueByZoneWithTheLimitsOnBinEdges() {
    Map<String, Object> spec = spec(new DistributionTab(current()).export());

    // cc: add 1, round 1, total 2, blank 2, pad 2, discount 4, grade 11, tax 21
    assertEquals(List.of(0.5, 1.5, 3.5, 10.5, 20.5), column(layer(spec, 0), "xmin"));
    assertEquals(List.of(1.5, 2.5, 4.5, 11.5, 21.5), column(layer(spec, 0), "xmax"));
    // The 8 values are 1, 1, 2, 2, 2, 4, 11, 21. Each distinct value gets a one-unit bin centred
    // on it, e.g. 4 spans 3.5 to 4.5, and the bin's height is its count.
    assertEquals(List.of(2.0, 3.0, 1.0, 1.0, 1.0), column(layer(spec, 0), "ymax"));
    assertEquals(List.of("OK", "OK", "OK", "WARNING", "ERROR"), column(layer(spec, 0), "zone"));
    // The second layer labels the same counts as integers.
    assertEquals(List.of(2, 3, 1, 1, 1), column(layer(spec, 1), "y"));
    // The limit lines are drawn on the bin edges 10.5 and 20.5, just below the warning value 11
    // and the error value 21.
    assertEquals(List.of(10.5, 20.5), constants(spec, "segment", "x"));
  }

  @Test
  void cumulativeStepsRiseByTheShareOfEachValue() {
    Map<String, Object> spec = spec(new CumulativeTab(current()).export());

    // The step starts at 0% at the smallest value 1, then rises by each value's share of 8: 2/8 =
    // 25% at 1, 5/8 = 62.5% at 2, 6/8 = 75% at 4, 7/8 = 87.5% at 11 and 100% at 21.
    assertEquals(List.of(1.0, 1.0, 2.0, 4.0, 11.0, 21.0), column(layer(spec, 0), "x"));
    assertEquals(List.of(0.0, 25.0, 62.5, 75.0, 87.5, 100.0), column(layer(spec, 0), "y"));
    // Each limit can be drawn by more than one segment, so only the distinct positions 10 and 20
    // are checked.
    assertEquals(List.of(10.0, 20.0), constants(spec, "segment", "x").stream().distinct().toList());
  }

  @Test
  void concentrationRanksTheLargestFirstWithSharesOfTheTotal() {
    Disposable parent = Disposer.newDisposable();
    try {
      // The tab builds its components under a throwaway parent that is disposed in finally; the
      // filter accepts every name.
      RankingTable table = find(new ConcentrationTab(current(), name -> true).build(parent), RankingTable.class);

      assertNotNull(table);
      assertEquals(8, table.getRowCount());
      int last = table.getColumnCount() - 1;
      assertEquals(List.of("shop.Price.tax(int, int)", "shop.Cart.grade(int)", DISCOUNT),
          List.of(table.getValueAt(0, 0), table.getValueAt(1, 0), table.getValueAt(2, 0)));
      // The total is 44, so tax, the largest at 21, has share 21/44 in the column before the last.
      assertEquals(NumberTexts.format(21 / 44.0, true), table.getValueAt(0, last - 1));
      // The last column accumulates shares: 21 + 11 + 4 = 36 after the third row, and 1.0 after
      // the eighth.
      assertEquals(NumberTexts.format(36 / 44.0, true), table.getValueAt(2, last));
      assertEquals(NumberTexts.format(1.0, true), table.getValueAt(7, last));
    } finally {
      Disposer.dispose(parent);
    }
  }

  @Test
  void changesCountZonesOfBothRunsAndRankTheElementThatGotWorse() {
    ChartData data = changes();
    ChangeSummary summary = ChangeSummary.of(data.elements(), data.direction());
    Map<String, Object> spec = ZoneChangeSpec.build(data, summary);

    // The union has 9 rows (8 before plus clear), with clear added and blank removed.
    assertEquals(List.of(9, 1, 1), List.of(summary.total(), summary.added(), summary.removed()));
    // Counts alternate by period within each zone: OK 6 then 5, WARNING 1 then 2 (grade and now
    // discount), ERROR 1 then 1.
    assertEquals(List.of(6, 5, 1, 2, 1, 1), column(spec, "count"));
    assertEquals(List.of("SNAPSHOT", "NOW"), column(spec, "period").subList(0, 2));
    // Only discount got worse, from 4 to 11, a rise of 7.
    assertEquals(1, summary.ranking().size());
    ChangeSummary.Row worse = summary.ranking().getFirst();
    assertEquals(List.of(DISCOUNT, 4.0, 11.0, 7.0), List.of(worse.name(), worse.before(), worse.after(), worse.delta()));
  }

  @Test
  void mapTilesGroupMethodsByPackageAndFileSizedByTheirOwnLines(@TempDir Path dir) throws Exception {
    ChartData data = current();
    // Methods are located through the first run's element pointers, which the line counting needs.
    MapTab tab = new MapTab(data, name -> true, before::getElementPointerForMeasuredObject);
    Disposable parent = Disposer.newDisposable();
    try {
      CountDownLatch counted = new CountDownLatch(1);
      // Line counting runs in the background and counts the latch down when it is done; the await
      // fails the test after 60 seconds.
      tab.startCounting(parent, counted::countDown);
      assertTrue(counted.await(60, TimeUnit.SECONDS));
      MapExport export = (MapExport) tab.export();

      assertNotNull(export);
      MapGroup root = export.view();
      assertEquals(List.of("shop", "shop.util"), root.groups().stream().map(MapGroup::name).toList());
      assertEquals(List.of("Cart.java", "Price.java"), root.groups().getFirst().groups().stream().map(MapGroup::name).toList());
      // Tiles are keyed by short name and sized by their own lines: tax 25 and round 3.
      assertEquals(Map.of("Price.tax(int, int)", 25, "Price.round(int)", 3),
          Map.copyOf(root.groups().getFirst().groups().get(1).items().stream()
              .collect(java.util.stream.Collectors.toMap(MapItem::shortName, MapItem::lines))));
      assertEquals(8, root.allItems().size());
      // tax, at 21, is filled in the error colour.
      assertEquals(MapFill.ERROR, root.allItems().stream().filter(item -> item.shortName().startsWith("Price.tax"))
          .findFirst().orElseThrow().fill());

      // A click on a cell of the unzoomed map focuses that cell, so Enter opens its code.
      TreemapPanel panel = find(tab.build(parent), TreemapPanel.class);
      assertNotNull(panel);
      // The panel needs a size before a layout can give its cells positions.
      panel.setSize(700, 450);
      MapLayout.Cell round = Objects.requireNonNull(panel.layoutNow().cellOf("shop.Price.round(int)"));
      // A click at the centre of round's cell must make that item the focus.
      panel.click((int) (round.x() + round.width() / 2), (int) (round.y() + round.height() / 2), 1);
      assertEquals(round.item(), panel.focus());

      export.write(dir.resolve("map.png"));
      BufferedImage image = ImageIO.read(dir.resolve("map.png").toFile());
      // The map image is written at the export's fixed size.
      assertEquals(List.of(MapExport.WIDTH, MapExport.HEIGHT), List.of(image.getWidth(), image.getHeight()));
    } finally {
      Disposer.dispose(parent);
    }
  }

  @Test
  void evolutionDrawsOnePointPerRunAndRingsTheCurrentOne() {
    // Two points, one per run; only the second is marked as the current run.
    EvolutionData data = new EvolutionData(metric, DISCOUNT, List.of(
        new EvolutionData.Point(Instant.parse("2025-03-01T10:00:00Z"), "first", false,
            before.getTotalForMetric(metric), before.getAverageForMetric(metric), before.getValueForMetric(metric, DISCOUNT)),
        new EvolutionData.Point(Instant.parse("2025-03-02T10:00:00Z"), "second", true,
            after.getTotalForMetric(metric), after.getAverageForMetric(metric), after.getValueForMetric(metric, DISCOUNT))));
    Map<String, Object> element = EvolutionSpec.build(data, EvolutionData.Series.ELEMENT);
    Map<String, Object> total = EvolutionSpec.build(data, EvolutionData.Series.TOTAL);

    // Points sit at run positions 1 and 2; discount's values are 4 and 11, while the totals are 44
    // and 44 - 4 + 11 + 1 - 2 = 50.
    assertEquals(List.of(1.0, 2.0), column(layer(element, 1), "x"));
    assertEquals(List.of(4.0, 11.0), column(layer(element, 1), "y"));
    assertEquals(List.of(44.0, 50.0), column(layer(total, 1), "y"));
    // The third layer draws only at x = 2, the current run.
    assertEquals(List.of(2.0), column(layer(element, 2), "x"));
    assertEquals(2, EvolutionSpec.summary(data, EvolutionData.Series.ELEMENT).size());
  }

  @Test
  void plotExportsWriteImagesOfTheAskedSize(@TempDir Path dir) throws Exception {
    ChartExport export = new DistributionTab(current()).export();
    assertNotNull(export);
    export.write(dir.resolve("cc.png"));
    export.write(dir.resolve("cc.svg"));

    BufferedImage png = ImageIO.read(dir.resolve("cc.png").toFile());
    // The PNG comes out at 1800x1200, twice the 900x600 size the SVG declares.
    assertEquals(List.of(1800, 1200), List.of(png.getWidth(), png.getHeight()));
    String svg = Files.readString(dir.resolve("cc.svg"), StandardCharsets.UTF_8);
    assertTrue(svg.contains("width=\"900\" height=\"600\""), svg.substring(0, Math.min(300, svg.length())));
    assertTrue(svg.contains("<rect") && svg.trim().endsWith("</svg>"));
  }

  @Test
  void dialogOffersEveryTabOfTheMetricAndLogScaleOnlyOnScaledTabs() throws Exception {
    // The dialog is built and used on the Swing event thread; a failed assertion there reaches the
    // test wrapped by invokeAndWait, through throws Exception.
    SwingUtilities.invokeAndWait(() -> {
      // Through the provider plugin.xml registers, as the results table's column menu opens it.
      ChartsDialog dialog = (ChartsDialog) Objects.requireNonNull(ChartsProvider.getInstance())
          .createDialog(second, changes(), name -> true, after::getElementPointerForMeasuredObject);
      try {
        assertEquals(ChartKind.available(metric, true).stream().map(ChartKind::title).toList(), dialog.tabTitles());
        // With change data the dialog opens on the CHANGES tab.
        assertEquals(ChartKind.available(metric, true).indexOf(ChartKind.CHANGES), dialog.selectedTab());
        dialog.select(0);
        // The first tab is built when selected and allows both the scale choice and export; the
        // concentration tab allows neither.
        assertTrue(dialog.isBuilt(0) && dialog.canChooseScale() && dialog.canExport());
        dialog.setLogScale(true);
        assertTrue(dialog.isLogScale());
        dialog.select(ChartKind.available(metric, true).indexOf(ChartKind.CONCENTRATION));
        assertFalse(dialog.canChooseScale() || dialog.canExport());
      } finally {
        // The dialog is closed in finally, so it is disposed even when a check fails.
        dialog.close(ChartsDialog.CANCEL_EXIT_CODE);
      }
    });
  }
}
