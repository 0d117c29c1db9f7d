package com.cyrevik.samir_albashiri;

/**
 * Marks a component that keeps the audio cache; AudioCacheService is the one that does.
 */
public interface CacheManager {
}
