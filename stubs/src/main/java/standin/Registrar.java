/*
 * Stand-in part of the IDE host, for running the plug-in without the IDE: registers what the
 * plug-in descriptors declare, on the application at boot and on each project when it opens.
 * Extension points get their extensions (created at once), services and light @Service classes get
 * a container entry that creates the instance on the first getService (with the Project, the
 * owner's coroutine scope or nothing as constructor arguments) and loads its persistent state, and
 * listeners are subscribed to every Topic object found for their listener interface, creating the
 * listener on its first message. The options of declarative inlay providers go to InlayOptions with
 * their defaults, and a project gets the tool windows declared
 * (ToolWindowManager.registerToolWindow).
 */
package standin;

import com.intellij.mock.MockApplication;
import com.intellij.mock.MockComponentManager;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPoint;
import com.intellij.openapi.extensions.impl.ExtensionPointImpl;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;
import com.intellij.util.xmlb.annotations.Attribute;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.picocontainer.ComponentAdapter;

/**
 * Registers the declared parts of the plug-ins on the application or a project.
 */
public final class Registrar {
  private static final Logger LOG = Logger.getInstance(Registrar.class);

  private Registrar() {
  }

  /**
   * Registers the application-level parts: extension points and their extensions, application
   * services and light services, application listeners.
   */
  public static void registerApplication(@NotNull List<PluginDescriptor> plugins, @NotNull PluginClasses classes,
      @NotNull MockComponentManager application, @NotNull StateStore store) {
    register(plugins, classes, application, store, false);
  }

  /**
   * Registers the project-level parts on a new project.
   */
  public static void registerProject(@NotNull List<PluginDescriptor> plugins, @NotNull PluginClasses classes,
      @NotNull MockComponentManager project, @NotNull StateStore store) {
    register(plugins, classes, project, store, true);
  }

  private static void register(List<PluginDescriptor> plugins, PluginClasses classes, MockComponentManager owner,
      StateStore store, boolean projectLevel) {
    ExtensionsAreaImpl area = owner.getExtensionArea();
    List<String> declared = new ArrayList<>();
    List<String> beanPoints = new ArrayList<>();
    for (PluginDescriptor plugin : plugins) {
      for (PluginDescriptor.ExtensionPointDeclaration point : plugin.getExtensionPoints()) {
        if (point.projectLevel() == projectLevel) {
          boolean bean = point.beanClass() != null;
          area.registerExtensionPoint(point.qualifiedName(), bean ? point.beanClass() : point.interfaceName(),
              bean ? ExtensionPoint.Kind.BEAN_CLASS : ExtensionPoint.Kind.INTERFACE, true);
          declared.add(point.qualifiedName());
          if (bean) {
            beanPoints.add(point.qualifiedName());
          }
        }
      }
    }
    String serviceTag = projectLevel ? "com.intellij.projectService" : "com.intellij.applicationService";
    for (PluginDescriptor plugin : plugins) {
      for (PluginDescriptor.Node service : plugin.getExtensions(serviceTag)) {
        String implementation = service.attribute("serviceImplementation");
        String key = service.attribute("serviceInterface");
        registerService(owner, key == null ? implementation : key, load(implementation), store);
      }
    }
    for (PluginDescriptor plugin : projectLevel ? List.<PluginDescriptor>of() : plugins) {
      for (PluginDescriptor.Node provider : plugin.getExtensions("com.intellij.codeInsight.declarativeInlayProvider")) {
        for (PluginDescriptor.Node option : provider.children("option")) {
          InlayOptions.register(option.attribute("optionId"), Boolean.parseBoolean(option.attribute("enabledByDefault")));
        }
      }
    }
    for (Class<?> light : classes.getLightServices()) {
      Service.Level[] levels = light.getAnnotation(Service.class).value();
      boolean onProject = Arrays.asList(levels).contains(Service.Level.PROJECT);
      boolean onApplication = levels.length == 0 || Arrays.asList(levels).contains(Service.Level.APP);
      if (projectLevel ? onProject : onApplication) {
        registerService(owner, light.getName(), light, store);
      }
    }
    for (PluginDescriptor plugin : plugins) {
      for (PluginDescriptor.Extension extension : plugin.getExtensions()) {
        if (declared.contains(extension.qualifiedName()) || isHostPoint(extension.qualifiedName(), area)) {
          addExtension(area, extension, beanPoints.contains(extension.qualifiedName()), owner);
        }
      }
    }
    MessageBusConnection connection = owner.getMessageBus().connect(owner);
    for (PluginDescriptor plugin : plugins) {
      for (PluginDescriptor.Listener listener : plugin.getListeners()) {
        if (listener.projectLevel() == projectLevel) {
          subscribe(connection, listener, classes, owner);
        }
      }
    }
    for (PluginDescriptor plugin : projectLevel ? plugins : List.<PluginDescriptor>of()) {
      for (PluginDescriptor.Node node : plugin.getExtensions("com.intellij.toolWindow")) {
        if (tryCreate(node.attribute("factoryClass"), owner) instanceof ToolWindowFactory factory) {
          ToolWindowManager.getInstance((Project) owner).registerToolWindow(String.valueOf(node.attribute("id")), factory);
        }
      }
    }
  }

