package com.ralnoro.analytics.mfg.warranty.core.util;

import com.ralnoro.analytics.mfg.queueapi.client.QueueClientUtil;
import com.ralnoro.analytics.mfg.warranty.core.Configuration;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.CacheFileCategoryInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.client.CacheFileTypeInfo;
import com.ralnoro.analytics.mfg.warranty.coreapi.error.client.WarrantyException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Manages cache files holding serialized Java objects or plain text. These files are kept below the configured mid tier data cache location. If no
 * location is configured, nothing is cached and reads return null.
 * 
 */
public class SerializedFileCacheManager {

    // Common cache types that may be used in more than one place
    public static final String CACHETYPE_METDATA_MIRROR                                      = "WarrantyMetadataMirror";
    public static final String CACHECATEGORY_TEMP_MEMORY                                     = "TempMemoryCacheWrite";
    public static final String CACHETYPE_DATA_SOURCE_GROUPS                                  = "DataSourceGroups";
    public static final String CACHETYPE_DATA_SOURCES                                        = "DataSources";
    public static final String CACHETYPE_ANALYSIS_TYPES                                      = "AnalysisTypes";
    public static final String CACHETYPE_DATA_TYPES                                          = "DataTypes";
    public static final String CACHETYPE_DATA_RECORDS                                        = "DataRecords";
    public static final String CACHETYPE_SQL_TO_LISTS                                        = "SQLQueriesToLists";
    public static final String CACHETYPE_ANALYSYS_OPTION_GROUPS                              = "AnalysisOptionGroups";
    public static final String CACHETYPE_ANALYSYS_VARIABLES                                  = "AnalysisVariablesMaps";
    public static final String CACHETYPE_LOOKUP_TABLE_METADATA                               = "LookupTableMetadataMap";
    public static final String CACHETYPE_ANALYSIS_OPTIONS_BY_TYPE                            = "AnalysisOptionsByType";
    public static final String CACHETYPE_DATASELECTION_ATTRIBUTES_BY_LOCALE                  = "DataSelectionAttributesByLocale";
    public static final String CACHETYPE_DATASELECTION_ATTRIBUTE_GROUPS_BY_LOCALE            = "DataSelectionAttributeGroupsByLocale";
    public static final String CACHETYPE_MAP_COORDINATES_DATAXML_BY_LOCATION                 = "MapCoordinatesDataXmlByLocation";
    public static final String CACHETYPE_LOOKUPTABLE_COLUMNNAME_LABELS_BY_LOCALE             = "LookupTableColumnNameLabelsByLocale";
    public static final String CACHETYPE_METADATA_OBJECT_PRIVS                               = "MetadataObjectPrivs";

    public static final String CACHECATEGORY_ANALYSIS_OPTIONS                                = "AnalysisOptions";
    public static final String CACHECATEGORY_ANALYSIS_RESULTS                                = "AnalysisResult";

    
    private static final String SERIALIZED_EXTENSION = ".ser";
    
    
    protected Logger logger                                            = Logger.getLogger(SerializedFileCacheManager.class.getName());

    /**
     * Created eagerly at class load, so instance() never returns null and the lock object never
     * changes.
     */
    private static SerializedFileCacheManager _instance = new SerializedFileCacheManager();

    /**
     * Singleton; the instance is also used as the lock in these methods to avoid race conditions on deletes and such
     */
    private SerializedFileCacheManager() {
        super();
        // log4j loggers are shared by name, so this sets ALL for every user of this logger name.
        logger.setLevel(Level.ALL);
    }

    /**
     * Return the singleton of this class
     * 
     * @return
     */
    public static SerializedFileCacheManager instance() {
        return _instance;
    }

