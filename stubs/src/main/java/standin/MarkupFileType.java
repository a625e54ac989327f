/*
 * Stand-in for the IDE's XML and HTML file types (com.intellij.ide.highlighter.XmlFileType and
 * HtmlFileType), for running the plug-in without the IDE: kotlin-compiler's file type registry
 * knows neither, so .xml and .html files would count as plain text. These types carry the IDE's
 * names and extensions; nothing here parses markup, so their files are read as plain text (lines
 * count, comments inside them are not seen).
 */
package standin;

import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.openapi.fileTypes.FileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The markup file types the IDE registers and the core does not.
 */
public enum MarkupFileType implements FileType {
  XML("XML", "xml"),
  HTML("HTML", "html", "htm");

  private final String typeName;
  private final String[] extensions;

  MarkupFileType(String typeName, String... extensions) {
    this.typeName = typeName;
    this.extensions = extensions;
  }

  /** Registers every type under each of its extensions. */
  static void registerAll(@NotNull CoreApplicationEnvironment environment) {
    for (MarkupFileType type : values()) {
      for (String extension : type.extensions) {
        environment.registerFileType(type, extension);
      }
    }
  }

  @Override
  public @NotNull String getName() {
    return typeName;
  }

  @Override
  public @NotNull String getDescription() {
    return typeName;
  }

  @Override
  public @Nullable Icon getIcon() {
    return null;
  }

  @Override
  public boolean isBinary() {
    return false;
  }
}
