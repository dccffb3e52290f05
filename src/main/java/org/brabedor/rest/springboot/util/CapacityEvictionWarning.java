package org.brabedor.rest.springboot.util;

import com.github.benmanes.caffeine.cache.RemovalCause;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Warns once when a bounded cache starts evicting entries because it is full.
 *
 * <p>The cache reports every entry it removes, so a full cache would otherwise warn on every put.
 */
final class CapacityEvictionWarning {
    private final Logger log;
    private final String description;
    private final String capacity;
    private final AtomicBoolean warned = new AtomicBoolean();

    CapacityEvictionWarning(Logger log, String description, String capacity) {
        this.log = log;
        this.description = description;
        this.capacity = capacity;
    }

    void onEviction(RemovalCause cause) {
        // compareAndSet keeps the warning single when several threads evict at once.
        if (cause == RemovalCause.SIZE && warned.compareAndSet(false, true)) {
            log.warn("{} reached its capacity of {}; the oldest entries are evicted", description, capacity);
        }
    }
}
