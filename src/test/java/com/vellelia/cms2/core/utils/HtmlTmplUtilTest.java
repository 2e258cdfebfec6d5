/*
 * Runs one HTML sample through analyzeHtml and compares the slices exactly, then hands those same
 * slices to restituteTmplHtml, so the rebuild test depends on the slicing. analyzeBlockSlice and
 * dealBodyClass are checked separately on their own strings.
 */
package com.vellelia.cms2.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vellelia.cms2.core.utils.HtmlTmplUtil.BlockSliceAnalyzeResult;
import com.vellelia.cms2.model.HtmlTmpl.Slice;

import java.util.List;

import org.junit.Test;

public class HtmlTmplUtilTest {

    /**
     * The sample mixes letter cases on purpose: the upper-case TITLE is still sliced, while the
     * span's upper-case YIGO-CMS:BLOCK attribute is not, and the block on the p tag sits beside a
     * bare attribute.
     */
    private static final String HTML = "<html><head><TITLE>My Page</TITLE></head><body>\n"
            + "<div class=\"c\" yigo-cms:area=\"Main\"/>\n"
            + "<span id=\"s\" YIGO-CMS:BLOCK=\"news?id=1\"></span>\n<p x yigo-cms:block=\"foot\" />\n</body>";

    private static void assertSlice(String tag, String code, String followHtml, Slice slice) {
        assertEquals(tag, slice.getTag());
        assertEquals(code, slice.getCode());
        assertEquals(followHtml, slice.getFollowHtml());
    }

    @Test
    public void analyzeHtmlSlicesAtTitleAreaAndBlockTags() {
        List<Slice> slices = HtmlTmplUtil.analyzeHtml(HTML);
        assertEquals(4, slices.size());
        // The first slice has no tag or code and holds only the text before the first recognised
        // tag. Each later slice holds its tag, its code (the title's inner text, or the attribute
        // value) and the HTML up to the next tag.
        assertSlice(null, null, "<html><head>", slices.get(0));
        assertSlice("yigo-cms:title", "My Page", "</head><body>\n", slices.get(1));
        // The upper-case block attribute is not matched, so the whole span stays inside the area's
        // follow HTML.
        assertSlice("yigo-cms:area", "Main", "\n<span id=\"s\" YIGO-CMS:BLOCK=\"news?id=1\"></span>\n", slices.get(2));
        assertSlice("yigo-cms:block", "foot", "\n</body>", slices.get(3));
    }

    @Test
    public void restituteRebuildsTagsInTheirFixedForm() {
        // Tags are rebuilt from tag and code alone. The title comes back in lower case, class="c"
        // is lost, and the p turns into a self-closed div. The span text is copied verbatim.
        assertEquals("<html><head><title>My Page</title></head><body>\n<div yigo-cms:area=\"Main\"/>\n"
                + "<span id=\"s\" YIGO-CMS:BLOCK=\"news?id=1\"></span>\n<div yigo-cms:block=\"foot\"/>\n</body>",
                HtmlTmplUtil.restituteTmplHtml(HtmlTmplUtil.analyzeHtml(HTML)));
    }

    @Test
    public void blockSliceGivesCodeAndDecodedParameters() {
        // The code is everything before '?' and stays undecoded. Parameters are decoded, so %20
        // and '+' both become spaces. The second id overrides the first ("2"), "flag" with no '='
        // maps to "". "k=a=b" yields only "a". That leaves four keys.
        BlockSliceAnalyzeResult r = HtmlTmplUtil.analyzeBlockSlice("news%2Flist?id=1&q=a%20b+c&flag&k=a=b&id=2");
        assertEquals("news%2Flist", r.getBlockCode());
        assertEquals("id=1&q=a%20b+c&flag&k=a=b&id=2", r.getQueryString());
        assertEquals(4, r.getParameters().size());
        assertEquals("2", r.getParameters().get("id"));
        assertEquals("a b c", r.getParameters().get("q"));
        assertEquals("", r.getParameters().get("flag"));
        assertEquals("a", r.getParameters().get("k"));
        // The URL is rebuilt from the code and the raw query string, not from the decoded
        // parameters.
        assertEquals("news%2Flist?id=1&q=a%20b+c&flag&k=a=b&id=2", r.buildBlockWithUrl());

        // A '?' with nothing after it gives a null query string, and the rebuilt URL has no '?'.
        r = HtmlTmplUtil.analyzeBlockSlice("foot?");
        assertNull(r.getQueryString());
        assertTrue(r.getParameters().isEmpty());
        assertEquals("foot", r.buildBlockWithUrl());
    }

    @Test
    public void bodyClassGetsThePageCodeClasses() throws Exception {
        // Page code "site.home-1" adds two classes: the code with '.' turned into '_', and the
        // part after the last dot. They go inside the existing class value, keeping its quote,
        // spacing and tag case.
        assertEquals("<html><BODY id=\"b\" Class = 'Main site_home-1 home-1'>x</body>",
                HtmlTmplUtil.dealBodyClass("<html><BODY id=\"b\" Class = 'Main'>x</body>", "site.home-1"));
        // With no class attribute, one is inserted right after the tag name. For "home", the full
        // code and its last segment are the same, so it appears twice.
        assertEquals("<head></head><Body class=\"home home\" onload=\"f()\">",
                HtmlTmplUtil.dealBodyClass("<head></head><Body onload=\"f()\">", "home"));
        assertEquals("<div class=\"x\">no body</div>", HtmlTmplUtil.dealBodyClass("<div class=\"x\">no body</div>", "a.b"));
    }
}
