/*
 * Keeps list items in an ArrayList and reports each change to listeners as one event: appends
 * report the added index range, and a bulk removal reports the whole former range as changed.
 */
package belvabex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.AbstractListModel;

/**
 * A list model over an ArrayList that adds and removes many items at once.
 */
public class FastListModel extends AbstractListModel {

    private ArrayList items = new ArrayList();

    public void addItem(Object item) {
        items.add(item);
        fireIntervalAdded(this, items.size() - 1, items.size() - 1);
    }

    public void addItems(Object[] more) {
        if (more.length == 0) {
            return;
        }
        int first = items.size();
        items.addAll(Arrays.asList(more));
        // When three items are added to a list of five, the event covers indexes 5 to 7.
        fireIntervalAdded(this, first, items.size() - 1);
    }

    /**
     * Removes every item of the array in one pass over the list.
     */
    public void removeItems(Object[] gone) {
        // One HashSet lookup per item makes removal a single linear pass instead of a search for
        // each removed item; every equal copy is removed, and duplicates in the array are
        // harmless.
        HashSet set = new HashSet(Arrays.asList(gone));
        ArrayList kept = new ArrayList(items.size());
        for (Object item : items) {
            if (!set.contains(item)) {
                kept.add(item);
            }
        }
        int oldSize = items.size();
        items = kept;
        if (oldSize > 0) {
            fireContentsChanged(this, 0, oldSize - 1);
        }
    }

    public Object getItem(int index) {
        return items.get(index);
    }

    public int getSize() {
        return items.size();
    }

    public Object getElementAt(int index) {
        return items.get(index);
    }
}
