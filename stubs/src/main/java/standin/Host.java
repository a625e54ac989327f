/*
 * The stand-in host's application, for running the plug-in without the IDE. boot() creates
 * kotlin-compiler's core application (kept alive across projects), installs the stand-in's logger,
 * registers the empty platform extension points the plug-in reads and the navigation service
 * (standin.FileNavigationSupport), reads the plug-in descriptors on the classpath and registers what
 * they declare for the application, actions and groups included. The application's state
 * is saved by exit() and, failing that, when the process ends.
 */
package standin;

import com.intellij.codeInsight.CustomExceptionHandler;
import com.intellij.codeInsight.daemon.ProblemHighlightFilter;
import com.intellij.ide.CommandLineInspectionProjectConfigurator;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.mock.MockApplication;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.ex.ApplicationEx;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPoint;
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl;
import com.intellij.openapi.externalSystem.ExternalSystemManager;
import com.intellij.openapi.roots.GeneratedSourcesFilter;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.kotlin.cli.FrontendConfigurationKeysKt;
import org.jetbrains.kotlin.cli.common.CompilerSystemProperties;
import org.jetbrains.kotlin.cli.common.messages.MessageCollector;
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment;
import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar;
import org.jetbrains.kotlin.config.CommonConfigurationKeys;
import org.jetbrains.kotlin.config.CompilerConfiguration;
import org.jetbrains.kotlin.idea.KotlinIconProviderService;

/**
 * The application of the stand-in IDE.
 */
public final class Host {
  /** The platform extension points the stand-in registers without extensions, with their interfaces. */
  static final Map<String, String> HOST_POINTS = Map.of(
      ExternalSystemManager.EP_NAME.getName(), ExternalSystemManager.class.getName(),
      CommandLineInspectionProjectConfigurator.EP_NAME.getName(), CommandLineInspectionProjectConfigurator.class.getName(),
      GeneratedSourcesFilter.EP_NAME.getName(), GeneratedSourcesFilter.class.getName(),
      ProblemHighlightFilter.EP_NAME.getName(), ProblemHighlightFilter.class.getName(),
      // Read by the Java resolver's type inference (ExceptionUtil) on lambdas that throw.
      CustomExceptionHandler.KEY.getName(), CustomExceptionHandler.class.getName());

  private static final AtomicBoolean SAVED = new AtomicBoolean();
  private static volatile @Nullable Disposable root;
  private static volatile @Nullable List<PluginDescriptor> plugins;
  private static volatile @Nullable PluginClasses pluginClasses;
  private static volatile @Nullable StateStore store;
  private static volatile boolean saveAllowed = true;
  private static volatile @Nullable MockApplication mockApplication;

  private Host() {
  }

  /**
   * Starts the application once; later calls return at once.
   */
  public static synchronized void boot() {
    if (root != null) {
      return;
    }
    Logger.setFactory(StandinLogger::new);
    System.setProperty(CompilerSystemProperties.KOTLIN_COMPILER_ENVIRONMENT_KEEPALIVE_PROPERTY.getProperty(), "true");
    Disposable application = Disposer.newDisposable("stau-metro-ide");
    MarkupFileType.registerAll(
        KotlinCoreEnvironment.Companion.getOrCreateApplicationEnvironmentForProduction(application, configuration("application")));
    MockApplication mock = (MockApplication) ApplicationManager.getApplication();
    ExtensionsAreaImpl area = mock.getExtensionArea();
    HOST_POINTS.forEach((name, type) -> {
      if (!area.hasExtensionPoint(name)) {
        area.registerExtensionPoint(name, type, ExtensionPoint.Kind.INTERFACE, true);
      }
    });
    StateStore applicationStore = new StateStore(PathManager.getConfigDir().resolve("options"), "application");
    store = applicationStore;
    root = application;
    mockApplication = mock;
    Installer.install(wrap(mock));
    Registrar.registerApplication(getPlugins(), getPluginClasses(), mock, applicationStore);
    Registrar.registerService(mock, PsiNavigationSupport.class.getName(), FileNavigationSupport.class, applicationStore);
    Registrar.registerService(mock, KotlinIconProviderService.class.getName(), KotlinFileIcons.class, applicationStore);
    ActionRegistration.registerAll(getPlugins(), mock);
    Runtime.getRuntime().addShutdownHook(new Thread(Host::saveAtEnd, "stau-metro-ide state"));
  }

  /** How many read actions the thread is inside. */
  private static final ThreadLocal<int[]> READ_DEPTH = ThreadLocal.withInitial(() -> new int[1]);

