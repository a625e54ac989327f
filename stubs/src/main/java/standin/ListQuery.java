/*
 * A query over a list computed when the query runs, for the stand-in's searches (running the
 * plug-in without the IDE): each run computes the list anew and hands its items to the processor
 * until it returns false.
 */
package standin;

import com.intellij.util.AbstractQuery;
import com.intellij.util.Processor;

import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * A query whose results are computed as a list.
 *
 * @param <T> the result type
 */
public final class ListQuery<T> extends AbstractQuery<T> {
  private final Supplier<? extends List<? extends T>> results;

  public ListQuery(@NotNull Supplier<? extends List<? extends T>> results) {
    this.results = results;
  }

  @Override
  protected boolean processResults(@NotNull Processor<? super T> consumer) {
    for (T result : results.get()) {
      if (!consumer.process(result)) {
        return false;
      }
    }
    return true;
  }
}