    /**
     * For each category and type, writes any pending collection, tallies file count and sizes
     * under <category>/<type>, rolls those into the category totals, then deletes what was
     * pending. items and each getTypes() must be non-null.
     */
    public void ferretOutFileSizesForCache(List<CacheFileCategoryInfo> items) throws WarrantyException {

        int i, cnt, subi, subcnt;
        List<CacheFileTypeInfo> types;
        CacheFileTypeInfo type;
        String typeName;
        String[] keys;
        Collection cachedItems;
        File startDir;
        String catName;
        CacheFileCategoryInfo cat;
        String[] keysToWrite;
        List objects;
        
        try {
            cnt = items.size();
            // iterate over category items to derive size and number of files stored in cache
            for (i = 0; i < cnt; i++) {
                cat = items.get(i);
                types = cat.getTypes();
                catName = cat.getName();

                subcnt = types.size();
                for (subi = 0; subi < subcnt; subi++) {
                    type = types.get(subi);
                    typeName = type.getName();
                    keys = new String[1];
                    keys[0] = typeName;
                    // let's see if we have some items to write out to the cache
                    cachedItems = type.getCollectionToWrite();
                    if (cachedItems != null && cachedItems.size() > 0) {
                        keysToWrite = keys;
                        // special memory cache case, if being written it is written to a special 'tempCacheFile' sub directory
                        if (cat.isMemoryCache()) {
                            keysToWrite = new String[2];
                            keysToWrite[0] = keys[0];
                            keysToWrite[1] = "tempCacheFile";
                        }

                        // Copies into an ArrayList, which is Serializable whatever the source
                        // collection's type. The elements still have to be serializable.
                        objects = new ArrayList();
                        objects.addAll(cachedItems);
                        // Now write them out
                        SerializedFileCacheManager.instance().writeObjectToCache(catName, keysToWrite, objects, null);
                    }

                    // Record the starting directory to visit
                    startDir = SerializedFileCacheManager.instance().getPathToCacheFile(catName, keys, false, null);
                    File[] children = startDir.listFiles();
                    if (children != null) {
                        visitCacheFilesInternal(children, type);
                    }

                    cat.incrementCount(type.getCount());
                    cat.incrementCumSize(type.getCumSize());
                    // Zero doubles as "no minimum yet", so a type with no files (min 0) never
                    // lowers the category minimum.
                    if (type.getCount() > 0 && (type.getMinSize() < cat.getMinSize() || cat.getMinSize() == 0)) {
                        cat.setMinSize(type.getMinSize());
                    }
                    if (type.getMaxSize() > cat.getMaxSize()) {
                        cat.setMaxSize(type.getMaxSize());
                    }

                    // now it is removed from cache as the size and count is determined
                    // if we don't have a cached collection to worry about, no big deal if something here was written out by this method, just leave it in place
                    if (type.getCollectionToWrite() != null) {
                        // prunes only this type's directory, which also holds the memory cache category pathway's sub-cache
                        synchronized (SerializedFileCacheManager.instance()) {
                            pruneCacheFilesInternal(startDir.listFiles(), System.currentTimeMillis(), true);
                        }
                        // Clearing the collection keeps a second pass over the same items from
                        // writing and deleting again.
                        type.removeCollectionToWrite();
                    }
                } // end we have not gone through all of the types in this category
            } // end we have not gone through all of the categories to process

        }catch (Exception e) {
            // Also wraps the RuntimeExceptions thrown by the serialized write.
            throw new WarrantyException("Failed to derive file sizes for cache", e);
        }
        
    }
    

    /**
     * Walks the tree recursively; every non-directory counts as one file, whatever its extension.
     */
    private void visitCacheFilesInternal(File[] files, CacheFileTypeInfo type) {
        File childFile;
        long fileSize;
        for (int i = 0; i < files.length; i++) {
            childFile = files[i];
            if (childFile.isDirectory()) {
                File[] childFiles = childFile.listFiles();
                visitCacheFilesInternal(childFiles, type);
            }else {
                fileSize=childFile.length();
                type.incrementCount(1);
                type.incrementCumSize(fileSize);
                // Zero means "not set yet" here, so a zero-byte file's size is replaced by the
                // next file's size.
                if (fileSize < type.getMinSize() || type.getMinSize() == 0) {
                    type.setMinSize(fileSize);
                }
                if (fileSize > type.getMaxSize()) {
                    type.setMaxSize(fileSize);
                }
            }
        }
    }

