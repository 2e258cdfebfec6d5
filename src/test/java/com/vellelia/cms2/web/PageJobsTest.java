/*
 * Requests site pages through MockMvc and checks the HTML assembled from the sample site's
 * templates, deliveries, blocks, schemas and REST arguments. Tests that add model files write them
 * under SITE and delete them in finally blocks. Tests that edit shared files restore the original
 * text, so the sample site stays as the other tests expect.
 */
package com.vellelia.cms2.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** The page jobs over the sample site: /**&#47;*.page and /p/**. */
public class PageJobsTest extends CmsTestSupport {

    /** Single quotes stand for double quotes, to keep the model files short here. */
    static String json(String s) {
        // Every single quote becomes a double quote, so a value cannot hold a literal single
        // quote; an escaped \' becomes \", which is a quote inside a JSON string.
        return s.replace('\'', '"');
    }

    @Test
    public void fullPageIsAssembledFromTemplateAndDeliveries() throws Exception {
        String html = body("/p/index");
        // /p/index and /index.page are two routes to the same page and must render the same HTML.
        assertEquals(html, body("/index.page"));
        assertTrue(html, html.contains("<title>Sample home</title>"));
        assertTrue(html, html.contains("<body class=\"index index\">"));
        // the WithHeader group is a tabber with one tab a delivery, in sequence order
        int tabber = html.indexOf("<div class=\"tabber group group-tabs\" >");
        int hello = html.indexOf("<h2><span class=\"tabtitle tabtitle-delivery-hello\"  id=\"tabtitle-deliveryvo-main-1\">Hello</span></h2>");
        int link = html.indexOf("<h2><span class=\"tabtitle tabtitle-delivery-link\"  id=\"tabtitle-deliveryvo-main-2\">Link</span></h2>");
        // indexOf gives -1 when the text is absent, so tabber > 0 also proves the tabber exists,
        // and the chain of comparisons checks the order.
        assertTrue(html, tabber > 0 && hello > tabber && link > hello);
        // the TMPL block: its script's value and its delivery parameter, through Velocity
        assertTrue(html, html.contains("<p class=\"hello\">Hello, World!</p>"));
        // the URL block without a selector is an iframe
        assertTrue(html, html.contains("<iframe src=\"https://example.org/\""));
        // the side area after the main one, then the block slice of the template
        int side = html.indexOf("<div class=\"side\">");
        assertTrue(html, side > link && html.indexOf("Hello, Side!") > side
                && html.indexOf("Hello, slice!") > html.indexOf("Hello, Side!"));
        // The sample's hidden delivery, with the text Nobody, must not render.
        assertFalse("hidden delivery rendered", html.contains("Nobody"));
    }

    @Test
    public void fragmentsRenderAloneAndLeaveThePageUnchanged() throws Exception {
        // outside develop mode the page stays cached between requests
        developMode(false);
        try {
            String page = body("/p/index");
            // deliveryRowNo renders one delivery alone; row 3 is the hello delivery of the side
            // area.
            String delivery = body("/p/index?deliveryRowNo=3");
            assertTrue(delivery, delivery.startsWith("<div class=\"delivery delivery-hello\"  id=\"deliveryvo-side-3\">"));
            // The block parameter renders one block, with its query used as parameters:
            // hello?who=K gives "Hello, K!".
            assertEquals("<p class=\"hello\">Hello, K!</p>\n", mvc.perform(get("/index.page").param("block", "hello?who=K"))
                    .andReturn().getResponse().getContentAsString());
            // With caching on, rendering the fragments must not alter the cached full page.
            assertEquals(page, body("/p/index"));
        } finally {
            developMode(true);
        }
    }

    @Test
    public void restArgumentsReachScriptAndTemplate() throws Exception {
        // Path segments after the page URL are rest arguments: /p/index/5/tag/a hands ID 5 and tag
        // a to both the block script and the template.
        String html = body("/p/index/5/tag/a");
        assertTrue(html, html.contains("<p class=\"hello\">Hello a, World!</p>"));
        assertTrue(html, html.contains("<p class=\"rest\">ID 5, tag a</p>"));
    }

    @Test
    public void pageWithoutTemplateUsesTheBlankTemplate() throws Exception {
        String html = body("/login.page");
        assertTrue(html, html.contains("<title>Log in</title>"));
        assertTrue(html, html.contains("<p class=\"hello\">Hello, visitor!</p>"));
    }

