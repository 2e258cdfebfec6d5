/*
 * Checks that MultiValuesReverser reverses the items of a listed value and rejoins them with
 * commas. A value that yields a single item is left exactly as written.
 */
package com.vellelia.cms2.impl.config;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class MultiValuesReverserTest {

    @Test
    public void itemsAreReversedAndASingleItemKeptAsIs() {
        Properties source = new Properties();
        // Split on ';', ',' and line breaks, then trimmed: a, b, c, reversed to c,b,a.
        source.setProperty("many", "a; b,\n c");
        source.setProperty("one", " a; ");
        MultiValuesReverser reducer = new MultiValuesReverser();
        reducer.setSource(source);
        reducer.setKeys(new String[] { "many", "one" });
        Properties result = reducer.getObject();
        assertEquals("c,b,a", result.getProperty("many"));
        // Only "a" remains after the empty piece is dropped, so the raw value, spaces and ';'
        // included, is returned unchanged.
        assertEquals(" a; ", result.getProperty("one"));
    }
}
