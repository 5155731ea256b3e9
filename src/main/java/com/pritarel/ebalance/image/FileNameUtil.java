/*
 * Cuts a URL down to its last path segment, dropping any query.
 */
package com.pritarel.ebalance.image;

/**
 * The local file name an image URL is cached under: its last path segment, query cut off.
 */
public final class FileNameUtil {

    private FileNameUtil() {
    }

    public static String getFileName(String url) {
        // "h/a/b.png?v=2" gives "b.png"; a string without a slash comes back whole, and one ending
        // in a slash gives an empty name.
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
