/*
 * Stand-in part of the lets-plot library, for running the plug-in without the IDE. Reads a raw
 * lets-plot plot spec (nested maps and lists: kind, data, layers with geom/data/mapping/constants/
 * tooltips/position, scales, guides, theme) into layers, scales by aesthetic, guides and theme,
 * checking its structure on the way. "Processing" a raw spec yields a copy in which every layer
 * carries its own data (plot-level data inherited), or a map holding only the failure reason.
 */
package standin.plot;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A plot spec read into layers, scales, guides and theme. */
public final class PlotSpec {
  /** The key under which a processed spec carries the reason it could not be used. */
  public static final String ERROR_KEY = "__error_message";

  /** The aesthetics each geometry needs, mapped or given as a constant. */
  private static final Map<String, List<String>> REQUIRED = Map.of(
    "rect", List.of("xmin", "xmax", "ymin", "ymax"),
    "text", List.of("x", "y", "label"),
    "segment", List.of("x", "y", "xend", "yend"),
    "step", List.of("x", "y"),
    "line", List.of("x", "y"),
    "point", List.of("x", "y"),
    "bar", List.of("x", "y"));
  private static final Set<String> COLOR_KEYS = Set.of("color", "fill");

  final List<Layer> layers;
  final Map<String, Map<String, Object>> scales;
  final Map<String, Object> guides;
  final Map<String, Object> theme;
  private final Map<String, Object> processed;

  private PlotSpec(List<Layer> layers, Map<String, Map<String, Object>> scales, Map<String, Object> guides,
                   Map<String, Object> theme, Map<String, Object> processed) {
    this.layers = layers;
    this.scales = scales;
    this.guides = guides;
    this.theme = theme;
    this.processed = processed;
  }

  /** The processed form of a raw spec, or a map with only {@link #ERROR_KEY} when it is unusable. */
  public static @NotNull Map<String, Object> process(@NotNull Map<String, ?> raw) {
    try {
      return read(raw).processed;
    }
    catch (IllegalArgumentException | ClassCastException e) {
      Map<String, Object> failure = new LinkedHashMap<>();
      failure.put(ERROR_KEY, String.valueOf(e.getMessage()));
      return failure;
    }
  }

  public static boolean isFailure(@NotNull Map<String, ?> processed) {
    return processed.containsKey(ERROR_KEY);
  }

  public static @NotNull String errorMessage(@NotNull Map<String, ?> processed) {
    return String.valueOf(processed.get(ERROR_KEY));
  }

  /** Reads a raw or processed spec; an unusable one throws IllegalArgumentException with the reason. */
  public static @NotNull PlotSpec read(@NotNull Map<String, ?> spec) {
    if (isFailure(spec)) throw new IllegalArgumentException(errorMessage(spec));
    if (!"plot".equals(spec.get("kind"))) throw new IllegalArgumentException("Unsupported spec kind: " + spec.get("kind"));
    Map<String, Object> processed = new LinkedHashMap<>(spec);
    Map<String, ?> plotData = map(spec.get("data"), "plot data");
    List<Layer> layers = new ArrayList<>();
    List<Object> processedLayers = new ArrayList<>();
    for (Object item : list(spec.get("layers"), "layers")) {
      Map<String, Object> layerMap = new LinkedHashMap<>(map(item, "layer"));
      if (layerMap.get("data") == null && layerMap.get("mapping") != null) layerMap.put("data", plotData);
      layers.add(new Layer(layerMap, layers.size()));
      processedLayers.add(layerMap);
    }
    processed.put("layers", processedLayers);
    Map<String, Map<String, Object>> scales = new LinkedHashMap<>();
    for (Object item : list(spec.get("scales"), "scales")) {
      Map<String, Object> scale = new LinkedHashMap<>(map(item, "scale"));
      if (!(scale.get("aesthetic") instanceof String aesthetic)) throw new IllegalArgumentException("A scale has no aesthetic");
      if (COLOR_KEYS.contains(aesthetic) && scale.get("values") instanceof List<?> values) values.forEach(PlotSpec::color);
      scales.put(aesthetic, scale);
    }
    return new PlotSpec(layers, scales, new LinkedHashMap<>(map(spec.get("guides"), "guides")),
                        new LinkedHashMap<>(map(spec.get("theme"), "theme")), processed);
  }

  /** A theme element (such as "axis_text"), empty when absent; "blank" elements are reported by {@link #blank}. */
  @NotNull Map<String, ?> element(@NotNull String name) {
    return theme.get(name) instanceof Map<?, ?> element ? cast(element) : Map.of();
  }

  boolean blank(@NotNull String name) {
    return Boolean.TRUE.equals(element(name).get("blank"));
  }

  /** "#RRGGBB" (or "#RGB") as a colour; anything else is refused. */
  static @NotNull Color color(@Nullable Object value) {
    if (value instanceof String text && text.startsWith("#") && (text.length() == 7 || text.length() == 4)) {
      String hex = text.length() == 4
                   ? "" + text.charAt(1) + text.charAt(1) + text.charAt(2) + text.charAt(2) + text.charAt(3) + text.charAt(3)
                   : text.substring(1);
      try {
        return new Color(Integer.parseInt(hex, 16));
      }
      catch (NumberFormatException ignored) {
        // reported below
      }
    }
    throw new IllegalArgumentException("Not a colour: " + value);
  }

