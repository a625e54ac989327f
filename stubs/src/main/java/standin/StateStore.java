/*
 * The stand-in host's storage of PersistentStateComponent state, for running the plug-in without
 * the IDE. Each application or project has one store over a directory: the application's is
 * <config dir>/options, a project's is <project>/.idea. A component's @State names it and its first
 * @Storage names the file; a file holds <component name="..."> elements under <application> or
 * <project>. The state is loaded when the component is created and written by save(), unless the
 * application forbids saving.
 */
package standin;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ex.ApplicationEx;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.JDOMUtil;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads and saves the state of the persistent components of one application or project.
 */
public final class StateStore {
  private static final Logger LOG = Logger.getInstance(StateStore.class);
  private static final String COMPONENT = "component";
  private static final String NAME = "name";

  private final Path directory;
  private final String rootTag;
  private final List<PersistentStateComponent<?>> components = new CopyOnWriteArrayList<>();

  /**
   * @param directory where the storage files are
   * @param rootTag   the root element of a storage file: "application" or "project"
   */
  public StateStore(@NotNull Path directory, @NotNull String rootTag) {
    this.directory = directory;
    this.rootTag = rootTag;
  }

  public @NotNull Path getDirectory() {
    return directory;
  }

  /**
   * Hands the component its stored state, or calls noStateLoaded when nothing is stored, and keeps
   * it for saving. A component without @State is left alone.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void load(@NotNull PersistentStateComponent<?> component) {
    State state = component.getClass().getAnnotation(State.class);
    if (state == null) {
      return;
    }
    components.add(component);
    Element stored = null;
    try {
      stored = find(read(file(state)), state.name());
    }
    catch (IOException | JDOMException e) {
      LOG.warn("Cannot read the state of " + state.name() + " from " + file(state), e);
    }
    if (stored == null) {
      component.noStateLoaded();
      return;
    }
    Class<?> type = stateType(component.getClass());
    if (type == Element.class) {
      ((PersistentStateComponent) component).loadState(stored.clone());
    }
    else {
      Object bean = StateSerializer.newInstance(type);
      StateSerializer.read(stored, bean);
      ((PersistentStateComponent) component).loadState(bean);
    }
  }

  /**
   * Writes the state of every loaded component, when the application allows saving.
   */
  public void save() {
    if (ApplicationManager.getApplication() instanceof ApplicationEx application && !application.isSaveAllowed()) {
      return;
    }
    Map<Path, Map<String, PersistentStateComponent<?>>> byFile = new LinkedHashMap<>();
    for (PersistentStateComponent<?> component : components) {
      State state = component.getClass().getAnnotation(State.class);
      byFile.computeIfAbsent(file(state), f -> new LinkedHashMap<>()).put(state.name(), component);
    }
    byFile.forEach(this::save);
  }

  private void save(Path file, Map<String, PersistentStateComponent<?>> byName) {
    try {
      Element root = read(file);
      if (root == null) {
        root = new Element(rootTag);
      }
      for (Map.Entry<String, PersistentStateComponent<?>> entry : byName.entrySet()) {
        Element old = find(root, entry.getKey());
        if (old != null) {
          root.removeContent(old);
        }
        Element written = write(entry.getKey(), entry.getValue().getState());
        if (written != null) {
          root.addContent(written);
        }
      }
      Files.createDirectories(file.getParent());
      Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
      JDOMUtil.write(root, temporary);
      Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    catch (IOException | JDOMException | RuntimeException e) {
      LOG.warn("Cannot save the state to " + file, e);
    }
  }

  /**
   * The component element for a state, or null for no state.
   */
  private static @Nullable Element write(String name, @Nullable Object state) {
    if (state == null) {
      return null;
    }
    Element component = new Element(COMPONENT).setAttribute(NAME, name);
    if (state instanceof Element element) {
      for (Attribute attribute : element.getAttributes()) {
        if (!attribute.getName().equals(NAME)) {
          component.setAttribute(attribute.getName(), attribute.getValue());
        }
      }
      for (Content content : element.getContent()) {
        component.addContent(content.clone());
      }
    }
    else {
      StateSerializer.write(state, component);
    }
    return component;
  }

  private Path file(State state) {
    String name = state.storages().length == 0 || state.storages()[0].value().isEmpty()
        ? (rootTag.equals("project") ? "misc.xml" : "other.xml")
        : state.storages()[0].value();
    return directory.resolve(name);
  }

  private static @Nullable Element read(Path file) throws IOException, JDOMException {
    if (!Files.isRegularFile(file)) {
      return null;
    }
    return JDOMUtil.load(file);
  }

  private static @Nullable Element find(@Nullable Element root, String name) {
    if (root == null) {
      return null;
    }
    for (Element component : root.getChildren(COMPONENT)) {
      if (name.equals(component.getAttributeValue(NAME))) {
        return component;
      }
    }
    return null;
  }

  /**
   * The T of PersistentStateComponent&lt;T&gt; as the component's class binds it.
   */
  private static Class<?> stateType(Class<?> componentClass) {
    for (Class<?> c = componentClass; c != null; c = c.getSuperclass()) {
      for (Type type : c.getGenericInterfaces()) {
        if (type instanceof ParameterizedType parameterized
            && parameterized.getRawType() == PersistentStateComponent.class) {
          Type argument = parameterized.getActualTypeArguments()[0];
          if (argument instanceof Class<?> bound) {
            return bound;
          }
          if (argument instanceof ParameterizedType generic && generic.getRawType() instanceof Class<?> raw) {
            return raw;
          }
          if (argument instanceof TypeVariable<?>) {
            break;
          }
        }
      }
    }
    throw new IllegalStateException("Cannot tell the state type of " + componentClass.getName());
  }
}