    /**
     * 
     * @param category - the category of items being written, e.g. ReportJob
     * @param keys - the list of keys that are used to derive cache path and file name
     * @param object - the object to be written, can be a single object or a collection of them
     * @param textExtension - if this is null, we will serialize the object. Otherwise expect this to be a text file extension and do the right thing
     */
    public void writeObjectToCache(String category, String[] keys, Object object, String textExtension) {
        File cacheFile;
        String extension;

        // If there is no location specifed we will not cache anything and that is OK
        if (Configuration.MID_TIER_DATA_CACHE_LOCATION.getValue() != null) {
            // the singleton instance is used as the locking object here
            synchronized (SerializedFileCacheManager.instance()) {
                extension = (textExtension != null) ? textExtension : SERIALIZED_EXTENSION;
                // addExtension is true, so the file name is the last key plus extension; with keys
                // null it is the category path itself.
                cacheFile = SerializedFileCacheManager.instance().getPathToCacheFile(category, keys, true, extension);

                if (textExtension != null) {
                    writeTextObjectToCacheInternal(object, cacheFile);
                } else {
                    writeSerializedObjectToCacheInternal(object, cacheFile);
                }
            }
        }
    }

    /**
     * 
     * @param category
     * @param keys
     * @return
     */
    public Object readObjectFromCache(String category, String[] keys, String textExtension) {
        File cacheFile;
        Object object = null;
        String extension;

        // If there is no location specifed we will not cache anything and that is OK
        if (Configuration.MID_TIER_DATA_CACHE_LOCATION.getValue() != null) {
            // the singleton instance is used as the locking object here
            synchronized (SerializedFileCacheManager.instance()) {
                // get the cache file into which the object to retrieve was written
                extension = (textExtension != null) ? textExtension : SERIALIZED_EXTENSION;
                cacheFile = SerializedFileCacheManager.instance().getPathToCacheFile(category, keys, true, extension);
                if (textExtension != null) {
                    object = readTextObjectFromCacheInternal(cacheFile);
                } else {
                    object = readSerializedObjectFromCacheInternal(cacheFile);
                }
            }

        }
        // null when no location is configured, the file is missing, or a text read failed.
        return object;
    }

    /**
     * 
     * @param category
     * @param keys
     */
    public void deleteCacheObjects(String category, String[] keys) {
        File cacheFile;
        File cacheDir;

        // If there is no location specifed we will not cache anything and that is OK
        if (Configuration.MID_TIER_DATA_CACHE_LOCATION.getValue() != null) {
            // the singleton instance is used as the locking object here
            synchronized (SerializedFileCacheManager.instance()) {
                cacheFile = SerializedFileCacheManager.instance().getPathToCacheFile(category, keys, false, null);
                // The prune starts at the parent of the key path, not the key path itself. With
                // keys {type} this is the whole category directory.
                cacheDir = cacheFile.getParentFile();
                final File[] children = cacheDir.listFiles();
                // A cutoff of "now" with deleteAllNoMatterWhat set removes practically every file
                // below that directory, AnalysisOptions directories included. Directories
                // themselves are left in place.
                pruneCacheFilesInternal(children, System.currentTimeMillis(), true);
            }
        }
    }

    /**
     * Tries to remove a single named cache item wherever it may be based upon the category and keys given
     * 
     * @param category
     * @param keys
     */
    public void deleteSingleCacheObject(String category, String[] keys, String rootFileName) {
        File cacheFile;

        // If there is no location specifed we will not cache anything and that is OK
        if (Configuration.MID_TIER_DATA_CACHE_LOCATION.getValue() != null) {
            // the singleton instance is used as the locking object here
            synchronized (SerializedFileCacheManager.instance()) {
                cacheFile = SerializedFileCacheManager.instance().getPathToCacheFile(category, keys, false, null);
                // The key path is treated as a directory. If it is a plain file or missing,
                // listFiles gives null and nothing is deleted.
                final File[] children = cacheFile.listFiles();
                pruneSingleCacheFileInternal(children, System.currentTimeMillis(), rootFileName);
            }
        }
    }

