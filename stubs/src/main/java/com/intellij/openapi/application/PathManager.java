/*
 * Stand-in (shadow) for the platform class com.intellij.openapi.application.PathManager, for
 * running the plug-in without the IDE. It keeps the members of kotlin-compiler's version and adds
 * getSystemDir. The stand-in's config and system directories live under one root: the directory
 * given by -Dstau.config, else ~/.config/stau-metro-ide (config/ and system/ below it). The home
 * is -Didea.home.path, else the directory holding bin/ide above the stand-in's classes.
 */
package com.intellij.openapi.application;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The directories of the installation and of its configuration and caches.
 */
public final class PathManager {
  private static final String HOME_PROPERTY = "idea.home.path";
  private static final String ROOT_PROPERTY = "stau.config";

  public PathManager() {
  }

  /**
   * The installation's home; fails when there is none.
   */
  public static @NotNull String getHomePath() {
    return getHomePath(true);
  }

  /**
   * The installation's home, or (when {@code insideIde} is false) null when there is none.
   */
  public static String getHomePath(boolean insideIde) {
    String explicit = System.getProperty(HOME_PROPERTY);
    if (explicit != null) {
      Path home = Paths.get(getAbsolutePath(explicit));
      if (!Files.isDirectory(home)) {
        throw new RuntimeException("Invalid home path '" + explicit + "'");
      }
      return home.toString();
    }
    Path home = getHomeDirFor(PathManager.class);
    if (home == null && insideIde) {
      throw new RuntimeException("Could not find installation home path.");
    }
    return home == null ? null : home.toString();
  }

  /**
   * The home of the installation the class was loaded from, or null.
   */
  public static @Nullable String getHomePathFor(@NotNull Class<?> aClass) {
    Path home = getHomeDirFor(aClass);
    return home == null ? null : home.toString();
  }

  /**
   * The nearest directory above the class' classpath root that holds the launcher bin/ide.
   */
  public static @Nullable Path getHomeDirFor(@NotNull Class<?> aClass) {
    Path root = getJarForClass(aClass);
    for (Path dir = root == null ? null : root.getParent(); dir != null; dir = dir.getParent()) {
      if (Files.isRegularFile(dir.resolve("bin").resolve("ide"))) {
        return dir;
      }
    }
    return null;
  }

  /**
   * The launcher directory of the home.
   */
  public static @NotNull String getBinPath() {
    return getHomePath() + File.separator + "bin";
  }

  /**
   * The configuration directory.
   */
  public static @NotNull Path getConfigDir() {
    return Paths.get(getConfigPath());
  }

  /**
   * The configuration directory: {@code <root>/config}.
   */
  public static @NotNull String getConfigPath() {
    return root().resolve("config").toString();
  }

  /**
   * The platform's default configuration directory for a product selector.
   */
  public static @NotNull String getDefaultConfigPathFor(@NotNull String selector) {
    String home = System.getProperty("user.home");
    return switch (getLocalOS()) {
      case MACOS -> home + "/Library/Application Support/JetBrains/" + selector;
      case WINDOWS -> home + "\\AppData\\Roaming\\JetBrains\\" + selector;
      default -> home + "/.config/JetBrains/" + selector;
    };
  }

  /**
   * The directory for caches and logs: {@code <root>/system}.
   */
  public static @NotNull String getSystemPath() {
    return root().resolve("system").toString();
  }

  /**
   * The directory for caches and logs.
   */
  public static @NotNull Path getSystemDir() {
    return Paths.get(getSystemPath());
  }

  /**
   * The platform's default cache directory for a product selector.
   */
  public static @NotNull String getDefaultSystemPathFor(@NotNull String selector) {
    return getDefaultSystemPathFor(getLocalOS(), System.getProperty("user.home"), selector).toString();
  }

