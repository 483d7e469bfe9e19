package belvabex;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Popup action that picks a folder, makes it current and loads it with OpenFolderTask; refused while
 * a tree is being built.
 */
class OpenFolderAction extends AbstractAction {

	final ImageTree tree;
	final RootPopup popup;

	OpenFolderAction(RootPopup rootPopup, String text, ImageTree tree) {
		super(text);
		this.popup = rootPopup;
		this.tree = tree;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (BelvaBex.isTreeBuilding()) {
			JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Tree build in progress. Operation not allowed.");
			return;
		}
		File selectedFolder = popup.tree.chooseDestinationFolder(BelvaBex.toFile(AppPrefs.getInstance().getLastImportFolder()));
		if (selectedFolder != null) {
			BelvaBex.setCurrentFolder(selectedFolder);
			new OpenFolderTask(this, new JFrame[]{BelvaBex.mainFrame}, selectedFolder).execute();
		}
	}
}
