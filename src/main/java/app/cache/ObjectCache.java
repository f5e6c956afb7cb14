/*
 * Caches JSON strings in two tiers, under keys that are optionally hashed with MD5. The first tier
 * is a small in-memory LruCache behind a soft reference, and the second is the DiskCache from the
 * CacheConfig passed to setConfig. put turns objects into JSON text; putString writes both tiers
 * under the write lock and dispatches the change to KeyedRegistry. get reads under the read lock,
 * trying memory first and filling it from disk on a miss, and ExpiryHeader parses a
 * time-and-lifetime prefix to decide whether a memory entry has expired. setConfig must be called
 * before get, putString or remove, otherwise getConfig throws.
 */
package app.cache;

import android.text.TextUtils;
import android.util.LruCache;

import app.crypto.LockProvider;
import app.crypto.Md5Hasher;
import app.registry.KeyedRegistry;

import com.google.gson.Gson;

import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObjectCache {


    /**
     * Lazy holder: the single instance is created the first time InstanceHolder is touched.
     */
    private static ObjectCache getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * With LruCache's default sizing, each entry counts as 1, so the limit is 50 entries. The soft
     * reference lets the garbage collector drop the whole memory tier under memory pressure.
     */
    private SoftReference cacheRef = new SoftReference(new LruCache(50));

    private CacheConfig config;

    /**
     * 获取内存缓存
     */
    private static LruCache getCache() {
        // When the soft reference has been cleared, a fresh empty LruCache replaces it. Earlier
        // entries are then gone, and get reloads them from disk.
        LruCache usingCache = (LruCache) getInstance().cacheRef.get();
        if (usingCache == null) {
            //缓存被回收时重置一个缓存
            getInstance().cacheRef = new SoftReference(new LruCache(50));
            usingCache = (LruCache) getInstance().cacheRef.get();
        }
        return usingCache;
    }

    /**
     * 获得缓存配置
     *
     * @return 缓存配置
     */
    protected static CacheConfig getConfig() {
        // Throws NullPointerException until setConfig has stored a config.
        if (getInstance().config == null) {
            throw new NullPointerException("u should Builder first");
        }
        return getInstance().config;
    }

    /**
     * 设置缓存配置
     *
     * @param config {@link CacheConfig}
     */
    public static void setConfig(CacheConfig config) {
        if (config == null) {
            throw new NullPointerException("u should Builder first");
        }
        getInstance().config = config;
    }

    /**
     * 数据实体缓存 一般为jsonObject 或者 jsonArray类型
     *
     * @param key    关键字
     * @param cs     类型
     * @param expiry 是否过期
     * @return 数据实体
     */
    public static Object get(String key, Class cs, boolean expiry) {
        // An empty key or a null class returns null before any lock is taken.
        if (TextUtils.isEmpty(key) || cs == null) return null;
        try {
            LockProvider.getLock().readLock().lock();
            // Applies the same encodeKey used by putString and remove, so callers always pass the
            // plain key.
            if (getConfig().isEncodeKeys()) {
                key = encodeKey(key);
            }
            Gson gson = new Gson();
            if (getConfig().isMemoryCache()) {
                // A hit yields the stored string, and a miss yields the empty string, which skips
                // the memory branch.
                String json = getCache().get(key) == null ? "" : (String) getCache().get(key);
                if (!TextUtils.isEmpty(json)) {
                        // A still-valid memory hit has its header stripped before Gson parses it.
                        // A string without a header never counts as expired, and putString stores
                        // strings without one, so those entries stay until evicted or removed
                        // unless their text happens to match the header layout.
                        if (!ExpiryHeader.isExpiredString(json)) {
                            json = ExpiryHeader.stripHeader(json);
                            return gson.fromJson(json, cs);
                        }
                    // An expired memory entry is dropped, and an empty instance of cs is returned
                    // without consulting disk. If cs cannot be instantiated, the result is null.
                    getCache().remove(key);
                    try {
                        return cs.newInstance();
                    } catch (InstantiationException e) {
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    return null;

                }
            }
            // On a memory miss, the disk cache is asked with the same expiry flag. An empty result
            // yields a fresh cs instance rather than null.
            String res = getConfig().getFileCache().get(key,expiry);
            if (TextUtils.isEmpty(res)) {
                return cs.newInstance();
            }
            if (getConfig().isMemoryCache()) {
                // The memory tier is filled with getRaw's string rather than res, which is why the
                // memory path above checks for and strips a header.
                getCache().put(key, getConfig().getFileCache().getRaw(key, expiry));
            }
            return gson.fromJson(res, cs);
        } catch (Exception e) {
        } finally {
            // The read lock is released in finally, even when parsing fails. Any exception makes
            // get return null.
            LockProvider.getLock().readLock().unlock();
        }
        return null;
    }

    /**
     * 数据实体缓存 一般为jsonObject 或者 jsonArray类型
     *
     * @param key
     * @param object
     */
    public static void put(String key, Object object , boolean expiry) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        Gson gson = new Gson();
        String json;
        // JSONObject and JSONArray are turned into text with toString rather than passed to Gson,
        // so the stored string is their JSON text.
        if (object instanceof JSONObject) {
            json = object.toString();
        } else if (object instanceof JSONArray) {
            json = object.toString();
        } else {
            json = gson.toJson(object);
        }
        putString(key, json,expiry);
    }

    /**
     * 字符串缓存
     *
     * @param key
     * @param jsonString
     */
    public static void putString(String key, String jsonString , boolean expiry) {
        // A null or empty JSON string is ignored, so an empty value is never stored, and get
        // treats an empty result as a miss anyway.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(jsonString)) {
            return;
        }
        LockProvider.getLock().writeLock().lock();
        try {
            if (getConfig().isEncodeKeys())
                key = encodeKey(key);

            if (getConfig().isMemoryCache()) {
                getCache().put(key, jsonString);
            }

            getConfig().getFileCache().put(key, jsonString,expiry);

            // Listeners receive the key as stored, which is the MD5 hash when encodeKeys is on,
            // together with the JSON text that was written.
            KeyedRegistry.getInstance().dispatch(key, jsonString);
        } finally {
            LockProvider.getLock().writeLock().unlock();
        }
    }

    /**
     * 清除内存缓存
     */
    public static void clearAll() {
        // Clears memory only; disk entries stay and are reloaded by get.
        getCache().evictAll();
    }

    /**
     * 删除指定的key
     *
     * @param key
     */
    public static void remove(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // The key is hashed before the lock is taken, matching how putString stored it, and both
        // tiers are cleared under the write lock.
        if (getConfig().isEncodeKeys())
            key = encodeKey(key);
        LockProvider.getLock().writeLock().lock();
        try {
            getCache().remove(key);
            getConfig().getFileCache().remove(key);
        } finally {
            LockProvider.getLock().writeLock().unlock();
        }
    }

    /**
     * 获得kye的加密串
     *
     * @param key
     * @return
     */
    public static String encodeKey(String key) {
        // The same hash is applied in get, putString and remove. A caller can therefore match a
        // KeyedRegistry key by passing its own key through this method.
        return Md5Hasher.md5(key);
    }

    private static abstract class InstanceHolder {
        private static ObjectCache instance = new ObjectCache();
    }

    /**
     * Header layout: 13 characters of creation time in milliseconds, a '-' at index 13, the
     * lifetime in seconds, then a space before the payload. For example, "0000000001000-5 {}"
     * holds a time of 1000 ms and a lifetime of 5 s.
     */
    static abstract class ExpiryHeader {

    /**
     * 去掉头信息
     */
    static String stripHeader(String data) {
        // Drops everything up to and including the first space, but only when hasHeader accepts
        // the bytes; any other string comes back unchanged.
        return data == null ? null : (hasHeader(data.getBytes()) ? data.substring
                (data.indexOf(' ') + 1,
                        data.length()) : data);
    }

    /**
     * 获得头数组
     */
    private static byte[] copyRange(byte[] original, int from, int to) {
        // Works like Arrays.copyOfRange: it throws when to is less than from, and it leaves zero
        // bytes where the range runs past the end of the array.
        int newLength = to - from;
        if (newLength < 0) throw new IllegalArgumentException(from + " > " + to);
        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
        return copy;
    }

    /**
     * 切割分出时间和超时时间
     */
    private static String[] splitHeader(byte[] data) {

        // Returns the time field (indices 0 to 12) and the lifetime (from index 14 up to the first
        // space). For "0000000001000-5 {}", that is "0000000001000" and "5".
        if (hasHeader(data)) {
            return new String[]{new String
                    (copyRange(data, 0, 13)),
                    new String(copyRange(data, 14, indexOfByte(data, ' ')))};
        }
        return null;
    }

    /**
     * 是否有设置头的标志
     */
    private static boolean hasHeader(byte[] data) {

        // Requires more than 15 bytes, a '-' at index 13, and the first space after index 14, so
        // the lifetime field holds at least one character.
        return data != null && data.length > 15 && data[14 - 1] == '-' && indexOfByte(data, ' ') >
                14;
    }

    /**
     * 搜索header的指针位置
     */
    private static int indexOfByte(byte[] data, char b) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 判断是否过了保存时间
     */
    static boolean isExpiredString(String data) {
        return isExpired(data.getBytes());
    }

    /**
     * 判断是否过了保存时间
     */
    private static boolean isExpired(byte[] data) {
        String[] timeInfo = splitHeader(data);

        if (timeInfo != null && timeInfo.length == 2) {

            String timeS = timeInfo[0];
            // Leading zeros are removed before the text is parsed with Long.valueOf.
            while (timeS.startsWith("0")) {
                timeS = timeS.substring(1, timeS.length());
            }
            long time = Long.valueOf(timeS);
            long expiryTime = Long.valueOf(timeInfo[1]);
            long current = System.currentTimeMillis();
            // An entry expires once the current time is past the creation time plus the lifetime
            // times 1000. With a time of 1000 and a lifetime of 5, any current time above 6000 ms
            // counts as expired.
            return current > time + (expiryTime * 1000);
        }

        // Strings without a valid header never expire.
        return false;
    }

    }

}
