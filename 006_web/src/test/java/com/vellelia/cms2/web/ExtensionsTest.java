package com.vellelia.cms2.web;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.vellelia.cms2.core.ctx.CmsPageContext;
import com.vellelia.cms2.extension.listener.ExtendedPageAccessListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;

/** Extension beans of the application context, collected by the controllers and the evaluator. */
@ContextHierarchy(@ContextConfiguration(name = "root", locations = "classpath:test-extensions.xml"))
public class ExtensionsTest extends CmsTestSupport {

    public static class RecordingListener implements ExtendedPageAccessListener {

        final List<String> calls = new ArrayList<String>();

        @Override
        public void enter(CmsPageContext pageContext) {
            calls.add("enter " + pageContext.getPage().getCode());
        }

        @Override
        public ResponseEntity<String> exit(CmsPageContext pageContext, ResponseEntity<String> response) {
            calls.add("exit " + pageContext.getPage().getCode());
            return ResponseEntity.ok().header("X-Listener", "seen").body(response.getBody());
        }
    }

    @Autowired
    RecordingListener listener;

    @Test
    public void pageAccessListenerIsCalledAroundThePage() throws Exception {
        listener.calls.clear();
        MockHttpServletResponse resp = mvc.perform(get("/p/index")).andReturn().getResponse();
        assertEquals(Arrays.asList("enter index", "exit index"), listener.calls);
        assertEquals("seen", resp.getHeader("X-Listener"));
    }
}
