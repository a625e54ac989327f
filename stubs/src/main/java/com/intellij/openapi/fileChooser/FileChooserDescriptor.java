/*
 * Stand-in for the platform class com.intellij.openapi.fileChooser.FileChooserDescriptor, for
 * running the plug-in without the IDE. What a file chooser offers: files and/or folders, its title
 * and an optional filter by file extensions.
 */
package com.intellij.openapi.fileChooser;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The settings of a file chooser. */
public class FileChooserDescriptor {
  private final boolean chooseFiles;
  private final boolean chooseFolders;
  private String title;
  private String filterLabel;
  private List<String> extensions = List.of();

  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders) {
    this.chooseFiles = chooseFiles;
    this.chooseFolders = chooseFolders;
  }

  public @NotNull FileChooserDescriptor withTitle(@Nullable String title) {
    this.title = title;
    return this;
  }

  /** Offers only files ending in one of {@code extensions} (without dot), described by {@code label}. */
  public @NotNull FileChooserDescriptor withExtensionFilter(@NotNull String label, String @NotNull ... extensions) {
    this.filterLabel = label;
    this.extensions = List.of(extensions);
    return this;
  }

  public @Nullable String getTitle() {
    return title;
  }

  public boolean isChooseFiles() {
    return chooseFiles;
  }

  public boolean isChooseFolders() {
    return chooseFolders;
  }

  /** The Swing filter of the extension filter, or null when there is none. */
  @Nullable FileFilter swingFilter() {
    if (extensions.isEmpty()) {
      return null;
    }
    String label = filterLabel + " (" + String.join(", ", extensions.stream().map(e -> "*." + e).toList()) + ")";
    return new FileFilter() {
      @Override
      public boolean accept(File file) {
        if (file.isDirectory()) {
          return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        return extensions.stream().anyMatch(extension -> name.endsWith("." + extension.toLowerCase(Locale.ROOT)));
      }

      @Override
      public String getDescription() {
        return label;
      }
    };
  }
}
