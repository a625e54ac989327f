/*
 * The base of the project's Java visitors: the platform's walking visitor, which reaches every
 * element of the tree it is started on without recursing on the call stack. An override that
 * calls super goes on into the element's children, one that does not prunes them, and
 * elementFinished follows each element once its subtree is done.
 */
package stau.metro.metrics.psi;

import com.intellij.psi.JavaRecursiveElementWalkingVisitor;

/**
 * A Java element visitor that walks the whole subtree it is started on: lambdas, local and
 * anonymous classes included. Type parameters and anonymous classes arrive at
 * {@code visitClass}, as the platform sends them there.
 */
public abstract class JavaWalkingVisitor extends JavaRecursiveElementWalkingVisitor {
}