    /**
     * 
     * @param category
     * @param keys
     */
    public void deleteSpecifiCacheObjects(String category, String[] keys, String rootFileName) {
        File cacheFile, cacheDir;

        // If there is no location specifed we will not cache anything and that is OK
        if (Configuration.MID_TIER_DATA_CACHE_LOCATION.getValue() != null) {
            // the singleton instance is used as the locking object here
            synchronized (SerializedFileCacheManager.instance()) {
                cacheFile = SerializedFileCacheManager.instance().getPathToCacheFile(category, keys, false, null);
                // This pass removes only files whose name, minus extension, matches rootFileName,
                // at any depth under the key directory.
                final File[] children = cacheFile.listFiles();
                pruneSingleCacheFileInternal(children, System.currentTimeMillis(), rootFileName);
                // then prune the rest of the parent directory, sparing analysis options directories
                cacheDir = cacheFile.getParentFile();
                final File[] childDir = cacheDir.listFiles();
                // The second pass then clears the rest of the parent tree with a cutoff of now.
                // Only directories named AnalysisOptions, compared case-insensitively, are spared.
                pruneCacheFilesInternal(childDir, System.currentTimeMillis(), false);
            }
        }
    }

    /**
     * Iterates over the cache locations and deletes any cached files older than the configured amount of days.
     */
    public void deleteOldCacheObjects() {
        long dateTimeNow, dateTimeGoingBackForCacheFiles, daysOldForCacheFilesToExpire, dateTimeTooOldForNormalFiles;
        File cacheFile;
        File[] children;

        // If there is no location specifed we will not cache anything and that is OK
        if (Configuration.MID_TIER_DATA_CACHE_LOCATION.getValue() != null) {
            // the singleton instance is used as the locking object here
            synchronized (SerializedFileCacheManager.instance()) {
                dateTimeNow = System.currentTimeMillis();
                daysOldForCacheFilesToExpire = Configuration.MID_TIER_DATA_CACHE_DELETE_AFTER_DAYS.getNumericValue();
                // daysOldForCacheFilesToExpire is a long, so this product is computed in long and
                // won't overflow int. For example, 7 days gives 604,800,000 ms, and every file
                // last modified before now minus that is pruned.
                dateTimeGoingBackForCacheFiles = daysOldForCacheFilesToExpire * 24 * 60 * 60 * 1000;
                dateTimeTooOldForNormalFiles = dateTimeNow - dateTimeGoingBackForCacheFiles;

                // Starting from the configured root covers every category in one pass.
                cacheFile = new File(Configuration.MID_TIER_DATA_CACHE_LOCATION.getValue());
                children = cacheFile.listFiles();

                // false keeps AnalysisOptions directories out of age-based expiry.
                pruneCacheFilesInternal(children, dateTimeTooOldForNormalFiles, false);
            }
        }
    }

