package org.brabedor.rest.springboot.util;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Policy;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.Ticker;
import com.github.benmanes.caffeine.cache.stats.ConcurrentStatsCounter;

import java.time.Duration;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * A Caffeine cache with expire-after-write entries and a size bound that removes the oldest written entries first.
 *
 * <p>Caffeine's own size eviction is frequency based and may discard an older entry while keeping a newer one.
 * This class instead removes the entries with the oldest write time whenever the estimated size exceeds the
 * configured maximum, and records those removals as size evictions.
 */
public final class OldestFirstBoundedCache<K, V> {
    private final Cache<K, V> cache;
    private final Policy.FixedExpiration<K, V> writeOrder;
    /**
     * Caffeine and the manual trimming record into this one counter, so its stats show expiry and
     * size evictions together.
     */
    private final ConcurrentStatsCounter stats = new ConcurrentStatsCounter();
    private final long maxEntries;
    private final CapacityEvictionWarning capacityWarning;

    /**
     * Sizes above maxEntries are trimmed by put rather than by a Caffeine maximumSize, so the
     * cache can briefly hold more than the bound.
     */
    public OldestFirstBoundedCache(Duration lifetime, long maxEntries, Ticker ticker, Logger log, String description) {
        cache = Caffeine.newBuilder()
                .ticker(ticker)
                .expireAfterWrite(lifetime)
                .recordStats(() -> stats)
                .build();
        // expireAfterWrite is set on the builder above, so this policy is always present.
        writeOrder = cache.policy().expireAfterWrite().orElseThrow();
        this.maxEntries = maxEntries;
        capacityWarning = new CapacityEvictionWarning(log, description, maxEntries + " entries");
    }

    /** Returns the backing Caffeine cache. */
    public Cache<K, V> caffeineCache() {
        return cache;
    }

    @Nullable
    public V getIfPresent(K key) {
        return cache.getIfPresent(key);
    }

    @Nullable
    public V remove(K key) {
        return cache.asMap().remove(key);
    }

    public void put(K key, V value) {
        cache.put(key, value);

        // Only trim when the estimated size exceeds the bound; evictOldest removes the surplus.
        if (cache.estimatedSize() > maxEntries) {
            evictOldest();
        }
    }

    private void evictOldest() {
        // oldest() streams in ascending write time. The surplus is recomputed here, and max(0,
        // ...) covers a size that dropped meanwhile. With a bound of 100 and 103 entries, the
        // three oldest go.
        List<Policy.CacheEntry<K, V>> victims = writeOrder.oldest(entries ->
                entries.limit(Math.max(0L, cache.estimatedSize() - maxEntries)).toList());

        for (Policy.CacheEntry<K, V> victim : victims) {
            // Only count the removal if the entry was not replaced in the meantime.
            if (cache.asMap().remove(victim.getKey(), victim.getValue())) {
                stats.recordEviction(1, RemovalCause.SIZE);
                capacityWarning.onEviction(RemovalCause.SIZE);
            }
        }
    }
}
