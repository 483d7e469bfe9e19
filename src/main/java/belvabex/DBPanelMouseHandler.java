/*
 * Makes the panel act like a link: entering shows the hand cursor, leaving restores the default,
 * and each click calls DBPanel.toggleAdvanced, all through DBPanel's static helpers.
 */
package belvabex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Forwards mouse clicks, enters and exits to the database panel.
 */
final class DBPanelMouseHandler extends MouseAdapter 
{
	private DBPanel panel;
	
	DBPanelMouseHandler(DBPanel panel) 
	{
		super();
		this.panel = panel;
	}
	
	@Override
	public final void mouseClicked(MouseEvent e)
	{
		DBPanel.toggleAdvanced(panel);
	}
	
	@Override
	public final void mouseEntered(MouseEvent e)
	{
		DBPanel.setHandCursor(panel);
	}
	
	@Override
	public final void mouseExited(MouseEvent e)
	{
		DBPanel.setDefaultCursor(panel);
	}
	
}
