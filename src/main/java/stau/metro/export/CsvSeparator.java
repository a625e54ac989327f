/*
 * The field separators a CSV export can use, each with the character it writes.
 */
package stau.metro.export;

/**
 * The separator between the fields of a CSV record.
 */
public enum CsvSeparator {
  COMMA(','),
  SEMICOLON(';'),
  TAB('\t');

  private final char character;

  CsvSeparator(char character) {
    this.character = character;
  }

  /** The character written between two fields. */
  public char character() {
    return character;
  }
}
