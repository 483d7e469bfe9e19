package belvabex;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import swingtask.UserCancelException;

/**
 * Task to run build catalog in the background.
 */
final class CatalogBuildTask extends BackgroundTask
{   
    private boolean rebuild;
    private boolean applyFilters;
     
	/**
	 * rebuild drops every catalog object before the tables are recreated; applyFilters is passed
	 * through to DBAction.importFiles as its tag filter switch.
	 */
	CatalogBuildTask(JFrame[] frames, boolean rebuild, boolean applyFilters) 
	{
		super(true, frames);
        this.rebuild = rebuild;
        this.applyFilters = applyFilters;
	}
	
    @Override
    protected final Object compute() throws IOException, ClassNotFoundException, SQLException, UserCancelException
    {
    	// Any connection still open is closed first, so this task works on its own connection to
    	// the catalog.
    	setStatus("Opening Catalog");
    	if (BelvaBex.getOpenConnection() != null) // close database that is still open
    		BelvaBex.closeConnection();
    	Class.forName("org.h2.Driver");
    	Connection c = null;
    	try {
    		String databaseName = AppPrefs.getInstance().getDatabaseName();
    		try {
    			// With AUTOCOMMIT=OFF nothing is kept until one of the explicit "commit"
    			// statements below runs.
    			c = DriverManager.getConnection("jdbc:h2:~/.belvabex/database/"+ databaseName + ";AUTOCOMMIT=OFF", "pg", "");
    		} catch (SQLException dbe) {
    			// Only a rebuild may recover from a failed open; an incremental build passes the
    			// error on to onError.
    			if (!rebuild)
    				throw dbe;
    			String dbmsg = dbe.getMessage();
    			if (dbmsg != null) {
    				// An unsupported database file has its files (current or old database name
    				// prefix) deleted, then the open is tried once more.
    				if (dbmsg.indexOf("Unsupported database file") != -1) {
        				File dbFile = new File(BelvaBex.appDir+"database");
        				if (dbFile.exists()) {
        					DBAction.deleteFilesWithPrefix(dbFile, AppPrefs.getInstance().getDatabaseName(), AppPrefs.getInstance().getOldDatabaseName(), this);
            				c = DriverManager.getConnection("jdbc:h2:~/.belvabex/database/"+ databaseName + ";AUTOCOMMIT=OFF", "pg", "");
        				}
    				}
    			}
    			// Any other failure is passed on to onError.
    			if (c == null)
    				throw dbe;
    		} 
    		    	    	    	   	
	    	Statement stmt = c.createStatement();
	
	    	// After DROP ALL OBJECTS, every CREATE ... IF NOT EXISTS below starts from an empty
	    	// catalog.
	    	if (rebuild)
	    		stmt.execute("DROP ALL OBJECTS");
	    	AppPrefs.setBuildDate(null);
	    	stmt.execute("CREATE SEQUENCE IF NOT EXISTS tag_seq_id");
	    	// tag_name is unique exif tag
	    	stmt.execute("CREATE CACHED TABLE IF NOT EXISTS tag(tag_id INT NOT NULL, tag_name VARCHAR(255) NOT NULL, CONSTRAINT name_const UNIQUE(tag_name))");
	    	
	    	stmt.execute("CREATE CACHED TABLE IF NOT EXISTS file("
					+ "file_id INT, " 
					+ "directory VARCHAR(4096), filename VARCHAR(255), "
					+ "datetime VARCHAR(80), "
					+ "modtime LONG, " // date file last modified
					+ "filetype VARCHAR(12), "
					+ "CONSTRAINT file_const UNIQUE(directory,filename))");
	
	    	stmt.execute("CREATE CACHED TABLE IF NOT EXISTS data("
					+ "file_id INT, tag_id INT, "
					+ "value VARCHAR(4096))");
	
	    	stmt.execute("CREATE INDEX IF NOT EXISTS tag_idx ON tag(tag_id)");
	    	// data_idx, file_type_idx and the fkey constraint are dropped on every run, so no
	    	// catalog keeps them; super_data_idx covers lookups by (file_id, tag_id).
	    	stmt.execute("DROP INDEX IF EXISTS data_idx");
	    	stmt.execute("DROP INDEX IF EXISTS file_type_idx");
	    	stmt.execute("CREATE INDEX IF NOT EXISTS super_data_idx ON data(file_id, tag_id)");
			stmt.execute("ALTER TABLE data DROP CONSTRAINT IF EXISTS fkey");
			stmt.execute("CREATE INDEX IF NOT EXISTS file_date_idx ON file(datetime, file_id)");
	    	
	       	// create tags into TAG table, stopping at the first insert that fails
	    	PreparedStatement insTag = c.prepareStatement(
	    			"INSERT INTO tag VALUES(" +
	    			"NEXT VALUE FOR tag_seq_id, ?)");
	    	// On an incremental build the first name already in the table breaks the unique
	    	// tag_name constraint and ends the loop.
	    	for (String tagName : BelvaBex.allTags)
	    	{
	    		insTag.setString(1, tagName);
	    		try {
	    			insTag.execute();
	    		} catch (SQLException sqle) {
	    			break;
	    		}
	    	}
	    	
	    	stmt.execute("commit"); // tag_ids done
	    	
	    	// need to create map of tag name/ ids, for each DBAction add data command
	    	HashMap<String,Integer> tagMap = new HashMap<String,Integer>();
	    	// The map is read back from the table, so it holds every stored tag, including ones
	    	// from earlier builds.
	    	ResultSet rs = stmt.executeQuery("SELECT tag_id, tag_name FROM tag");
	    	while (rs.next()) {
	    		tagMap.put(rs.getString("tag_name"), rs.getInt("tag_id"));
	    	}
	    	
	    	ArrayList<File> directories = BelvaBex.getCatalogDirectories();
	    	// incremental builds need index to delete missing file/tag entries
			PreparedStatement deleteFileStatement = c.prepareStatement(
					"DELETE FROM FILE WHERE file_id = ?");
			PreparedStatement deleteDataStatement = c.prepareStatement(
					"DELETE FROM DATA WHERE file_id = ?");
			PreparedStatement delSel = c.prepareStatement(
					"SELECT file_id, filename, directory FROM file "
					+ "WHERE directory LIKE ?");
	    	for (File f : directories)
	    	{
	    		boolean cancelled = false;
	    		// A path that is missing or not a directory is not scanned, but cancelled stays false,
	    		// so its stale entries still go through the cleanup below.
	    		if (f.exists() && f.isDirectory())
	    			cancelled = 
	    				DBAction.importFiles(f, c, tagMap, stmt, rebuild, this, applyFilters);
	    		// A cancelled import skips the cleanup for this directory only; later directories are
	    		// still processed.
	    		if (cancelled)
	    			continue;
	    		
	    		// incremental build, remove file/data items which
	    		// are no longer on disk and in index
	    		// CANNOT delete entries if there were errors
	    		if (!rebuild) {
	    			// The pattern uses forward slashes, and the trailing % also matches
	    			// subdirectories: "C:\Pics" becomes "C:/Pics%".
	    			String dirName = f.getAbsolutePath().replace("\\", "/");
	    			delSel.setString(1, dirName+"%");
	    			ResultSet fileRS = delSel.executeQuery();
	    			
	    			while (fileRS.next()) {
	    				int fileId = fileRS.getInt(1);
	    				String filename = fileRS.getString(2);
	    				String fileDirName = fileRS.getString(3);
						File file = new File(fileDirName, filename);
	    				// A row is removed from both FILE and DATA, and its cached file is
	    				// deleted, only when DBAction.isExactFileName rejects the file.
	    				if (!DBAction.isExactFileName(file)) {
		    				// delete from file and data table where file_id = ?
		    				deleteFileStatement.setInt(1, fileId);
		    				deleteFileStatement.execute();
		    				deleteDataStatement.setInt(1, fileId);
		    				deleteDataStatement.execute();
							DBAction.deleteCachedFile(fileDirName, filename);
	    				}
	    				// Cancelling ends the scan of this directory only; the commit below still
	    				// runs and the next directory is still processed.
	    				try {
	    					checkCancelled();
	    				} catch (UserCancelException uce) {
	    					break;
	    				}
	    			}
	    			// Deletions are committed once per directory.
	    			stmt.execute("commit");
	    		}
	    	}
	    	      	
	        return null;
    	} finally {
    		// The connection is closed whether the build finished or threw.
    		if (c != null)
    			c.close();
    	}
    }
    
