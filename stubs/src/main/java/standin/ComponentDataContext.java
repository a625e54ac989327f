/*
 * Stand-in part of the IDE host, for running the plug-in without the IDE: the data context of a
 * component. It asks every UiDataProvider from the component up through its parents (and from a
 * popup menu to its invoker, from a window to its owner) for its values; the innermost value of a
 * key wins. Lazy values are computed once, when first asked for. CONTEXT_COMPONENT is the
 * component itself.
 */
package standin;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.actionSystem.DataSink;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.UiDataProvider;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPopupMenu;

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The values the components around a component offer to actions. */
public final class ComponentDataContext implements DataContext {
  private final Map<DataKey<?>, Object> values = new HashMap<>();
  private final Map<DataKey<?>, Function0<?>> lazyValues = new HashMap<>();

  /** The context of {@code component}; null stands for the focused component. */
  public ComponentDataContext(@Nullable Component component) {
    if (component == null) {
      component = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    }
    DataSink sink = new DataSink() {
      @Override
      public <T> void set(@NotNull DataKey<T> key, @Nullable T value) {
        if (value != null && !has(key)) {
          values.put(key, value);
        }
      }

      @Override
      public <T> void lazy(@NotNull DataKey<T> key, @NotNull Function0<? extends T> computation) {
        if (!has(key)) {
          lazyValues.put(key, computation);
        }
      }
    };
    for (Component c = component; c != null; c = next(c)) {
      if (c instanceof UiDataProvider provider) {
        provider.uiDataSnapshot(sink);
      }
    }
    if (component != null) {
      sink.set(PlatformDataKeys.CONTEXT_COMPONENT, component);
    }
  }

  private boolean has(@NotNull DataKey<?> key) {
    return values.containsKey(key) || lazyValues.containsKey(key);
  }

  private static @Nullable Component next(@NotNull Component component) {
    if (component instanceof JPopupMenu popup) {
      return popup.getInvoker();
    }
    if (component instanceof Window window) {
      return window.getOwner();
    }
    return component.getParent();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> @Nullable T getData(@NotNull DataKey<T> key) {
    if (!values.containsKey(key)) {
      Function0<?> computation = lazyValues.remove(key);
      if (computation == null) {
        return null;
      }
      Object value = computation.invoke();
      if (value == null) {
        return null;
      }
      values.put(key, value);
    }
    return (T) values.get(key);
  }
}
