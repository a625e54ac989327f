package stau.metro.metrics.psi;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.search.PsiTodoSearchHelper;
import com.intellij.psi.search.TodoItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.RunContext;
import stau.metro.core.RunInput;

/**
 * Per-run memoization over the file currently under measurement. Holds the results between the
 * elements measured one after another within a file, and drops them whenever measurement moves to
 * another file or the {@link com.intellij.psi.util.PsiModificationTracker modification count}
 * changes.
 *
 * <h3>Threading</h3>
 *
 * This class is not thread-safe; calls are expected to be confined to a single thread.
 */
public final class CurrentFileCache {

    public static final RunInput<CurrentFileCache> INPUT =
        RunInput.of("CurrentFileCache", CurrentFileCache::new);

    private final PsiTodoSearchHelper todoSearchHelper;
    private final Map<PsiClass, Integer> classCommentLines;
    private final Map<PsiMethod, Integer> methodCommentLines;
    /**
     * The outer key is the requested result class, so two metrics caching values of different
     * types for the same method keep separate maps and never read each other's entries;
     * classValues is keyed the same way.
     */
    private final Map<Class<?>, Map<PsiMethod, Object>> methodValues;
    private final Map<Class<?>, Map<PsiClass, Object>> classValues;
    private final FileInProgress currentFile;
    private Integer todoItemsInFile;
    private int[] todoStarts;
    private Integer fileCommentLines;

    private CurrentFileCache(@NotNull RunContext context) {
        classCommentLines = new HashMap<>();
        methodCommentLines = new HashMap<>();
        methodValues = new HashMap<>();
        classValues = new HashMap<>();
        currentFile = new FileInProgress();
        todoItemsInFile = null;
        todoStarts = null;
        fileCommentLines = null;
        todoSearchHelper = PsiTodoSearchHelper.getInstance(context.getProject());
    }

    /**
     * Returns total count of TODO items in file.
     *
     * @param file must not be null
     * @return number of items
     */
    public int todoItemsInFile(@NotNull PsiFile file) {
        enter(file);
        if (todoItemsInFile == null) {
            todoItemsInFile = todoSearchHelper.getTodoItemsCount(file);
        }
        return todoItemsInFile;
    }

    /**
     * Returns whether file contains TODO items.
     *
     * @param file must not be null
     * @return true if there are TODO items in the file
     */
    public boolean hasTodoItems(@NotNull PsiFile file) {
        return todoItemsInFile(file) > 0;
    }

    /**
     * Returns total count of TODO items starting within the text range of the element, including
     * those in its nested elements.
     *
     * @param element must not be null
     * @return number of items
     */
    public int todoItemsCount(@NotNull PsiElement element) {
        PsiFile file = element.getContainingFile();
        if (!hasTodoItems(file)) {
            return 0;
        }
        TextRange range = element.getTextRange();
        // The range is half-open: with starts [5, 20, 40] and a range 10 to 40, lowerBound gives 2
        // for 40 and 1 for 10, so only the item at 20 counts.
        return countStartingIn(todoStarts(file), range.getStartOffset(), range.getEndOffset());
    }

