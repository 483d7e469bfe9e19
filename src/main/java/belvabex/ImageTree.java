/*
 * Shows a hierarchy of folders and images as a single-selection Swing tree and acts on its nodes.
 * String user objects stand for folders or keywords, and most helpers cast any other user object
 * to ImageEntry. Selecting an image starts a NavigationTask that also gets the neighbouring image
 * entries, while selecting a folder shows thumbnails of its children. Static helpers walk a
 * subtree recursively to export files, collect file references, write playlists and feed slide
 * shows, and loadImage picks a decoder from the entry's format and its embedded previews.
 * getInstance makes the single instance lazily, and resetTree replaces the shared static
 * treeModel.
 */
package belvabex;

import com.mortennobel.imagescaling.ResampleOp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.io.IOUtils;
import org.tukaani.xz.XZInputStream;

import swingtask.UserCancelException;

/**
 * The constructor is private, so getInstance is the only way to get a tree, and it builds the
 * model before calling the constructor.
 */
public class ImageTree extends FixedPopupJTree implements TreeSelectionListener {

	/**
	 * Fixed pool of five worker threads, created once per instance in the constructor.
	 */
	ExecutorService pool = null;
	/**
	 * Emptied by resetTree and again each time a folder's thumbnails are shown.
	 */
	HashMap imageMap = new HashMap();
	private static ImageTree sharedInstance;
	/**
	 * Static so that getModel, resetTree and getInstance all see the same model; resetTree swaps
	 * it and then hands it to setModel.
	 */
	private static DefaultTreeModel treeModel;
	/**
	 * Updated on every selection change, and null when the selection has been cleared.
	 */
	DefaultMutableTreeNode lastSelected;
	/**
	 * Built by the first constructor call only, then reused to hide the pointer in slide shows
	 * that do not follow the mouse.
	 */
	private static Cursor blankCursor = null;
	public ImagePanel slideShowPanel = null;
	/**
	 * Read by runSlideShow at each step to choose the direction; volatile so that a change made on
	 * another thread is seen on the next step.
	 */
	volatile boolean forward = true;
	Thread slideShowThread;

	public static String[] readerFormatNames;

	private ImageTree(TreeModel model) {
		super(model);

		if (blankCursor == null) {
			// A new TYPE_INT_ARGB image has every pixel zero, which is fully transparent, so this
			// cursor draws nothing.
			blankCursor = getToolkit().createCustomCursor(new BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "null");
		}

		pool = Executors.newFixedThreadPool(5);

		setOpaque(false);
		setShowsRootHandles(true);
		// With single selection, getLastSelectedPathComponent in valueChanged always names the one
		// node that was picked.
		getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		addTreeSelectionListener(this);

		// Format names ImageIO can decode; loadImage checks entry.format against them before it
		// tries the ImageIO reader path.
		readerFormatNames = ImageIO.getReaderFormatNames();
		ToolTipManager.sharedInstance().registerComponent(this);
		setCellRenderer(new SubstanceRenderer());

		// loadImage sends these formats to FileUtil.readImage together with the tree instance, not
		// through ImageIO.
		nonStandardFormats = new String[]{"PSD", "TIFF"};

		addMouseListener(new TreeMouseHandler(this));
	}

	/**
	 * Returns the chosen directory, or null when the user cancels, picks something that is not a
	 * directory, or picks a folder that does not exist.
	 */
	public final File chooseDestinationFolder(File lastFolder) {
		if (AppPrefs.getInstance().isNativeDialogs() && BelvaBex.canUseNativeDialogs()) {
			// The directory-mode property is set only while the native dialog is open and is reset
			// right after, so later native dialogs pick files again.
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			FileDialog fd = new FileDialog(BelvaBex.mainFrame, "Select Destination Folder");
			fd.setMultipleMode(false);
			fd.setMode(FileDialog.LOAD);
			if (lastFolder != null) {
				fd.setDirectory(lastFolder.getAbsolutePath());
			}
			fd.setVisible(true);
			System.setProperty("apple.awt.fileDialogForDirectories", "false");

			File[] chosen = fd.getFiles();
			if (chosen.length == 0) { // cancelled
				return null;
			}
			if (!chosen[0].isDirectory()) {
				JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Please choose a directory.", "Error", JOptionPane.ERROR_MESSAGE);
				return null;
			}
			return chosen[0];
		} else {
			// The wait cursor covers the slow JFileChooser construction and is restored once the
			// dialog returns.
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			JFileChooser fc = new JFileChooser();
			fc.setMultiSelectionEnabled(false);
			fc.setApproveButtonText("Select");
			fc.setDialogTitle("Select Destination Folder");
			if (lastFolder != null) {
				fc.setCurrentDirectory(lastFolder);
			}

			// Show it.
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int returnVal = fc.showOpenDialog(BelvaBex.mainFrame);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			// Only an explicit cancel returns null here; any other result goes on to
			// getSelectedFile, which may itself be null and is then returned as is.
			if (returnVal == JFileChooser.CANCEL_OPTION) {
				return null;
			}

			// Test whether the selected folder exists.
			File chosen = fc.getSelectedFile();
			if (chosen != null && !chosen.exists()) {
				JOptionPane.showMessageDialog(BelvaBex.mainFrame, "Folder does not exist.",
								"Error", JOptionPane.ERROR_MESSAGE);
				return null;
			}
			return chosen;
		}
	}

