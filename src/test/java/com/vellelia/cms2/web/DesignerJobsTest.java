/*
 * Drives the designer's HTTP actions through MockMvc against the test site under SITE, and checks
 * both the JSON answers and the model files they leave on disk. Every request goes through call,
 * which posts name/value pairs to /cms/<action>.action. The load and save helpers wrap those two
 * actions for one model folder, json parses the answers with their key order kept, and read
 * returns a site file so a test can see what a save wrote. Tests that add, rename or edit files
 * undo that in finally blocks, so the sample site's models (index, login, hello, link, main) stay
 * as the other tests expect.
 */
package com.vellelia.cms2.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The designer's pages and actions, as its editor calls them, over the test site. */
public class DesignerJobsTest extends CmsTestSupport {

    /** POSTs the parameters (name, value, ...) to a designer action. */
    private MockHttpServletResponse call(String action, String... params) throws Exception {
        // The action name becomes the path, so call("list", "model", "pages") posts to
        // /cms/list.action with model=pages.
        MockHttpServletRequestBuilder req = post("/cms/" + action + ".action");
        // Parameters come in name/value pairs, so their count must be even; an odd count makes
        // params[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            req.param(params[i], params[i + 1]);
        }
        // Returns the whole response so callers can read the body, the forwarded URL or the
        // headers; a refused request shows up here as a forward to an error page.
        return mvc.perform(req).andReturn().getResponse();
    }

    /** The JSON an action answers, its "@type" keys kept first, as the browser keeps them. */
    private JSONObject json(MockHttpServletResponse resp) throws Exception {
        // DisableSpecialKeyDetect keeps "@type" as a plain key instead of a type hint, and
        // OrderedField keeps keys in document order, so the object can be sent back in dataJson
        // with "@type" still first.
        return JSON.parseObject(resp.getContentAsString(), Feature.DisableSpecialKeyDetect, Feature.OrderedField);
    }

    /**
     * Path of a model folder inside SITE, in the form the editor sends it as modelDataPath.
     */
    private String dir(String folder) {
        return new File(SITE, folder).getPath();
    }

    /**
     * Loads one model file; the answer holds data.model, data.refProps and, for pages, auxData,
     * and the tests read each of these.
     */
    private JSONObject load(String folder, String relativePath) throws Exception {
        return json(call("load", "model", folder, "modelDataPath", dir(folder), "relativePath", relativePath));
    }

    /**
     * relativePath names the file the data was loaded from, while the code and namespace inside
     * data decide which file is written.
     */
    private JSONObject save(String folder, JSONObject data, String relativePath) throws Exception {
        return json(call("action", "model", folder, "action", "save", "modelDataPath", dir(folder), "relativePath", relativePath,
                "dataJson", data.toJSONString()));
    }

    /**
     * Paths are relative to SITE and read as UTF-8.
     */
    private String read(String path) throws IOException {
        return FileUtils.readFileToString(new File(SITE, path), "UTF-8");
    }

    @Test
    public void theBuiltInPagesOpen() throws Exception {
        // Each pair is a designer sub-page and the word in its title, e.g. blocks gives "Designer:
        // Blocks".
        String[][] pages = { { "pages", "Pages" }, { "htmltmpls", "Templates" }, { "blocks", "Blocks" }, { "actions", "Actions" },
                { "schemas", "Schemas" } };
        for (String[] p : pages) {
            // The folder name is the assertion message, so a failure names the page that lacked
            // its title.
            assertTrue(p[0], body("/p/cms/designer/" + p[0]).contains("<title>Designer: " + p[1] + "</title>"));
        }
        // The designer index links to each sub-page; finding the Blocks link is enough to show
        // that the index rendered.
        assertTrue(body("/p/cms/designer").contains("/p/cms/designer/blocks\">Blocks</a>"));
        assertTrue(body("/p/cms/designer/blank").contains("<title>Blank page</title>"));
    }

    @Test
    public void listGivesTheModelTreeAndSearchFiltersIt() throws Exception {
        // The list answer is a tree: path nodes hold namespace nodes, and these hold one node per
        // model with its code in value.
        JSONArray tree = JSON.parseArray(call("list", "model", "pages").getContentAsString());
        JSONObject path = tree.getJSONObject(0);
        assertEquals("path", path.getString("type"));
        JSONObject ns = path.getJSONArray("nodes").getJSONObject(0);
        assertEquals("namespace", ns.getString("type"));
        List<String> codes = new ArrayList<String>();
        for (Object m : ns.getJSONArray("nodes")) {
            codes.add(((JSONObject) m).getString("value"));
        }
        assertTrue(codes.toString(), codes.contains("index") && codes.contains("login"));
        // With search "log*" the assertion expects only one model node to remain under the first
        // namespace, so index is filtered out.
        JSONArray found = JSON.parseArray(call("list", "model", "pages", "search", "log*").getContentAsString());
        assertEquals(1, found.getJSONObject(0).getJSONArray("nodes").getJSONObject(0).getJSONArray("nodes").size());
    }

    @Test
    public void loadShowsTheModelWithItsAttachmentsAndAuxData() throws Exception {
        // A TMPL block's load carries the text of the files stored beside its .json inline, as
        // tmplText and formulaText.
        JSONObject block = load("blocks", "/hello.json").getJSONObject("data").getJSONObject("model").getJSONObject("block");
        assertTrue(block.getString("tmplText").contains("$greeting, $who!"));
        assertTrue(block.getString("formulaText").contains("ctx.setLocalAttr('greeting'"));
        assertTrue(load("actions", "/hello.json").getJSONObject("data").getJSONObject("model").getString("actionExp").contains("ctx.setViewer('json')"));
        assertTrue(load("htmltmpls", "/main.json").getJSONObject("data").getJSONObject("model").getString("htmlText").contains("yigo-cms:area=\"side\""));
        JSONObject page = load("pages", "/index.json");
        // auxData lists, in groups, the templates a page may pick; the first item of the first
        // group is expected to have the code MAIN.
        assertEquals("MAIN", page.getJSONObject("auxData").getJSONArray("allTmpls").getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("code"));
        // refProps.areaDeliveries groups the page's deliveries by area; the sample index page
        // yields three entries.
        assertEquals(3, page.getJSONObject("data").getJSONObject("refProps").getJSONArray("areaDeliveries").size());
    }

    @Test
    public void newThenSaveCreatesTheFilesAndDeleteRemovesThem() throws Exception {
        // The new action answers an empty model for the folder; the test fills in code, namespace
        // and template text, then saves it.
        JSONObject data = json(call("action", "model", "blocks", "action", "new", "modelDataPath", dir("blocks"))).getJSONObject("data");
        data.put("code", "greet");
        data.put("namespace", "t");
        data.getJSONObject("model").getJSONObject("block").put("tmplText", "<b>$who</b>");
        // The relativePath that the new action placed in refProps is passed back as the file being
        // saved.
        JSONObject saved = save("blocks", data, data.getJSONObject("refProps").getString("relativePath"));
        // The namespace becomes a subfolder and the code the file name: namespace t with code
        // greet lands in blocks/t/greet.json, with its template text in greet.html beside it.
        assertEquals("<b>$who</b>", read("blocks/t/greet.html"));
        assertTrue(read("blocks/t/greet.json").contains("com.vellelia.cms2.model.blocks.TmplBlock"));

        // delete answers the plain text OK; it also removes the namespace folder once that folder
        // is empty, as the next assertion checks.
        assertEquals("OK", call("action", "model", "blocks", "action", "delete", "modelDataPath", dir("blocks"),
                "relativePath", "/t/greet.json", "dataJson", saved.getJSONObject("data").toJSONString()).getContentAsString());
        assertFalse(new File(SITE, "blocks/t").exists());
    }

    @Test
    public void saveUnderAnotherCodeMovesTheFilesAndUpdatesReferences() throws Exception {
        // Builds block mv.old and three models that refer to it by full code in different ways: a
        // page delivery, a template block slice with a query suffix, and a schema block mapping.
        write("blocks/mv/old.json", "{\"@type\":\"com.vellelia.cms2.impl.buildin.modelio.vo.BlockVO\",\"code\":\"old\","
                + "\"block\":{\"@type\":\"com.vellelia.cms2.model.blocks.TmplBlock\"}}");
        write("blocks/mv/old.html", "old");
        write("pages/mv.json", "{\"@type\":\"com.vellelia.cms2.impl.buildin.modelio.vo.PageVO\",\"url\":\"/mv\",\"deliveryVOs\":[{\"sequence\":\"1\",\"blockCode\":\"mv.old\"}]}");
        write("htmltmpls/mv.json", "{\"@type\":\"com.vellelia.cms2.model.HtmlTmpl\",\"slices\":[{\"followHtml\":\"a\"},{\"tag\":\"yigo-cms:block\",\"code\":\"mv.old?k=v\",\"followHtml\":\"b\"}]}");
        write("schemas/mv.json", "{\"@type\":\"com.vellelia.cms2.model.Schema\",\"blockMappings\":{\"hello\":\"mv.old\"}}");
        // the designer's reload, after files were changed beside it
        call("list", "model", "blocks", "reload", "true");
        call("list", "model", "schemas", "reload", "true");
        try {
            // find-ref reports each model that refers to mv.old by its type, and all three written
            // above must be found before the rename.
            assertEquals(Arrays.asList("HtmlTmpl", "Page", "Schema"), referenceTypes("blocks", "mv.old"));

            JSONObject data = load("blocks", "/mv/old.json").getJSONObject("data");
            data.put("code", "renamed");
            data.put("namespace", "mv2");
            // moved marks the save as a rename: the files move to the new namespace and code, and
            // the referring models are rewritten.
            data.put("moved", true);
            save("blocks", data, "/mv/old.json");
            assertEquals("old", read("blocks/mv2/renamed.html"));
            assertFalse(new File(SITE, "blocks/mv").exists());
            assertTrue(read("pages/mv.json").contains("\"blockCode\":\"mv2.renamed\""));
            // The query suffix after the code survives the rewrite, so mv.old?k=v becomes
            // mv2.renamed?k=v.
            assertTrue(read("htmltmpls/mv.json").contains("\"code\":\"mv2.renamed?k=v\""));
            assertTrue(read("schemas/mv.json").contains("\"hello\":\"mv2.renamed\""));
        } finally {
            // Both the old and the new locations are removed, since a failed assertion may leave
            // either of them behind.
            for (String f : new String[] { "blocks/mv", "blocks/mv2", "pages/mv.json", "htmltmpls/mv.json", "schemas/mv.json" }) {
                FileUtils.deleteQuietly(new File(SITE, f));
            }
        }
    }

    @Test
    public void modelFilesOutsideTheDataFoldersAreNotReadWrittenOrDeleted() throws Exception {
        // A blocks folder beside SITE, not inside it, so it lies outside the site's data folders.
        File outside = new File(SITE.getParentFile(), "test-outside/blocks");
        FileUtils.write(new File(outside, "x.json"), read("blocks/link.json"), "UTF-8");
        try {
            // Loading with a modelDataPath outside the data folders is refused, which shows up as
            // a forward to the 500 error page.
            assertEquals("/error/500.page", call("load", "model", "blocks", "modelDataPath", outside.getPath(), "relativePath", "/x.json")
                    .getForwardedUrl());

            // A model inside the site supplies valid data to post against the outside folder.
            write("blocks/in.json", read("blocks/link.json"));
            JSONObject data = load("blocks", "/in.json").getJSONObject("data");
            data.put("code", "y");
            // Saving with the outside folder as the target must not create y.json there.
            call("action", "model", "blocks", "action", "save", "modelDataPath", outside.getPath(), "relativePath", "/x.json",
                    "dataJson", data.toJSONString());
            assertFalse(new File(outside, "y.json").exists());

            data.put("code", "in");
            // This rename's originalDatapath points outside, and it must not move or delete the
            // outside x.json.
            data.put("moved", true);
            data.put("originalDatapath", outside.getPath());
            data.put("originalRelativePath", "/x.json");
            save("blocks", data, "/in.json");
            data.put("code", "x");
            // A delete aimed at the outside folder must leave x.json in place; the check after it
            // covers both the rename and the delete.
            call("action", "model", "blocks", "action", "delete", "modelDataPath", outside.getPath(), "relativePath", "/x.json",
                    "dataJson", data.toJSONString());
            assertTrue(new File(outside, "x.json").exists());
        } finally {
            // Removes test-outside itself, the parent of the blocks folder.
            FileUtils.deleteQuietly(outside.getParentFile());
            FileUtils.deleteQuietly(new File(SITE, "blocks/in.json"));
        }
    }

    @Test
    public void unbindedDeliveriesKeepTheirAreaThroughASaveAndCanBeRemoved() throws Exception {
        // The page's only delivery has an empty areaCode and keeps in orignalAreaCode the area it
        // was bound to.
        write("pages/ub.json", "{\"code\":\"ub\",\"title\":\"Ub\",\"tmplCode\":\"main\",\"url\":\"/ub\",\"unbindedDeliveries\":[{\"@type\":"
                + "\"com.vellelia.cms2.impl.buildin.modelio.vo.PageVO$UnbindedDeliveryVO\",\"areaCode\":\"\",\"orignalAreaCode\":\"gone\","
                + "\"blockCode\":\"hello\",\"name\":\"Lost\",\"sequence\":\"1\"}]}");
        try {
            // A load followed by an unchanged save must keep orignalAreaCode in the file.
            save("pages", load("pages", "/ub.json").getJSONObject("data"), "/ub.json");
            assertTrue(read("pages/ub.json").contains("\"orignalAreaCode\":\"gone\""));

            // The unbinded deliveries come back as the last entry of areaDeliveries; clearing that
            // entry's groups and saving drops the delivery from the file.
            JSONObject data = load("pages", "/ub.json").getJSONObject("data");
            JSONArray areas = data.getJSONObject("refProps").getJSONArray("areaDeliveries");
            areas.getJSONObject(areas.size() - 1).getJSONArray("groups").clear();
            save("pages", data, "/ub.json");
            assertFalse(read("pages/ub.json").contains("Lost"));
        } finally {
            FileUtils.deleteQuietly(new File(SITE, "pages/ub.json"));
        }
    }

    /**
     * Collects, in the answer's order, the type of each model that find-ref reports as referring
     * to fullCode.
     */
    private List<String> referenceTypes(String folder, String fullCode) throws Exception {
        List<String> types = new ArrayList<String>();
        for (Object r : json(call("find-ref", "model", folder, "fullCode", fullCode)).getJSONArray("referenced")) {
            types.add(((JSONObject) r).getString("type"));
        }
        return types;
    }

    @Test
    public void uploadedImageIsStoredAndViewed() throws Exception {
        // A short byte array sent as the uploaded file; the same bytes must come back when the
        // stored file is viewed.
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        String boundary = "XyZ";
        // The multipart body is built by hand: the pageCode and dataPath fields, then the file
        // part, each opened by a boundary line.
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"pageCode\"\r\n\r\nindex\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"dataPath\"\r\n\r\n" + SITE.getPath() + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"logo.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n";
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
        // head's length in chars serves as its length in bytes, which holds only while each of its
        // chars encodes to one UTF-8 byte.
        byte[] body = new byte[head.length() + png.length + tail.length];
        System.arraycopy(head.getBytes("UTF-8"), 0, body, 0, head.length());
        System.arraycopy(png, 0, body, head.length(), png.length);
        System.arraycopy(tail, 0, body, head.length() + png.length, tail.length);
        String url = mvc.perform(post("/cms/upload.action").contentType("multipart/form-data; boundary=" + boundary).content(body))
                .andReturn().getResponse().getContentAsString();
        try {
            assertTrue(url, url.matches("\\.\\./a/cms/view-upload/upload/index/[0-9.]+-logo\\.png"));
            // substring(2) drops the leading "..", leaving a path from the root such as
            // /a/cms/view-upload/upload/index/....
            MockHttpServletResponse image = mvc.perform(get(url.substring(2))).andReturn().getResponse();
            assertEquals("image/png;charset=UTF-8", image.getContentType());
            assertArrayEquals(png, image.getContentAsByteArray());
        } finally {
            FileUtils.deleteDirectory(new File(SITE, "upload"));
        }
    }

    @Test
    public void blockTemplateAndPageTemplateChanges() throws Exception {
        // blockChange answers the parameters a block declares; the first one of the sample hello
        // block is captioned "Who is greeted".
        JSONObject params = json(call("blockChange", "blockCode", "hello"));
        assertEquals("Who is greeted", params.getJSONArray("areaParameters").getJSONObject(0).getString("caption"));

        // tmplTextChange gets main's stored slices together with new HTML, and answers the areas
        // in the order they appear in the text; main keeps the name its old slice gave it.
        String slices = load("htmltmpls", "/main.json").getJSONObject("data").getJSONObject("model").getJSONArray("slices").toJSONString();
        JSONArray areas = JSON.parseArray(call("tmplTextChange", "slices", slices, "htmlText",
                "<title>t</title>\n<div yigo-cms:area=\"extra\"/>\n<div yigo-cms:area=\"main\"/>").getContentAsString());
        assertEquals("extra", areas.getJSONObject(0).getString("code"));
        assertEquals("Main column", areas.getJSONObject(1).getString("name"));

        // A template with only the areas side and other, used to rebind index's deliveries.
        File tmpl = write("htmltmpls/sideonly.json", "{\"code\":\"sideonly\",\"slices\":[{\"followHtml\":\"\"},"
                + "{\"tag\":\"yigo-cms:area\",\"code\":\"side\",\"followHtml\":\"\"},{\"tag\":\"yigo-cms:area\",\"code\":\"other\",\"followHtml\":\"\"}]}");
        try {
            JSONObject data = load("pages", "/index.json").getJSONObject("data");
            data.getJSONObject("model").put("tmplCode", "sideonly");
            // pageTmplChange answers the page with its deliveries rebound to the new template's
            // areas; deliveries whose area the new template lacks go into a last entry flagged
            // forUnbindedDelivery.
            JSONArray rebound = json(call("action", "model", "pages", "action", "pageTmplChange", "modelDataPath", dir("pages"),
                    "relativePath", "/index.json", "dataJson", data.toJSONString())).getJSONObject("data").getJSONObject("refProps")
                    .getJSONArray("areaDeliveries");
            assertEquals("side", rebound.getJSONObject(0).getString("areaCode"));
            assertEquals("other", rebound.getJSONObject(1).getString("areaCode"));
            JSONObject unbound = rebound.getJSONObject(2);
            assertTrue(unbound.getBooleanValue("forUnbindedDelivery"));
            // The Hello delivery of the main area, which sideonly lacks, is the first of the
            // unbound ones.
            assertEquals("Hello", unbound.getJSONArray("groups").getJSONObject(0).getJSONArray("deliveryParams").getJSONObject(0).getString("name"));
        } finally {
            FileUtils.forceDelete(tmpl);
        }
    }

    @Test
    public void aSavedEditShowsOnTheSite() throws Exception {
        // The original text is kept so the finally block can restore index.json for the other
        // tests.
        String original = read("pages/index.json");
        try {
            JSONObject data = load("pages", "/index.json").getJSONObject("data");
            data.getJSONObject("model").put("title", "Designed home");
            save("pages", data, "/index.json");
            // The saved title shows on the next request to the site page, with no reload call in
            // between.
            assertTrue(body("/p/index").contains("<title>Designed home</title>"));
        } finally {
            write("pages/index.json", original);
        }
    }

    @Test
    public void outsideDevelopModeOnlyViewUploadIsAllowed() throws Exception {
        // Out of develop mode, each designer action must be answered with a forward to the 403
        // page.
        developMode(false);
        try {
            for (String action : new String[] { "list", "load", "action", "upload", "find-ref", "blockChange", "tmplTextChange" }) {
                assertEquals(action, "/error/403.page", call(action, "model", "pages").getForwardedUrl());
            }
            // view-upload is not refused, even for a file that does not exist.
            assertNotEquals("/error/403.page", mvc.perform(get("/a/cms/view-upload/upload/none.png")).andReturn().getResponse().getForwardedUrl());
        } finally {
            // Restored in finally, because the other tests expect edits to show on the next
            // request.
            developMode(true);
        }
    }

    @Test
    public void blockToolkitRewritesUploadUrlsInParameters() throws Exception {
        // Block tk has an html parameter p and an image parameter q; its script passes each one to
        // the toolkit, and its template prints both.
        write("blocks/tk.json", "{\"block\":{\"@type\":\"com.vellelia.cms2.model.blocks.TmplBlock\"},"
                + "\"params\":[{\"key\":\"p\",\"type\":\"html\"},{\"key\":\"q\",\"type\":\"image\"}]}");
        write("blocks/tk.script", "{T(cms2.designer.BlockToolkit).NormalizeHtmlValue('p'), T(cms2.designer.BlockToolkit).NormalizeImageValue('q')}");
        write("blocks/tk.html", "$p|$q");
        // The page sits at /deep/tk, one folder deeper than the root.
        write("pages/tk.json", "{\"url\":\"/deep/tk\",\"deliveryVOs\":[{\"sequence\":\"1\",\"blockCode\":\"tk\",\"options\":[\"PureRaw\"],"
                + "\"parameters\":{\"p\":\"<img src=\\\"../a/cms/view-upload/upload/x.png\\\">\",\"q\":\"../a/cms/view-upload/upload/y.png\"}}]}");
        // Upload URLs written from the root (../a/...) are rewritten relative to the page, giving
        // ./../../a/... for /p/deep/tk; the img tag also keeps the replaced prefix in
        // src-replaced-from.
        assertTrue(body("/p/deep/tk").contains("<img src-replaced-from=\"../a/cms/view-upload/upload/\" src=\"./../../a/cms/view-upload/upload/x.png\">"
                + "|./../../a/cms/view-upload/upload/y.png"));
    }
}
