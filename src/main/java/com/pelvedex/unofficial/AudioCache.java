/*
 * Every setter and getter is keyed by the download's url; AudioCacheMap implements it, and
 * AudioService asks it whether a track is complete, for its file path, and sets its status while
 * playing.
 */
package com.pelvedex.unofficial;

/**
 * Status, saved position, file path and completeness of downloadable audio files, keyed by their
 * url.
 */
public interface AudioCache {

    CacheItem getItem(String fileUri);

    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setProgress(String fileUri, int progress);

    void setProgressAndStatus(String fileUri, int progress, CacheItem.Status status);

    void setStatus(String fileUri, CacheItem.Status status);

    void setFilePath(String fileUri, String filePath);

    void setComplete(String fileUri, boolean isComplete);

    boolean hasItem(String fileUri);

    boolean isComplete(String fileUri);

    int getProgress(String fileUri);

    CacheItem.Status getStatus(String fileUri);

    String getFilePath(String fileUri);

    String getFileName(String fileUri);

    /**
     * Only computes where a url's download would be stored; getFilePath returns what setFilePath
     * stored.
     */
    String buildFilePath(String fileUri);
}
