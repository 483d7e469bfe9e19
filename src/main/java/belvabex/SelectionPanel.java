/*
 * Lets the user move string items between an available list on the left and a selected list on the
 * right, both backed by FastListModel. The arrow buttons are wired in initComponents;
 * rightButtonActionPerformed and leftButtonActionPerformed pass the shift state to moveItems,
 * which takes items out of one model, adds them to the other and fires an "sc" property change to
 * listeners registered by name on this panel. The limit caps the selected list on right moves
 * only. Set the available items before adding or CSV-loading selections, because setAvailableItems
 * replaces the whole available model.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * List selection panel
 */
public class SelectionPanel extends JPanel {

   // PropertyChangeListener mgmt
   private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
   
   /**
    * Largest number of items the selected list may hold; Integer.MAX_VALUE means no cap. Only
    * rightButtonActionPerformed and the shift path of moveItems check it, not addSelectedItems or
    * setSelectedFromCsv.
    */
   int limit = Integer.MAX_VALUE;
   
   // when set, shift-click moves the explicit items as a whole
   private boolean explicitHack;
   
   /**
    * initComponents must run first because it creates the lists that get the mouse listeners and
    * models; every later method casts getModel() to FastListModel, so both lists need one from the
    * start.
    */
   public SelectionPanel() {
      initComponents();
      availList.addMouseListener(new AvailListMouseListener(this));
      selList.addMouseListener(new SelListMouseListener(this));
      FastListModel listModel = new FastListModel();
      selList.setModel(listModel);
      // A second instance, so the two lists never share a model.
      listModel = new FastListModel();
      availList.setModel(listModel);
   }
   
   /**
    * The new model is not filtered against the selected list, so an item that is already selected
    * also shows as available.
    */
   public final void setAvailableItems(List<String> items) {
      FastListModel listModel = new FastListModel();
      for(String item : items) {
         listModel.addItem(item);
      }
      availList.setModel(listModel);
   }
   
   /**
    * Add to selection
    */
   public final void addSelectedItems(List<String> items) {
      // The same array goes to both models, so the items leave the available list and join the
      // selected list; no limit check and no change event.
      String[] itemArray = items.toArray(new String[0]);
      ((FastListModel)availList.getModel()).removeItems(itemArray);
      ((FastListModel)selList.getModel()).addItems(itemArray);
   }
   
   public final void setLimit(int limit) {
      this.limit = limit;
   }
   
   /**
    * Each call flips the flag, so two calls restore the previous state.
    */
   public final void toggleExplicitHack() {
      explicitHack = !explicitHack;
   }

   /**
    * Null leaves both lists as they are. Otherwise the pieces that FileUtil.split cuts at commas
    * move from available to selected, with no limit check and no "sc" event.
    */
   public final void setSelectedFromCsv(String csvString) {
      if(csvString != null) {
         String[] items = FileUtil.split(csvString, ',');
         FastListModel listModel = (FastListModel)availList.getModel();
         listModel.removeItems(items);
         listModel = (FastListModel)selList.getModel();
         listModel.addItems(items);
      }
   }

   // Move from one list to the other
   final void moveItems(JList fromList, JList toList, boolean right, boolean shiftDown) {
      // right is true when moving into the selected list. The items come from one of three
      // sources: the explicit items (shift right), the non-explicit selected items (shift left),
      // or the rows highlighted in fromList.
      FastListModel fromModel = (FastListModel) fromList.getModel();
      FastListModel toModel = (FastListModel) toList.getModel();
      String[] items;
      // Without explicitHack, shift is ignored and the highlighted rows are moved.
      if(shiftDown && explicitHack) {
         // shift-click moves the explicit items as a whole
         ArrayList<String> explicitItems = BelvaBex.getExplicitItems();
         if(right) {
            // remove already selected items
            for(int i = 0; i < toModel.getSize(); i++) {
               String item = (String)toModel.getItem(i);
               if(explicitItems.contains(item)) {
                  // remove(Object) drops only the first equal element. If "x" appears twice in
                  // explicitItems and is already selected once, one "x" stays and is moved again.
                  explicitItems.remove(item); // removing single instances only
               }
            }
            // determine valid 'explicit' items
            Iterator<String> iter = explicitItems.iterator();
            // Drops explicit items that BelvaBex.isExplicitAllowed rejects.
            while(iter.hasNext()) {
               String item = iter.next();
               if(!BelvaBex.isExplicitAllowed(item)) {
                  // Removal has to go through the iterator; removing through the list while
                  // iterating would throw ConcurrentModificationException.
                  iter.remove();
               }
            }
            items = explicitItems.toArray(new String[explicitItems.size()]);
            // With limit 5, 3 items already selected and 3 explicit items left, 6 > 5, so a dialog
            // is shown and nothing moves. This check counts the explicit items, not the
            // highlighted rows.
            if(toModel.getSize() + items.length > limit) {
               JOptionPane.showMessageDialog(this, "Only " + limit + " selections allowed.");
               return;
            }
         } else { // move back the items that are not explicit
            // Moving left: every selected item that is not explicit goes back, whichever rows are
            // highlighted.
            ArrayList<String> newList = new ArrayList<String>();
            for(int i = 0; i < fromModel.getSize(); i++) {
               String item = (String)fromModel.getItem(i);
               if(!explicitItems.contains(item)) {
                  newList.add(item);
               }
            }
            items = newList.toArray(new String[newList.size()]);
         }
      } else {
         Object[] selectedValues = fromList.getSelectedValues();
         items = new String[selectedValues.length];
         // arraycopy into a String[] throws ArrayStoreException if a list value is not a String.
         System.arraycopy(selectedValues, 0, items, 0, selectedValues.length);
      }
      // An empty array changes nothing and fires no event.
      if(items.length > 0) {
         fromList.getSelectionModel().clearSelection();
         fromModel.removeItems(items);
         toModel.addItems(items);
         toList.getSelectionModel().setSelectionInterval(0, items.length);
         toList.getSelectionModel().clearSelection();
         // With both values null, PropertyChangeSupport always delivers the event; it skips only
         // non-null equal values. Listeners must register under the name "sc".
         changeSupport.firePropertyChange("sc", null, null);
      }
   }
   