    /**
     * Returns number of TODO items physically inside the given element but belonging to it rather
     * than to a nested element which has a row of its own.
     *
     * @param element must not be null
     * @param hasRow checks whether an element spends a row of its own
     * @return number of items
     */
    public int ownTodoItemsCount(@NotNull PsiElement element,
                                 @NotNull Predicate<PsiElement> hasRow) {
        PsiFile file = element.getContainingFile();
        if (!hasTodoItems(file)) {
            return 0;
        }
        var starts = todoStarts(file);
        var range = element.getTextRange();
        int count = 0;
        // Indices from lowerBound(start) up to lowerBound(end) cover exactly the items starting
        // inside the element's half-open range.
        int end = lowerBound(starts, range.getEndOffset());
        for (int i = lowerBound(starts, range.getStartOffset()); i < end; i++) {
            if (isOwner(element, file.findElementAt(starts[i]), hasRow)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Walks from the leaf up through its parents, stopping at the file; the element is tested
     * before hasRow, so the element itself may have a row and still own the item, while any
     * row-owning element met on the way first claims it instead.
     */
    private static boolean isOwner(PsiElement element,
                                   PsiElement leaf,
                                   Predicate<PsiElement> hasRow) {
        for (var e = leaf; e != null && !(e instanceof PsiFile); e = e.getParent()) {
            if (e == element) {
                return true;
            }
            if (hasRow.test(e)) {
                return false;
            }
        }
        return false;
    }

    public int commentOnlyLines(@NotNull PsiFile file) {
        enter(file);
        if (fileCommentLines == null) {
            fileCommentLines = LineCounts.countCommentOnlyLines(file);
        }
        return fileCommentLines;
    }

    public int commentOnlyLinesWithoutInnerClasses(@NotNull PsiClass aClass) {
        enter(aClass.getContainingFile());
        // Only the class's direct inner classes are excluded, matched by set membership; the
        // result is cached per class until enter clears it.
        return classCommentLines.computeIfAbsent(aClass, c -> {
            Set<PsiClass> innerClasses = Set.of(c.getInnerClasses());
            return LineCounts.countCommentOnlyLines(c, innerClasses::contains);
        });
    }

    public int commentOnlyLines(@NotNull PsiMethod method) {
        enter(method.getContainingFile());
        return methodCommentLines.computeIfAbsent(method, LineCounts::countCommentOnlyLines);
    }

    public <T> T methodValue(@NotNull PsiMethod method,
                             @NotNull Class<T> type,
                             @NotNull Function<PsiMethod, T> compute) {
        enter(method.getContainingFile());
        // computeIfAbsent does not store a null result, so a compute that returns null runs again
        // on every call; type.cast checks the stored object against the requested type.
        return type.cast(methodValues.computeIfAbsent(type, t -> new HashMap<>())
            .computeIfAbsent(method, compute::apply));
    }

    public <T> T classValue(@NotNull PsiClass aClass,
                            @NotNull Class<T> type,
                            @NotNull Function<PsiClass, T> compute) {
        enter(aClass.getContainingFile());
        return type.cast(classValues.computeIfAbsent(type, t -> new HashMap<>())
            .computeIfAbsent(aClass, compute::apply));
    }

    private int[] todoStarts(PsiFile file) {
        enter(file);
        if (todoStarts == null) {
            TodoItem[] items = todoSearchHelper.findTodoItems(file);
            // Sorted by start offset because lowerBound requires ascending order; the order
            // findTodoItems returns is not relied on.
            Arrays.sort(items, (a, b) -> Integer.compare(a.getTextRange().getStartOffset(),
                b.getTextRange().getStartOffset()));
            todoStarts = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                todoStarts[i] = items[i].getTextRange().getStartOffset();
            }
        }
        return todoStarts;
    }

    private static int countStartingIn(int[] starts, int start, int end) {
        return lowerBound(starts, end) - lowerBound(starts, start);
    }

    /**
     * Returns the first index whose value is at least the given one, or the array length: for [5,
     * 20, 40], value 20 gives 1 and value 41 gives 3. The unsigned shift keeps the midpoint
     * correct even if lo + hi overflows.
     */
    private static int lowerBound(int[] sorted, int value) {
        int lo = 0;
        int hi = sorted.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (sorted[mid] < value) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /**
     * Every cache is reset together, because its keys and counts belong to the file state just
     * left.
     */
    private void enter(PsiFile file) {
        if (currentFile.enter(file)) {
            todoItemsInFile = null;
            todoStarts = null;
            fileCommentLines = null;
            classCommentLines.clear();
            methodCommentLines.clear();
            methodValues.clear();
            classValues.clear();
        }
    }
}
