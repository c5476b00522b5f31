/*
 * Holds decoded pictures in one app-wide LRU memory cache keyed by URL; a lookup returns null on a
 * miss.
 */
package de.galterix.contactsforwhatsapp.Helper.Images;

import android.graphics.Bitmap;
import android.util.LruCache;

// Memory cache of the user pictures by their URL
public enum ListImageHandler {
    INSTANCE;
    
    /**
     * The limit and sizeOf both count kilobytes. With a 256 MB heap the cap is 262144 / 8 = 32768
     * KB. A 100×100 bitmap at 4 bytes per pixel counts 40000 / 1024 = 39.
     */
    private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount() / 1024;
        }
    };
    
    public Bitmap getBitmapFromCache(String url) {
        return memoryCache.get(url);
    }
}
