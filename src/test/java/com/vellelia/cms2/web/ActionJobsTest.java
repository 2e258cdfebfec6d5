/*
 * Checks how action requests are served: via the ".action" suffix and the "/a/" prefix, by viewer
 * (json, text, download:), and with formulas that query, page through and update the JDBC
 * DataSource of the app context. writeActions adds the test actions once per class. fillTable
 * recreates the five-row item table before each test, so inserts from one test never reach
 * another.
 */
package com.vellelia.cms2.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

/** The action jobs: /**&#47;*.action and /a/**, their views, and formulas over the JDBC backend. */
public class ActionJobsTest extends CmsTestSupport {

    /**
     * The JSON gives only the URL, and the formula comes from a .script file with the same code.
     */
    static void action(String code, String url, String script) throws Exception {
        write("actions/test/" + code + ".json", "{\"actionUrl\":\"" + url + "\"}");
        write("actions/test/" + code + ".script", script);
    }

    @BeforeClass
    public static void writeActions() throws Exception {
        // Sets the content type, a file name containing a space, the GBK charset and non-ASCII
        // data, so the test can check the encoded bytes and headers.
        action("text", "/t/text", "{ctx.setViewer('text'), ctx.setContentType('text/csv'), ctx.setFileName('a b.csv'),"
                + " ctx.setCharset('GBK'), ctx.setData('名,x')}");
        action("plain", "/t/plain", "{ctx.setViewer('text'), ctx.setData('x')}");
        // The file name follows "download:" in the viewer name, and the data is raw bytes.
        action("file", "/t/file", "{ctx.setViewer('download:data.bin'), ctx.setData('abc'.getBytes())}");
        action("empty", "/t/empty", "");
        // ${x} is filled from the request parameter x. With x=a it selects ids 1, 3 and 4 in id
        // order: one, three, four.
        action("query", "/t/query", "{ctx.setViewer('json'), ctx.setData('rows', T(com.vellelia.cms2.core.utils.BackendDAO)"
                + ".query(ctx, 'SELECT name FROM item WHERE grp = ${x} ORDER BY id'))}");
        // Page size 2 and page number 1 skip the first two rows and return ids 3 and 4, while
        // totalRecords still counts all 5.
        action("paging", "/t/paging", "{ctx.setViewer('json'), ctx.setData(T(com.vellelia.cms2.core.utils.BackendDAO)"
                + ".pagingQuery(ctx, 'SELECT id FROM item ORDER BY id', 2, 1))}");
        // The '?' markers are bound in order from the array: the x parameter, then 'six'.
        action("insert", "/t/insert", "{ctx.backend.dataUpdate('INSERT INTO item VALUES (6, ?, ?)', {ctx.getVar('x'), 'six'}),"
                + " ctx.setViewer('json'), ctx.setData('done', true)}");
        // This one inserts a row and then throws, so the insert must be rolled back.
        action("insertAndFail", "/t/insertAndFail", "{ctx.backend.dataUpdate('INSERT INTO item VALUES (7, ''a'', ''seven'')', {}),"
                + " T(java.lang.Integer).parseInt('boom')}");
    }

    @Before
    public void fillTable() throws Exception {
        try (Connection c = wac.getBean(DataSource.class).getConnection(); Statement st = c.createStatement()) {
            // Dropping first lets each test start from the same five rows whatever earlier tests
            // inserted.
            st.execute("DROP TABLE item IF EXISTS");
            st.execute("CREATE TABLE item (id INT, grp VARCHAR(10), name VARCHAR(20))");
            st.execute("INSERT INTO item VALUES (1, 'a', 'one'), (2, 'b', 'two'), (3, 'a', 'three'), (4, 'a', 'four'), (5, 'b', 'five')");
        }
    }

