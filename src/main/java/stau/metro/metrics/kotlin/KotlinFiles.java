/*
 * Decides which Kotlin PSI files are measured and which have a Java view. It combines the file
 * kind (script, compiled or ordinary source) with the target platform of the file's analysis
 * module and with flags read from StauMetroConfig. Scripts take their own path, where Gradle
 * scripts need an extra flag on top of the general script flag.
 */
package stau.metro.metrics.kotlin;

import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.kotlin.analysis.api.projectStructure.KaModule;
import org.jetbrains.kotlin.analysis.api.projectStructure.KaModuleProvider;
import org.jetbrains.kotlin.platform.jvm.JvmPlatformKt;
import org.jetbrains.kotlin.psi.KtFile;

import stau.metro.settings.StauMetroConfig;

/** Language-specific accepted source and view checks. */
final class KotlinFiles {

    private static final String GRADLE_SCRIPT = ".gradle.kts";

    private KotlinFiles() {}

    /** Whether the file is accepted for measurement. */
    static boolean isMeasured(@NotNull PsiFile file) {
        if (file instanceof KtFile kotlin) {
            // Scripts never reach the platform test; only the script settings decide for them.
            if (kotlin.isScript()) return isMeasuredScript(kotlin);
            // A JVM file is always measured, compiled or not, while a file for another platform
            // counts only if it is source and the config flag is set.
            return isJvm(kotlin)
                    || (!kotlin.isCompiled()
                            && StauMetroConfig.getInstance().isMeasureOtherKotlinPlatforms());
        }
        return false;
    }

    static boolean isMeasuredScript(@NotNull KtFile script) {
        StauMetroConfig config = StauMetroConfig.getInstance();
        if (!config.isMeasureKotlinScripts()) return false;
        // Example: with scripts enabled and Gradle scripts disabled, "build.gradle.kts" gives
        // false while "tool.kts" gives true.
        return !isGradleScript(script) || config.isMeasureGradleScripts();
    }

    static boolean isGradleScript(@NotNull KtFile file) {
        return file.getName().endsWith(GRADLE_SCRIPT);
    }

    /** Whether the file is a non-script Kotlin file whose module targets the JVM. */
    static boolean hasJavaView(@NotNull PsiFile file) {
        return file instanceof KtFile kotlin
                && !kotlin.isScript()
                && isJvm(kotlin);
    }

    /** Whether the file's module targets the JVM. */
    static boolean isJvm(@NotNull KtFile file) {
        KaModule module = KaModuleProvider.Companion.getModule(file.getProject(), file, null);
        return JvmPlatformKt.isJvm(module.getTargetPlatform());
    }
}
