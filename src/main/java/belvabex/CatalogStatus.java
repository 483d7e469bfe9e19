package belvabex;

/**
 * Shows the catalog's state on the status bar for three seconds.
 */
public final class CatalogStatus {

    public void setStatus(String status) {
        // Callers pass only the state; the word "Catalog " is added here.
        StatusBar.getInstance().showStatus("Catalog " + status, 3, false);
    }
}
