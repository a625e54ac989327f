/*
 * Stand-in part of the IDE host, for running the plug-in without the IDE: the application's
 * KotlinIconProviderService. kotlin-compiler's own fallback has no icons and answers null, which
 * KotlinFileType.getIcon refuses; this one answers an empty node-sized icon for Kotlin files and
 * built-in files. The host registers it as the service of
 * org.jetbrains.kotlin.idea.KotlinIconProviderService.
 */
package standin;

import com.intellij.util.IconUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.kotlin.idea.KotlinIconProviderService;

/** The icons of Kotlin files: empty ones. */
public final class KotlinFileIcons extends KotlinIconProviderService {

  @Override
  public @NotNull Icon getFileIcon() {
    return IconUtil.getEmptyIcon(true);
  }

  @Override
  public @NotNull Icon getBuiltInFileIcon() {
    return IconUtil.getEmptyIcon(true);
  }
}
