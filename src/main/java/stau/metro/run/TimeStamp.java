/*
 * Wraps a zoned moment and converts it between the snapshot text, ISO text and a localised display
 * form. Parsing tries the file pattern, with numeric offset and zone id, first and falls back to
 * the older pattern with a zone name. toString always writes the file pattern, so written stamps
 * parse on the first try.
 */
package stau.metro.run;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import org.jetbrains.annotations.NonNls;

import stau.metro.i18n.StauLocale;

/** A time stamp in the textual format of the snapshots. */
public class TimeStamp {

  /**
   * Also the pattern of toDisplayString, which formats it in the current locale rather than in
   * English.
   */
  @NonNls public static final String TIMESTAMP_FORMAT = "EEE, d MMM yyyy HH:mm:ss z";

  @NonNls private static final String FILE_PATTERN = "EEE, d MMM yyyy HH:mm:ss xxx '['VV']'";

  private static final DateTimeFormatter FILE_FORMAT =
      DateTimeFormatter.ofPattern(FILE_PATTERN, Locale.ENGLISH);

  // Time stamps that do not match the file format are parsed with this one as a fallback.
  private static final DateTimeFormatter OLD_FILE_FORMAT =
      DateTimeFormatter.ofPattern(TIMESTAMP_FORMAT, Locale.ENGLISH);

  /** The moment in time, with its zone. */
  private final ZonedDateTime moment;

  public TimeStamp() {
    moment = ZonedDateTime.now();
  }

  public TimeStamp(String timestamp) {
    moment = parse(timestamp);
  }

  private static ZonedDateTime parse(String timestamp) {
    try {
      return ZonedDateTime.parse(timestamp, FILE_FORMAT);
    } catch (DateTimeParseException e) {
      return ZonedDateTime.parse(timestamp, OLD_FILE_FORMAT);
    }
  }

  TimeStamp(ZonedDateTime moment) {
    this.moment = moment;
  }

  ZonedDateTime moment() {
    return moment;
  }

  @Override
  public String toString() {
    return FILE_FORMAT.format(moment);
  }

  public String toIsoString() {
    // Seconds are truncated first so that fractions of a second, which now() can carry, never
    // appear in the output.
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(moment.truncatedTo(ChronoUnit.SECONDS));
  }

  public String toDisplayString() {
    return DateTimeFormatter.ofPattern(TIMESTAMP_FORMAT, StauLocale.current()).format(moment);
  }
}
