/*
 * Checks the TODO counts of the shop sample: Shape.java holds two TODO comments, one on a field
 * and one after code in describe(); no other file holds any.
 */
package stau.metro.metrics.psi;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static stau.metro.MeasuredShop.value;

class TodoItemsTest {

  @Test
  void todoCommentsCountWhereTheyStand() {
    assertEquals(2, value("class.todo-comments", "shop.Shape"));
    assertEquals(1, value("method.todo-comments", "shop.Shape.describe()"));
    assertEquals(0, value("method.todo-comments", "shop.Shape.area()"));
    assertEquals(0, value("class.todo-comments", "shop.Circle"));
    assertEquals(2, value("package.todo-comments", "shop"));
    assertEquals(0, value("package.todo-comments", "shop.util"));
    assertEquals(2, value("project.todo-comments", "project"));
    assertEquals(2, value("filetype.todo-comments", "JAVA"));
  }
}
