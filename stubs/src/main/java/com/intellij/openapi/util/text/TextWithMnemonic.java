/*
 * Stand-in for the platform class com.intellij.openapi.util.text.TextWithMnemonic, for running the
 * plug-in without the IDE. Parses a text whose mnemonic character is marked by a preceding
 * U+001B (the marker message bundles put for '&'), else '&', else '_'; a doubled marker stands for
 * the marker character itself.
 */
package com.intellij.openapi.util.text;

import org.jetbrains.annotations.NotNull;

/** A text and the position of its mnemonic character. */
public final class TextWithMnemonic {
  /** The mnemonic marker of texts read from message bundles (BundleBase.replaceMnemonicAmpersand). */
  private static final char BUNDLE_MARKER = '\u001B';
  private final String text;
  private final int mnemonicIndex;

  private TextWithMnemonic(@NotNull String text, int mnemonicIndex) {
    this.text = text;
    this.mnemonicIndex = mnemonicIndex;
  }

  /** Reads the marker out of {@code text}; without a marker the text stays as it is. */
  public static @NotNull TextWithMnemonic parse(@NotNull String text) {
    char marker = text.indexOf(BUNDLE_MARKER) >= 0 ? BUNDLE_MARKER : text.indexOf('&') >= 0 ? '&' : '_';
    StringBuilder plain = new StringBuilder(text.length());
    int index = -1;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == marker && i + 1 < text.length()) {
        char next = text.charAt(i + 1);
        if (next == marker) {
          plain.append(marker);
          i++;
          continue;
        }
        if (index < 0 && !Character.isWhitespace(next)) {
          index = plain.length();
          continue;
        }
      }
      plain.append(c);
    }
    return new TextWithMnemonic(plain.toString(), index);
  }

  public @NotNull String getText() {
    return text;
  }

  public boolean hasMnemonic() {
    return mnemonicIndex >= 0;
  }

  /** The mnemonic character in upper case, or 0 without one. */
  public int getMnemonicChar() {
    return hasMnemonic() ? Character.toUpperCase(text.charAt(mnemonicIndex)) : 0;
  }

  /** The index of the mnemonic character in {@link #getText()}, or -1. */
  public int getMnemonicIndex() {
    return mnemonicIndex;
  }

  @Override
  public String toString() {
    return text;
  }
}
