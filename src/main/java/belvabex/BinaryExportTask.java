/*
 * Exports one tag's raw value by running ExifTool with -b on the pane's last loaded image and
 * copying the process's standard output into outputFile. compute returns a Boolean that is false
 * only when the copy fails with an IOException. If the output file cannot be opened, the process
 * is destroyed and the exception is rethrown. onDone turns the Boolean into an error or a success
 * dialog.
 */
package belvabex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Task to save binary data into an external file in the background.
 */
final class BinaryExportTask extends BackgroundTask
{
    private ExifPane pane;
    private String tagName;
    private File outputFile;
    
    BinaryExportTask(ExifPane pane, JFrame[] frames, String tagName, File outputFile)
    {
    	super(frames);
    	this.pane = pane;
    	this.tagName = tagName;
    	this.outputFile = outputFile;
    }
	
	@Override
	protected final Object compute() throws IOException
	{
		boolean valid = true;
		
       	File image = new File (pane.lastLoadedFile.directory, pane.lastLoadedFile.filename);
		// Arguments are flag, tag selector, image path; for tagName Artist the array is {"-b",
		// "-Artist", path}, and BelvaBex.exifToolCommand produces the array that exec runs.
		String[] args = new String[3];
		args[0] = "-b";
		// export single tag
		args[1] = "-"+tagName;
		args[2] = image.getAbsolutePath();
		args = BelvaBex.exifToolCommand(args);
		Process exifToolProcess = Runtime.getRuntime().exec(args, null, null);
		FileUtil.drainProcess(exifToolProcess);
		InputStream in = exifToolProcess.getInputStream();
		OutputStream os;
		try {
			os = new FileOutputStream(outputFile);
		} catch (IOException e) {
			// destroy also closes the process streams
			exifToolProcess.destroy();
			throw e;
		}
		try {
			byte[] buffer = new byte[2048];
			int len;
			while ((len = in.read(buffer)) >= 0)
				os.write(buffer, 0, len);
		} catch (IOException exc) {
			// A read or write failure is reported through the result instead of being thrown, so
			// onDone shows the export error dialog.
			valid = false;
		} finally {
			in.close();
			os.close();
		}
   
        return valid;
	}
	
	@Override
    protected final void onDone(Object object)
    {
        if (!((Boolean)object).booleanValue()) {
        	JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Error exporting binary file.", "Error",
                    JOptionPane.ERROR_MESSAGE);
        } else {
        	JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Tag data exported.");
        }
    }
}
