/*
 * Remembers the last file seen and the PSI modification count at that time, so that enter can tell
 * CurrentFileCache when its values must be dropped.
 */
package stau.metro.metrics.psi;

import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiModificationTracker;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks the file under measurement so that a derived cache knows when to drop its values.
 *
 * <p>Not thread-safe ({@link CurrentFileCache}).
 */
public final class FileInProgress {

    @Nullable
    private PsiFile file = null;
    /**
     * Starts at -1 so that a first enter(null) matches the initial state and reports no change.
     */
    private long modificationCount = -1;

    /**
     * Returns whether measurement moved on: a new file, or the {@link PsiModificationTracker}'s
     * modification count changed since the last observed position.
     *
     * @param file the file being measured, possibly null
     * @return whether the derived cache must be dropped
     */
    public boolean enter(@Nullable PsiFile file) {
        // A null file has no project to ask, so the stored count is reused and only the file's
        // identity decides.
        long count = file == null
            ? modificationCount
            : PsiModificationTracker.getInstance(file.getProject()).getModificationCount();
        if (file == this.file && count == modificationCount) {
            return false;
        }
        this.file = file;
        modificationCount = count;
        return true;
    }
}
