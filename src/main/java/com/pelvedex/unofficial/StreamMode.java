package com.pelvedex.unofficial;

/**
 * What Play does with a remote file that is not in the cache: stream it, or download it and play
 * it once downloaded.
 */
public enum StreamMode {
    STREAM,
    DOWNLOAD
}
