/*
 * Checks that TemplateSections.split gives each allowed section as the text outside all sections
 * plus its own body, and rejects templates whose markers are malformed.
 */
package org.brabedor.rest.springboot.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

final class TemplateSectionsTest {
    private static final Set<String> ALLOWED = Set.of("x", "y");

    @Test
    void givesEachSectionWithTheTextOutsideSections() {
        // Each section keeps the shared A and B and drops the other section's body: x gives A+X+B
        // and y gives A+B+Y.
        assertEquals(
            Map.of("x", "AXB", "y", "ABY"),
            TemplateSections.split("A<!--BEGIN x-->X<!--END x-->B<!--BEGIN y-->Y<!--END y-->", ALLOWED));
    }

    @Test
    void keepsOrdinaryCommentsAndGivesNoSectionsWithoutMarkers() {
        assertEquals(Map.of(), TemplateSections.split("A<!-- a note -->B", ALLOWED));
    }

    /**
     * The cases are, in order: a name outside ALLOWED, a nested BEGIN, a repeated section, a
     * missing END, an END without BEGIN, and a marker with the wrong case and spacing.
     */
    @ParameterizedTest
    @ValueSource(strings = {
        "<!--BEGIN z-->Z<!--END z-->",
        "<!--BEGIN x-->X<!--BEGIN y-->Y<!--END y-->",
        "<!--BEGIN x-->X<!--END x--><!--BEGIN x-->X<!--END x-->",
        "<!--BEGIN x-->X",
        "X<!--END x-->",
        "<!-- begin x -->X",
    })
    void rejectsMalformedSections(String body) {
        assertThrows(IllegalArgumentException.class, () -> TemplateSections.split(body, ALLOWED));
    }
}
