/*
 * The stand-in's word index and text search, for running the plug-in without the IDE. It lists,
 * for every file in the project's content, the identifier-like words of its text, so that a word
 * search reads only the files holding the word; the index is rebuilt when the PSI changes. A word
 * search finds each occurrence delimited by non-identifier characters, checks the search context
 * (code or comments), and hands the leaf at the occurrence and each of its parents below the file to
 * the request's processor, as the platform's low-level search does.
 */
package standin;

import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.search.RequestResultProcessor;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Processor;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The words of a project's files, and searches for them.
 */
public final class WordIndex {
  private final Project project;
  private long builtAt = -1;
  private Map<String, Set<VirtualFile>> filesByWord = Map.of();

  public WordIndex(@NotNull Project project) {
    this.project = project;
  }

  /**
   * The content files whose text holds the word (ignoring case when asked).
   */
  public synchronized @NotNull List<VirtualFile> filesWithWord(@NotNull String word, boolean caseSensitive) {
    long stamp = PsiModificationTracker.getInstance(project).getModificationCount();
    if (stamp != builtAt) {
      build();
      builtAt = stamp;
    }
    // The index is kept in lower case; the occurrence check of a search sorts out the case.
    Set<VirtualFile> files = filesByWord.get(word.toLowerCase(Locale.ROOT));
    return files == null ? List.of() : List.copyOf(files);
  }

  private void build() {
    Map<String, Set<VirtualFile>> index = new HashMap<>();
    PsiManager manager = PsiManager.getInstance(project);
    for (VirtualFile file : ProjectModel.of(project).contentFiles()) {
      ProgressManager.checkCanceled();
      PsiFile psi = file.getFileType().isBinary() ? null : manager.findFile(file);
      if (psi == null) {
        continue;
      }
      CharSequence text = psi.getViewProvider().getContents();
      int start = -1;
      for (int i = 0; i <= text.length(); i++) {
        boolean part = i < text.length() && Character.isJavaIdentifierPart(text.charAt(i));
        if (part && start < 0) {
          start = i;
        }
        else if (!part && start >= 0) {
          index.computeIfAbsent(text.subSequence(start, i).toString().toLowerCase(Locale.ROOT),
              w -> new LinkedHashSet<>()).add(file);
          start = -1;
        }
      }
    }
    filesByWord = index;
  }

  /**
   * Runs one word request: every occurrence of the word in the scope goes to the processor with the
   * consumer. Returns false when a processor stopped the search.
   */
  public boolean processWord(@NotNull String word, @NotNull SearchScope scope, short searchContext, boolean caseSensitive,
      @NotNull RequestResultProcessor processor, @NotNull Processor<? super PsiReference> consumer) {
    if (scope instanceof LocalSearchScope local) {
      for (PsiElement element : local.getScope()) {
        PsiFile file = element.getContainingFile();
        if (file != null && !processFile(file, element.getTextRange(), word, searchContext, caseSensitive, processor, consumer)) {
          return false;
        }
      }
      return true;
    }
    if (!(scope instanceof GlobalSearchScope global)) {
      return true;
    }
    PsiManager manager = PsiManager.getInstance(project);
    for (VirtualFile file : filesWithWord(word, caseSensitive)) {
      ProgressManager.checkCanceled();
      if (!file.isValid() || !global.contains(file)) {
        continue;
      }
      PsiFile psi = manager.findFile(file);
      if (psi != null) {
        for (PsiFile root : psi.getViewProvider().getAllFiles()) {
          if (!processFile(root, root.getTextRange(), word, searchContext, caseSensitive, processor, consumer)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  private static boolean processFile(PsiFile file, TextRange range, String word, short searchContext,
      boolean caseSensitive, RequestResultProcessor processor, Processor<? super PsiReference> consumer) {
    String text = file.getViewProvider().getContents().toString();
    String haystack = caseSensitive ? text : text.toLowerCase(Locale.ROOT);
    String needle = caseSensitive ? word : word.toLowerCase(Locale.ROOT);
    for (int offset = haystack.indexOf(needle, range.getStartOffset()); offset >= 0 && offset + needle.length() <= range.getEndOffset();
        offset = haystack.indexOf(needle, offset + 1)) {
      int end = offset + needle.length();
      if (offset > 0 && Character.isJavaIdentifierPart(text.charAt(offset - 1))
          || end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
        continue;
      }
      PsiElement leaf = file.findElementAt(offset);
      if (leaf == null || !inContext(leaf, searchContext)) {
        continue;
      }
      for (PsiElement element = leaf; element != null && !(element instanceof PsiFile); element = element.getParent()) {
        ProgressManager.checkCanceled();
        int start = element.getTextRange().getStartOffset();
        if (!processor.processTextOccurrence(element, offset - start, consumer)) {
          return false;
        }
      }
    }
    return true;
  }

  private static boolean inContext(PsiElement leaf, short searchContext) {
    boolean comment = PsiTreeUtil.getParentOfType(leaf, PsiComment.class, false) != null;
    return comment ? (searchContext & PsiSearchHelper.IN_COMMENTS) != 0 : (searchContext & PsiSearchHelper.IN_CODE) != 0;
  }
}
