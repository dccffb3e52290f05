/*
 * Splits an HTML template body into one text per named section, checking its markers first.
 * validate scans every HTML comment and rejects unknown names, nested or repeated sections,
 * unmatched END markers and unclosed BEGIN markers. split then builds, for each section found, a
 * copy of the body that keeps only that section's inner text. Text outside all sections appears in
 * every copy.
 */
package org.brabedor.rest.springboot.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TemplateSections {
    private static final Pattern COMMENT = Pattern.compile("<!--(.*?)-->", Pattern.DOTALL);
    /**
     * matches() requires the whole comment text to fit, so extra spaces or lowercase begin fall
     * through to the misspelling check.
     */
    private static final Pattern MARKER = Pattern.compile("(BEGIN|END) ([A-Za-z0-9_-]+)");
    /**
     * The backreference ties each END to its own BEGIN name, and DOTALL lets a section span lines.
     */
    private static final Pattern SECTION = Pattern.compile(
        "<!--BEGIN ([A-Za-z0-9_-]+)-->(.*?)<!--END \\1-->",
        Pattern.DOTALL);

    private TemplateSections() {
    }

    static Map<String, String> split(String body, Set<String> allowedNames) {
        Map<String, String> mails = new HashMap<>();
        // Yields one entry per section present and an empty map when the body has no markers. For
        // "A<!--BEGIN x-->X<!--END x-->B<!--BEGIN y-->Y<!--END y-->", x maps to "AXB" and y to
        // "ABY".
        for (String name : validate(body, allowedNames)) {
            mails.put(
                name,
                SECTION.matcher(body).replaceAll(section ->
                    section.group(1).equals(name)
                        ? Matcher.quoteReplacement(section.group(2))
                        : ""));
        }
        return Map.copyOf(mails);
    }

    private static Set<String> validate(String body, Set<String> allowedNames) {
        Set<String> names = new HashSet<>();
        // One variable is enough because a BEGIN while a section is open is rejected as nesting.
        String openName = null;
        Matcher comment = COMMENT.matcher(body);
        while (comment.find()) {
            Matcher marker = MARKER.matcher(comment.group(1));
            if (!marker.matches()) {
                rejectMisspelledMarker(comment.group(), allowedNames);
                // Comments that neither form a marker nor mention an allowed name are ordinary
                // comments and stay in the output.
                continue;
            }
            String name = marker.group(2);
            if (!allowedNames.contains(name)) {
                throw new IllegalArgumentException(
                    "Unknown section in " + comment.group() + "; the template allows " + allowedNames);
            }
            if (marker.group(1).equals("BEGIN")) {
                if (openName != null) {
                    throw new IllegalArgumentException(comment.group() + " is nested in section " + openName);
                }
                if (!names.add(name)) {
                    throw new IllegalArgumentException("Section " + name + " appears more than once");
                }
                openName = name;
            } else if (name.equals(openName)) {
                openName = null;
            } else {
                throw new IllegalArgumentException(comment.group() + " has no matching <!--BEGIN " + name + "-->");
            }
        }
        if (openName != null) {
            throw new IllegalArgumentException(
                "<!--BEGIN " + openName + "--> has no matching <!--END " + openName + "-->");
        }
        return names;
    }

    /**
     * Case-insensitive substring test, so with allowed name x, the comment "<!-- begin X -->"
     * throws.
     */
    private static void rejectMisspelledMarker(String comment, Set<String> allowedNames) {
        String lowerCase = comment.toLowerCase(Locale.ROOT);
        for (String name : allowedNames) {
            if (lowerCase.contains(name.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException(
                    comment + " names section " + name + " but is not spelled <!--BEGIN " + name
                        + "--> or <!--END " + name + "-->");
            }
        }
    }
}