    @Test
    public void urlBlockWithSelectorShowsTheSelectedHtml() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the block's URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                // Serves a fixed page in which the block's #news selector should keep only the
                // div.
                byte[] b = "<html><body><div id='news'><b>picked</b></div><p>other</p></body></html>".getBytes("UTF-8");
                ex.getResponseHeaders().add("Content-Type", "text/html");
                ex.sendResponseHeaders(200, b.length);
                ex.getResponseBody().write(b);
                ex.close();
            }
        });
        server.start();
        File block = write("blocks/fetch.json", json("{'block':{'@type':'com.vellelia.cms2.model.blocks.UrlBlock','url':'http://localhost:"
                + server.getAddress().getPort() + "/','domSelector':'#news'}}"));
        File page = write("pages/fetch.json", json("{'url':'/fetch','title':'Fetch','deliveryVOs':[{'sequence':'1','blockCode':'fetch','options':['PureRaw']}]}"));
        try {
            String html = body("/p/fetch");
            assertTrue(html, html.contains("<b>picked</b>"));
            assertFalse(html, html.contains("other"));
        } finally {
            server.stop(0);
            FileUtils.forceDelete(block);
            FileUtils.forceDelete(page);
        }
    }

    @Test
    public void activeSchemaChoosesThePageAndMapsTemplateAndBlocks() throws Exception {
        // The active schema selects home2, which shares the URL /index with the sample home, and
        // maps main to alt and hello to bye, so the page shows Second home with bye's template
        // inside alt's div.
        File[] files = {
                write("htmltmpls/alt.json", json("{'slices':[{'followHtml':'<html><head>'},{'tag':'yigo-cms:title','code':'t','followHtml':'</head><body><div class=\\'alt\\'>'},"
                        + "{'tag':'yigo-cms:area','code':'main','followHtml':'</div></body></html>'}]}")),
                write("blocks/bye.json", json("{'block':{'@type':'com.vellelia.cms2.model.blocks.TmplBlock'}}")),
                write("blocks/bye.html", "<i>Bye $who</i>"),
                write("pages/home2.json", json("{'url':'/index','title':'Second home','tmplCode':'main','deliveryVOs':["
                        + "{'sequence':'1','areaCode':'main','blockCode':'hello','parameters':{'who':'there'},'options':['PureRaw']}]}")),
                write("schemas/a-first.json", json("{'active':true,'pageCodes':['home2'],'htmlTmplMappings':{'main':'alt'},'blockMappings':{'hello':'bye'}}")) };
        try {
            String html = body("/p/index");
            assertTrue(html, html.contains("<title>Second home</title>"));
            assertTrue(html, html.contains("<div class=\"alt\"><i>Bye there</i></div>"));
        } finally {
            for (File f : files) {
                FileUtils.forceDelete(f);
            }
        }
        // Once the files are gone the sample home is served again, so the schema's effect ends
        // with its file.
        assertTrue(body("/p/index").contains("<title>Sample home</title>"));
    }

    @Test
    public void afterTheActiveSchemaGoesNoneIsApplied() throws Exception {
        File live = new File(SITE, "schemas/live.json");
        String original = FileUtils.readFileToString(live, "UTF-8");
        // An active schema for index that maps hello to link takes the "Hello, World!" text off
        // the page.
        File first = write("schemas/a-first.json", json("{'active':true,'pageCodes':['index'],'blockMappings':{'hello':'link'}}"));
        try {
            assertFalse(body("/p/index").contains("Hello, World!"));
            FileUtils.forceDelete(first);
            // With a-first deleted and live switched to inactive, no schema is active, and the
            // page shows its own hello block again.
            FileUtils.write(live, original.replace("\"active\":true", "\"active\":false"), "UTF-8");
            assertTrue(body("/p/index").contains("Hello, World!"));
        } finally {
            FileUtils.deleteQuietly(first);
            FileUtils.write(live, original, "UTF-8");
        }
    }

    @Test
    public void anEmptyPageFileLeavesTheOtherPagesServed() throws Exception {
        File empty = new File(SITE, "pages/empty.json");
        // An empty page file must not stop the other page files from loading.
        FileUtils.write(empty, "", "UTF-8");
        try {
            assertTrue(body("/p/index").contains("<title>Sample home</title>"));
        } finally {
            FileUtils.forceDelete(empty);
        }
    }

    @Test
    public void developModeShowsAnEditOnTheNextRequest() throws Exception {
        File f = new File(SITE, "pages/index.json");
        String original = FileUtils.readFileToString(f, "UTF-8");
        assertTrue(body("/p/index").contains("<title>Sample home</title>"));
        try {
            // In develop mode the edited file is picked up on the next request, with no reload
            // call.
            FileUtils.write(f, original.replace("Sample home", "Edited home"), "UTF-8");
            assertTrue(body("/p/index").contains("<title>Edited home</title>"));
        } finally {
            FileUtils.write(f, original, "UTF-8");
        }
    }
}
