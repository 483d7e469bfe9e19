/*
 * Builds the window's right side: a card panel that switches between the image, the thumbnails and
 * a chart, split beside the EXIF pane. One lazily created instance is shared. Every card switch
 * goes through showCard, so viewState always names the visible card, except after resetImage nulls
 * it. setBusy ties the thumbnail card to the status bar, and showChart rebuilds the chart card on
 * each call.
 */
package belvabex;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.general.PieDataset;

/**
 * The right side of the window: image, thumbnails or chart cards beside the EXIF pane.
 */
public class MainPane extends JPanel {

    private static MainPane instance;
    private CardLayout cards = new CardLayout();
    private JPanel cardPanel = new JPanel(cards);
    private JPanel chartPanel = new JPanel(new BorderLayout());
    private String viewState;
    private volatile boolean busy;

    private MainPane() {
        super(new BorderLayout());
        // These card names must match the strings passed to showCard, or cards.show finds no card.
        cardPanel.add(ImagePanel.getInstance(), "Image");
        cardPanel.add(ThumbnailPanel.getInstance(), "Thumb");
        cardPanel.add(chartPanel, "Chart");
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, cardPanel, ExifPane.getInstance());
        // A resize weight of 1.0 gives all extra width to the cards, so the EXIF pane keeps its
        // width when the window grows.
        split.setResizeWeight(1.0);
        split.setDividerLocation(600);
        add(split, BorderLayout.CENTER);
    }

    public static synchronized MainPane getInstance() {
        if (instance == null) {
            instance = new MainPane();
        }
        return instance;
    }

    /**
     * "Image", "Thumb", "Chart", or null before anything was shown.
     */
    public String getViewState() {
        return viewState;
    }

    private void showCard(String name) {
        viewState = name;
        cards.show(cardPanel, name);
    }

    public void clearPanels() {
        ThumbnailPanel.getInstance().clearThumbnails(false);
        showCard("Image");
    }

    public void clearDetails() {
        ExifPane.getInstance().setImageEntry(null);
        ExifPane.getInstance().setMetadata(new ArrayList(), null);
    }

    public void setBusy(boolean busy) {
        if (busy) {
            showCard("Thumb");
            StatusBar.getInstance().showStatus("Loading thumbnails", 0, true);
        } else if (this.busy) {
            StatusBar.getInstance().showStatus("", 0, false);
        }
        this.busy = busy;
    }

    public void showChart(Dataset dataset, String title) {
        JFreeChart chart;
        if (dataset instanceof PieDataset) {
            chart = ChartFactory.createPieChart(title, (PieDataset) dataset, true, true, false);
        } else {
            // Any dataset that is not a PieDataset is cast to CategoryDataset; any other kind
            // throws ClassCastException here.
            chart = ChartFactory.createBarChart(title, null, "Images", (CategoryDataset) dataset,
                    PlotOrientation.VERTICAL, false, true, false);
        }
        // The old chart is removed first, so the card holds one chart, and revalidate lays out the
        // new one.
        chartPanel.removeAll();
        chartPanel.add(new ChartPanel(chart), BorderLayout.CENTER);
        chartPanel.revalidate();
        showCard("Chart");
    }

    /**
     * Opens the address with the desktop's opener.
     */
    public void openUrl(String url) {
        String[] cmd;
        if (BelvaBex.isWindows()) {
            cmd = new String[]{"rundll32", "url.dll,FileProtocolHandler", url};
        } else if (BelvaBex.isMac()) {
            cmd = new String[]{"/usr/bin/open", url};
        } else {
            cmd = new String[]{"xdg-open", url};
        }
        try {
            // The command is launched without waiting for it, so only a failure to start it
            // reaches showError.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            FileUtil.showError(e, null);
        }
    }

    public void resetImage() {
        // Only the recorded state is cleared; the visible card stays as it was.
        viewState = null;
    }

    public static void refresh() {
        getInstance().revalidate();
        getInstance().repaint();
    }
}
