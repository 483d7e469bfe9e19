/*
 * Watches the tag options pane's value while the dialog is visible. Reset restores the options and
 * keeps the dialog open. OK starts a TreeRebuildTask. Any other choice closes the dialog without
 * rebuilding.
 */
package belvabex;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

final class TagOptionsDialogListener implements PropertyChangeListener 
{
	private JDialog dialog;
	private JOptionPane optionPane;
	final MainFilterPanel filterPanel;
	
	TagOptionsDialogListener(JDialog dialog, JOptionPane optionPane, MainFilterPanel filterPanel) 
	{
		this.dialog = dialog;
		this.optionPane = optionPane;
		this.filterPanel = filterPanel;
	}
	
	@Override
	public final void propertyChange(PropertyChangeEvent ev)
	{
		String s = ev.getPropertyName();
		if (dialog.isVisible() && ev.getSource() == optionPane && s.equals("value")) {
			if (ev.getNewValue() == JOptionPane.UNINITIALIZED_VALUE)
				return;
			if (ev.getNewValue().equals("Reset")) {
				filterPanel.resetOptions();
				// Setting the value back to UNINITIALIZED_VALUE lets a later Reset press change
				// the value again, and that change is skipped by the check above.
				optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
				return;
			}
			if (ev.getNewValue().equals("OK")) {
				TreeRebuildTask task = new TreeRebuildTask(this, BelvaBex.mainFrame);
				task.start();
			}
			dialog.dispose();
		}
	}
}