   /**
    * Get CSV string
    */
   public final String getSelectionString() {
      // Joins the selected items with commas and no trailing comma: a, b, c give "a,b,c", and an
      // empty list gives "". Commas inside items are not escaped, so setSelectedFromCsv would
      // split such an item into two.
      int i = 0;
      StringBuilder builder = new StringBuilder();
       FastListModel listModel = (FastListModel)selList.getModel();
       for(i = 0; i < listModel.getSize(); i++) {
           builder.append(listModel.getItem(i));
           if(i < listModel.getSize() - 1)
              builder.append(",");
       }
       return builder.toString();
   }
   
   /**
    * toList builds a new list each call, so changing the result does not change the panel.
    */
   public final ArrayList<String> getSelectedItems() {
      return toList((FastListModel)selList.getModel());
   }

   public final ArrayList<String> getAvailableItems() {
      return toList((FastListModel)availList.getModel());
   }
   
   /**
    * Raw list; the public getters hand back whatever getItem returns as ArrayList<String> through
    * an unchecked conversion.
    */
   private static ArrayList toList(FastListModel listModel) {
      ArrayList list = new ArrayList();
      for(int i = 0; i < listModel.getSize(); i++) {
         list.add(listModel.getItem(i));
      }
      return list;
   }

   /**
    * Named listeners go to this panel's own changeSupport. They receive the "sc" events, not the
    * bound-property events the component fires through its superclass.
    */
   @Override
   public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
      changeSupport.addPropertyChangeListener(propertyName, listener);
   }
   
   /**
    * Must be used to remove listeners added by name above, because the superclass keeps a separate
    * listener list.
    */
   public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
      changeSupport.removePropertyChangeListener(propertyName, listener);
   }

   /**
    * Counts the highlighted available rows: with limit 3, 2 selected and 2 highlighted, 4 > 3, so
    * a dialog is shown and nothing moves. On a shift move the count still uses the highlighted
    * rows, and moveItems checks again.
    */
   void rightButtonActionPerformed(ActionEvent evt) {
      if(selList.getModel().getSize() + availList.getSelectedIndices().length > limit) {
         JOptionPane.showMessageDialog(this, "Only " + limit + " selections allowed.");
         return;
      }
      moveItems(availList, selList, true, (evt.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK);
   }

   /**
    * No limit check, because moving left only shrinks the selected list.
    */
   void leftButtonActionPerformed(ActionEvent evt) {
      moveItems(selList, availList, false, (evt.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK);
   }
   
   /**
    * This method is called from within the constructor to initialize the form.
    */
   private void initComponents() {
      // Three columns: the available list at x 0 spanning two rows, the buttons stacked at x 1,
      // the selected list at x 2 spanning two rows.
      java.awt.GridBagConstraints gridBagConstraints;

      jScrollPane1 = new javax.swing.JScrollPane();
      availList = new javax.swing.JList();
      rightButton = new javax.swing.JButton();
      leftButton = new javax.swing.JButton();
      jScrollPane2 = new javax.swing.JScrollPane();
      selList = new javax.swing.JList();

      setLayout(new java.awt.GridBagLayout());

      jScrollPane1.setMinimumSize(new java.awt.Dimension(200, 160));
      jScrollPane1.setPreferredSize(new java.awt.Dimension(200, 160));

      jScrollPane1.setViewportView(availList);

      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.gridheight = 2;
      gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
      // Both scroll panes have weightx 1.0, so they split extra width evenly while the button
      // column keeps its width.
      gridBagConstraints.weightx = 1.0;
      add(jScrollPane1, gridBagConstraints);

      rightButton.setText(">");
      rightButton.addActionListener(new MoveRightListener(this));
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 0;
      // Anchoring the right button south in the top row and the left button north in the bottom
      // row, each row with weighty 1.0, keeps the pair together at the vertical middle.
      gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
      gridBagConstraints.weighty = 1.0;
      gridBagConstraints.insets = new java.awt.Insets(0, 5, 5, 5);
      add(rightButton, gridBagConstraints);

      leftButton.setText("<");
      leftButton.addActionListener(new MoveLeftListener(this));
      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 1;
      gridBagConstraints.gridy = 1;
      gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
      gridBagConstraints.weighty = 1.0;
      gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
      add(leftButton, gridBagConstraints);

      jScrollPane2.setMinimumSize(new java.awt.Dimension(200, 160));
      jScrollPane2.setPreferredSize(new java.awt.Dimension(200, 160));

      jScrollPane2.setViewportView(selList);

      gridBagConstraints = new java.awt.GridBagConstraints();
      gridBagConstraints.gridx = 2;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.gridheight = 2;
      gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
      gridBagConstraints.weightx = 1.0;
      add(jScrollPane2, gridBagConstraints);
   }
                      
   // Variables declaration
   protected javax.swing.JList availList;
   protected javax.swing.JScrollPane jScrollPane1;
   protected javax.swing.JScrollPane jScrollPane2;
   protected javax.swing.JButton leftButton;
   protected javax.swing.JButton rightButton;
   protected javax.swing.JList selList;
   // End of variables declaration

}
