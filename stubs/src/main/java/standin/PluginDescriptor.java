/*
 * The stand-in host's model of a plug-in descriptor, for running the plug-in without the IDE: it
 * reads META-INF/plugin.xml and the optional config files its <depends> name, and keeps every
 * element in a plain tree (Node) next to the parts the host registers itself: extension points,
 * extensions by qualified extension point name, listeners and actions.
 */
package standin;

import com.intellij.openapi.util.JDOMUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One plug-in's descriptor with its optional config files merged in.
 */
public final class PluginDescriptor {
  /** Where descriptors are found on the classpath. */
  public static final String PATH = "META-INF/plugin.xml";

  private final URL source;
  private final Node root;
  private final List<ExtensionPointDeclaration> extensionPoints = new ArrayList<>();
  private final List<Extension> extensions = new ArrayList<>();
  private final List<Listener> listeners = new ArrayList<>();
  private final List<Node> actions = new ArrayList<>();

  private PluginDescriptor(@NotNull URL source, @NotNull Node root) {
    this.source = source;
    this.root = root;
  }

  /**
   * Reads every plug-in descriptor the class loader finds.
   */
  public static @NotNull List<PluginDescriptor> loadAll(@NotNull ClassLoader loader) {
    List<PluginDescriptor> descriptors = new ArrayList<>();
    try {
      Enumeration<URL> urls = loader.getResources(PATH);
      while (urls.hasMoreElements()) {
        descriptors.add(load(urls.nextElement()));
      }
    }
    catch (IOException e) {
      throw new IllegalStateException("Cannot read the plug-in descriptors", e);
    }
    return descriptors;
  }

  /**
   * Reads the descriptor at the URL and the optional config files of its dependencies, which lie
   * beside it.
   */
  public static @NotNull PluginDescriptor load(@NotNull URL url) {
    PluginDescriptor descriptor = new PluginDescriptor(url, read(url));
    descriptor.collect(descriptor.root);
    for (Node depends : descriptor.root.children("depends")) {
      String configFile = depends.attribute("config-file");
      if (configFile != null) {
        try {
          descriptor.collect(read(resolve(url, configFile)));
        }
        catch (IOException e) {
          throw new IllegalStateException("Cannot read " + configFile + " beside " + url, e);
        }
      }
    }
    return descriptor;
  }

  @SuppressWarnings("deprecation")
  private static URL resolve(URL descriptor, String sibling) throws IOException {
    // URI.resolve cannot resolve inside a jar: URL, the URL constructor can.
    return new URL(descriptor, sibling);
  }

  private static Node read(URL url) {
    try {
      return Node.of(JDOMUtil.load(url.openStream()));
    }
    catch (IOException | JDOMException e) {
      throw new IllegalStateException("Cannot read the plug-in descriptor " + url, e);
    }
  }

  /**
   * Takes the extension points, extensions, listeners and actions of one file.
   */
  private void collect(Node file) {
    String pluginId = getId();
    for (Node points : file.children("extensionPoints")) {
      for (Node point : points.children("extensionPoint")) {
        String qualified = point.attribute("qualifiedName");
        if (qualified == null) {
          qualified = pluginId + "." + point.attribute("name");
        }
        extensionPoints.add(new ExtensionPointDeclaration(qualified, point.attribute("interface"),
            point.attribute("beanClass"), "IDEA_PROJECT".equals(point.attribute("area"))));
      }
    }
    for (Node group : file.children("extensions")) {
      String namespace = group.attribute("defaultExtensionNs");
      if (namespace == null) {
        namespace = group.attribute("xmlns");
      }
      for (Node extension : group.children()) {
        String name = namespace == null ? extension.tag() : namespace + "." + extension.tag();
        extensions.add(new Extension(name, extension));
      }
    }
    collectListeners(file, "applicationListeners", false);
    collectListeners(file, "projectListeners", true);
    for (Node group : file.children("actions")) {
      actions.addAll(group.children());
    }
  }

  private void collectListeners(Node file, String tag, boolean project) {
    for (Node group : file.children(tag)) {
      for (Node listener : group.children("listener")) {
        listeners.add(new Listener(listener.attribute("class"), listener.attribute("topic"), project));
      }
    }
  }

  /** Where the descriptor was read from. */
  public @NotNull URL getSource() {
    return source;
  }

  public @Nullable String getId() {
    Node id = root.child("id");
    return id == null ? root.childText("name") : id.text();
  }

  /** The plug-in's message bundle, as {@code <resource-bundle>} names it. */
  public @Nullable String getResourceBundle() {
    return root.childText("resource-bundle");
  }

  public @NotNull List<ExtensionPointDeclaration> getExtensionPoints() {
    return Collections.unmodifiableList(extensionPoints);
  }

  /** Every extension of every file, in file order. */
  public @NotNull List<Extension> getExtensions() {
    return Collections.unmodifiableList(extensions);
  }

  /** The extension elements for one qualified extension point name, e.g. "com.intellij.toolWindow". */
  public @NotNull List<Node> getExtensions(@NotNull String qualifiedName) {
    return extensions.stream().filter(e -> e.qualifiedName().equals(qualifiedName)).map(Extension::element).toList();
  }

  public @NotNull List<Listener> getListeners() {
    return Collections.unmodifiableList(listeners);
  }

  /** The elements inside {@code <actions>}: action, group, reference and others, in file order. */
  public @NotNull List<Node> getActions() {
    return Collections.unmodifiableList(actions);
  }

  @Override
  public String toString() {
    return getId() + " (" + source + ")";
  }

  /**
   * A declared extension point with its qualified name, its interface or bean class, and whether
   * it belongs to projects.
   */
  public record ExtensionPointDeclaration(@NotNull String qualifiedName, @Nullable String interfaceName,
      @Nullable String beanClass, boolean projectLevel) {
  }

  /**
   * An extension element under the qualified name of its extension point.
   */
  public record Extension(@NotNull String qualifiedName, @NotNull Node element) {
  }

  /**
   * An application or project listener: the listener class and the listener interface it hears.
   */
  public record Listener(@NotNull String className, @NotNull String topic, boolean projectLevel) {
  }

  /**
   * An element of a descriptor file: tag, attributes in file order, trimmed text and child elements.
   */
  public record Node(@NotNull String tag, @NotNull Map<String, String> attributes, @NotNull String text,
      @NotNull List<Node> children) {

    static Node of(Element element) {
      Map<String, String> attributes = new LinkedHashMap<>();
      for (Attribute attribute : element.getAttributes()) {
        attributes.put(attribute.getName(), attribute.getValue());
      }
      List<Node> children = new ArrayList<>();
      for (Element child : element.getChildren()) {
        children.add(of(child));
      }
      return new Node(element.getName(), Collections.unmodifiableMap(attributes), element.getTextTrim(),
          Collections.unmodifiableList(children));
    }

    public @Nullable String attribute(@NotNull String name) {
      return attributes.get(name);
    }

    /** The child elements with the tag. */
    public @NotNull List<Node> children(@NotNull String childTag) {
      return children.stream().filter(child -> child.tag.equals(childTag)).toList();
    }

    /** The first child element with the tag, or null. */
    public @Nullable Node child(@NotNull String childTag) {
      for (Node child : children) {
        if (child.tag.equals(childTag)) {
          return child;
        }
      }
      return null;
    }

    /** The text of the first child element with the tag, or null. */
    public @Nullable String childText(@NotNull String childTag) {
      Node child = child(childTag);
      return child == null ? null : child.text;
    }
  }
}