    @Override
	protected final void onDone(Object param) 
    {
        // The building flag is cleared here and in onError.
        BelvaBex.catalogBuilding = false;
		BelvaBex.catalogStatus.setStatus("done");
    }
	
    @Override
    protected final void onError(Throwable ex) 
    {
    	BelvaBex.catalogBuilding = false;
    	// The message text picks the dialog: "mismatch" means a different ExifTool version, and an
    	// unsupported file or a MODTIME/FILETYPE column error means an old catalog that must be
    	// deleted first.
    	String errMsg = ex.getMessage();
        if (errMsg != null && errMsg.equals("mismatch")) { // wrong tag mismatch
    		JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Existing catalog was created with a different version of ExifTool and cannot be updated.\n" +
    				"Please delete the existing catalog before building a new one.\n" +
    				"(You can still search the existing catalog.)");
        } else if (errMsg != null && (errMsg.indexOf("Unsupported database file") != -1
        			|| errMsg.indexOf("MODTIME") != -1
        			|| errMsg.indexOf("FILETYPE") != -1)
        		) {
        	JOptionPane.showMessageDialog(BelvaBex.mainFrame, 
        			"Catalog created with older version of Belvabex. Check 'Delete Existing Catalog'"
        			+ " on the Catalog Manager dialog before rebuilding the catalog.", "Database Error",
        			JOptionPane.ERROR_MESSAGE);
        } else {
        	ex.printStackTrace();
	    	JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Please rebuild existing catalog.",
	                "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
}
