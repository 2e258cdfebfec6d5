/*
 * Checks that transferSql turns each ${...} into a ? in order and trims spaces inside the braces.
 */
package com.vellelia.cms2.basetools.jdbc;

import static org.junit.Assert.assertEquals;

import com.vellelia.cms2.basetools.data.ValueExtractor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SQLToolsTest {

    @Test
    public void placeholdersBecomeParametersInOrder() {
        final Map<String, Object> values = new HashMap<String, Object>();
        values.put("x", 7);
        values.put("name", "a'b");
        // The connection is null because transferSql never uses it.
        SQLTools.TransSqlResult r = SQLTools.transferSql(null,
                "SELECT * FROM t WHERE x = ${x} AND name = ${ name } OR y = ${x} AND z = ${missing}",
                new ValueExtractor() {
                    @Override
                    public Object get(String key) {
                        return values.get(key);
                    }
                });
        assertEquals("SELECT * FROM t WHERE x = ? AND name = ? OR y = ? AND z = ?", r.getPreparableSql());
        // A repeated name yields its value twice. The quote travels as a parameter value instead
        // of in the SQL text. A name the extractor lacks gives null.
        assertEquals(Arrays.asList(7, "a'b", 7, null), r.getParameterValues());
    }
}
