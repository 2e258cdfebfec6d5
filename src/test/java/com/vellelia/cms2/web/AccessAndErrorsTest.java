/*
 * Sends requests through ACLFilter and the app and checks where failures go. A missing page goes
 * to /error/404.page, a throwing formula to /error/500.page, and a designer action outside develop
 * mode to /error/403.page. Ajax callers get JSON instead of a forward, and a registered validation
 * handler forwards to its page. MockMvc only records forwards, so forward() replays each one with
 * the same session and the app's request attributes. writeModels adds the needed models to the
 * copied site once per class.
 */
package com.vellelia.cms2.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.cms2.core.acl.ACLConfig;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** ACLFilter in front of the app: error forwarding, Ajax errors, validation handlers, last URL. */
public class AccessAndErrorsTest extends CmsTestSupport {

    @BeforeClass
    public static void writeModels() throws Exception {
        // parseInt('boom') throws a NumberFormatException, whose message must reach the 500 page.
        write("actions/test/boom.json", "{\"actionUrl\":\"/t/boom\",\"actionExp\":\"T(java.lang.Integer).parseInt('boom')\"}");
        // Registers a handler for code INVALID with target /form.page and error data "kept data",
        // then adds a field message. The tests expect that message to trigger the forward.
        write("actions/test/invalid.json", "{\"actionUrl\":\"/t/invalid\",\"actionExp\":\"{ctx.registerErrorHandle('INVALID', '/form.page', 'kept data'),"
                + " ctx.addValidateMessage('name', 'name is required')}\"}");
        write("blocks/form.json", "{\"block\":{\"@type\":\"com.vellelia.cms2.model.blocks.TmplBlock\"}}");
        // The template shows the field's message and the kept error data, which the forwarded page
        // must carry over.
        write("blocks/form.html", "<p>$this.getFieldValidateErrorMsg('name') / $this.errorData</p>");
        write("pages/form.json", "{\"url\":\"/form\",\"deliveryVOs\":[{\"sequence\":\"1\",\"blockCode\":\"form\",\"options\":[\"PureRaw\"]}]}");
    }

    /** Performs the forward MockMvc only records, with the request attributes the app set. */
    private String forward(MvcResult result) throws Exception {
        MockHttpServletRequest first = result.getRequest();
        // Reusing the first request's session keeps session state across the replay.
        MockHttpServletRequestBuilder req = get(result.getResponse().getForwardedUrl()).session(
                (org.springframework.mock.web.MockHttpSession) first.getSession());
        for (String name : Collections.list(first.getAttributeNames())) {
            // Only attributes under the app's package prefix are copied, so the error details
            // travel without MockMvc's own attributes.
            if (name.startsWith("com.vellelia.")) {
                req.requestAttr(name, first.getAttribute(name));
            }
        }
        return mvc.perform(req).andReturn().getResponse().getContentAsString();
    }

    @Test
    public void unknownPageIsForwardedToTheNotFoundPage() throws Exception {
        MvcResult r = mvc.perform(get("/nothing.page")).andReturn();
        assertEquals("/error/404.page", r.getResponse().getForwardedUrl());
        String html = forward(r);
        assertTrue(html, html.contains("<title>应用系统错误</title>"));
        // The not-found message names the requested path.
        assertTrue(html, html.contains("<p class=\"error-message\">Page 定义 [/nothing.page] NOT FOUND</p>"));
        assertTrue(html, html.contains("<p class=\"error-url\">/nothing.page</p>"));
    }

    @Test
    public void throwingFormulaGivesTheInternalErrorPage() throws Exception {
        MvcResult r = mvc.perform(get("/t/boom.action")).andReturn();
        assertEquals("/error/500.page", r.getResponse().getForwardedUrl());
        assertTrue(forward(r).contains("For input string: \"boom\""));
    }

    @Test
    public void designerActionOutsideDevelopModeIsForbidden() throws Exception {
        developMode(false);
        try {
            assertEquals("/error/403.page", mvc.perform(get("/cms/list.action?model=pages")).andReturn().getResponse().getForwardedUrl());
        } finally {
            // Develop mode is read per request from the system property, and the finally block
            // turns it back on for the other tests.
            developMode(true);
        }
    }

    @Test
    public void ajaxCallersGetTheErrorMessageAsJson() throws Exception {
        // Each case pairs a URL with the expected "code": the status for not found and internal
        // errors, and the handler's own code for the validation failure.
        String[][] cases = { { "/nothing.page", "404" }, { "/t/boom.action", "500" }, { "/t/invalid.action", "INVALID" } };
        for (String[] c : cases) {
            MockHttpServletResponse resp = mvc.perform(get(c[0]).header("X-Requested-With", "XMLHttpRequest")).andReturn().getResponse();
            JSONObject em = JSON.parseObject(resp.getContentAsString());
            assertEquals(c[1], em.getString("code"));
            // The JSON's statusCode must equal the real HTTP status, and no forward may happen.
            assertEquals(em.getIntValue("statusCode"), resp.getStatus());
            assertNull(resp.getForwardedUrl());
        }
    }

    @Test
    public void validationMessagesGoToTheRegisteredPage() throws Exception {
        MvcResult r = mvc.perform(get("/t/invalid.action")).andReturn();
        assertEquals("/form.page", r.getResponse().getForwardedUrl());
        String html = forward(r);
        assertTrue(html, html.contains("<p>name is required / kept data</p>"));
    }

    @Test
    public void aGetIsRememberedAsTheLastAccessUrl() throws Exception {
        MvcResult r = mvc.perform(get("/p/index?x=1")).andReturn();
        // The GET's path with its query string is stored in the session.
        assertEquals("/p/index?x=1", r.getRequest().getSession().getAttribute(ACLConfig.ATTR_NAME_LAST_ACCESS_URL));
    }

    @Test
    public void failingErrorPageFallsBackToTheErrorView() throws Exception {
        File block = write("blocks/broken.json", "{\"block\":{\"@type\":\"com.vellelia.cms2.model.blocks.TmplBlock\",\"formulaText\":\"T(java.lang.Integer).parseInt('broken')\",\"tmplText\":\"x\"}}");
        // A page mapped to /error/500.page whose only block throws makes the error page itself
        // fail. Both files are deleted in finally so later tests get the normal 500 page.
        File page = write("pages/broken.json", "{\"url\":\"/error/500.page\",\"deliveryVOs\":[{\"sequence\":\"1\",\"blockCode\":\"broken\"}]}");
        try {
            // the second arrival in GlobalMixins within one request, as after ACLFilter's forward
            String html = mvc.perform(get("/error/500.page").requestAttr("com.vellelia.cms2.web.support.GlobalMixins_FALLBACK_500", "1"))
                    .andReturn().getResponse().getContentAsString();
            assertTrue(html, html.contains("<h1>应用系统错误</h1>"));
            // The quotes are HTML-escaped in the fallback view's message.
            assertTrue(html, html.contains("For input string: &quot;broken&quot;"));
        } finally {
            FileUtils.forceDelete(block);
            FileUtils.forceDelete(page);
        }
    }
}
