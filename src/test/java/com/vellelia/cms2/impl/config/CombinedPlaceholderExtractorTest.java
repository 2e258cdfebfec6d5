/*
 * Checks that CombinedPlaceholderExtractor rewrites the listed keys, replacing each {X:key}
 * placeholder with every item of the referenced property and joining the results with commas.
 * reduce wires source and keys before getObject, which is the order the extractor needs.
 */
package com.vellelia.cms2.impl.config;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class CombinedPlaceholderExtractorTest {

    private static Properties reduce(Properties source, String... keys) {
        CombinedPlaceholderExtractor reducer = new CombinedPlaceholderExtractor();
        reducer.setSource(source);
        reducer.setKeys(keys);
        return reducer.getObject();
    }

    @Test
    public void placeholdersExpandIntoOneItemPerValue() {
        Properties source = new Properties();
        // Referenced values are split on ';' or ',' and trimmed, so "1; 2" gives the items 1 and
        // 2.
        source.setProperty("p", "1; 2");
        source.setProperty("q", "x,y");
        source.setProperty("r", "r{X:p}");
        source.setProperty("one", "plain, a{X:p}b");
        source.setProperty("two", "{X:p}-{X:q}");
        source.setProperty("nested", "<{X:r}>");
        Properties result = reduce(source, "one", "two", "nested");
        assertEquals("plain,a1b,a2b", result.getProperty("one"));
        // Two placeholders give every combination, the first one varying slowest: 1-x, 1-y, 2-x,
        // 2-y.
        assertEquals("1-x,1-y,2-x,2-y", result.getProperty("two"));
        // Placeholders inside a referenced value are expanded too, even though "r" is not a listed
        // key: r{X:p} gives r1, r2.
        assertEquals("<r1>,<r2>", result.getProperty("nested"));
    }

    @Test
    public void emptyOrMissingPlaceholderValueDropsThePlaceholder() {
        Properties source = new Properties();
        // A blank or missing referenced value removes the placeholder text instead of dropping the
        // item, so a{X:…}b becomes "ab".
        source.setProperty("empty", " ");
        source.setProperty("v", "a{X:empty}b, c");
        source.setProperty("w", "a{X:missing}b");
        Properties result = reduce(source, "v", "w");
        assertEquals("ab,c", result.getProperty("v"));
        assertEquals("ab", result.getProperty("w"));
    }
}
