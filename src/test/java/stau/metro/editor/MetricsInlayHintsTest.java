/*
 * Checks the editor's metric hints as the IDE collects them from the provider plugin.xml registers:
 * the enabled options give their values above the class and its methods, and with "only beyond
 * thresholds" only the values crossing a limit of the selected profile are shown.
 */
package stau.metro.editor;

import com.intellij.codeInsight.hints.declarative.InlayHintsProvider;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.InlayHints;
import standin.InlayOptions;
import standin.PluginDescriptor;
import stau.metro.SampleProjects;
import stau.metro.profile.MetricsProfile;
import stau.metro.profile.MetricsProfileRepository;
import stau.metro.profile.Side;
import stau.metro.profile.ThresholdLevel;
import stau.metro.profile.ThresholdSetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Each test starts by calling choose, which sets all seven options, so the hints a test sees do
 * not depend on which test ran before it; the project, file and provider are shared and built
 * once.
 */
class MetricsInlayHintsTest {

  private static Project project;
  private static PsiFile file;
  private static InlayHintsProvider provider;

  @BeforeAll
  static void open() throws ReflectiveOperationException {
    project = SampleProjects.open("hints");
    Path path = Path.of(project.getBasePath(), "src/main/java/h/Counter.java");
    // PSI reads run inside a read action, and the file is looked up through the local file system
    // from the sample project's base path.
    file = ReadAction.compute(() -> PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(path)));
    // The extensions come from the first plugin the host lists; the assertion fixes exactly two
    // registrations, Java first and then Kotlin, and the Java one is the one built below.
    List<PluginDescriptor.Node> registered = Host.getPlugins().getFirst().getExtensions("com.intellij.codeInsight.declarativeInlayProvider");
    assertEquals(List.of("JAVA", "kotlin"), registered.stream().map(node -> node.attribute("language")).toList());
    // The provider is built by reflection from the class name that plugin.xml gives, so the test
    // runs the registered implementation; that class needs a public no-argument constructor.
    provider = (InlayHintsProvider) Class.forName(registered.getFirst().attribute("implementationClass")).getConstructor().newInstance();
  }

  @AfterAll
  static void close() {
    SampleProjects.close(project);
  }

  @Test
  void enabledOptionsGiveTheirValuesAboveClassAndMethods() {
    // Each expected string has the form hints() builds: "int@30 CC 3" is a hint at offset 30,
    // where the source word is int, giving a cyclomatic complexity of 3.
    choose("method.cc", "class.wmc");
    assertEquals(List.of("class@12 WMC 4", "int@30 CC 3", "void@165 CC 1"), hints());
  }

  @Test
  void onlyValuesBeyondTheSelectedProfilesThresholdsAreShown() throws Exception {
    MetricsProfileRepository repository = MetricsProfileRepository.getInstance();
    MetricsProfile selected = repository.getSelectedProfile(project);
    // The copy of the selected profile gets a warning above 2 for method.cc; it is then persisted
    // and selected, so the int method's CC of 3 crosses the limit and the void method's CC of 1
    // does not.
    MetricsProfile strict = repository.duplicateProfile(selected, "Strict", project);
    strict.getMetricInstance("method.cc").setThreshold(Side.ABOVE, ThresholdLevel.WARNING, new ThresholdSetting.Custom(2));
    MetricsProfileRepository.persistProfile(strict);
    repository.setSelectedProfile(strict);
    try {
      choose("method.cc", "method.cognitive-complexity", "class.wmc", "only-beyond-thresholds");
      // Although four options are enabled, only the one crossed limit remains, with the limit
      // appended to the hint's text.
      assertEquals(List.of("int@30 CC 3 (warning > 2)"), hints());
    } finally {
      // The previously selected profile is restored even when the assertion fails, so later tests
      // measure under it.
      repository.setSelectedProfile(selected);
    }
  }

  /** Enables the options named, among the seven plugin.xml registers, and disables the others. */
  private static void choose(String... enabled) {
    List<String> options = InlayOptions.optionIds();
    // The count check fails if the set of registered options changes, and it prints the ids, so
    // choose cannot leave a new option in whatever state it already had.
    assertEquals(7, options.size(), options.toString());
    // Options that are not named are disabled explicitly rather than left as they were.
    options.forEach(option -> InlayOptions.setEnabled(option, List.of(enabled).contains(option)));
  }

  /** Each hint as the word at its offset, the offset and its text. */
  private static List<String> hints() {
    // The text is read once, and every hint offset indexes into it.
    String text = ReadAction.compute(file::getText);
    // The substring starting at each offset is split on non-word characters, and its first token
    // is the word; for "int count()" this gives "int", and an offset on a non-word character gives
    // an empty word.
    return InlayHints.collect(provider, file, new Editor() {}).stream()
        .map(hint -> text.substring(hint.offset()).split("\\W")[0] + "@" + hint.offset() + " " + hint.text())
        .toList();
  }
}
