/*
 * Stand-in for the Kotlin Analysis API class
 * org.jetbrains.kotlin.analysis.api.projectStructure.KaModuleProvider, for running the plug-in without
 * the IDE. The stand-in's projects are JVM projects (Java and Kotlin source roots compiled for the
 * JVM, the JDK as the only library), so every element belongs to a module whose target platform is
 * the default JVM platform of kotlin-compiler (JvmPlatforms).
 */
package org.jetbrains.kotlin.analysis.api.projectStructure;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.platform.jvm.JvmPlatforms;

/** Finds the analysis module of a PSI element. */
public final class KaModuleProvider {

  /** Kotlin's companion object, as Java sees it. */
  public static final Companion Companion = new Companion();

  private static final KaModule JVM_MODULE = JvmPlatforms.INSTANCE::getDefaultJvmPlatform;

  private KaModuleProvider() {}

  /** The companion object's members. */
  public static final class Companion {
    private Companion() {}

    /** The module of {@code element}: the JVM module of the project. */
    public @NotNull KaModule getModule(@NotNull Project project, @NotNull PsiElement element,
                                       @Nullable KaModule useSiteModule) {
      return JVM_MODULE;
    }
  }
}