    @Test
    public void sampleActionAnswersJsonWithRestArguments() throws Exception {
        MockHttpServletResponse resp = mvc.perform(get("/hello.action").param("who", "Ann")).andReturn().getResponse();
        assertEquals("application/json;charset=UTF-8", resp.getContentType());
        assertEquals("{\"message\":\"Hello, Ann\"}", resp.getContentAsString());
        // The "/a/" form passes the path segment 7 as the id argument.
        assertEquals("{\"id\":\"7\",\"message\":\"Hello, World\"}", body("/a/hello/7"));
    }

    @Test
    public void onlyTheLeadingContextPathIsStripped() throws Exception {
        // Only the leading "/hello" is removed. The "hello" left in "/a/hello/7" still routes to
        // the same action.
        assertEquals("{\"id\":\"7\",\"message\":\"Hello, World\"}",
                mvc.perform(get("/hello/a/hello/7").contextPath("/hello")).andReturn().getResponse().getContentAsString());
    }

    @Test
    public void textAndFileViewsCarryTheActionsHeaders() throws Exception {
        MockHttpServletResponse text = mvc.perform(get("/t/text.action")).andReturn().getResponse();
        assertEquals("text/csv;charset=GBK", text.getContentType());
        // The space in the file name is encoded as '+'.
        assertEquals("inline;filename=a+b.csv", text.getHeader("Content-Disposition"));
        assertArrayEquals("名,x".getBytes("GBK"), text.getContentAsByteArray());

        MockHttpServletResponse file = mvc.perform(get("/a/t/file")).andReturn().getResponse();
        // The download view sends octet-stream with a UTF-8 charset.
        assertEquals("application/octet-stream;charset=UTF-8", file.getContentType());
        assertEquals("inline;filename=data.bin", file.getHeader("Content-Disposition"));
        assertArrayEquals("abc".getBytes(), file.getContentAsByteArray());
    }

    @Test
    public void aContentTypeSetByOneActionDoesNotStayForTheNext() throws Exception {
        mvc.perform(get("/t/text.action"));
        // The text/csv and GBK of the previous action must not carry over, so the plain text
        // action gets the text/plain and UTF-8 defaults.
        assertEquals("text/plain;charset=UTF-8", mvc.perform(get("/t/plain.action")).andReturn().getResponse().getContentType());
    }

    @Test
    public void emptyFormulaAndUnknownActionTakeTheErrorPath() throws Exception {
        assertEquals("/error/500.page", mvc.perform(get("/t/empty.action")).andReturn().getResponse().getForwardedUrl());
        // An unknown "/a/" path is treated as a missing action: 404.
        assertEquals("/error/404.page", mvc.perform(get("/a/nothing/here")).andReturn().getResponse().getForwardedUrl());
    }

    @Test
    public void formulasQueryAndPageOverTheDatabase() throws Exception {
        assertEquals("{\"rows\":[{\"NAME\":\"one\"},{\"NAME\":\"three\"},{\"NAME\":\"four\"}]}",
                mvc.perform(get("/t/query.action").param("x", "a")).andReturn().getResponse().getContentAsString());
        assertEquals("{\"data\":[{\"ID\":3},{\"ID\":4}],\"pageNo\":1,\"pageSize\":2,\"totalRecords\":5}", body("/t/paging.action"));
    }

    @Test
    public void aRequestCommitsItsWritesOnlyWhenItSucceeds() throws Exception {
        assertEquals("/error/500.page", mvc.perform(get("/t/insertAndFail.action")).andReturn().getResponse().getForwardedUrl());
        // The row with id 7 was rolled back, so only the five fixture rows remain. The successful
        // insert of id 6 then commits, giving six.
        assertEquals(5, count());
        assertEquals("{\"done\":true}", mvc.perform(get("/t/insert.action").param("x", "b")).andReturn().getResponse().getContentAsString());
        assertEquals(6, count());
    }

    private int count() throws Exception {
        // Counts through a fresh connection outside any request.
        try (Connection c = wac.getBean(DataSource.class).getConnection(); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM item")) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