	/**
	 * Walks the subtree from node. Folder nodes become directories under parent, and image nodes
	 * are copied or re-encoded as JPEG thumbnails into the current directory. The root adds no
	 * directory of its own. Any Throwable is rethrown unchanged through sneakyThrow.
	 */
	public static void exportNode(DefaultMutableTreeNode node, File parent, BackgroundTask task, boolean thumbnails, boolean createSubFolders, boolean keywordMode) {
		try {
			if (!node.isRoot()) {
				Object userObject = node.getUserObject();
				if (userObject instanceof String) {
					String folderName = (String) userObject;
					folderName = folderName.trim();
					// "." and ".." become "_" and "__", so a folder node can never name the
					// current or the parent directory.
					if (folderName.equals(".") || folderName.equals("..")) {
						folderName = folderName.replace(".", "_");
					} else {
						try {
							// URL encoding escapes path separators, and the spaces it turns into
							// "+" are put back as spaces. The "*" it leaves alone becomes "+". For
							// example, "a/b c*" becomes "a%2Fb+c*", then "a%2Fb c*", then "a%2Fb
							// c+".
							folderName = URLEncoder.encode(folderName, "UTF-8");
							folderName = folderName.replace("+", " ");
							folderName = folderName.replace("*", "+");
						} catch (UnsupportedEncodingException e) {
							// keep the name as it is
						}
					}
					File folder = new File(parent, folderName);
					if (!folder.exists()) {
						if (!folder.mkdirs()) {
							throw new IOException("Unable to create directory.");
						}
					}
					// Children visited below are exported into this new folder.
					parent = folder;
				} else {
					ImageEntry entry = (ImageEntry) userObject;
					String targetName;
					// Thumbnails are always JPEG, so ".jpg" is appended unless it is already
					// there: "photo.png" becomes "photo.png.jpg".
					if (thumbnails && !entry.fileName.toLowerCase().endsWith(".jpg")) {
						targetName = entry.fileName + ".jpg";
					} else {
						targetName = entry.fileName;
					}

					// A null result means an identical file is already present, so the entry is
					// skipped and the task is not advanced.
					File target = uniqueTargetFile(parent, targetName, entry);
					if (target == null) {
						return;
					}

					if (task != null) {
						task.setStatus(entry.directory + "/" + entry.fileName);
					}

					if (thumbnails) {
						// A JPEG is copied byte for byte in this case because the re-encode below
						// would neither scale it (scaling runs only when resizeImages is off) nor
						// paint on it.
						if (BelvaBex.resizeImages && BelvaBex.useExifTool && !BelvaBex.applyPainters && entry.format.equals("JPEG")) {
							copyFile(new File(entry.directory, entry.fileName), target);
						} else {
							File source = new File(entry.directory, entry.fileName);
							// Prefix "x" keeps this temp name apart from the "" prefix used by the
							// slide show, and a non-empty prefix never writes the EXF file.
							BufferedImage img = loadImage(entry, null, "x");
							if (img == null) {
								// image could not be loaded, copy the original under its own name instead
								target = uniqueTargetFile(parent, entry.fileName, entry);
								if (target == null) {
									return;
								}
								copyFile(new File(entry.directory, entry.fileName), target);
							} else {

								// Fits the image into thumbnailWidth by thumbnailHeight while
								// keeping its ratio. A 4000x3000 image in a 200x200 box gives
								// aspect 1.333 and a height of 150, so 200x150. A 3000x4000 image
								// gives a height of 266, which is over 200, so the result is
								// 150x200.
								if (!BelvaBex.resizeImages) {
									int reqWidth = BelvaBex.thumbnailWidth;
									int reqHeight = BelvaBex.thumbnailHeight;
									double aspectRatio = (double) img.getWidth() / img.getHeight();

									int newWidth = reqWidth;
									int newHeight = (int) (reqWidth / aspectRatio);

									if (newHeight > reqHeight) {
										newHeight = reqHeight;
										newWidth = (int) (reqHeight * aspectRatio);
									}
									// Only shrinks: if either new side is larger than the source,
									// the image keeps its size. Both sides are clamped to at least
									// 1 for extreme ratios.
									if (newWidth <= img.getWidth() && newHeight <= img.getHeight()) {
										if (newHeight <= 0) {
											newHeight = 1;
										}
										if (newWidth <= 0) {
											newWidth = 1;
										}
										ResampleOp resampleOp = new ResampleOp(newWidth, newHeight);
										img = resampleOp.filter(img, null);
									}
								}

								if (BelvaBex.applyPainters && ImagePanel.getInstance().getPainter() != null) {
									Painter p = ImagePanel.getInstance().getPainter();
									Graphics g = img.getGraphics();
									PainterProps props = new PainterProps();
									props.init(0, 0, img.getWidth(), img.getHeight(), false, false, false, false, entry.fileName, entry.directory);
									// The painter draws straight onto the image, which is passed
									// as both source and target, with props spanning the whole
									// image.
									p.paint((Graphics2D) g, img, img, props);
									g.dispose();
								}

								//here we write the image out to a file via jpeg writer
								//we set the quality of the jpeg save.
								Iterator iter = ImageIO.getImageWritersByFormatName("JPEG");
								ImageWriter writer = null;
								if (iter.hasNext()) {
									writer = (ImageWriter) iter.next();
								} else {
									throw new IOException("No Writers Available");
								}
								//write that image out
								ImageOutputStream output = ImageIO.createImageOutputStream(target);
								writer.setOutput(output);

								// JPEG quality is set explicitly to 0.9. The writer is disposed
								// and the stream closed even when the write fails.
								JPEGImageWriteParam iwp = new JPEGImageWriteParam(null);
								iwp.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);

								iwp.setCompressionQuality(.9f);
								try {
									writer.write(null, new IIOImage(img, null, null), iwp);
									output.flush();
								} finally {
									writer.dispose();
									output.close();
								}

								if (BelvaBex.useExifTool) {
									// exiftool copies the source's tags into the new JPEG, clears
									// XMP, the embedded thumbnails and previews and the
									// orientation tag, and sets Software. After -execute, a second
									// command removes the backup copy exiftool keeps.
									String[] command = new String[]{
										"-tagsFromFile", source.getAbsolutePath(),
										"-XMP:All=",
										"-ThumbnailImage=",
										"-PreviewImage=",
										"-JpgFromRaw=",
										"-Orientation=",
										"-Software=BelvaBex",
										"-m", target.getAbsolutePath(),
										"-execute",
										"-delete_original!", target.getAbsolutePath()
									};
									String[] execCommand = BelvaBex.exifToolCommand(command);
									Process process = Runtime.getRuntime().exec(execCommand, null, null);
									FileUtil.waitForProcess(process);
								}
							}
						}
					} else {
						copyFile(new File(entry.directory, entry.fileName), target);
					}

					if (task != null) {
						task.advance();
					}
				}
			}
			// In keyword mode only the given node is exported and its children are never visited.
			if (!keywordMode) {
				Enumeration children = node.children();
				while (children.hasMoreElements()) {
					DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
					exportNode(child, parent, task, thumbnails, createSubFolders, keywordMode);
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns a name not yet in use by inserting _1, _2 and so on before the extension, each time
	 * built from the original name: "img.jpg" becomes "img_1.jpg", then "img_2.jpg", and "readme"
	 * becomes "readme_1". It returns null as soon as any existing candidate it checks has the same
	 * bytes as the source.
	 */
	private static File uniqueTargetFile(File parent, String targetName, ImageEntry entry) throws IOException {
		int count = 1;
		File target = new File(parent, targetName);
		if (target.exists()) {
			if (sameContents(new File(entry.directory, entry.fileName), target)) {
				return null;
			}
		}
		while (target.exists()) {
			int extPos = targetName.lastIndexOf(".");
			if (extPos == -1) {
				target = new File(parent, targetName + "_" + count);
			} else {
				String newTargetName = targetName.substring(0, extPos) + "_" + count + targetName.substring(extPos);
				target = new File(parent, newTargetName);
			}
			if (target.exists()) {
				if (sameContents(new File(entry.directory, entry.fileName), target)) {
					return null;
				}
			}
			count++;
		}
		return target;
	}

	private static boolean sameContents(File f1, File f2) throws IOException {
		// A length mismatch ends the check without opening either file.
		if (f1.length() != f2.length()) {
			return false;
		}
		BufferedInputStream bis1 = null;
		BufferedInputStream bis2 = null;
		try {
			bis1 = new BufferedInputStream(new FileInputStream(f1));
			bis2 = new BufferedInputStream(new FileInputStream(f2));

			int b = bis1.read();
			while (-1 != b) {
				if (b != bis2.read()) {
					return false;
				}
				b = bis1.read();
			}
			// After every byte of f1 has matched, f2 must also be at its end, or it is longer and
			// counts as different.
			return bis2.read() == -1;
		} finally {
			FileUtil.closeQuietly(bis1);
			FileUtil.closeQuietly(bis2);
		}
	}

	/**
	 * Overwrites dest, since FileOutputStream truncates it. transferFrom may move fewer bytes than
	 * asked, so the loop repeats until size bytes are written.
	 */
	public static void copyFile(File src, File dest) throws IOException {
		if (!dest.exists()) {
			dest.createNewFile();
		}
		FileInputStream fis = null;
		FileOutputStream fos = null;
		FileChannel source = null;
		FileChannel destination = null;
		try {
			fis = new FileInputStream(src);
			source = fis.getChannel();
			fos = new FileOutputStream(dest);
			destination = fos.getChannel();
			long size = source.size();
			long pos = 0;
			while (pos < size) {
				// Writes at the running offset in the destination, so a partial transfer resumes
				// where it stopped.
				pos += destination.transferFrom(source, pos, size - pos);
				destination.position(pos);
			}
		} finally {
			// Closing a channel also closes its stream, so each side is closed only once.
			if (source != null) {
				source.close();
			} else if (fis != null) {
				fis.close();
			}
			if (destination != null) {
				destination.close();
			} else if (fos != null) {
				fos.close();
			}
		}
	}
	public static String[] nonStandardFormats = null;

	/**
	 * Decompresses the .xz file to a temp file named prefix plus the name without ".xz". It reads
	 * that text as "Key: value" lines to fill in orientation, format and preview flags on entry.
	 * For the empty prefix it also saves the lines once to an EXF temp file named by the file-name
	 * hash.
	 */
	public static File extractXzToTemp(ImageEntry entry, String prefix) {
		try {
			// Drops the last three characters, ".xz", so "img.tif.xz" with prefix "x" becomes temp
			// file "ximg.tif".
			File tempFile = new File(BelvaBex.appDir + "temp", prefix + entry.fileName.substring(0, entry.fileName.length() - 3));
			FileInputStream fis = new FileInputStream(new File(entry.directory, entry.fileName));
			FileOutputStream os = null;
			try {
				XZInputStream is = new XZInputStream(fis);
				os = new FileOutputStream(tempFile);
				IOUtils.getInstance().copyStreams(is, os, 4096);
			} finally {
				// The input is closed even when decompression fails partway.
				fis.close();
				FileUtil.closeQuietly(os);
			}
			List lines = FileUtil.readMetadata(tempFile);

			File exifFile = new File(BelvaBex.appDir + "temp" + File.separator + "EXF" + entry.fileName.hashCode() + ".TMP");

			entry.orientation = findMetadataValue("Orientation", lines);
			entry.hasJpgFromRaw = findMetadataValue("JpgFromRaw", lines) != null;
			entry.hasPreview = findMetadataValue("PreviewImage", lines) != null;
			entry.format = findMetadataValue("FileType", lines);

			// A missing orientation becomes "-", so later indexOf calls in loadImage always get a
			// non-null string.
			if (entry.orientation == null) {
				entry.orientation = "-";
			}

			// The EXF file is written only once per name, and only for the empty prefix;
			// deleteOnExit removes it when the JVM exits.
			if (!exifFile.exists() && prefix.equals("")) {
				exifFile.deleteOnExit();
				PrintStream ps = new PrintStream(exifFile);
				for (Object line : lines) {
					ps.println(line);
				}
				ps.flush();
				ps.close();
			}
			return tempFile;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns the text after the first ": " of the first line that starts with key: "Orientation:
	 * Rotate 90 CW" gives "Rotate 90 CW". Because this is a prefix match, the first line whose
	 * name begins with key wins. Returns null when no line matches.
	 */
	private static String findMetadataValue(String key, List lines) {
		for (Object oLine : lines) {
			String line = (String) oLine;
			if (line.startsWith(key)) {
				return line.substring(line.indexOf(":") + 2);
			}
		}
		return null;
	}

	/**
	 * Decodes in this order: raw formats, then the non-standard formats, then an embedded
	 * JpgFromRaw or preview, then ImageIO (subsampled when maxSize is given), then a full extract,
	 * and last an embedded thumbnail or picture. It returns null when no branch yields an image,
	 * and deletes any .xz temp file afterwards.
	 */
	public static BufferedImage loadImage(ImageEntry entry, Dimension maxSize, String prefix) throws IOException {
		BufferedImage img = null;
		String thumbName = null;
		File fileToLoad = null;
		boolean deleteAfterLoad = false;

		if (entry.fileName.endsWith(".xz")) {
			fileToLoad = extractXzToTemp(entry, prefix);
			deleteAfterLoad = true;
		}
		if (fileToLoad == null) {
			fileToLoad = new File(entry.directory, entry.fileName);
		}

		if (BelvaBex.rawFormats.contains(entry.format)) {
			img = FileUtil.readImage(fileToLoad.getAbsolutePath(), false);
		} else if (FileUtil.arrayContains(nonStandardFormats, entry.format)) {
			img = FileUtil.readImage(fileToLoad.getAbsolutePath(), getInstance());
		} else {

			if (entry.hasJpgFromRaw) {
				thumbName = "JpgFromRaw";
			} else if (entry.hasPreview && !entry.format.equals("JPEG")) {
				thumbName = "PreviewImage";
			}

			if (thumbName != null) {
				img = FileUtil.extractImage(fileToLoad, entry.orientation, thumbName);
			} else if (FileUtil.arrayContains(readerFormatNames, entry.format)) {
				// Reads only every n-th pixel on each axis, where n is the native size divided by
				// the target size. A 6000x4000 image with maxSize 1500x1000 gives periods 4 and 4,
				// so it reads 1500x1000. Integer division rounds down, so the result is never
				// smaller than the target.
				if (maxSize != null) {
					FileInputStream fis = null;
					ImageInputStream iis = null;
					try {
						fis = new FileInputStream(fileToLoad);
						iis = ImageIO.createImageInputStream(fis);
						Iterator readers = ImageIO.getImageReaders(iis);
						if (readers.hasNext()) {
							ImageReader reader = (ImageReader) readers.next();
							ImageReadParam param = reader.getDefaultReadParam();
							reader.setInput(iis, true, true);
							int nativeWidth = reader.getWidth(0);
							int nativeHeight = reader.getHeight(0);
							float aspectRatio = reader.getAspectRatio(0);

							int reqWidth = maxSize.width;
							int reqHeight = maxSize.height;

							int newWidth = reqWidth;
							int newHeight = (int) ((double) reqWidth / aspectRatio);

							if (newHeight > reqHeight) {
								newHeight = reqHeight;
								newWidth = (int) ((double) reqHeight * aspectRatio);
							}
							if (newHeight <= 0) {
								newHeight = 1;
							}
							if (newWidth <= 0) {
								newWidth = 1;
							}
							// If the image is smaller than maxSize, a period comes out as 0, which
							// ImageReadParam rejects. The catch below swallows that, and img stays
							// null for the fallback.
							param.setSourceSubsampling(nativeWidth / newWidth, nativeHeight / newHeight, 0, 0);
							img = reader.read(0, param);
							reader.dispose();

							// apply the rotation given by the orientation tag
							if (entry.orientation.indexOf("Rotate") != -1) {
								// The second space-separated word is taken as degrees: "Rotate 90
								// CW" gives 90.
								double angle = Integer.parseInt(FileUtil.split(entry.orientation, ' ')[1]);
								img = FileUtil.rotateImage(img, Math.toRadians(angle));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (iis != null) {
							iis.close();
						}
						if (fis != null) {
							fis.close();
						}
					}
				}
				// Also reached after a failed or skipped subsampled read, so the image is still
				// decoded at full size.
				if (img == null) {
					img = FileUtil.extractImage(fileToLoad, entry.orientation);
				}
			} else if (entry.hasThumbnail) {
				img = FileUtil.extractImage(fileToLoad, entry.orientation, "ThumbnailImage");
			} else if (entry.hasPicture) {
				img = FileUtil.extractImage(fileToLoad, entry.orientation, "Picture");
			}
		}

		if (deleteAfterLoad) {
			fileToLoad.delete();
		}

		return img;
	}

	public static DefaultTreeModel getTreeModel() {
		return treeModel;
	}

	/**
	 * getInstance runs first so the singleton exists. The old map is emptied and a fresh model
	 * with the given root name replaces the shared one.
	 */
	public static void resetTree(String rootName) {
		ImageTree it = getInstance();
		it.imageMap.clear();

		DefaultMutableTreeNode top = new DefaultMutableTreeNode(rootName);
		treeModel = new DefaultTreeModel(top);
		sharedInstance.setModel(treeModel);
	}

	/**
	 * Searches breadth-first and returns the first node whose user object equals the argument, or
	 * null for a null argument or when nothing matches.
	 */
	public static DefaultMutableTreeNode findNodeByUserObject(Object userObject) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		if (userObject != null) {
			Enumeration nodeList = root.breadthFirstEnumeration();
			while (nodeList.hasMoreElements()) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodeList.nextElement();
				if (userObject.equals(node.getUserObject())) {
					return node;
				}
			}
		}
		return null;
	}

	public static Enumeration preorderNodes() {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		return root.preorderEnumeration();
	}

	/**
	 * Scrolling before selecting makes sure the node is visible; a null node is ignored.
	 */
	public static void selectNode(DefaultMutableTreeNode node) {
		if (node != null) {
			TreePath tp = new TreePath(node.getPath());
			getInstance().scrollPathToVisible(tp);
			getInstance().setSelectionPath(tp);
		}
	}

	/**
	 * sharedInstance is assigned before setSelectionRow, because the selection event it fires
	 * reaches valueChanged, which reads sharedInstance. The "Empty" root is a String, so that
	 * first event shows folder thumbnails.
	 */
	public static synchronized ImageTree getInstance() {
		if (sharedInstance == null) {
			DefaultMutableTreeNode top = new DefaultMutableTreeNode("Empty");
			treeModel = new DefaultTreeModel(top);
			sharedInstance = new ImageTree(treeModel);
			sharedInstance.setSelectionRow(0);
		}
		return sharedInstance;
	}

	/**
	 * Always returns the shared static model, which getInstance and resetTree assign before the
	 * tree uses it.
	 */
	@Override
	public TreeModel getModel() {
		return treeModel;
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) sharedInstance.getLastSelectedPathComponent();
		lastSelected = node;

		if (node == null) {
			return;
		} else if (node.getUserObject() instanceof ImageEntry) {
			ImageEntry entry = (ImageEntry) node.getUserObject();
			DefaultMutableTreeNode next = node.getNextSibling();
			DefaultMutableTreeNode prev = node.getPreviousSibling();

			// The old image, details and panels are cleared first, and the NavigationTask then
			// loads the new one. Neighbours that are folders are passed as null.
			ImagePanel.getInstance().showImage(null, false, false, null, false);
			MainPane.getInstance().clearDetails();
			MainPane.getInstance().clearPanels();

			ImageEntry nextEntry = (next != null && next.getUserObject() instanceof ImageEntry) ? (ImageEntry) next.getUserObject() : null;
			ImageEntry prevEntry = (prev != null && prev.getUserObject() instanceof ImageEntry) ? (ImageEntry) prev.getUserObject() : null;

			new NavigationTask(this, new JFrame[]{BelvaBex.mainFrame}, entry, nextEntry, prevEntry).execute();
		} else {
			showFolderThumbnails(node);
		}
	}

	/**
	 * Every direct child, folders included, goes to the thumbnail panel, and the main pane is set
	 * busy before it starts.
	 */
	final void showFolderThumbnails(DefaultMutableTreeNode node) {
		imageMap.clear();
		MainPane.getInstance().setBusy(true);
		int size = node.getChildCount();
		ArrayList imgNodeList = new ArrayList();
		for (int i = 0; i < size; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
			imgNodeList.add(child);
		}
		ThumbnailPanel.getInstance().showNodes(imgNodeList, node);
	}

	/**
	 * Depth-first walk that adds a FileRef for every non-root, non-String node and advances the
	 * task once per image.
	 */
	public static void collectImages(DefaultMutableTreeNode node, BackgroundTask task, List fileReferenceList) throws UserCancelException {
		if (!node.isRoot()) {
			Object userObject = node.getUserObject();
			if (!(userObject instanceof String)) {
				ImageEntry entry = (ImageEntry) userObject;
				fileReferenceList.add(new FileRef(entry.directory, entry.fileName));
				task.advance();
			}
		}
		Enumeration children = node.children();
		while (children.hasMoreElements()) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
			collectImages(child, task, fileReferenceList);
		}
	}

	public static void editKeywords(DefaultMutableTreeNode node, final int mode, final List fileReferenceList) {
		// mode 1 adds, 2 removes, 0 replaces all keywords
		String modeStr;
		if (mode == 1) {
			modeStr = "Add New";
		} else if (mode == 2) {
			modeStr = "Remove Existing";
		} else {
			modeStr = "Replace All";
		}

		String message = "This operation will update the EXIF data for all images in this folder and any sub-folders.\n\n" + modeStr + " Comma-Separated Keyword(s):";
		String input = JOptionPane.showInputDialog(BelvaBex.mainFrame, message, modeStr + " Keywords", JOptionPane.QUESTION_MESSAGE);
		// Null means the dialog was cancelled. A blank entry goes on only in replace mode (0); for
		// add and remove it ends the action.
		if (input == null) {
			return;
		} else if (input.trim().length() == 0 && mode != 0) {
			return;
		}
		new KeywordTask(new JFrame[]{BelvaBex.mainFrame}, fileReferenceList, node, input, mode).execute();
	}

	/**
	 * Returns the playlist file with ".m3u" appended when it is missing, or null when the user
	 * cancels or declines to replace a file. The overwrite question comes up only when the suffix
	 * was added and the resulting file exists.
	 */
	public final File choosePlaylistFile() {
		File file = null;
		if (AppPrefs.getInstance().isNativeDialogs() && BelvaBex.canUseNativeDialogs()) {
			FileDialog fd = new FileDialog(BelvaBex.mainFrame, "Playlist File");
			fd.setMultipleMode(false);
			fd.setMode(FileDialog.SAVE);
			fd.setFilenameFilter(new FileNameFilter());
			fd.setVisible(true);
			File[] files = fd.getFiles();
			if (files.length == 0) { // cancelled
				return null;
			} else {
				file = files[0]; // selected single file
				if (!file.getName().toLowerCase().endsWith(".m3u")) {
					file = new File(file.getParent(), file.getName() + ".m3u");
					if (file.exists()) {
						String message = MessageFormat.format("The file \"{0}\" already exists!\nDo you want to replace it?", file.getName());
						int result = JOptionPane.showConfirmDialog(BelvaBex.mainFrame, message, "Playlist File", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
						if (result != JOptionPane.YES_OPTION) {
							return null;
						}
					}
				}
			}
		} else {
			this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// approveSelection is overridden so the suffix and the overwrite question are handled
			// before the dialog closes; declining returns without closing it.
			JFileChooser fc = new JFileChooser() {
				@Override
				public void approveSelection() {
					File selectedFile = this.getSelectedFile();
					if (!selectedFile.getName().endsWith(".m3u")) {
						selectedFile = new File(selectedFile.getParent(), selectedFile.getName() + ".m3u");
						this.setSelectedFile(selectedFile);
						if (selectedFile.exists()) {
							String message = MessageFormat.format("The file \"{0}\" already exists!\nDo you want to replace it?", selectedFile.getName());
							int result = JOptionPane.showConfirmDialog(BelvaBex.mainFrame, message, "Playlist File", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
							if (result != JOptionPane.OK_OPTION) {
								return;
							}
						}
					}
					super.approveSelection();
				}
			};
			fc.setFileFilter(new M3uFileFilter());
			fc.setMultiSelectionEnabled(false);
			fc.setApproveButtonText("Create");
			fc.setDialogTitle("Playlist File");

			// Show it.
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			int returnVal = fc.showSaveDialog(BelvaBex.mainFrame);
			this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

			if (returnVal == JFileChooser.CANCEL_OPTION) {
				return null;
			}
			file = fc.getSelectedFile();
			// This second check is case-insensitive, so the case-sensitive one above may leave a
			// name such as "LIST.M3U" unchanged, and this check then accepts it too.
			if (file != null && !file.getName().toLowerCase().endsWith(".m3u")) {
				file = new File(file.getParent(), file.getName() + ".m3u");
			}
		}
		return file;
	}

	/**
	 * Appends one line per node to playlistContent: "# name" for folders and a file path for
	 * images. When selectedFolderTask is true the children are not visited, so only the given node
	 * adds a line.
	 */
	public static void writePlaylistEntries(DefaultMutableTreeNode node, File playlistFile, BackgroundTask task, boolean selectedFolderTask, StringBuilder playlistContent, int pathType) throws IOException, UserCancelException {
		if (!node.isRoot()) {
			Object userObject = node.getUserObject();
			if (userObject instanceof String) {
				playlistContent.append("# ").append(userObject).append("\n");
			} else {
				ImageEntry entry = (ImageEntry) userObject;
				File entryFile = new File(entry.directory, entry.fileName);
				// type 0 writes absolute paths, any other type paths relative to the playlist
				if (pathType == 0) {
					playlistContent.append(entryFile.getAbsolutePath()).append("\n");
				} else {
					playlistContent.append(FileUtil.relativePath(playlistFile.getParentFile(), entryFile)).append("\n");
				}
				task.advance();
			}
		}
		if (!selectedFolderTask) {
			Enumeration children = node.children();
			while (children.hasMoreElements()) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
				writePlaylistEntries(child, playlistFile, task, selectedFolderTask, playlistContent, pathType);
			}
		}
	}

	/**
	 * One bar per direct String child, whose value is that child's own child count. The bars are
	 * ordered by KeywordCount's natural order.
	 */
	public static void showBarChart(DefaultMutableTreeNode node) {
		int size = node.getChildCount();
		ArrayList list = new ArrayList();
		for (int i = 0; i < size; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
			Object userObject = child.getUserObject();
			if (userObject instanceof String) {
				list.add(new KeywordCount((String) userObject, child.getChildCount()));
			}
		}
		Collections.sort(list);

		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (Iterator it = list.iterator(); it.hasNext();) {
			KeywordCount stat = (KeywordCount) it.next();
			dataset.setValue(stat.count, "", stat.keyword);
		}

		MainPane.getInstance().showChart(dataset, (String) node.getUserObject());
	}

	public static void showPieChart(DefaultMutableTreeNode node) {
		int size = node.getChildCount();
		int[] values = new int[size];
		String[] keywords = new String[size];
		int sum = 0;
		for (int i = 0; i < size; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
			Object userObject = child.getUserObject();
			if (userObject instanceof String) {
				keywords[i] = (String) userObject;
				values[i] = child.getChildCount();
				sum += values[i];
			}
		}

		// Child counts 3 and 1 give a sum of 4 and slices of 75.0 and 25.0.
		DefaultPieDataset dataset = new DefaultPieDataset();
		for (int i = 0; i < size; i++) {
			// Shares are percentages of the total child count. Non-String children are left out.
			if (keywords[i] != null)
				dataset.setValue(keywords[i], values[i] / (double) sum * 100);
		}
		MainPane.getInstance().showChart(dataset, (String) node.getUserObject());
	}

	/**
	 * Opens an undecorated full-screen frame on the main frame's screen, with a new panel that
	 * reuses the current painter. The key and mouse listeners share the SlideShowTask that drives
	 * runSlideShow.
	 */
	public final void startSlideShow(DefaultMutableTreeNode parentNode, ImageEntry startWithEntry, List fileReferenceList, boolean allowFollowMouse) {
		GraphicsDevice gd = BelvaBex.mainFrame.getGraphicsConfiguration().getDevice();
		JFrame fullScreenFrame = new JFrame(gd.getDefaultConfiguration());
		ImageIcon icon = FileUtil.loadIcon(this, "logo.png", "");
		fullScreenFrame.setIconImage(icon.getImage());
		fullScreenFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		fullScreenFrame.setUndecorated(true);
		fullScreenFrame.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		fullScreenFrame.setBackground(Color.black);
		fullScreenFrame.setLayout(new BorderLayout());

		slideShowPanel = new ImagePanel(true, allowFollowMouse);
		slideShowPanel.setPainter(ImagePanel.getInstance().getPainter());
		fullScreenFrame.add(slideShowPanel, BorderLayout.CENTER);
		fullScreenFrame.setResizable(false);
		fullScreenFrame.validate();
		gd.setFullScreenWindow(fullScreenFrame);

		if (BelvaBex.isFullScreenSupported() && System.getProperty("java.vendor").toLowerCase().indexOf("oracle") != -1) {
			fullScreenFrame.setVisible(false);
			fullScreenFrame.setVisible(true);
		}

		// The pointer is hidden only when the slide show does not follow the mouse.
		if (!allowFollowMouse) {
			fullScreenFrame.setCursor(blankCursor);
		}

		BackgroundTask task = new SlideShowTask(this, new JFrame[]{BelvaBex.mainFrame}, fileReferenceList,
						parentNode, startWithEntry, fullScreenFrame, gd);
		fullScreenFrame.addKeyListener(new SlideShowKeyListener(this, allowFollowMouse, task));
		slideShowPanel.addMouseListener(new SlideShowMouseListener(this, allowFollowMouse, task));
		task.execute();
	}

	/**
	 * Adds image user objects in preorder, and that order is the sequence runSlideShow shows.
	 */
	static void collectImageNodes(ArrayList list, DefaultMutableTreeNode node) {
		if (!node.isRoot() && !(node.getUserObject() instanceof String)) {
			list.add(node.getUserObject());
		}
		Enumeration children = node.children();
		while (children.hasMoreElements()) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
			collectImageNodes(list, child);
		}
	}

	/**
	 * Both directions wrap around the start entry. With 5 images and a start at index 2, forward
	 * goes 2, 3, 4, 2, and backward goes 2, 1, then wraps to 4, so images before the start entry
	 * never show. If the start entry is not in the list, index is -1 and the loop is skipped.
	 */
	void runSlideShow(ArrayList list, BackgroundTask task, ImagePanel panel, ImageEntry startWithEntry) throws IOException, UserCancelException {
		int size = list.size();
		int index = 0;
		if (startWithEntry != null) {
			index = list.indexOf(startWithEntry);
		}
		if (size > 0) {
			BufferedImage img = null;
			while (index >= 0 && index < size) {
				ImageEntry entry = (ImageEntry) list.get(index);
				// a single image is loaded and shown only once
				if (size > 1 || size == 1 && img == null) {
					img = loadImage(entry, null, "");
					panel.showImage(img, true, true, entry, true);
					if (size == 1) {
						break;
					}
				}
				try {
					Thread.sleep(BelvaBex.slideShowDelay * 1000);
				} catch (InterruptedException e) {
					// go on with the next image
				}
				task.advance();
				if (forward) {
					if (++index == size) {
						if (startWithEntry != null) {
							index = list.indexOf(startWithEntry);
							continue;
						}
						index = 0;
					}
					continue;
				}
				index--;
				if (index < (startWithEntry != null ? list.indexOf(startWithEntry) : 0)) {
					index = size - 1;
				}
			}
			// wait until the slide show is stopped
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and T is erased, so any Throwable passes through unwrapped.
		// Returning RuntimeException lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}
}
