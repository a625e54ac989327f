/*
 * Checks the profiles dialog end to end: a profile added in it, with a metric enabled in the tree
 * and a threshold typed in the editor, is saved by Apply and read back from the project's files
 * after the project is opened again.
 */
package stau.metro.ui.profile;

import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.ui.components.JBTextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import org.junit.jupiter.api.Test;

import standin.UserAnswers;
import stau.metro.SampleProjects;
import stau.metro.profile.MetricInstance;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.profile.Side;
import stau.metro.profile.ThresholdLevel;
import stau.metro.profile.ThresholdSetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetricsConfigurationDialogTest {

  @Test
  void aProfileAddedAndEditedInTheDialogIsSavedAndReadBack() {
    Project project = SampleProjects.open("shop");
    MetricsProfileRepository repository = MetricsProfileRepository.getInstance();
    MetricsProfile selected = repository.getSelectedProfile(null);
    Path directory = Path.of(Objects.requireNonNull(project.getBasePath()));
    String name;
    // The name dialog is answered with its suggestion.
    UserAnswers.setAnswer(dialog -> true);
    try {
      MetricsConfigurationDialog dialog = new MetricsConfigurationDialog(project, repository);
      dialog.clickBlankProfileInProject();
      MetricsProfile created = (MetricsProfile) dialog.profilesDropdown().getSelectedItem();
      name = created.getName();
      assertTrue(created.isProjectProfile());

      dialog.filterTree("OPavg");
      // A click on the check box of the metric's row, below its group.
      MetricTree tree = dialog.metricsTree();
      Rectangle row = tree.getRowBounds(1);
      tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
          row.x + 2, row.y + row.height / 2, 1, false, MouseEvent.BUTTON1));
      // The first cell of the editor is the warning above: "Custom", then the value.
      first(dialog.thresholdEditor(), ComboBox.class).setSelectedIndex(1);
      first(dialog.thresholdEditor(), JBTextField.class).setText("4.5");
      assertTrue(dialog.isApplyEnabled());
      dialog.clickApply();
      assertFalse(dialog.isApplyEnabled());
      dialog.close(DialogWrapper.OK_EXIT_CODE);
    } finally {
      UserAnswers.setAnswer(null);
      repository.setSelectedProfile(selected);
      SampleProjects.close(project);
    }

    Project reopened = Objects.requireNonNull(ProjectUtil.openOrImport(directory, null, true));
    try {
      MetricsProfile read = Arrays.stream(repository.getProfiles(reopened))
          .filter(profile -> profile.isProjectProfile() && profile.getName().equals(name))
          .findFirst().orElseThrow();
      MetricInstance opavg = read.getMetricInstances().stream()
          .filter(instance -> instance.getMetric().getId().equals("class.opavg")).findFirst().orElseThrow();
      assertTrue(opavg.isEnabled());
      assertEquals(new ThresholdSetting.Custom(4.5), opavg.getThreshold(Side.ABOVE, ThresholdLevel.WARNING));
      assertEquals(1, read.getMetricInstances().stream().filter(MetricInstance::isEnabled).count());
    } finally {
      SampleProjects.close(reopened);
    }
  }

  /** The first component of the type in the container, depth first. */
  private static <T> T first(Container container, Class<T> type) {
    for (Component child : container.getComponents()) {
      if (type.isInstance(child)) {
        return type.cast(child);
      }
      if (child instanceof Container inner) {
        T found = first(inner, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
