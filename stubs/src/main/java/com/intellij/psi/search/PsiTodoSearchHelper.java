/*
 * Stand-in for the platform class com.intellij.psi.search.PsiTodoSearchHelper, for running the
 * plug-in without the IDE: finds the TODO items of a file with the platform's default patterns, a
 * word "todo" or "fixme" in any case inside a comment; each pattern gives at most one item per line,
 * reaching from the word to the end of that line in the comment.
 */
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Finds TODO items in comments.
 */
public class PsiTodoSearchHelper {
  private static final List<Pattern> PATTERNS = List.of(
      Pattern.compile("\\btodo\\b", Pattern.CASE_INSENSITIVE),
      Pattern.compile("\\bfixme\\b", Pattern.CASE_INSENSITIVE));

  public static @NotNull PsiTodoSearchHelper getInstance(@NotNull Project project) {
    return project.getService(PsiTodoSearchHelper.class);
  }

  /**
   * The TODO items of the file, by start offset.
   */
  public @NotNull TodoItem[] findTodoItems(@NotNull PsiFile file) {
    List<TodoItem> items = new ArrayList<>();
    for (PsiComment comment : PsiTreeUtil.collectElementsOfType(file, PsiComment.class)) {
      String text = comment.getText();
      int base = comment.getTextRange().getStartOffset();
      int lineStart = 0;
      while (lineStart <= text.length()) {
        int lineEnd = text.indexOf('\n', lineStart);
        if (lineEnd < 0) {
          lineEnd = text.length();
        }
        String line = text.substring(lineStart, lineEnd);
        for (Pattern pattern : PATTERNS) {
          Matcher matcher = pattern.matcher(line);
          if (matcher.find()) {
            int end = line.stripTrailing().length();
            items.add(new Item(new TextRange(base + lineStart + matcher.start(), base + lineStart + Math.max(end, matcher.end()))));
          }
        }
        lineStart = lineEnd + 1;
      }
    }
    items.sort(Comparator.comparingInt(item -> item.getTextRange().getStartOffset()));
    return items.toArray(new TodoItem[0]);
  }

  /**
   * The number of TODO items of the file.
   */
  public int getTodoItemsCount(@NotNull PsiFile file) {
    return findTodoItems(file).length;
  }

  private record Item(@NotNull TextRange range) implements TodoItem {

    @Override
    public @NotNull TextRange getTextRange() {
      return range;
    }
  }
}
