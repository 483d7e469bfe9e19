/*
 * Drives the list of all tags. A double click offers the entry's tag name as a filter tag. A right
 * click opens a menu that exports binary data, copies the selected entries into either user tag
 * list, or removes them from the catalog tags.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Handles engaging double click and right click context menu
 * on all list.
 */
final class ExifAllListMouseHandler extends MouseAdapter
{
	final ExifPane pane;
	
	ExifAllListMouseHandler(ExifPane pane)
	{
		super();
		this.pane = pane;
	}
	
	@Override
	public final void mouseClicked(MouseEvent e) 
	{
        if (e.getClickCount() == 2) {
            // locationToIndex returns the nearest cell, so a click below the last item acts on
            // that item; in an empty list it returns -1.
            int index = pane.allList.locationToIndex(e.getPoint());
            String item = index == -1 ? "" : pane.allList.getModel().getElementAt(index);
            // Entries without a colon, including the empty string used when no cell is found, are
            // ignored; otherwise the text before the first colon, ISO from "ISO: 100", prefills
            // the dialog.
            if (item.indexOf(':') == -1)
            	return;
            String name = JOptionPane.showInputDialog(BelvaBex.mainFrame,
                    "Enter comma-delimited tag(s)",
                    item.substring(0, item.indexOf(':')));
           
            // Cancel returns null and ends here; input that fails BelvaBex.isValidTagList is
            // dropped without a message.
            if (name == null)
            	return;
            if (BelvaBex.isValidTagList(name)) 
                BelvaBex.addFilterTags(name, true);
        }
    }
    
    // context menu on list entries to add/hide filter tags
	@Override
    public final void mousePressed(MouseEvent e)
    {
    	showPopup(e);
    }

	@Override
    public final void mouseReleased(MouseEvent e)
    {
    	showPopup(e);
    }

	private void showPopup(MouseEvent me)
	{
		// The popup trigger comes on press on some platforms and on release on others, so both
		// handlers route here and only the triggering event builds a menu.
		if (me.isPopupTrigger()) {
			int index = pane.allList.locationToIndex(me.getPoint());
			// Adds the clicked row to the current selection instead of replacing it, so the
			// list-based actions below work on every selected entry.
			pane.allList.addSelectionInterval(index, index);
			JPopupMenu pm = new JPopupMenu();
			final String item = index == -1 ? "" : pane.allList.getModel().getElementAt(index);
			// Only entries whose text contains "Binary data" get the export action, which receives
			// the full entry text.
			if (item.indexOf("Binary data") != -1) {
				pm.add(new AbstractAction("Export Data")
				{
					public final void actionPerformed(ActionEvent ae)
					{
						pane.exportBinaryData(item);
					}
				});

			}
			pm.add(new AbstractAction("Add To User Tags 1")
			{
				public void actionPerformed(ActionEvent ae)
				{
					ArrayList<String> tags = new ArrayList<String>(pane.allList.getSelectedValuesList());
					pane.addToUserList(tags);
				}
			});
			
			pm.add(new AbstractAction("Add To User Tags 2")
			{
				public void actionPerformed(ActionEvent ae)
				{
					ArrayList<String> tags = new ArrayList<String>(pane.allList.getSelectedValuesList());
					pane.addToUserList2(tags);
				}
			});

			pm.add(new AbstractAction("Remove From Catalog Tags")
			{
				public void actionPerformed(ActionEvent ae)
				{
					ArrayList<String> tags = new ArrayList<String>(pane.allList.getSelectedValuesList());
					// Removal goes through ExifRefreshTask, which stops the tree build before the
					// copied names are removed from the catalog tags.
					BackgroundTask bt = new ExifRefreshTask(ExifAllListMouseHandler.this,
							new JFrame[] { BelvaBex.mainFrame }, tags);
					bt.start();
				}
			});

			pm.show((JComponent)me.getSource(), me.getX(), me.getY());
		}
	}
}