  /**
   * The operating system this runs on.
   */
  public static @NotNull OS getLocalOS() {
    String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    if (name.startsWith("windows")) {
      return OS.WINDOWS;
    }
    if (name.startsWith("mac")) {
      return OS.MACOS;
    }
    return name.startsWith("linux") ? OS.LINUX : OS.GENERIC_UNIX;
  }

  /**
   * The platform's default cache directory for a system, user home and product selector.
   */
  public static @NotNull Path getDefaultSystemPathFor(@NotNull OS os, @NotNull String userHome, @NotNull String selector) {
    return switch (os) {
      case MACOS -> Paths.get(userHome, "Library", "Caches", "JetBrains", selector);
      case WINDOWS -> Paths.get(userHome + "\\AppData\\Local\\JetBrains\\" + selector);
      default -> Paths.get(userHome, ".cache", "JetBrains", selector);
    };
  }

  /**
   * The directory of the indexes.
   */
  public static @NotNull Path getIndexRoot() {
    return getSystemDir().resolve("index");
  }

  /**
   * The classpath root (directory or jar) the resource of the class is loaded from, or null.
   *
   * @param resourcePath absolute ("/a/b.txt") or relative to the class' package
   */
  public static @Nullable String getResourceRoot(@NotNull Class<?> context, @NotNull String resourcePath) {
    String name;
    if (resourcePath.startsWith("/")) {
      name = resourcePath.substring(1);
    }
    else {
      String pack = context.getPackageName();
      name = pack.isEmpty() ? resourcePath : pack.replace('.', '/') + "/" + resourcePath;
    }
    URL url = context.getResource("/" + name);
    return url == null ? null : extractRoot(url, name);
  }

  /**
   * The jar or directory of a resource's URL, without the resource's own path.
   */
  private static @Nullable String extractRoot(@NotNull URL url, @NotNull String name) {
    String spec = url.toString();
    try {
      if (spec.startsWith("jar:file:")) {
        String jar = spec.substring("jar:".length(), spec.indexOf("!/"));
        return Paths.get(URI.create(jar)).toString();
      }
      if (spec.startsWith("file:") && spec.endsWith(name)) {
        Path root = Paths.get(url.toURI());
        for (int i = name.split("/").length; i > 0; i--) {
          root = root.getParent();
        }
        return root.toString();
      }
    }
    catch (URISyntaxException | IllegalArgumentException e) {
      return null;
    }
    return null;
  }

  /**
   * The community sources' home: the installation's home here.
   */
  public static @NotNull String getCommunityHomePath() {
    return getHomePath();
  }

  /**
   * The classpath root of the class, or null for a class of the runtime image.
   */
  public static @Nullable String getJarPathForClass(@NotNull Class<?> aClass) {
    return getResourceRoot(aClass, "/" + aClass.getName().replace('.', '/') + ".class");
  }

  /**
   * The classpath root of the class, or null for a class of the runtime image.
   */
  public static @Nullable Path getJarForClass(@NotNull Class<?> aClass) {
    String path = getJarPathForClass(aClass);
    return path == null ? null : Paths.get(path);
  }

  /**
   * The path made absolute, with a leading {@code ~/} standing for the user's home.
   */
  public static @NotNull String getAbsolutePath(@NotNull String path) {
    String expanded = path.startsWith("~/") || path.startsWith("~\\")
        ? System.getProperty("user.home") + path.substring(1)
        : path;
    return Paths.get(expanded).toAbsolutePath().normalize().toString();
  }

  /**
   * No archive of compiled classes is used.
   */
  public static @Nullable String getArchivedCompliedClassesLocation() {
    return null;
  }

  /**
   * The root of the stand-in's config and system directories.
   */
  private static Path root() {
    String explicit = System.getProperty(ROOT_PROPERTY);
    return Paths.get(explicit != null
        ? getAbsolutePath(explicit)
        : getAbsolutePath("~/.config/stau-metro-ide"));
  }

  /**
   * The operating systems the default paths know.
   */
  public enum OS {
    LINUX, WINDOWS, MACOS, GENERIC_UNIX
  }
}
