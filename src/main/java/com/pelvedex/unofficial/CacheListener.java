package com.pelvedex.unofficial;

public interface CacheListener {

    void onStatusChanged(String fileUri, CacheItem.Status status);
}
