/*
 * Gives the second user tag list a right-click menu. It can export binary data for the clicked
 * entry, remove entries from this list, or copy them to the first user tag list.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

final class ExifUserList2MouseHandler extends MouseAdapter
{
	final ExifPane pane;
	
	ExifUserList2MouseHandler(ExifPane pane) 
	{
		super();
		this.pane = pane;
	}

	@Override
	public final void mousePressed(MouseEvent me)
	{
		showPopup(me);
	}

	@Override
	public final void mouseReleased(MouseEvent me)
	{
		showPopup(me);
	}

	private void showPopup(MouseEvent me)
	{
		if (me.isPopupTrigger()) {
			int index = pane.userList2.locationToIndex(me.getPoint());
			// The clicked row joins the existing selection, so the remove and add actions, which
			// read the pane's state, can cover several entries.
			pane.userList2.addSelectionInterval(index, index);
			JPopupMenu pm = new JPopupMenu();
			final String item = index == -1 ? "" : pane.userList2.getModel().getElementAt(index);
			// Export is offered only when the entry text contains "Binary data".
			if (item.indexOf("Binary data") != -1) {
				pm.add(new AbstractAction("Export Data")
				{
					public final void actionPerformed(ActionEvent ae)
					{
						pane.exportBinaryData(item);
					}
				});

			}
			pm.add(new AbstractAction("Remove From User Tags 2")
			{
				public final void actionPerformed(ActionEvent ae)
				{
					pane.removeUserTag2();
				}
			});
			pm.add(new AbstractAction("Add To User Tags 1")
			{
				public void actionPerformed(ActionEvent ae)
				{
					pane.addUserTag1();
				}
			});

			pm.show((JComponent)me.getSource(), me.getX(), me.getY());
		}
	}
}
