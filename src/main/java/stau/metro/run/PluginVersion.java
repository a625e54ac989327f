/*
 * Reads the version property from a properties resource on the classpath on every call and falls
 * back to "unknown" when the resource or the property is missing or cannot be read.
 */
package stau.metro.run;

import com.intellij.openapi.diagnostic.Logger;

import java.io.IOException;
import java.util.Properties;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * The version of the running plugin build.
 */
public final class PluginVersion {

  private static final Logger LOG = Logger.getInstance(PluginVersion.class);

  @NonNls
  private static final String VERSION_RESOURCE = "/stau/metro/plugin-version.properties";

  @NonNls
  private static final String UNKNOWN = "unknown";

  private PluginVersion() {
  }

  /** The release version, or {@code "unknown"} if it cannot be loaded. */
  @NotNull
  public static String get() {
    try (var in = PluginVersion.class.getResourceAsStream(VERSION_RESOURCE)) {
      // A missing resource returns the fallback without logging anything.
      if (in == null) {
        return UNKNOWN;
      }
      var properties = new Properties();
      properties.load(in);
      // A resource without a version property also yields the fallback.
      return properties.getProperty("version", UNKNOWN);
    } catch (IOException e) {
      // Only an IOException from loading or closing is handled here. An IllegalArgumentException
      // from a malformed escape in the resource propagates to the caller.
      LOG.warn("Cannot read the plugin version", e);
      return UNKNOWN;
    }
  }
}
