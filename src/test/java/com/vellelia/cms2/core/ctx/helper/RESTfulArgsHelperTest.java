/*
 * Tests RESTfulArgsHelper. It takes a request URL, the known page URLs, a prefix and a suffix,
 * then finds the longest known URL the request starts with, with or without the suffix. The path
 * after that URL becomes positional arguments and a map built from them.
 */
package com.vellelia.cms2.core.ctx.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class RESTfulArgsHelperTest {

    private static RESTfulArgsHelper page(String url) {
        return new RESTfulArgsHelper(url, new ArrayList<String>(Arrays.asList("/news", "/news/sport", "/index.page")),
                "/p", ".page");
    }

    @Test
    public void readerUrlIsTheLongestMatchWithOrWithoutSuffix() {
        // Both "/news" and "/news/sport" fit, and the longer one wins.
        assertEquals("/news/sport", page("/p/news/sport.page/7").getUrl4Reader());
        // The suffix right after "/news" ends the reader URL, even though "/news/sport" is also
        // listed.
        assertEquals("/news", page("/p/news.page/sport/7").getUrl4Reader());
        // A missing leading slash and a trailing slash are both tolerated.
        assertEquals("/news/sport", page("p/news/sport/7/").getUrl4Reader());
        // A listed URL may itself end in the suffix: "/p/index" finds "/index.page".
        assertEquals("/index.page", page("/p/index").getUrl4Reader());

        // "newsx" is not a segment boundary, so no page matches, and the arguments and the map are
        // empty rather than null.
        RESTfulArgsHelper none = page("/p/newsx/7");
        assertNull(none.getUrl4Reader());
        assertEquals(0, none.getRestArgs().length);
        assertTrue(none.getRestArgsMap().isEmpty());
        // No reader URL is found here, not even the shorter "/news".
        assertNull(page("/p/news/sportx.page/7").getUrl4Reader());
    }

    @Test
    public void restArgsGiveIdAndKeyValuePairs() {
        RESTfulArgsHelper h = page("/p/news/sport.page/5/tag/a/tag/b/page");
        // All segments after "sport.page" become arguments in order.
        assertArrayEquals(new String[] { "5", "tag", "a", "tag", "b", "page" }, h.getRestArgs());
        Map<String, String[]> map = h.getRestArgsMap();
        // The first argument becomes ID, and the rest pair up as key and value. Repeated keys
        // collect their values, a trailing key without a value maps to {null}, and body holds the
        // whole remaining path.
        assertEquals(4, map.size());
        assertArrayEquals(new String[] { "5" }, map.get("ID"));
        assertArrayEquals(new String[] { "a", "b" }, map.get("tag"));
        assertArrayEquals(new String[] { null }, map.get("page"));
        assertArrayEquals(new String[] { "/5/tag/a/tag/b/page" }, map.get("body"));

        // Here the arguments are k, v, ID, 9, body, text. Explicit ID and body keys supply those
        // entries, and k pairs with v.
        map = page("/p/news/k/v/ID/9/body/text").getRestArgsMap();
        assertArrayEquals(new String[] { "v" }, map.get("k"));
        assertArrayEquals(new String[] { "9" }, map.get("ID"));
        assertArrayEquals(new String[] { "text" }, map.get("body"));
    }

    @Test
    public void argsWithoutSuffixKeepSegmentsThatRepeatTheReaderUrl() {
        // Without the suffix only the leading "/news" is the reader URL, and the later
        // "newsletter" segment stays an argument.
        assertArrayEquals(new String[] { "5", "tag", "newsletter" }, page("/p/news/5/tag/newsletter").getRestArgs());
    }

    @Test
    public void equivalentUrlUnderARootPrefix() {
        // With prefix "/" and suffix ".page", the result gains a leading slash and the suffix.
        // With an empty prefix and suffix "page", only the trailing slash is dropped.
        assertEquals("/news/list.page", RESTfulArgsHelper.getEquivalentUrl("news/list", "/", ".page"));
        assertEquals("/news/list", RESTfulArgsHelper.getFormalUrl("/news/list/", "", "page"));
    }
}