    /**
     * Deletes files only; directories stay even when emptied. A null array means the directory
     * could not be listed.
     */
    private void pruneCacheFilesInternal(File[] files, long dateTimeTooOldForCacheFiles, boolean deleteAllNoMatterWhat) {
        File childFile;
        String dirName;
        long lastModified;

        // nothing to prune when the directory does not exist
        if (files == null) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            childFile = files[i];
            if (childFile.isDirectory()) {
                // unless forcing all files, skip the analysis options directory
                dirName = childFile.getName();
                // The name check applies at every depth, not just directly under the root.
                if (deleteAllNoMatterWhat || !dirName.equalsIgnoreCase(CACHECATEGORY_ANALYSIS_OPTIONS)) {
                    File[] childFiles = childFile.listFiles();
                    pruneCacheFilesInternal(childFiles, dateTimeTooOldForCacheFiles, deleteAllNoMatterWhat);
                }
            }

            else {
                lastModified = childFile.lastModified();
                // Strictly older only. A file modified in the same millisecond as the cutoff
                // survives.
                if (lastModified < dateTimeTooOldForCacheFiles) {
                    childFile.delete();
                }
            }
        }
    }

    private void pruneSingleCacheFileInternal(File[] files, long dateTimeTooOldForCacheFiles, String rootFileName) {
        File childFile;
        long lastModified;
        String childRootFileName;
        int extIdx;

        // nothing to prune when the directory does not exist
        if (files == null) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            childFile = files[i];
            if (childFile.isDirectory()) {
                File[] childFiles = childFile.listFiles();
                pruneSingleCacheFileInternal(childFiles, dateTimeTooOldForCacheFiles, rootFileName);
            }

            else {
                // remove extension if present before comparing with the root name
                childRootFileName = childFile.getName();
                // Only the last extension is stripped: "a.b.ser" compares as "a.b". Names without
                // a dot compare whole, case-insensitively.
                extIdx = childRootFileName.lastIndexOf('.');
                if (extIdx != -1) {
                    childRootFileName = childRootFileName.substring(0, extIdx);
                }
                if (childRootFileName.equalsIgnoreCase(rootFileName)) {
                    lastModified = childFile.lastModified();
                    if (lastModified < dateTimeTooOldForCacheFiles) {
                        childFile.delete();
                    }
                }
            }
        }
    }

    /**
     * 
     * @param object - assume by this point null guard not needed
     * @param cacheFile
     */
    private void writeSerializedObjectToCacheInternal(Object object, File cacheFile) {
        FileOutputStream underlyingStream = null;
        ObjectOutputStream serializer = null;

        try {
            underlyingStream = new FileOutputStream(cacheFile);
            serializer = new ObjectOutputStream(underlyingStream);
            serializer.writeObject(object);                     
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Failed to open/create cache file [" + cacheFile.getAbsolutePath() + "]", e);
        } catch (IOException ioe) {
            throw new RuntimeException("Failed to write out cache file [" + cacheFile.getAbsolutePath() + "]", ioe);
        } catch (Exception oe) {
            throw new RuntimeException("Failed to write out cache file [" + cacheFile.getAbsolutePath() + "]", oe);
        } finally {
            try {
                if (serializer != null) {
                    // Closing the ObjectOutputStream flushes it and closes the underlying stream.
                    // The second close is redundant, and exceptions from either close are
                    // swallowed.
                    serializer.close();
                }
                if (underlyingStream != null) {
                    underlyingStream.close();
                }
            } catch (Exception e) {
            }
        }
    }

    private Object readSerializedObjectFromCacheInternal(File cacheFile) {
        Object object = null;
        FileInputStream underlyingStream = null;
        ObjectInputStream serializer = null;
        try {
            // A missing file returns null without logging, because the exists check runs before
            // the open.
            if (cacheFile.exists()) {
                // touch the file so that a cache file still in use is not pruned as old
                cacheFile.setLastModified(System.currentTimeMillis());

                underlyingStream = new FileInputStream(cacheFile);
                serializer = new ObjectInputStream(underlyingStream);
                object = serializer.readObject();
            }
        } catch (FileNotFoundException fnfe) {
            logger.info("Serialized cache object does not yet exist: " + cacheFile.getAbsolutePath());

        } catch (IOException ioe) {
            throw new RuntimeException("Failed to read in serialized cache object: " + cacheFile.getAbsolutePath(), ioe);
        } catch (ClassNotFoundException cce) {
            // Thrown when a cached class is no longer on the classpath. This fails the read rather
            // than returning null.
            throw new RuntimeException("Failed to find Class definition during read of serialized cache object: " + cacheFile.getAbsolutePath(), cce);
        } catch (Exception ge) {
            throw new RuntimeException("Failed to read serialized cache object: " + cacheFile.getAbsolutePath(), ge);
        } finally {
            try {
                if (serializer != null) {
                    serializer.close();
                }
                if (underlyingStream != null) {
                    underlyingStream.close();
                }
            } catch (Exception e) {
            }
        }
        return object;
    }

    /**
     * Write entire text file
     */
    private void writeTextObjectToCacheInternal(Object object, File cacheFile) {
        FileOutputStream fos = null;
        String textToWrite = null;
        Throwable t = null;
        String message;

        try {
            if (object instanceof String) {
                textToWrite = (String) object;
            } else {
                // A null object throws here, before the file is opened, so an existing file is
                // left untouched. The error is only printed.
                textToWrite = object.toString();
            }

            // false truncates, so the file holds only this write.
            fos = new FileOutputStream(cacheFile, false);
            // getBytes uses the platform default charset, as does the FileReader used on read, so
            // text only round-trips unchanged on the same platform settings.
            fos.write(textToWrite.getBytes());
        } catch (Exception e) {
            t = QueueClientUtil.getRootCause(e);
            message = t.getLocalizedMessage();
            message = (message != null) ? message : t.getClass().getName();
            // Failures are printed, not thrown, so the caller cannot tell the write failed.
            System.out.println("Failed to write text object to cache file: " + message);
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    t = QueueClientUtil.getRootCause(e);
                    message = t.getLocalizedMessage();
                    message = (message != null) ? message : t.getClass().getName();
                    System.out.println("Failed to close text object cache file: " + message);
                    e.printStackTrace();

                }
            }
        }
    }

    /**
     * Read entire text file
     */
    private Object readTextObjectFromCacheInternal(File cacheFile) {
        BufferedReader bfr = null;
        Object object = null;
        Throwable t = null;
        String message;
        String line;

        try {
            StringBuffer sb = new StringBuffer();
            bfr = new BufferedReader(new FileReader(cacheFile));
            line = bfr.readLine();
            while (line != null) {
                // readLine strips line terminators, so a multi-line file comes back joined with no
                // newlines. For example, "a\nb" reads back as "ab".
                sb.append(line);
                line = bfr.readLine();
            }

            // An empty file yields "", while a missing or unreadable file yields null.
            object = sb.toString();
        } catch (FileNotFoundException fnfe) {
            // a missing file is not an error, the caller just gets null back
            System.out.println("Cache text file does not yet exist: " + cacheFile.getAbsolutePath());

        } catch (Exception e) {
            t = QueueClientUtil.getRootCause(e);
            message = t.getLocalizedMessage();
            message = (message != null) ? message : t.getClass().getName();
            System.out.println("Failed to read text object cache file: " + cacheFile.getAbsolutePath() + " Error: " + message);
            e.printStackTrace();
        } finally {
            if (bfr != null) {
                try {
                    bfr.close();
                } catch (Exception e) {
                    t = QueueClientUtil.getRootCause(e);
                    message = t.getLocalizedMessage();
                    message = (message != null) ? message : t.getClass().getName();
                    System.out.println("Failed to close failed job error index: " + message);
                    e.printStackTrace();
                }
            }
        }

        return object;
    }

    /*
     * Builds <cache location>/<category>/<key>/.../<last key>[extension] and makes sure the parent directory exists.
     */
    private File getPathToCacheFile(String category, String[] keys, boolean addExtension, String extension) {
        String filePath;
        File cacheFile;
        File parentDirectory;
        String configuredStartPath = Configuration.MID_TIER_DATA_CACHE_LOCATION.getValue();

        // Guarantees exactly one separator between the configured location and the category.
        if (!configuredStartPath.endsWith("/")) {
            configuredStartPath = configuredStartPath + "/";
        }

        // For example, location "/data/cache", category "AnalysisResult", keys {"a","b"} and
        // ".ser" build "/data/cache/AnalysisResult/a/b.ser". With keys null the path is just the
        // category, with no extension.
        StringBuffer cachePath = new StringBuffer(configuredStartPath);
        cachePath.append(category);

        if (keys != null) {
            // keys must be null or non-empty; an empty array makes keys[keys.length - 1] throw.
            for (int i = 0; i < keys.length - 1; i++) {
                cachePath.append("/");
                cachePath.append(keys[i]);
            }

            cachePath.append("/");
            cachePath.append(keys[keys.length - 1]);
            if (addExtension) {
                cachePath.append(extension);
            }
        }
        filePath = cachePath.toString();
        cacheFile = new File(filePath);
        parentDirectory = cacheFile.getParentFile();
        // ensure directory path exists
        if (!parentDirectory.exists()) {
            parentDirectory.mkdirs();
        }
        return cacheFile;
    }

}
