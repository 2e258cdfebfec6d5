/*
 * Checks that CommentLineCleaner drops each line beginning with '#' and each empty line from a
 * listed value. The "  # kept" line survives because its '#' is not at the line start, and the
 * final newline is gone from the result.
 */
package com.vellelia.cms2.impl.config;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class CommentLineCleanerTest {

    @Test
    public void commentAndEmptyLinesAreRemoved() {
        Properties source = new Properties();
        source.setProperty("cfg", "#head\n{\n\n  # kept\n#\"a\": 1,\n\"b\": 2\n}\n");
        CommentLineCleaner reducer = new CommentLineCleaner();
        reducer.setSource(source);
        reducer.setKeys(new String[] { "cfg" });
        assertEquals("{\n  # kept\n\"b\": 2\n}", reducer.getObject().getProperty("cfg"));
    }
}
