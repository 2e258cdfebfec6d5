/*
 * Tests DBTypeUtils, which picks an SQL dialect from the JDBC URL. Count queries wrap the query as
 * a subquery aliased ALL_DATA and drop its ORDER BY only for SQL Server. Range queries use nested
 * rownum for Oracle, "Limit start, count" for MySQL and ROW_NUMBER() for SQL Server. A PostgreSQL
 * URL is rejected with UnsupportedOperationException.
 */
package com.vellelia.cms2.basetools.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DBTypeUtilsTest {

    private static final String SQL = "SELECT id, name FROM t ORDER BY name";

    /**
     * Three URL styles that must all be recognised as SQL Server.
     */
    private static final String[] SQL_SERVER_URLS = { "jdbc:microsoft:sqlserver://h:1433;DatabaseName=d",
            "jdbc:sqlserver://h:1433;databaseName=d", "jdbc:jtds:sqlserver://h:1433/d" };

    @Test
    public void countSqlWrapsTheQueryAndDropsOrderByOnSqlServer() {
        String wrapped = "SELECT COUNT(*) AS cnt FROM (" + SQL + ") ALL_DATA";
        assertEquals(wrapped, DBTypeUtils.getCountSql(SQL, "cnt", "jdbc:mysql://h/d"));
        assertEquals(wrapped, DBTypeUtils.getCountSql(SQL, "cnt", "jdbc:oracle:thin:@h:1521:d"));
        for (String url : SQL_SERVER_URLS) {
            assertEquals(url, "SELECT COUNT(*) AS cnt FROM (SELECT id, name FROM t) ALL_DATA",
                    DBTypeUtils.getCountSql(SQL, "cnt", url));
        }
    }

    @Test
    public void rangeSqlFollowsTheDatabaseType() {
        // Start 10 and count 20: Oracle keeps rownum <= 30 inside and rownum_ > 10 outside, which
        // selects rows 11 to 30.
        assertEquals("SELECT * FROM (SELECT datas_.*, rownum rownum_ FROM (\n\t " + SQL
                + "\n) datas_ WHERE rownum <= 30) WHERE rownum_ > 10",
                DBTypeUtils.adaptSqlRange(SQL, 10, 20, "jdbc:oracle:thin:@h:1521:d"));
        // MySQL takes start and count directly, giving "Limit 10, 20".
        assertEquals(SQL + "\n\t Limit 10, 20", DBTypeUtils.adaptSqlRange(SQL, 10, 20, "jdbc:mysql://h/d"));
        for (String url : SQL_SERVER_URLS) {
            // The stripped "ORDER BY name" becomes the ROW_NUMBER() window order. The bounds >10
            // and <=30 select the same rows 11 to 30 as for Oracle.
            assertEquals(url, "SELECT * FROM (SELECT id, name, ROW_NUMBER() OVER (ORDER BY name) AS rownum__$PAGING FROM t)"
                    + " AS T__$PAGING WHERE rownum__$PAGING>10 AND rownum__$PAGING<=30 ORDER BY rownum__$PAGING",
                    DBTypeUtils.adaptSqlRange(SQL, 10, 20, url));
        }
        try {
            DBTypeUtils.adaptSqlRange(SQL, 0, 10, "jdbc:postgresql://h/d");
            fail("unsupported database accepted");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
