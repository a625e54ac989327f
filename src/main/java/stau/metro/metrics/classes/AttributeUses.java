/*
 * Records, per method index, which attribute indices the method touches and which sibling methods
 * it calls, then derives Tight and Loose Class Cohesion and Henderson-Sellers lack of cohesion.
 * Callers fill the table through visible, access and call before asking for a metric. Every metric
 * reads used(), a cached per-method set of attributes reached directly or through any call chain;
 * access and call discard that cache.
 */
package stau.metro.metrics.classes;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.Deque;

import org.jetbrains.annotations.NotNull;

import stau.metro.core.Measurement;

/**
 * Keeps track of attribute use and method invocations on per-method basis.
 * <p>
 * Allows for calculation of several attribute based cohesion metrics.
 */
public final class AttributeUses {
  private final int attributes;
  private final boolean[] visible;
  /**
   * accessed[m] holds the attribute indices method m touches directly; calls[m] holds the method
   * indices it invokes.
   */
  private final BitSet[] accessed;
  private final BitSet[] calls;
  private BitSet[] used;

  /**
   * @param methods    number of methods in the class.
   * @param attributes number of attributes in the class.
   */
  public AttributeUses(int methods, int attributes) {
    this.attributes = attributes;

    visible = new boolean[methods];
    accessed = new BitSet[methods];
    calls = new BitSet[methods];

    for (int i = 0; i < methods; ++i) {
      accessed[i] = new BitSet(attributes);
      calls[i] = new BitSet(methods);
    }
  }

  /**
   * Marks the method visible to use in metrics calculation.
   *
   * @param method index of a visible method.
   */
  public void visible(int method) {
    visible[method] = true;
  }

  /**
   * Notifies that method <code>method</code> uses attribute <code>attribute</code>.
   *
   * @param method    index of the method.
   * @param attribute index of one of its attributes.
   */
  public void access(int method, int attribute) {
    accessed[method].set(attribute);
    used = null;
  }

  /**
   * Notifies that method <code>method</code> calls method <code>callee</code> (also in the same class).
   *
   * @param method index of an invoker method.
   * @param callee index of an invokee method.
   */
  public void call(int method, int callee) {
    calls[method].set(callee);
    used = null;
  }

  /**
   * Calculates Tight Class Cohesion.
   * <p>
   * Assigns ratio of direct connections between visible methods to the number of visible method pairs.
   *
   * @param out output appender.
   */
  public void tightClassCohesion(@NotNull Measurement out) {
    final int[] methods = visibleMethods();
    // With fewer than two visible methods there is no pair to divide by, and with no attributes
    // nothing can be shared, so nothing is written.
    if (methods.length < 2 || attributes == 0) {
      return;
    }

    long connected = 0;
    for (int i = 0; i < methods.length; ++i) {
      for (int j = i + 1; j < methods.length; ++j) {
        if (shareAttribute(methods[i], methods[j])) {
          connected += 1;
        }
      }
    }

    // Example: three visible methods where only the first two share an attribute give one
    // connected pair out of three, a ratio of 1/3.
    out.ratio(connected, pairs(methods.length));
  }

  /**
   * Calculates Loose Class Cohesion.
   * <p>
   * Assigns ratio of connected visible method pairs to the number of visible method pairs.
   *
   * @param out output appender.
   */
  public void looseClassCohesion(@NotNull Measurement out) {
    final int[] methods = visibleMethods();
    if (methods.length < 2 || attributes == 0) {
      return;
    }

    // Union-find forest over positions in the methods array, not over method indices; each
    // position starts as its own root.
    final int[] parent = new int[methods.length];
    for (int i = 0; i < parent.length; ++i) {
      parent[i] = i;
    }

    for (int i = 0; i < methods.length; ++i) {
      for (int j = i + 1; j < methods.length; ++j) {
        if (shareAttribute(methods[i], methods[j])) {
          parent[find(parent, i)] = find(parent, j);
        }
      }
    }

    final int[] sizes = new int[methods.length];
    for (int i = 0; i < methods.length; ++i) {
      sizes[find(parent, i)]++;
    }

    // Every pair inside one component counts as connected: four visible methods in components of
    // sizes 3 and 1 give 3 + 0 = 3 of 6 pairs, a ratio of 1/2.
    long connected = 0;
    for (int size : sizes) {
      connected += pairs(size);
    }

    out.ratio(connected, pairs(methods.length));
  }

  /**
   * Calculates Lack of Cohesion in Methods by Henderson-Sellers.
   *
   * @param out output appender.
   */
  public void lackOfCohesionHendersonSellers(@NotNull Measurement out) {
    // Unlike the pair metrics, this counts every method, private ones included, and sums
    // transitive uses over all of them.
    final int methods = visible.length;
    if (methods < 2 || attributes == 0) {
      return;
    }

    long uses = 0;
    for (BitSet attributesUsed : used()) {
      uses += attributesUsed.cardinality();
    }

    // mean is the average number of methods using each attribute; e.g. 3 methods, 2 attributes and
    // 4 uses give mean 2 and (3 - 2) / 2 = 0.5.
    final double mean = (double) uses / attributes;
    out.value((methods - mean) / (methods - 1));
  }

  private int[] visibleMethods() {
    int count = 0;
    for (boolean isVisible : visible) {
      if (isVisible) {
        ++count;
      }
    }

    int next = 0;
    final int[] methods = new int[count];
    for (int i = 0; i < visible.length; ++i) {
      if (visible[i]) {
        methods[next++] = i;
      }
    }

    return methods;
  }

  private boolean shareAttribute(int a, int b) {
    return used()[a].intersects(used()[b]);
  }

  private BitSet[] used() {
    if (null == used) {
      used = new BitSet[visible.length];

      // For each method, a depth-first walk over calls unions the accessed attributes of every
      // method reachable from it, itself included; reached stops any method from being expanded
      // twice, so call cycles terminate.
      for (int i = 0; i < visible.length; ++i) {
        final BitSet reached = new BitSet(visible.length);
        final Deque<Integer> pending = new ArrayDeque<>();

        reached.set(i);
        pending.push(i);

        final BitSet attributesUsed = new BitSet(attributes);
        while (!pending.isEmpty()) {
          final int method = pending.pop();
          attributesUsed.or(accessed[method]);

          for (int callee = calls[method].nextSetBit(0); callee >= 0; callee = calls[method].nextSetBit(callee + 1)) {
            if (!reached.get(callee)) {
              reached.set(callee);
              pending.push(callee);
            }
          }
        }

        used[i] = attributesUsed;
      }
    }

    return used;
  }

  /**
   * Unordered pair count n(n-1)/2, computed as long.
   */
  private static long pairs(long methods) {
    return methods * (methods - 1) / 2;
  }

  /**
   * Returns the root of i, halving the path as it goes by pointing each visited node at its
   * grandparent.
   */
  private static int find(int[] parent, int i) {
    while (parent[i] != i) {
      parent[i] = parent[parent[i]];
      i = parent[i];
    }

    return i;
  }
}
