/*
 * Checks OldestFirstBoundedCache against a hand-driven clock and a fake logger. The ticker reads
 * the nanos counter, so time moves only when a test adds to it. The proxy logger turns each warn
 * call into a count.
 */
package org.brabedor.rest.springboot.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

final class OldestFirstBoundedCacheTest {
    private final AtomicLong nanos = new AtomicLong();
    private final AtomicInteger warnings = new AtomicInteger();
    /** Counts warn calls; the cache logs nothing else. */
    private final Logger log = (Logger) Proxy.newProxyInstance(
            Logger.class.getClassLoader(), new Class<?>[] {Logger.class}, (proxy, method, args) -> {
                // Matching by name counts every warn overload, whatever its arguments.
                if (method.getName().equals("warn")) {
                    warnings.incrementAndGet();
                }
                return null;
            });

    private OldestFirstBoundedCache<String, String> cache(long maxEntries) {
        return new OldestFirstBoundedCache<>(Duration.ofMinutes(1), maxEntries, nanos::get, log, "test cache");
    }

    /** Caffeine refreshes the write time of a rewritten key only when about a second has passed. */
    private void put(OldestFirstBoundedCache<String, String> cache, String key) {
        // Advancing before each write puts the writes of one test at 2, 4, 6, 8 and 10 seconds, so
        // write order equals call order.
        nanos.addAndGet(Duration.ofSeconds(2).toNanos());
        cache.put(key, key);
    }

    @Test
    void evictsTheOldestWrittenEntriesAndWarnsOnce() {
        OldestFirstBoundedCache<String, String> cache = cache(2);
        put(cache, "a");
        put(cache, "b");
        // Rewriting a at 6 seconds leaves b, written at 4, as the oldest, so c at 8 seconds pushes
        // out b although a came first.
        put(cache, "a");
        put(cache, "c");

        assertNull(cache.getIfPresent("b"));
        assertEquals("a", cache.getIfPresent("a"));
        assertEquals("c", cache.getIfPresent("c"));
        assertEquals(1, cache.caffeineCache().stats().evictionCount());

        put(cache, "d");
        assertEquals(2, cache.caffeineCache().stats().evictionCount());
        // Two evictions still give exactly one warning.
        assertEquals(1, warnings.get());
    }

    @Test
    void expiresEntriesOnceTheirLifetimeHasPassed() {
        OldestFirstBoundedCache<String, String> cache = cache(10);
        cache.put("a", "A");
        cache.put("b", "B");
        assertEquals("B", cache.remove("b"));

        nanos.addAndGet(Duration.ofMinutes(1).toNanos());
        assertNull(cache.getIfPresent("a"));
        cache.caffeineCache().cleanUp();
        // Removing b by hand isn't counted, so the single eviction is a expiring; cleanUp runs
        // pending maintenance before the count is read.
        assertEquals(1, cache.caffeineCache().stats().evictionCount());
    }
}
