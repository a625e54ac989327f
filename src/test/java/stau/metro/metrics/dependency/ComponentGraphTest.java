/*
 * Checks the condensation that the dependency metrics rest on: cycles become one component,
 * level orders count up from the leaves, and reachable counts include the other cycle members.
 */
package stau.metro.metrics.dependency;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ComponentGraphTest {

  // a -> b, b <-> c, c -> d
  private final Map<String, Set<String>> edges = Map.of(
      "a", Set.of("b"), "b", Set.of("c"), "c", Set.of("b", "d"), "d", Set.of());

  @Test
  void cycleIsOneComponentAndLevelsCountFromTheLeaves() {
    var graph = new ComponentGraph<String>(edges::get);

    var cycle = graph.component("b");
    assertEquals(Set.of("b", "c"), cycle.members());
    assertEquals(2, cycle.levelOrder());
    assertEquals(3, cycle.adjustedLevelOrder());
    var top = graph.component("a");
    assertEquals(3, top.levelOrder());
    assertEquals(4, top.adjustedLevelOrder());
    assertEquals(1, graph.component("d").levelOrder());
  }

  @Test
  void reachableCountsIncludeCycleMembersButNotTheElement() {
    var graph = new ComponentGraph<String>(edges::get);

    assertEquals(2, graph.reachableCount("b"));
    assertEquals(3, graph.reachableCount("a"));
    assertEquals(0, graph.reachableCount("d"));
  }
}
