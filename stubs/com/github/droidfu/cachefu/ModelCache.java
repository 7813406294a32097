/*
 * Stand-in for droid-fu's model cache (com.github.droidfu.cachefu.ModelCache), which no registry
 * serves. Only the member the app calls: the constructor with the cache's sizing.
 */
package com.github.droidfu.cachefu;

public class ModelCache {

    private final int mInitialCapacity;
    private final long mExpirationInMinutes;
    private final int mMaxConcurrentThreads;

    public ModelCache(int initialCapacity, long expirationInMinutes, int maxConcurrentThreads) {
        mInitialCapacity = initialCapacity;
        mExpirationInMinutes = expirationInMinutes;
        mMaxConcurrentThreads = maxConcurrentThreads;
    }
}
