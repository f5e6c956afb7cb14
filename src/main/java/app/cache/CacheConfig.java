/*
 * Holds the settings that ObjectCache reads and builds them through a fluent builder: whether keys
 * are hashed, whether a memory tier is used, the disk cache and the string cipher.
 * builder(context) wraps the application context, and the setters change fields on the Builder.
 * build() fills in any storage or disk cache that was not supplied, then copies every field into a
 * CacheConfig that has no setters. ObjectCache.setConfig takes the result, so build() must run
 * before any cache call.
 */
package app.cache;

import android.content.Context;
import android.text.TextUtils;

import crypto.PackageStringCipher;
import crypto.StringCipher;

import java.io.File;

/**
 * 缓存设置以及建造者
 */
public class CacheConfig {

    /**
     * 构造方法
     *
     * @param builder {@link Builder}
     */
    private CacheConfig(Builder builder) {
        // Copies the builder's values as they stand when build() finishes, so storage and
        // fileCache hold the defaults build() created if none were set.
        this.context = builder.context;
        this.persist = builder.persist;
        this.encodeKeys = builder.encodeKeys;
        this.memoryCache = builder.memoryCache;
        this.fileCache = builder.fileCache;
        this.storage = builder.storage;
    }

    public static Builder builder(Context context) {
        // Stores the application context instead of the one passed in, so the builder never keeps
        // a reference to a short-lived activity context.
        return new Builder(context.getApplicationContext());
    }

    private boolean encodeKeys;

    private boolean memoryCache;
    private boolean persist;
    private Context context;

    private DiskCache fileCache;
    private StringCipher storage;

    public DiskCache getFileCache() {
        return fileCache;
    }

    public StringCipher getStorage() {
        return storage;
    }

    public boolean isEncodeKeys() {
        return encodeKeys;
    }

    public boolean isMemoryCache() {
        return memoryCache;
    }

    /**
     * 参数建造者实体
     */
    public static class Builder {

        private Context context;
        /**
         * Defaults: disk writes, key hashing and the memory tier are on, and the database
         * directory is off.
         */
        private boolean persist = true;
        private boolean encodeKeys = true;
        private boolean memoryCache = true;
        private boolean useDatabase = false;
        private DiskCache fileCache;
        public StringCipher storage;
        private String cacheName;

        /**
         * 构造方法
         */
        public Builder(Context context) {
            this.context = context;
        }


        /**
         * 设置是否存磁盘
         *
         * @param persist boolean 默认true
         * @return Builder
         */
        public Builder setPersist(boolean persist) {
            this.persist = persist;
            return this;
        }

        /**
         * 设置key值是否加密
         *
         * @param encodeKeys boolean 默认true
         * @return Builder
         */
        public Builder setEncodeKeys(boolean encodeKeys) {
            this.encodeKeys = encodeKeys;
            return this;
        }

        /**
         * 设置是否保存返回的string到内存中
         *
         * @param memoryCache boolean 默认true
         * @return Builder
         */
        public Builder setMemoryCache(boolean memoryCache) {
            this.memoryCache = memoryCache;
            return this;
        }

        /**
         * Fills only what is still null, so a storage or file cache passed through the setters is
         * kept as is, and cacheName and useDatabase matter only when that object was not supplied.
         */
        public CacheConfig build() {
            if (storage == null) {
                // A null or empty cacheName selects the cipher's one-argument constructor.
                if (TextUtils.isEmpty(cacheName)) {
                    storage = new PackageStringCipher(context);
                } else {
                    storage = new PackageStringCipher(context, cacheName);
                }
            }
            if (fileCache == null) {
                // With useDatabase, a database named cachetest is opened or created so that its
                // file path exists. Only that path's parent directory is used: cachemanage is made
                // inside it, and the database file is then deleted.
                if (useDatabase) {
                    File db = this.context.getDatabasePath("cachetest");
                    if (null == db || !db.exists()) {
                        this.context.openOrCreateDatabase("cachetest", Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
                        db = this.context.getDatabasePath("cachetest");
                    }
                    File cache = new File(db.getParent(), "cachemanage/");
                    // A plain file already named cachemanage is deleted so that the directory can
                    // be created in its place.
                    if (cache.exists()) {
                        if (cache.isFile()) cache.delete();
                    }
                    if (!cache.exists()) cache.mkdirs();
                    if (db.exists()) db.delete();
                    fileCache = DiskCache.create(cache);
                } else {
                    // Otherwise cachemanage is created in the parent directory of the path that
                    // DiskCache.getCachePath returns.
                    File db = new File(DiskCache.getCachePath(context));
                    File cache = new File(db.getParent(), "cachemanage/");
                    if (!cache.exists()) cache.mkdirs();
                    fileCache = DiskCache.create(cache);
                }
            }
            return new CacheConfig(this);
        }

        /**
         * 是否使用数据库目录存放缓存文件
         *
         * @param useDatabase boolean 默认false
         * @return Builder
         */
        public Builder setUseDatabase(boolean useDatabase) {
            this.useDatabase = useDatabase;
            return this;
        }

        /**
         * 设置文件缓存设备
         *
         * @param fileCache {@link DiskCache}
         * @return Builder
         */
        public Builder setFileCache(DiskCache fileCache) {
            this.fileCache = fileCache;
            return this;
        }

        public Builder setCacheName(String cacheName) {
            this.cacheName = cacheName;
            return this;
        }

        /**
         * 设置字符串存储设备
         *
         * @param storage {@link StringCipher}
         * @return Builder
         */
        public Builder setStorage(StringCipher storage) {
            this.storage = storage;
            return this;
        }


    }
}
