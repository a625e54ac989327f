/*
 * Orders metrics by abbreviation without regard to case, so "loc" and "LOC" compare as equal.
 */
package stau.metro.core;

import java.util.Comparator;

public class MetricAbbreviationComparator implements Comparator<Metric> {

  @Override
  public int compare(Metric metric1, Metric metric2) {
    return String.CASE_INSENSITIVE_ORDER.compare(metric1.getAbbreviation(), metric2.getAbbreviation());
  }
}
