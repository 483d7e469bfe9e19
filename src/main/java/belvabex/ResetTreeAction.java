/*
 * Popup action that starts a new ResetTask against the main frame each time it is triggered.
 */
package belvabex;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ResetTreeAction extends AbstractAction {
final ImageTree tree;
	final RootPopup popup;
	final String key;

	ResetTreeAction(RootPopup rootPopup, String text, final ImageTree tree, String key) {
		super(text);
		this.popup = rootPopup;
		this.tree = tree;
		this.key = key;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
			ResetTask task = new ResetTask(this, BelvaBex.mainFrame);
			task.execute();
		}
	}
