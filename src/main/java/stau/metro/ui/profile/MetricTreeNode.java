/*
 * Tree node that keeps a mutable enabled flag on the node itself, beside its user object, set
 * initially from the constructor argument.
 */
package stau.metro.ui.profile;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Model node of the profile editor's metric tree, carrying an {@link #enabled} flag next to its
 * user object.
 */
final class MetricTreeNode extends DefaultMutableTreeNode {
    boolean enabled;

    MetricTreeNode(Object userObject, boolean enabled) {
        super(userObject);
        this.enabled = enabled;
    }
}
