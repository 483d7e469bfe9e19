/*
 * Shows the children of one tree node as ImageButtons laid out by ThumbLayout in a vertically
 * scrolling pane, kept as a single shared instance. showNodes replaces the buttons, starts four
 * ThumbMakerThreads if none are running and puts every button in thumbQueue; loadThumbnail turns a
 * button's entry into a scaled thumbnail from a disk cache, the image itself or embedded metadata,
 * and hands it to the event thread in a ThumbReadyEvent. Buttons for image entries also listen to
 * the viewport, so clearThumbnails and removeThumbnail detach them. An optional Painter draws over
 * each finished thumbnail.
 */
package belvabex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;

public class ThumbnailPanel extends javax.swing.JPanel implements ComponentListener  {

    /**
     * Outer size of each thumbnail button in pixels; loadThumbnail fits the image inside this box
     * minus the button's insets.
     */
    private static int thumbWidth = 125;
    private static int thumbHeight = 94; //for 4:3 aspect ratio

    private JPanel thumbPanel;
    public JScrollPane scrollPane;
    /**
     * Created lazily by getInstance, which also registers the panel as its own component listener.
     */
    private static ThumbnailPanel instance;

    /**
     * May be null; each call site of paintThumbnail checks it first, because paintThumbnail itself
     * does not.
     */
    private Painter painter;

    /**
     * addThumbnail compares against this by identity, so additions under any other folder are
     * ignored.
     */
    public DefaultMutableTreeNode currentNode; //the selected node currently being displayed
    
    /**
     * Filled by showNodes and emptied by clearThumbnails; while it holds threads, showNodes starts
     * no more.
     */
    ArrayList thumbThreads = new ArrayList(); //the threads creating thumbs
    ThumbQueue thumbQueue = new ThumbQueue(); //queue of buttons waiting for thumbs to be made

    /**
     * Volatile so a write from one thread is seen by the others; showNodes resets it to false for
     * each new folder.
     */
    volatile boolean lowMem;
     
    private ThumbnailPanel() {
        super();
        setLayout(new BorderLayout());

        // ThumbLayout receives the thumbnail size and later gives the height needed for a width in
        // componentResized.
        thumbPanel = new JPanel(new ThumbLayout(thumbWidth,thumbHeight));

        thumbPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        scrollPane = new JScrollPane(thumbPanel);

        // With no horizontal scrolling, the panel's width follows the viewport, and
        // componentResized sets a height to match.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // 20 pixels per arrow or wheel step.
        scrollPane.getVerticalScrollBar().setUnitIncrement(20);

        this.add(scrollPane, BorderLayout.CENTER); 
    }

