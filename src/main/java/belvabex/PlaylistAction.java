/*
 * Popup action that asks for a playlist file and then asks whether its paths should be absolute or
 * relative. It runs a PlaylistTask with that choice.
 */
package belvabex;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

class PlaylistAction extends AbstractAction {

	final ImageTree tree;
	final RootPopup popup;

	PlaylistAction(RootPopup rootPopup, String text, final ImageTree tree) {
		super(text);
		this.popup = rootPopup;
		this.tree = tree;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Null here means the user cancelled or declined to replace a file, and nothing more
		// happens.
		File selectedFile = popup.tree.choosePlaylistFile();
		if (selectedFile != null) {
			Object[] options = {"Absolute Paths", "Relative Paths"};
			// Returns 0 for absolute paths and 1 for relative ones, matching pathType in
			// writePlaylistEntries; closing the dialog cancels.
			int pathType = JOptionPane.showOptionDialog(BelvaBex.mainFrame,
							"Select how you want the file paths to be saved.", "Playlist Type",
							JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, "Absolute");
			if (pathType != JOptionPane.CLOSED_OPTION) {
				new PlaylistTask(this, new JFrame[]{BelvaBex.mainFrame}, selectedFile, pathType).execute();
			}
		}
	}
}