  static @NotNull Map<String, ?> map(@Nullable Object value, @NotNull String what) {
    if (value == null) return Map.of();
    if (value instanceof Map<?, ?> map) return cast(map);
    throw new IllegalArgumentException("The " + what + " is not a map: " + value);
  }

  static @NotNull List<?> list(@Nullable Object value, @NotNull String what) {
    if (value == null) return List.of();
    if (value instanceof List<?> list) return list;
    throw new IllegalArgumentException("The " + what + " is not a list: " + value);
  }

  @SuppressWarnings("unchecked")
  private static Map<String, ?> cast(Map<?, ?> map) {
    return (Map<String, ?>) map;
  }

  /** One layer: its geometry, data columns, mapped aesthetics, constants and tooltip lines. */
  static final class Layer {
    final String geom;
    final int index;
    final Map<String, ?> params;
    final Map<String, List<?>> data = new LinkedHashMap<>();
    final Map<String, String> mapping = new LinkedHashMap<>();
    final int rows;
    /** The tooltip lines ("@column" placeholders), or null when the layer shows no tooltip. */
    final @Nullable List<String> tooltipLines;

    Layer(Map<String, ?> params, int index) {
      this.params = params;
      this.index = index;
      geom = String.valueOf(params.get("geom"));
      if (!REQUIRED.containsKey(geom)) throw new IllegalArgumentException("Unsupported geom: " + geom);
      int length = -1;
      for (Map.Entry<String, ?> column : map(params.get("data"), "data of layer " + this).entrySet()) {
        List<?> values = list(column.getValue(), "column " + column.getKey());
        if (length >= 0 && values.size() != length) {
          throw new IllegalArgumentException("Columns of layer " + this + " differ in length: " + column.getKey());
        }
        length = values.size();
        data.put(column.getKey(), values);
      }
      for (Map.Entry<String, ?> aes : map(params.get("mapping"), "mapping of layer " + this).entrySet()) {
        if (!(aes.getValue() instanceof String column) || !data.containsKey(column)) {
          throw new IllegalArgumentException("Layer " + this + " maps " + aes.getKey() + " to a missing column: " + aes.getValue());
        }
        mapping.put(aes.getKey(), column);
      }
      rows = mapping.isEmpty() ? 1 : Math.max(length, 0);
      for (String aes : REQUIRED.get(geom)) {
        if (!mapping.containsKey(aes) && params.get(aes) == null) {
          throw new IllegalArgumentException("Layer " + this + " lacks the aesthetic " + aes);
        }
      }
      for (String key : COLOR_KEYS) {
        if (!mapping.containsKey(key) && params.get(key) != null) color(params.get(key));
      }
      Object tooltips = params.get("tooltips");
      if (tooltips instanceof Map<?, ?> spec) {
        tooltipLines = list(spec.get("lines"), "tooltip lines").stream().map(String::valueOf).toList();
      }
      else if (tooltips == null || "none".equals(tooltips)) {
        tooltipLines = null;
      }
      else {
        throw new IllegalArgumentException("Unsupported tooltips of layer " + this + ": " + tooltips);
      }
    }

    boolean maps(String aes) {
      return mapping.containsKey(aes);
    }

    /** The row's value of a mapped aesthetic, else the layer's constant (null when neither). */
    @Nullable Object value(String aes, int row) {
      String column = mapping.get(aes);
      return column != null ? data.get(column).get(row) : params.get(aes);
    }

    /** A numeric constant of the layer. */
    double number(String key, double fallback) {
      return params.get(key) instanceof Number number ? number.doubleValue() : fallback;
    }

    /** The tooltip of a row: its lines with every "@column" (or "@{column}") replaced by the row's value. */
    @Nullable String tooltip(int row) {
      if (tooltipLines == null) return null;
      List<String> lines = new ArrayList<>();
      for (String line : tooltipLines) {
        StringBuilder text = new StringBuilder();
        int at = 0;
        while (at < line.length()) {
          char c = line.charAt(at);
          if (c != '@' || at + 1 >= line.length()) {
            text.append(c);
            at++;
            continue;
          }
          int end;
          String name;
          if (line.charAt(at + 1) == '{' && line.indexOf('}', at) > 0) {
            end = line.indexOf('}', at) + 1;
            name = line.substring(at + 2, end - 1);
          }
          else {
            end = at + 1;
            while (end < line.length() && (Character.isLetterOrDigit(line.charAt(end)) || line.charAt(end) == '_' || line.charAt(end) == '.')) end++;
            name = line.substring(at + 1, end);
          }
          List<?> column = data.get(name);
          text.append(column != null ? String.valueOf(column.get(row)) : line.substring(at, end));
          at = end;
        }
        lines.add(text.toString());
      }
      return String.join("\n", lines);
    }

    @Override
    public String toString() {
      return index + " (" + geom + ")";
    }
  }
}