  /**
   * The application as ApplicationManager hands it out: the core's application, except that the
   * save flag is kept here (the core's setSaveAllowed does nothing and its isSaveAllowed is always
   * true), that getServiceIfCreated does not create a stand-in service, and that read access is
   * allowed only on the event dispatch thread and inside a read action (the core allows it always).
   */
  private static ApplicationEx wrap(MockApplication mock) {
    return (ApplicationEx) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[]{ApplicationEx.class},
        (proxy, method, args) -> {
          int arity = args == null ? 0 : args.length;
          switch (method.getName()) {
            case "setSaveAllowed" -> {
              if (arity == 1) {
                setSaveAllowed((Boolean) args[0]);
                return null;
              }
            }
            case "isSaveAllowed" -> {
              if (arity == 0) {
                return isSaveAllowed();
              }
            }
            case "getServiceIfCreated" -> {
              if (arity == 1 && args[0] instanceof Class<?> type && Registrar.isPendingService(mock, type)) {
                return null;
              }
            }
            case "runReadAction" -> {
              if (arity == 1) {
                int[] depth = READ_DEPTH.get();
                depth[0]++;
                try {
                  return method.invoke(mock, args);
                }
                catch (InvocationTargetException e) {
                  throw e.getCause();
                }
                finally {
                  depth[0]--;
                }
              }
            }
            case "isReadAccessAllowed" -> {
              if (arity == 0) {
                return mock.isDispatchThread() || READ_DEPTH.get()[0] > 0;
              }
            }
            case "equals" -> {
              if (arity == 1) {
                return args[0] == proxy || args[0] == mock;
              }
            }
            default -> {
            }
          }
          try {
            return method.invoke(mock, args);
          }
          catch (InvocationTargetException e) {
            throw e.getCause();
          }
        });
  }

  /**
   * Puts the application in place without ApplicationManager.setApplication, which would run the
   * cleaners that reset what the core registered for its application.
   */
  private static final class Installer extends ApplicationManager {
    static void install(@NotNull ApplicationEx application) {
      ourApplication = application;
    }
  }

  /**
   * The core environment's application behind ApplicationManager's.
   */
  public static @NotNull MockApplication getMockApplication() {
    MockApplication application = mockApplication;
    if (application == null) {
      throw new IllegalStateException("The stand-in application has not been booted");
    }
    return application;
  }

  /**
   * A new compiler configuration as the core environment needs it.
   */
  public static @NotNull CompilerConfiguration configuration(@NotNull String moduleName) {
    CompilerConfiguration configuration = new CompilerConfiguration();
    configuration.put(CommonConfigurationKeys.MESSAGE_COLLECTOR_KEY, MessageCollector.Companion.getNONE());
    configuration.put(CommonConfigurationKeys.MODULE_NAME, moduleName);
    FrontendConfigurationKeysKt.setExtensionsStorage(configuration, new CompilerPluginRegistrar.ExtensionStorage());
    return configuration;
  }

  /**
   * The plug-in descriptors on the classpath; read on first use, before or after boot.
   */
  public static @NotNull List<PluginDescriptor> getPlugins() {
    List<PluginDescriptor> read = plugins;
    if (read == null) {
      synchronized (Host.class) {
        if (plugins == null) {
          plugins = PluginDescriptor.loadAll(Host.class.getClassLoader());
        }
        read = plugins;
      }
    }
    return read;
  }

  /**
   * The light services and topic holders among the plug-ins' classes.
   */
  public static @NotNull PluginClasses getPluginClasses() {
    PluginClasses scanned = pluginClasses;
    if (scanned == null) {
      synchronized (Host.class) {
        if (pluginClasses == null) {
          pluginClasses = PluginClasses.scan(getPlugins(), Host.class.getClassLoader());
        }
        scanned = pluginClasses;
      }
    }
    return scanned;
  }

  /**
   * The implementation class name of the application starter with the id, or null.
   */
  public static @Nullable String findStarter(@NotNull String id) {
    for (PluginDescriptor plugin : getPlugins()) {
      for (PluginDescriptor.Node starter : plugin.getExtensions("com.intellij.appStarter")) {
        if (id.equals(starter.attribute("id"))) {
          return starter.attribute("implementation");
        }
      }
    }
    return null;
  }

  /**
   * The parent of everything the application disposes when it ends.
   */
  public static @NotNull Disposable getRootDisposable() {
    Disposable disposable = root;
    if (disposable == null) {
      throw new IllegalStateException("The stand-in application has not been booted");
    }
    return disposable;
  }

  /** The store of the application-level state. */
  public static @NotNull StateStore getStateStore() {
    StateStore applicationStore = store;
    if (applicationStore == null) {
      throw new IllegalStateException("The stand-in application has not been booted");
    }
    return applicationStore;
  }

  /**
   * Writes the state of the application and of the open projects.
   */
  public static void saveAll() {
    StateStore applicationStore = store;
    if (applicationStore == null) {
      return;
    }
    for (ProjectModel model : ProjectModel.openModels()) {
      model.saveState();
    }
    applicationStore.save();
  }

  /**
   * Saves at the end of the run, once: by exit, or else when the process ends.
   */
  private static void saveAtEnd() {
    if (SAVED.compareAndSet(false, true)) {
      saveAll();
    }
  }

  /**
   * Saves the state and ends the process with the code.
   */
  public static void exit(int code) {
    saveAtEnd();
    System.out.flush();
    System.err.flush();
    System.exit(code);
  }

  /** Allows or forbids writing state. */
  public static void setSaveAllowed(boolean allowed) {
    saveAllowed = allowed;
  }

  public static boolean isSaveAllowed() {
    return saveAllowed;
  }
}
