package stau.metro.catalog;

import org.jetbrains.annotations.NotNull;

/** An external reference of a metric concept: a title and the url it links to. */
public record Reference(@NotNull String title, @NotNull String url) {
}
