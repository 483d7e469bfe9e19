/*
 * Puts nodes whose user object is a String before all other nodes, then orders by toString
 * ignoring case. Both arguments must be DefaultMutableTreeNodes.
 */
package belvabex;

import java.util.Comparator;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Folder (String) nodes before image nodes, each by name.
 */
final class TreeNodeComparator implements Comparator {

    public int compare(Object a, Object b) {
        Object ua = ((DefaultMutableTreeNode) a).getUserObject();
        Object ub = ((DefaultMutableTreeNode) b).getUserObject();
        boolean fa = ua instanceof String;
        boolean fb = ub instanceof String;
        if (fa != fb) {
            return fa ? -1 : 1;
        }
        return ua.toString().compareToIgnoreCase(ub.toString());
    }
}