  /**
   * Whether the extension point is one of the empty platform points the stand-in registers itself.
   */
  private static boolean isHostPoint(String name, ExtensionsAreaImpl area) {
    return Host.HOST_POINTS.containsKey(name) && area.hasExtensionPoint(name);
  }

  /**
   * Puts an entry for the service into the owner's container; the instance is created on the first
   * request.
   */
  public static void registerService(@NotNull MockComponentManager owner, @NotNull String key,
      @NotNull Class<?> implementation, @NotNull StateStore store) {
    if (owner.getPicoContainer().getComponentAdapter(key) != null) {
      owner.getPicoContainer().unregisterComponent(key);
    }
    owner.getPicoContainer().registerComponent(new ServiceAdapter(key, implementation, owner, store));
  }

  /**
   * Whether the owner holds a service of that type registered by the stand-in and not created yet;
   * getServiceIfCreated answers null for it.
   */
  public static boolean isPendingService(@NotNull MockComponentManager owner, @NotNull Class<?> type) {
    return owner.getPicoContainer().getComponentAdapter(type.getName()) instanceof ServiceAdapter adapter
        && adapter.instance == null;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void addExtension(ExtensionsAreaImpl area, PluginDescriptor.Extension extension, boolean bean,
      ComponentManager owner) {
    ExtensionPointImpl point = area.getExtensionPoint(extension.qualifiedName());
    PluginDescriptor.Node element = extension.element();
    try {
      Object instance;
      Class<?> type = point.getExtensionClass();
      String implementation = element.attribute("implementation");
      if (implementation == null) {
        implementation = element.attribute("implementationClass");
      }
      if (implementation != null && !bean) {
        instance = create(load(implementation), owner);
      }
      else {
        instance = StateSerializer.newInstance(type);
        fillBean(instance, element);
      }
      point.registerExtension(instance, owner);
    }
    catch (RuntimeException | LinkageError e) {
      LOG.error("Cannot register the extension " + element.attributes() + " of " + extension.qualifiedName(), e);
    }
  }

  /**
   * Sets the bean's fields from the element's attributes: by @Attribute name, else by field name.
   */
  private static void fillBean(Object bean, PluginDescriptor.Node element) {
    for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field field : c.getDeclaredFields()) {
        Attribute attribute = field.getAnnotation(Attribute.class);
        String name = attribute != null && !attribute.value().isEmpty() ? attribute.value() : field.getName();
        String value = element.attribute(name);
        if (value == null || Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
          continue;
        }
        try {
          field.setAccessible(true);
          if (field.getType() == String.class) {
            field.set(bean, value);
          }
          else if (field.getType() == boolean.class || field.getType() == Boolean.class) {
            field.set(bean, Boolean.parseBoolean(value));
          }
          else if (field.getType() == int.class || field.getType() == Integer.class) {
            field.set(bean, Integer.parseInt(value));
          }
        }
        catch (IllegalAccessException | NumberFormatException e) {
          LOG.warn("Cannot set " + field + " from " + element, e);
        }
      }
    }
  }

  /**
   * Subscribes a lazily created listener to every Topic object for its listener interface: the
   * interface's own static topics and those of the plug-in's other classes.
   */
  private static void subscribe(MessageBusConnection connection, PluginDescriptor.Listener listener,
      PluginClasses classes, ComponentManager owner) {
    Class<?> listenerInterface = load(listener.topic());
    Object proxy = Proxy.newProxyInstance(listenerInterface.getClassLoader(), new Class<?>[]{listenerInterface},
        new LazyListener(listener.className(), owner));
    List<Topic<?>> topics = topicsOf(listenerInterface, classes);
    if (topics.isEmpty()) {
      LOG.warn("No topic found for the listener " + listener.className() + " of " + listener.topic());
    }
    for (Topic<?> topic : topics) {
      subscribe(connection, topic, proxy);
    }
  }

  @SuppressWarnings("unchecked")
  private static <L> void subscribe(MessageBusConnection connection, Topic<L> topic, Object handler) {
    connection.subscribe(topic, (L) handler);
  }

  /**
   * The Topic objects for a listener interface, found in static fields typed Topic&lt;interface&gt;.
   */
  static @NotNull List<Topic<?>> topicsOf(@NotNull Class<?> listenerInterface, @NotNull PluginClasses classes) {
    Map<Topic<?>, Boolean> found = new IdentityHashMap<>();
    List<String> holders = new ArrayList<>();
    holders.add(listenerInterface.getName());
    holders.addAll(classes.getTopicHolders());
    for (String holder : holders) {
      Class<?> type;
      try {
        type = Class.forName(holder, false, listenerInterface.getClassLoader());
      }
      catch (ClassNotFoundException | LinkageError e) {
        continue;
      }
      Field[] fields;
      try {
        fields = type.getDeclaredFields();
      }
      catch (LinkageError e) {
        continue;
      }
      for (Field field : fields) {
        if (Modifier.isStatic(field.getModifiers()) && field.getType() == Topic.class
            && field.getGenericType() instanceof ParameterizedType generic
            && generic.getActualTypeArguments()[0] == listenerInterface) {
          try {
            field.setAccessible(true);
            if (field.get(null) instanceof Topic<?> topic) {
              found.put(topic, true);
            }
          }
          catch (IllegalAccessException | LinkageError e) {
            LOG.warn("Cannot read the topic " + field, e);
          }
        }
      }
    }
    return new ArrayList<>(found.keySet());
  }

  /**
   * Loads a class of the plug-ins.
   */
  static @NotNull Class<?> load(@NotNull String name) {
    try {
      return Class.forName(name, false, Registrar.class.getClassLoader());
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException("The class " + name + " is not on the classpath", e);
    }
  }

  /**
   * Creates an instance through the constructor with the most parameters the owner can supply: the
   * project, the owner's coroutine scope, the owner itself; a constructor without parameters is the
   * last choice. Private constructors are used as well.
   */
  static @NotNull Object create(@NotNull Class<?> type, @NotNull ComponentManager owner) {
    Constructor<?>[] constructors = type.getDeclaredConstructors();
    Arrays.sort(constructors, Comparator.comparingInt(Constructor<?>::getParameterCount).reversed());
    for (Constructor<?> constructor : constructors) {
      Object[] arguments = new Object[constructor.getParameterCount()];
      boolean suppliable = true;
      Class<?>[] parameterTypes = constructor.getParameterTypes();
      for (int i = 0; i < parameterTypes.length && suppliable; i++) {
        Object argument = argument(parameterTypes[i], owner);
        suppliable = argument != null;
        arguments[i] = argument;
      }
      if (suppliable) {
        try {
          constructor.setAccessible(true);
          return constructor.newInstance(arguments);
        }
        catch (InvocationTargetException e) {
          throw new IllegalStateException("Cannot create " + type.getName(), e.getCause());
        }
        catch (ReflectiveOperationException e) {
          throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
      }
    }
    throw new IllegalStateException("No constructor of " + type.getName() + " can be called");
  }

  /**
   * Creates an instance of the named class as {@link #create} does; null, with a warning, when
   * the name is null or the class cannot be loaded or created.
   */
  static @Nullable Object tryCreate(@Nullable String className, @NotNull ComponentManager owner) {
    try {
      return className == null ? null : create(load(className), owner);
    }
    catch (RuntimeException | LinkageError e) {
      LOG.warn("Cannot create " + className, e);
      return null;
    }
  }

  private static @Nullable Object argument(Class<?> type, ComponentManager owner) {
    if (type.isInstance(owner)) {
      return owner;
    }
    if (type == CoroutineScope.class && owner instanceof MockProject project) {
      return project.getCoroutineScope();
    }
    if (type == CoroutineScope.class && owner instanceof MockApplication application) {
      return application.getCoroutineScope();
    }
    return null;
  }

  /**
   * The container entry of a service: creates the instance on the first request, loads its state
   * and ties it to the owner's lifetime.
   */
  private static final class ServiceAdapter implements ComponentAdapter {
    private final String key;
    private final Class<?> implementation;
    private final MockComponentManager owner;
    private final StateStore store;
    private volatile Object instance;
    private boolean creating;

    ServiceAdapter(String key, Class<?> implementation, MockComponentManager owner, StateStore store) {
      this.key = key;
      this.implementation = implementation;
      this.owner = owner;
      this.store = store;
    }

    @Override
    public Object getComponentKey() {
      return key;
    }

    @Override
    public Class<?> getComponentImplementation() {
      return implementation;
    }

    @Override
    public Object getComponentInstance() {
      Object result = instance;
      if (result != null) {
        return result;
      }
      synchronized (this) {
        if (instance == null) {
          if (creating) {
            throw new IllegalStateException("Cyclic creation of the service " + key);
          }
          creating = true;
          try {
            Object created = create(implementation, owner);
            if (created instanceof PersistentStateComponent<?> component) {
              store.load(component);
            }
            if (created instanceof Disposable disposable) {
              Disposer.register(owner, disposable);
            }
            instance = created;
          }
          finally {
            creating = false;
          }
        }
        return instance;
      }
    }
  }

  /**
   * Passes a listener interface's calls to the listener, created on the first call.
   */
  private static final class LazyListener implements InvocationHandler {
    private final String className;
    private final ComponentManager owner;
    private volatile Object listener;

    LazyListener(String className, ComponentManager owner) {
      this.className = className;
      this.owner = owner;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (method.getDeclaringClass() == Object.class) {
        return switch (method.getName()) {
          case "equals" -> proxy == args[0];
          case "hashCode" -> System.identityHashCode(proxy);
          default -> "listener " + className;
        };
      }
      Object target = listener;
      if (target == null) {
        synchronized (this) {
          if (listener == null) {
            listener = create(load(className), owner);
          }
          target = listener;
        }
      }
      try {
        method.setAccessible(true);
        return method.invoke(target, args);
      }
      catch (InvocationTargetException e) {
        throw e.getCause();
      }
    }
  }
}
