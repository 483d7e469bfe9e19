/*
 * Deletes the data rows for the chosen tag names from the open catalog connection. Names listed in
 * DBAction.exifTagNames are dropped first, so their data always stays. compute returns the deleted
 * row count as an Integer, and onDone shows it. onError singles out messages containing "not
 * found".
 */
package belvabex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

final class RemoveTagsTask extends BackgroundTask
{
	private ArrayList tags;
	
	RemoveTagsTask(JFrame frames[], ArrayList tags)
	{
		super(false, frames);
		this.tags = tags;
	}

	@Override
	protected final Object compute() throws ClassNotFoundException, SQLException 
	{
		return removeTags();
	}

	private Integer removeTags() throws ClassNotFoundException, SQLException
	{
		setStatus("Removing Selected Tags...");
		
		// tags listed in DBAction.exifTagNames are never removed from the index
		String tagNames[];
		int i = (tagNames = DBAction.exifTagNames).length;
		for (int j = 0; j < i; j++)
		{
			String tagName = tagNames[j];
			// The list is edited in place, because tags is the same object the constructor
			// received.
			if (tags.contains(tagName))
				tags.remove(tagName);
		}
		
		// one placeholder per tag name
		StringBuilder tagList = new StringBuilder();
		int taglen = tags.size();
		int count = 0;
		// Builds one placeholder per remaining name; for three names the count reaches 0, 1 and 2,
		// giving "?, ?, ?".
		for (Iterator it=tags.iterator(); it.hasNext(); count++)
		{
			it.next();
			tagList.append('?');
			if (count < taglen - 1)
				tagList.append(", ");
		}
		
		Connection conn;
		int rowCount = 0;
		// With no open connection nothing is deleted and the result is 0.
		if ((conn=BelvaBex.getOpenConnection()) != null)
			try {
				PreparedStatement ps = conn.prepareStatement(
						"DELETE FROM DATA WHERE TAG_ID IN "
						+ "(SELECT TAG_ID FROM TAG WHERE TAG_NAME IN ("
						+ tagList + "))");
				int index = 1;
				for (Object tag : tags)
					ps.setString(index++, (String)tag);
				rowCount = ps.executeUpdate();
			} finally {
				// The connection is closed whether or not the delete succeeds.
				BelvaBex.closeConnection();
			}
		
		return rowCount;
	}
	
	@Override
	protected final void onError(Throwable throwable)
	{
		// The check is case-insensitive.
		if (throwable.getMessage() != null && throwable.getMessage().toLowerCase().contains("not found")) {
			FileUtil.showError(throwable, "Index not found.");
		} else
			FileUtil.showError(throwable, null);
	}
	
	@Override
	protected final void onDone(Object obj)
	{
		Integer rowsUpdated = (Integer) obj;
		JOptionPane.showMessageDialog(BelvaBex.mainFrame,
				"Done. Rows removed from index: "+ rowsUpdated);
	}
	
}
