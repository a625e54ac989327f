/*
 * Checks the settings page: a language and a history limit chosen on it and applied are written
 * by the host's state store and read back from the file it wrote.
 */
package stau.metro.settings;

import com.intellij.ui.JBIntSpinner;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.StateSerializer;
import stau.metro.i18n.PluginLanguage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StauMetroConfigurableTest {

  @Test
  void aSettingChangedOnThePageIsStoredAndReadBack() throws Exception {
    Host.boot();
    // The language and history limit in force are kept so that the finally block can put them
    // back.
    StauMetroConfig config = StauMetroConfig.getInstance();
    PluginLanguage language = config.getLanguage();
    int limit = config.getHistoryLimit();
    StauMetroConfigurable page = new StauMetroConfigurable();
    try {
      // The form is built first, and reset() then loads the stored settings into it before
      // anything is changed.
      Container form = page.createComponent();
      page.reset();
      page.selectLanguage(PluginLanguage.ES);
      // The chosen limit always differs from the current one, 8 when it is 7 and 7 otherwise, so
      // isModified() is true and the read-back value cannot be a leftover.
      spinner(form).setNumber(limit == 7 ? 8 : 7);
      assertTrue(page.isModified());
      page.apply();
      // save() makes the state store write its file, which is parsed below.
      Host.getStateStore().save();

      Path file = Host.getStateStore().getDirectory().resolve("stau-metro.xml");
      // The component element named StauMetro is picked out of the file's root; orElseThrow fails
      // if the store wrote none.
      Element stored = new SAXBuilder().build(file.toFile()).getRootElement().getChildren("component").stream()
          .filter(component -> "StauMetro".equals(component.getAttributeValue("name"))).findFirst().orElseThrow();
      StauMetroConfig read = config.getState();
      // Both settings are set to other values before deserializing, so the asserted values can
      // only come from the stored element.
      read.setLanguage(PluginLanguage.AUTO);
      read.setHistoryLimit(1);
      StateSerializer.read(stored, read);
      assertEquals(PluginLanguage.ES, read.getLanguage());
      assertEquals(limit == 7 ? 8 : 7, read.getHistoryLimit());
    } finally {
      // The finally block restores the original language and limit and saves again, so later tests
      // see the settings as they were.
      page.disposeUIResources();
      config.setLanguage(language);
      config.setHistoryLimit(limit);
      Host.getStateStore().save();
    }
  }

  /**
   * Depth-first search that returns the first JBIntSpinner found in the component tree, or null if
   * there is none; a null from a subtree fails the instanceof pattern, so the search goes on.
   */
  private static JBIntSpinner spinner(Container container) {
    for (Component child : container.getComponents()) {
      if (child instanceof JBIntSpinner spinner) {
        return spinner;
      }
      if (child instanceof Container inner && spinner(inner) instanceof JBIntSpinner found) {
        return found;
      }
    }
    return null;
  }
}
