/*
 * Listens to a tool window's content manager so that a non-closeable placeholder tab appears
 * whenever the last result tab goes, and disappears once a result tab arrives. keepIn is the only
 * way to create and install the listener.
 */
package stau.metro.ui.results;

import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.ContentManagerEvent;
import com.intellij.ui.content.ContentManagerListener;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the tool window from appearing completely empty: whenever its content manager
 * runs out of result tabs, the empty state panel is added. Adding a real result tab
 * removes the placeholder. The listener is removed when the tool window is disposed.
 */
final class EmptyState implements ContentManagerListener {

	private final ToolWindow toolWindow;
	private final ContentManager contents;

	private EmptyState(@NotNull final ToolWindow toolWindow) {
		this.toolWindow = toolWindow;
		this.contents = toolWindow.getContentManager();
	}

	static void keepIn(@NotNull final ToolWindow toolWindow) {
		final var state = new EmptyState(toolWindow);
		state.contents.addContentManagerListener(state);
		// Unregistering on the tool window's disposable keeps the listener from outliving the
		// window.
		Disposer.register(toolWindow.getDisposable(), () -> state.contents.removeContentManagerListener(state));
		// Checked once at install so that an already empty window shows the placeholder at once.
		state.showIfEmpty();
	}

	static boolean isEmptyState(@NotNull final Content content) {
		return content.getComponent() instanceof EmptyResultsPanel;
	}

	/**
	 * Are there result tabs, empty state panel aside?
	 */
	static boolean hasResults(@NotNull final ContentManager contents) {
		for (final var content : contents.getContents()) {
			if (!isEmptyState(content)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void contentAdded(@NotNull final ContentManagerEvent event) {
		// A real result tab replaces the placeholder.
		if (!isEmptyState(event.getContent())) {
			// Removing the placeholder here fires contentRemoved, which ignores placeholders, so
			// it is not added straight back.
			for (final var content : this.contents.getContents()) {
				if (isEmptyState(content)) {
					this.contents.removeContent(content, true);
				}
			}
		}
	}

	@Override
	public void contentRemoved(@NotNull final ContentManagerEvent event) {
		// Only the removal of a real tab can leave the window empty; removing the placeholder
		// itself must not re-add it.
		if (!isEmptyState(event.getContent())) {
			showIfEmpty();
		}
	}

	private void showIfEmpty() {
		// The disposed check stops a placeholder from being added while the window is being torn
		// down and its tabs removed.
		if (!this.toolWindow.isDisposed() && this.contents.getContentCount() <= 0) {
			final var content = ContentFactory.getInstance().createContent(new EmptyResultsPanel(), "", false);
			content.setCloseable(false);
			this.contents.addContent(content);
		}
	}

}
