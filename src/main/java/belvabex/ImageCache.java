package belvabex;

public final class ImageCache {

    //Singleton
    private ImageCache() {
    }

    private static ImageCache instance;

    /**
     * Created lazily. Synchronized so concurrent first calls share one instance.
     */
    public static synchronized ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }
}
