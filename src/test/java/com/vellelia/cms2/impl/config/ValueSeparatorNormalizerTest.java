/*
 * Checks that ValueSeparatorNormalizer splits a listed value on ';', ',' and line breaks, trims
 * the items, drops empty ones and rejoins them with commas. A blank value with no items is kept as
 * written.
 */
package com.vellelia.cms2.impl.config;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class ValueSeparatorNormalizerTest {

    @Test
    public void listedValuesAreRejoinedWithCommas() {
        Properties source = new Properties();
        // " a; b,\r\n c,,;\n" splits into a, b, c and several empty pieces, which are dropped,
        // giving "a,b,c".
        source.setProperty("list", " a; b,\r\n c,,;\n");
        source.setProperty("blank", "  ");
        ValueSeparatorNormalizer reducer = new ValueSeparatorNormalizer();
        reducer.setSource(source);
        reducer.setKeys(new String[] { "list", "blank" });
        Properties result = reducer.getObject();
        assertEquals("a,b,c", result.getProperty("list"));
        assertEquals("  ", result.getProperty("blank"));
    }
}
