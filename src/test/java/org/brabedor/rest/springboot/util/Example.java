package org.brabedor.rest.springboot.util;

import com.github.benmanes.caffeine.cache.Ticker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * Splits a template into the given sections and caches their texts in a bounded cache.
 *
 * <p>Usage: {@code <template-file> <max-entries> <section>...}. Public because exec:java calls it from outside
 * the package.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws IOException {
        List<String> names = List.of(args).subList(2, args.length);
        Map<String, String> sections = TemplateSections.split(Files.readString(Path.of(args[0])), Set.copyOf(names));
        OldestFirstBoundedCache<String, String> cache = new OldestFirstBoundedCache<>(
                Duration.ofMinutes(5), Long.parseLong(args[1]), Ticker.systemTicker(),
                LoggerFactory.getLogger(Example.class), "Template cache");
        for (String name : names) {
            String text = sections.get(name);
            // A name the template doesn't mark has no text to show or cache.
            if (text != null) {
                System.out.println("== " + name + " ==\n" + text);
                cache.put(name, text);
            }
        }
        System.out.println("Cached: " + names.stream().filter(name -> cache.getIfPresent(name) != null).toList());
        System.out.println("Evictions: " + cache.caffeineCache().stats().evictionCount());
    }
}
