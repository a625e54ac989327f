/*
 * Counts the strictly positive entries of an array, skipping zeros and negatives.
 */
package h;

class Counter {
  int count(int[] values) {
    int n = 0;
    for (int v : values) {
      if (v > 0) {
        n++;
      }
    }
    return n;
  }

  void reset() {
  }
}
