/*
 * Stand-in (shadow) for the IntelliJ platform's AbstractBundle, for running the plug-in without the
 * IDE. kotlin-compiler's copy lacks the static message(ResourceBundle, String, Object...); this one
 * keeps every member of that copy (its subclass DynamicBundle in the jar relies on them) and adds
 * it. Messages are formatted by the jar's BundleBaseKt.messageOrDefault.
 */
package com.intellij;

import com.intellij.util.DefaultBundleService;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A message bundle read from properties files with the class loader of the bundle's class.
 */
public class AbstractBundle {

  public static final Companion Companion = new Companion();

  private Reference<ResourceBundle> bundle;
  private Reference<ResourceBundle> defaultBundle;
  private final ClassLoader bundleClassLoader;
  private final @NonNls String pathToBundle;

  public AbstractBundle(@NotNull Class<?> bundleClass, @NotNull @NonNls String pathToBundle) {
    this.pathToBundle = pathToBundle;
    this.bundleClassLoader = bundleClass.getClassLoader();
  }

  protected AbstractBundle(@NotNull @NonNls String pathToBundle) {
    this.pathToBundle = pathToBundle;
    this.bundleClassLoader = getClass().getClassLoader();
  }

  /** The message for the key in the bundle, with the parameters filled in. */
  public static @Nls @NotNull String message(@NotNull ResourceBundle bundle, @NotNull String key, Object @NotNull ... params) {
    return BundleBaseKt.messageOrDefault(bundle, key, null, params);
  }

  protected final ClassLoader getBundleClassLoader() {
    return bundleClassLoader;
  }

  public @Nls String getMessage(@NotNull String key, Object @NotNull ... params) {
    return BundleBaseKt.messageOrDefault(getResourceBundle(bundleClassLoader), key, null, params);
  }

  public @NotNull Supplier<String> getLazyMessage(@NotNull String key, Object @NotNull ... params) {
    return () -> getMessage(key, params);
  }

  public final @NotNull ResourceBundle getResourceBundle(@NotNull ClassLoader classLoader) {
    boolean isDefault = DefaultBundleService.isDefaultBundle();
    ResourceBundle result = getBundle(isDefault, classLoader);
    if (result == null) {
      result = Companion.resolveResourceBundleWithFallback(classLoader, pathToBundle,
          () -> findBundle(pathToBundle, classLoader, ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES)));
      if (isDefault) {
        defaultBundle = new SoftReference<>(result);
      } else {
        bundle = new SoftReference<>(result);
      }
    }
    return result;
  }

  protected ResourceBundle getBundle(boolean isDefault, @NotNull ClassLoader classLoader) {
    Reference<ResourceBundle> reference = isDefault ? defaultBundle : bundle;
    return reference == null ? null : reference.get();
  }

  protected @NotNull ResourceBundle findBundle(@NotNull @NonNls String pathToBundle, @NotNull ClassLoader loader,
                                               @NotNull ResourceBundle.Control control) {
    return ResourceBundle.getBundle(pathToBundle, Locale.getDefault(), loader, control);
  }

  protected final @NotNull ResourceBundle findBundle(@NotNull @NonNls String pathToBundle, @NotNull ClassLoader loader,
                                                     @NotNull ResourceBundle.Control control, @NotNull Locale locale) {
    return ResourceBundle.getBundle(pathToBundle, locale, loader, control);
  }

  /** The companion of the jar's Kotlin class. */
  public static final class Companion {

    private Companion() {
    }

    public final @NotNull ResourceBundle resolveResourceBundleWithFallback(@NotNull ClassLoader loader,
                                                                          @NotNull String pathToBundle,
                                                                          @NotNull Function0<? extends ResourceBundle> findBundle) {
      return findBundle.invoke();
    }
  }
}