    /**
     * Each thread is asked to stop through stopWork and interrupted; with wait set the call blocks
     * until each has ended. Clearing the list makes the next showNodes start four fresh threads,
     * and the queue is emptied so no old button waits for a thumbnail.
     */
    public final void clearThumbnails(boolean wait) {

        for (Iterator it=thumbThreads.iterator(); it.hasNext();) {
            ThumbMakerThread t = (ThumbMakerThread) it.next();
            t.stopWork();
            t.interrupt();
            if (wait) {
                try {
                    t.join();
                } catch (InterruptedException ex) {
                    // An interrupt of the calling thread while joining is logged and the loop
                    // moves on to the next thread.
                    Logger.getLogger(ThumbnailPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        }
        thumbThreads.clear();

        thumbQueue.clear();

        //remove change listeners attached to the scrollpane's viewport
        for(ChangeListener l:scrollPane.getViewport().getListeners(ChangeListener.class)) {
            // Only ImageButton listeners are removed, leaving the scroll pane's own listeners in
            // place; removed buttons would otherwise keep receiving viewport events.
            if (l instanceof ImageButton) {
                scrollPane.getViewport().removeChangeListener(l);
            }
        }
       
        thumbPanel.removeAll();
        thumbPanel.revalidate();
        thumbPanel.repaint();
    }

    /**
     * Removes every button whose entry equals the given one, not just the first; the loop walks
     * the array from getComponents, so removing inside it does not disturb the iteration. The
     * entry must not be null.
     */
    public final void removeThumbnail(ImageEntry entry) {
        for (Component c : thumbPanel.getComponents()) {
            ImageButton button = (ImageButton) c;
            if (entry.equals(button.getImageEntry())) {
                scrollPane.getViewport().removeChangeListener(button);
                thumbPanel.remove(c);
                thumbPanel.revalidate();
                thumbPanel.repaint();
            }
        }
    }

    /**
     * Buttons come back in panel order, and every component is taken to be an ImageButton.
     */
    public final List getSelectedButtons() {
        Component [] comps = thumbPanel.getComponents();
        ArrayList<ImageButton> buttons = new ArrayList<ImageButton>();
        for (Component comp : comps) {
            if (((ImageButton) comp).isSelected()) {
                buttons.add((ImageButton) comp);
            }
        }
        return buttons;
    }

    /**
     * Extends the selection from the nearest selected button before newButton or, if there is
     * none, the nearest one after it, selecting that span and clearing all others. Example:
     * buttons 0 to 5 with 1 and 2 selected; clicking 4 selects 2, 3 and 4 and clears 1. With no
     * other selected button nothing changes; a button not in the panel is treated as index 0.
     */
    public final void selectRange(ImageButton newButton) {

        Component comps[] = thumbPanel.getComponents();
        int indexOfNew=0;
        for (int i=0; i<comps.length; i++) {
            if (comps[i]==newButton) {
                indexOfNew = i;
                break;
            }
        }
        //Search backwards, then forwards
        //find previous selected button, fill range
        int indexOfOld = -1;
        for (int j=indexOfNew-1; j>=0; j--) if (((ImageButton)comps[j]).isSelected()) {indexOfOld = j; break;}
        if (indexOfOld!=-1) {
            for (int k=0; k<comps.length; k++) ((ImageButton)comps[k]).setSelected((k>=indexOfOld && k<=indexOfNew));
            return;
        }

        //find next selected button, fill range
        for (int j=indexOfNew+1; j<comps.length; j++) if (((ImageButton)comps[j]).isSelected()) {indexOfOld = j; break;}
        if (indexOfOld!=-1) {
            for (int k=0; k<comps.length; k++) ((ImageButton)comps[k]).setSelected((k>=indexOfNew && k<=indexOfOld));
        }
    }

    /**
     * Appends a button for childNode just when parentNode is the folder on screen, queuing it for
     * a thumbnail before adding it to the panel.
     */
    public final void addThumbnail(DefaultMutableTreeNode parentNode, DefaultMutableTreeNode childNode ) {

        if (parentNode==currentNode) {
            ImageButton button = createButton(childNode);
            thumbQueue.add(button);
            thumbPanel.add(button);
            thumbPanel.revalidate();
            thumbPanel.repaint();
        }
    }

    /**
     * Nodes holding an ImageEntry get an image button that also listens for viewport changes; any
     * other node must hold a String, or the cast fails, and its button gets no listener.
     */
    private ImageButton createButton(DefaultMutableTreeNode node) {
        ImageButton button;
        if (node.getUserObject() instanceof ImageEntry) {
            ImageEntry entry = (ImageEntry) node.getUserObject();
            button = new ImageButton(entry, node);
            scrollPane.getViewport().addChangeListener(button);
        } else {
            button = new ImageButton((String) node.getUserObject(), node);
        }
        return button;
    }

    /**
     * Replaces all buttons with one per node in list order and queues them together once every one
     * is added.
     */
    public final void showNodes(ArrayList nodes, DefaultMutableTreeNode parentNode) {

        currentNode = parentNode;

        // The wait cursor is put back in the finally block even when building the buttons throws.
        BelvaBex.mainFrame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        this.lowMem = false;

        System.gc();

        try {
            scrollPane.getViewport().setViewPosition(new Point(0,0)); //scroll thumb panel to top

            //start 4 thumb making threads
            if (thumbThreads.isEmpty()) {
                // Thread i gets the name "thumbmaker" followed by i+1 and the index i, so the four
                // are indexed 0 to 3.
                for (int i=0;i<4;i++) {
                    ThumbMakerThread t = new ThumbMakerThread(this,"thumbmaker "+(i+1),i);
                    thumbThreads.add(t);
                    t.start();
                }
            }

            thumbPanel.removeAll();
            // Clearing the preferred size lets the layout compute it again until the next resize
            // sets it.
            thumbPanel.setPreferredSize(null);

            ArrayList buttons = new ArrayList();

            for(Object o:nodes) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) o;
                ImageButton button = createButton(node);
                buttons.add(button);
                thumbPanel.add(button);
            }

            thumbQueue.addAll(buttons);

            thumbPanel.revalidate();
            thumbPanel.repaint();
            
        } finally {
            BelvaBex.mainFrame.getContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    public final void requestThumbnail(ImageButton button) {
        thumbQueue.prioritize(button);
    }
    
    /**
     * The Painter draws over the thumbnail in place, receiving the image as both source and target
     * along with the entry's name and folder; the caller must check painter for null.
     */
    public final void paintThumbnail(BufferedImage thumb, ImageEntry entry) {

        Graphics g = thumb.getGraphics();
        PainterProps props = new PainterProps();
        props.init(0,0,thumb.getWidth(),thumb.getHeight(), false, false, false, false, entry.fileName, entry.directory);

        painter.paint((Graphics2D)g,thumb,thumb,props);

        g.dispose();

    }

    public final void setPainter(Painter p) {
        this.painter=p;
    }

    public final Painter getPainter() {
        return painter;
    }

    /**
     * Sources are tried in this order: the disk cache, then by format a raw decode, a full decode
     * of a standard format without an embedded thumbnail, a nonstandard decode, or else the first
     * embedded image flagged on the entry. Any exception is printed and the button gets no
     * thumbnail.
     */
    public final void loadThumbnail(ImageButton button) {

         try {
            ImageEntry entry = button.getImageEntry();

            // A button without an entry gets no thumbnail.
            if (entry==null) return;

            if (BelvaBex.thumbCacheEnabled && !entry.skipThumbCache) { //thumb cache enabled...
                ThumbCache.prepare();
                //cache folder is named after the two low bytes of the path's hash
                int hash = (entry.directory + File.separator + entry.fileName).hashCode();
                // Example: hash 0x1234ABCD gives the folder cd/ab under the cache folder and the
                // file name 1234abcd followed by the image's name, so files with the same name in
                // different folders that share one of these cache folders keep apart.
                File cacheDir = new File(BelvaBex.thumbCacheDir + String.format("%02x", hash & 0xff) + File.separator + String.format("%02x", hash >> 8 & 0xff));
                File cacheFile = new File(cacheDir, String.format("%08x", hash) + entry.fileName);
                // A cached file already has its final size, so a hit skips all decoding; the
                // painter runs again because the cache holds the image from before painting.
                BufferedImage thumb = cacheFile.exists() ? ImageIO.read(cacheFile) : null;
                if (thumb!=null) {
                    if (null != painter) {
                        paintThumbnail(thumb, entry);
                    }
                    EventQueue.invokeLater(new ThumbReadyEvent(button,thumb));
                    return;
                }
            }

            File file = null;
            BufferedImage thumb = null;

            Insets insets;

            boolean deleteFile = false;
            
            // A compressed .xz file is read from a temporary copy, which is deleted once the
            // thumbnail is made.
            if (entry.fileName.endsWith(".xz")) {

                file = ImageTree.extractXzToTemp(entry,"b");
                deleteFile = true;

            } else {
                file = new File(entry.directory, entry.fileName);
            }

            if (BelvaBex.rawFormats.contains(entry.format)) {

                thumb = FileUtil.readImage(file.getAbsolutePath(),true);

            } else if (!entry.hasThumbnail && FileUtil.arrayContains(ImageTree.readerFormatNames, entry.format)) { //standard formats

                try {
                    // This full decode happens just when the entry has no embedded thumbnail; with
                    // one, the file falls through to the later branches.
                    thumb = FileUtil.extractImage(file, entry.orientation);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (FileUtil.arrayContains(ImageTree.nonStandardFormats, entry.format)) {

                try {
                    thumb = FileUtil.readImage(file.getAbsolutePath(),this);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
           
            } else { //see if file has a readable metadata thumbnail or preview

                String iioMetaTag = null;

                // Embedded images are tried in this fixed order and only the first flag set is
                // used; with none set, thumb stays null and nothing is posted.
                if (entry.hasThumbnail) {
                    iioMetaTag = "ThumbnailImage";
                } else if (entry.hasPreview) {
                    iioMetaTag = "PreviewImage";
                } else if (entry.hasJpgFromRaw) {
                    iioMetaTag = "JpgFromRaw";
                } else if (entry.hasPicture) {
                    iioMetaTag = "Picture";
                }
                if (iioMetaTag != null) {

                    try {
                        thumb = FileUtil.extractImage(file, entry.orientation, iioMetaTag);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (thumb!=null) {

                // Fits the image inside the box left after the insets, keeping its aspect ratio.
                // Example: with 2-pixel insets the box is 121 by 90; a 4000 by 3000 image gives
                // 121 by 90, while a 3000 by 4000 one first gives height 161, too tall, so it
                // becomes 90 high and 67 wide.
                double aspect = (double) thumb.getWidth() / (double) thumb.getHeight();

                insets = button.getInsets();

                int w = thumbWidth-insets.left-insets.right; //reduce w and h by button insets so image sits snugly
                int h = thumbHeight-insets.top-insets.bottom;

                int newW = w;
                int newH = (int) (newW/aspect);

                if (newH>h) { //if height is out of range...
                    newH = h;
                    newW = (int) (newH*aspect);
                }
                
                // Very wide or tall images can round a side down to 0, which BufferedImage
                // rejects; a 10000 by 10 image gives height 0 here and is raised to 1.
                if (newH<=0) newH = 1;
                if (newW<=0) newW = 1;

                // RGB without alpha, matching the JPEG written to the cache below.
                BufferedImage scaledThumb = new BufferedImage(newW,newH,BufferedImage.TYPE_INT_RGB);

                Graphics2D g2 = scaledThumb.createGraphics();
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.drawImage(thumb,0,0,newW,newH,null);
                g2.dispose();

                if (BelvaBex.thumbCacheEnabled && !entry.skipThumbCache) {
                    ThumbCache.prepare();
                    int hash = (entry.directory + File.separator + entry.fileName).hashCode();
                    // Same folder and file naming as the lookup above; the two must stay in step
                    // or cached thumbnails are never found.
                    File cacheDir = new File(BelvaBex.thumbCacheDir + String.format("%02x", hash & 0xff) + File.separator + String.format("%02x", hash >> 8 & 0xff));
                    cacheDir.mkdirs();
                    File cacheFile = new File(cacheDir, String.format("%08x", hash) + entry.fileName);
                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(cacheFile));
                    boolean written = false;
                    try {
                        written = ImageIO.write(scaledThumb, "jpg", out);
                    } finally {
                        out.close();
                        // a partly written thumbnail is not kept
                        if (!written) cacheFile.delete();
                    }
                }

                // The cache was written before this point, so cached files never contain the
                // painter's overlay.
                if (painter != null) {
                    paintThumbnail(scaledThumb, entry);
                }

                // The finished thumbnail reaches the button on the event dispatch thread.
                EventQueue.invokeLater(new ThumbReadyEvent(button, scaledThumb));

            }
            if (deleteFile) {
                file.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Synchronized so concurrent first calls still create one instance.
     */
    public static synchronized ThumbnailPanel getInstance() {
        if (instance == null) {
            instance = new ThumbnailPanel();
            instance.addComponentListener(instance);
        }

        return instance;
    }
    
    @Override
    public void componentHidden(java.awt.event.ComponentEvent componentEvent) {
    }

    @Override
    public void componentMoved(java.awt.event.ComponentEvent componentEvent) {
    }

    @Override
    public void componentResized(java.awt.event.ComponentEvent componentEvent) {
        // The usable width leaves room for the vertical scroll bar; ThumbLayout turns it into the
        // height needed for every button, and both preferred and actual size are set so the scroll
        // pane sees the full height at once.
        int width = ThumbnailPanel.this.getSize().width - scrollPane.getVerticalScrollBar().getWidth();
        
        int height = ((ThumbLayout) thumbPanel.getLayout()).preferredHeight(thumbPanel, width);
        Dimension paneSize = new Dimension(width, height);
        thumbPanel.setPreferredSize(paneSize);
        thumbPanel.setSize(paneSize);
        
    }

    @Override
    public void componentShown(java.awt.event.ComponentEvent componentEvent) {
    }
    
}
