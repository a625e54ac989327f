/*
 * Stand-in part of the IDE host, for running the plug-in without the IDE: registers the <action>
 * and <group> elements of the plug-in descriptors with ActionManager at boot, as the IDE does.
 * An action or group is created from its class (a group without class is a DefaultActionGroup);
 * its template text and description come from the text/description attributes, else from the
 * plug-in's resource bundle (action.<id>.text / group.<id>.text and .description), else stay as
 * the class set them. Group children (actions, references, separators) are added in order and
 * <add-to-group> puts the action into a registered group (anchor "first" at the start, any other
 * anchor at the end). The platform's main-menu groups plug-ins add to are registered first. A
 * class that cannot be loaded or created is logged and left out.
 */
package standin;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.diagnostic.Logger;

import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Registers the declared actions and groups. */
public final class ActionRegistration {
  /** The platform's menu groups of the window's menu bar that plug-ins add to, with their texts. */
  public static final Map<String, String> MENU_GROUPS = Map.of("AnalyzeMenu", "_Analyze");
  private static final Logger LOG = Logger.getInstance(ActionRegistration.class);

  private ActionRegistration() {
  }

  /** Registers the platform's menu groups and every action and group the descriptors declare. */
  public static void registerAll(@NotNull List<PluginDescriptor> plugins, @NotNull ComponentManager application) {
    ActionManager manager = ActionManager.getInstance();
    MENU_GROUPS.forEach((id, text) -> {
      if (manager.getAction(id) == null) {
        manager.registerAction(id, new DefaultActionGroup(text, true));
      }
    });
    for (PluginDescriptor plugin : plugins) {
      ResourceBundle bundle = bundle(plugin.getResourceBundle());
      for (PluginDescriptor.Node node : plugin.getActions()) {
        register(node, null, bundle, application);
      }
    }
  }

  private static void register(@NotNull PluginDescriptor.Node node, @Nullable DefaultActionGroup parent,
                               @Nullable ResourceBundle bundle, @NotNull ComponentManager application) {
    ActionManager manager = ActionManager.getInstance();
    String id = node.attribute("id");
    AnAction action;
    switch (node.tag()) {
      case "action" -> action = create(node.attribute("class"), application);
      case "group" -> action = node.attribute("class") == null ? new DefaultActionGroup() : create(node.attribute("class"), application);
      case "reference" -> action = manager.getAction(node.attribute("ref") != null ? node.attribute("ref") : String.valueOf(id));
      case "separator" -> {
        if (parent != null) {
          parent.addSeparator(node.attribute("text"));
        }
        return;
      }
      default -> {
        return;
      }
    }
    if (action == null) {
      return;
    }
    if (!"reference".equals(node.tag()) && id != null) {
      setTexts(action.getTemplatePresentation(), node, node.tag() + "." + id, bundle);
      manager.registerAction(id, action);
    }
    if (action instanceof ActionGroup group && node.attribute("popup") != null) {
      group.setPopup(Boolean.parseBoolean(node.attribute("popup")));
    }
    if (action instanceof DefaultActionGroup group && "group".equals(node.tag())) {
      for (PluginDescriptor.Node child : node.children()) {
        register(child, group, bundle, application);
      }
    }
    if (parent != null) {
      parent.add(action);
    }
    for (PluginDescriptor.Node place : node.children("add-to-group")) {
      if (manager.getAction(String.valueOf(place.attribute("group-id"))) instanceof DefaultActionGroup target) {
        if ("first".equals(place.attribute("anchor"))) {
          AnAction[] rest = target.getChildren(null);
          for (AnAction child : rest) {
            target.remove(child);
          }
          target.add(action);
          target.addAll(List.of(rest));
        } else {
          target.add(action);
        }
      } else {
        LOG.warn("No group " + place.attribute("group-id") + " to add " + id + " to");
      }
    }
  }

  private static void setTexts(@NotNull Presentation presentation, @NotNull PluginDescriptor.Node node,
                               @NotNull String key, @Nullable ResourceBundle bundle) {
    String text = node.attribute("text") != null ? node.attribute("text") : message(bundle, key + ".text");
    if (text != null) {
      presentation.setText(text);
    }
    String description = node.attribute("description") != null ? node.attribute("description")
        : message(bundle, key + ".description");
    if (description != null) {
      presentation.setDescription(description);
    }
  }

  private static @Nullable AnAction create(@Nullable String className, @NotNull ComponentManager application) {
    return Registrar.tryCreate(className, application) instanceof AnAction action ? action : null;
  }

  private static @Nullable ResourceBundle bundle(@Nullable String name) {
    try {
      return name == null ? null : ResourceBundle.getBundle(name);
    } catch (MissingResourceException e) {
      LOG.warn("No resource bundle " + name, e);
      return null;
    }
  }

  private static @Nullable String message(@Nullable ResourceBundle bundle, @NotNull String key) {
    return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : null;
  }
}
