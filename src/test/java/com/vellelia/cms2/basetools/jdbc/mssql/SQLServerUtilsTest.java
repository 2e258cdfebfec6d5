/*
 * Tests the SQL Server helpers. The count query drops the outer ORDER BY unless the query uses
 * TOP. The range query moves the outer ORDER BY into ROW_NUMBER() OVER and filters on that row
 * number.
 */
package com.vellelia.cms2.basetools.jdbc.mssql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class SQLServerUtilsTest {

    @Test
    public void countSqlDropsTheOuterOrderByUnlessTopIsPresent() {
        // Besides dropping the ORDER BY, the expected text shows "a.Id=1" rewritten as "a.Id = 1",
        // so the query is reformatted rather than copied.
        assertEquals("SELECT COUNT(*) AS n FROM (SELECT a.Id, a.Name FROM a JOIN b WHERE a.Id = 1) ALL_DATA",
                SQLServerUtils.buildCountSqlWithoutOrderBy(
                        "SELECT a.Id, a.Name FROM a JOIN b WHERE a.Id=1 ORDER BY a.Id", "n"));
        // With TOP 5 the ORDER BY decides which five rows exist, so it is kept inside the count.
        assertEquals("SELECT COUNT(*) AS n FROM (SELECT TOP 5 Id FROM a ORDER BY Id DESC) ALL_DATA",
                SQLServerUtils.buildCountSqlWithoutOrderBy("SELECT TOP 5 Id FROM a ORDER BY Id DESC", "n"));
    }

    @Test
    public void rangeSqlNumbersRowsInTheOuterOrder() {
        // Start 20 and count 10 give row numbers above 20 up to 30. The ORDER BY inside the
        // parenthesised subselect stays; only the outer one moves into OVER.
        assertEquals("SELECT * FROM (SELECT Id, (SELECT TOP 1 x FROM c ORDER BY x) AS m,"
                + " ROW_NUMBER() OVER (ORDER BY Name DESC, Id) AS rownum__$PAGING FROM a WHERE Id > 3)"
                + " AS T__$PAGING WHERE rownum__$PAGING>20 AND rownum__$PAGING<=30 ORDER BY rownum__$PAGING",
                SQLServerUtils.adaptSqlRange(
                        "SELECT Id, (SELECT TOP 1 x FROM c ORDER BY x) AS m FROM a WHERE Id > 3 ORDER BY Name DESC, Id",
                        20, 10));
    }

    @Test
    public void rangeSqlRefusesQueriesItCannotNumber() {
        // Each pair is a refused query and the text its exception message must contain: a UNION,
        // an ORDER BY by column position, and a query with no ORDER BY at all.
        String[][] refused = { { "SELECT Id FROM a UNION SELECT Id FROM b ORDER BY Id", "use it as subquery" },
                { "SELECT Id, Name FROM a ORDER BY 2", "integer indices" },
                { "SELECT Id FROM a", "must have an ORDER BY" } };
        for (String[] sqlAndReason : refused) {
            try {
                SQLServerUtils.adaptSqlRange(sqlAndReason[0], 0, 10);
                fail("accepted: " + sqlAndReason[0]);
            } catch (UnsupportedOperationException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains(sqlAndReason[1]));
            }
        }
    }
}
