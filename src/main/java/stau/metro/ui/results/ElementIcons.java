/*
 * Picks and caches a small icon for each measured object of one results table, for one metric
 * level. An object backed by a PSI element shows either the package icon or its file's type icon.
 * Otherwise its original file type or module supplies the icon.
 */
package stau.metro.ui.results;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.IconUtil;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import stau.metro.core.MetricLevel;
import stau.metro.run.MetricsResult;

/**
 * Resolves small IDE icons for the measured objects of a results table. Objects with a
 * PSI element get the package icon on the package level, otherwise their
 * {@link VirtualFile}'s file type icon. Objects without an element fall back to the icon
 * of their original file type or module. Results are cached per measured object.
 */
final class ElementIcons {

	private final MetricsResult results;
	private final MetricLevel level;
	/**
	 * May map an object to null, which is why lookups test containsKey rather than the stored
	 * value.
	 */
	private final Map<String, Icon> icons;

	ElementIcons(@NotNull final MetricsResult results, @NotNull final MetricLevel level) {
		this.icons = new HashMap<>();
		this.results = results;
		this.level = level;
	}

	/**
	 * The icon for the given measured object, or {@code null} if none could be determined.
	 * The answer, including {@code null}, is computed once and cached.
	 */
	@Nullable
	Icon of(@NotNull final String measuredObject) {
		if (!this.icons.containsKey(measuredObject)) {
			this.icons.put(measuredObject, compute(measuredObject));
		}
		return this.icons.get(measuredObject);
	}

	@Nullable
	private Icon compute(final String measuredObject) {
		final var pointer = this.results.getElementPointerForMeasuredObject(measuredObject);
		if (pointer != null) {
			// On the package level, any object with an element shows the package icon without
			// resolving its file.
			if (this.level == MetricLevel.PACKAGE) {
				return AllIcons.Nodes.Package;
			}
			// The pointer's file is resolved inside a blocking read action, since reading PSI
			// needs read access.
			final VirtualFile file = ReadAction.computeBlocking(pointer::getVirtualFile);
			final var icon = file == null ? null : file.getFileType().getIcon();
			// Fall back to an empty icon when no file type icon is available.
			return icon != null ? icon : IconUtil.getEmptyIcon(true);
		}
		// Without a PSI element: the original's file type icon or module type icon.
		final var original = this.results.getOriginalForMeasuredObject(measuredObject);
		// An original that is neither a FileType nor a Module yields null, and that null is cached
		// like any icon.
		if (original instanceof FileType fileType) {
			return fileType.getIcon();
		}
		if (original instanceof final com.intellij.openapi.module.Module module) {
			return ModuleType.get(module).getIcon();
		}
		return null;
	}

}
