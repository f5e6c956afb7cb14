/*
 * Keeps string entries as UTF-8 files named by key in one folder. get strips the header from what
 * getRaw returns, and getRaw drops expired entries when asked. put writes the string exactly as
 * given, so callers add any header themselves.
 */
package app.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The file store behind ObjectCache: one file per key in the cache folder. A stored string may
 * begin with the expiry header that ObjectCache.ExpiryHeader reads; with expiry true, an expired
 * entry is deleted and read as missing.
 */
public class DiskCache {

    private final File dir;

    private DiskCache(File dir) {
        this.dir = dir;
    }

    public static DiskCache create(File dir) {
        // Parent folders are made too, so later file opens in the folder can succeed.
        if (!dir.exists()) dir.mkdirs();
        return new DiskCache(dir);
    }

    /**
     * The app's cache folder. CacheConfig puts "cachemanage/" beside it, so the system's cache
     * clearing leaves the entries alone.
     */
    public static String getCachePath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * The payload without its header, or null when the key is missing or expired.
     */
    public String get(String key, boolean expiry) {
        String raw = getRaw(key, expiry);
        return raw == null ? null : ObjectCache.ExpiryHeader.stripHeader(raw);
    }

    /**
     * The stored string, header included, or null when the key is missing or expired.
     */
    public String getRaw(String key, boolean expiry) {
        // The key is used as the file name exactly as given.
        File file = new File(dir, key);
        if (!file.exists()) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length at the time of opening.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            // read may return fewer bytes than asked for, so this loops. If the file ends early,
            // only the bytes actually read are decoded.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) break;
                read += n;
            }
            String raw = new String(data, 0, read, StandardCharsets.UTF_8);
            if (expiry && ObjectCache.ExpiryHeader.isExpiredString(raw)) {
                // An expired entry is deleted on its first checked read, so later reads find it
                // missing even with expiry false.
                remove(key);
                return null;
            }
            return raw;
        } catch (IOException e) {
            e.printStackTrace();
            // To callers, a read error looks the same as a missing entry.
            return null;
        }
    }

    /**
     * Writes the string as given; an expiry header, if wanted, is part of value.
     */
    public void put(String key, String value, boolean expiry) {
        // Any existing file for the key is overwritten whole.
        try (FileOutputStream out = new FileOutputStream(new File(dir, key))) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Write errors are only printed, and the caller is not told.
            e.printStackTrace();
        }
    }

    public void remove(String key) {
        // Removing a missing key does nothing.
        new File(dir, key).delete();
    }
}
