/*
 * The stand-in host's look at a plug-in's own classes, for running the plug-in without the IDE: it
 * lists the class files beside each META-INF/plugin.xml (in a directory or a jar) and notes which
 * ones carry @Service (light services, which have no descriptor entry) and which ones hold a Topic
 * (to find the topic object of a declared listener).
 */
package standin;

import com.intellij.openapi.components.Service;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * The light services and topic holders among the plug-ins' classes.
 */
public final class PluginClasses {
  private static final byte[] SERVICE = "Lcom/intellij/openapi/components/Service;".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] TOPIC = "Lcom/intellij/util/messages/Topic;".getBytes(StandardCharsets.US_ASCII);

  private final List<Class<?>> lightServices = new ArrayList<>();
  private final List<String> topicHolders = new ArrayList<>();

  private PluginClasses() {
  }

  /**
   * Scans the classpath roots of the descriptors.
   */
  public static @NotNull PluginClasses scan(@NotNull List<PluginDescriptor> descriptors, @NotNull ClassLoader loader) {
    PluginClasses classes = new PluginClasses();
    for (PluginDescriptor descriptor : descriptors) {
      try {
        classes.scanRoot(descriptor.getSource(), loader);
      }
      catch (IOException | URISyntaxException e) {
        throw new IllegalStateException("Cannot list the classes of " + descriptor, e);
      }
    }
    return classes;
  }

  /** Classes annotated with @Service. */
  public @NotNull List<Class<?>> getLightServices() {
    return Collections.unmodifiableList(lightServices);
  }

  /** Names of the classes whose class file mentions the Topic type. */
  public @NotNull List<String> getTopicHolders() {
    return Collections.unmodifiableList(topicHolders);
  }

  private void scanRoot(URL descriptor, ClassLoader loader) throws IOException, URISyntaxException {
    if (descriptor.getProtocol().equals("jar")) {
      JarURLConnection connection = (JarURLConnection) descriptor.openConnection();
      connection.setUseCaches(false);
      try (JarFile jar = new JarFile(connection.getJarFileURL().getFile())) {
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
          JarEntry entry = entries.nextElement();
          if (entry.getName().endsWith(".class")) {
            try (InputStream in = jar.getInputStream(entry)) {
              note(entry.getName(), in.readAllBytes(), loader);
            }
          }
        }
      }
      return;
    }
    // A directory root: META-INF/plugin.xml lies two levels below it.
    Path root = Paths.get(descriptor.toURI()).getParent().getParent();
    try (Stream<Path> files = Files.walk(root)) {
      for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
        note(root.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file), loader);
      }
    }
  }

  private void note(String entry, byte[] bytes, ClassLoader loader) {
    String name = entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
    if (contains(bytes, TOPIC)) {
      topicHolders.add(name);
    }
    if (contains(bytes, SERVICE)) {
      try {
        Class<?> type = Class.forName(name, false, loader);
        if (type.isAnnotationPresent(Service.class)) {
          lightServices.add(type);
        }
      }
      catch (ClassNotFoundException | LinkageError unloadable) {
        // A class that cannot be loaded cannot be a service either.
      }
    }
  }

  private static boolean contains(byte[] bytes, byte[] part) {
    outer:
    for (int i = 0; i <= bytes.length - part.length; i++) {
      for (int j = 0; j < part.length; j++) {
        if (bytes[i + j] != part[j]) {
          continue outer;
        }
      }
      return true;
    }
    return false;
  }
}
