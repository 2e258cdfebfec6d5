/*
 * Runs the site with test-extensions.xml added to the context, which supplies a listener for page
 * and action access and an evaluator for shebang formulas. RecordingListener logs each enter and
 * exit into calls; the tests clear that list first and compare it afterwards. Its page exit also
 * swaps in a response carrying an X-Listener header. UpperEvaluator answers actions whose formula
 * starts with one of its shebangs.
 */
package com.vellelia.cms2.web;

import static org.junit.Assert.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.vellelia.cms2.core.ctx.CmsActionContext;
import com.vellelia.cms2.core.ctx.CmsPageContext;
import com.vellelia.cms2.core.exp.ext.ExtendedExpressionEvaluator;
import com.vellelia.cms2.extension.listener.ExtendedActionAccessListener;
import com.vellelia.cms2.extension.listener.ExtendedPageAccessListener;
import com.vellelia.cms2.impl.exp.AbstractShebangEvaluator;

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

    /**
     * One bean serves both listener interfaces, and the test autowires it to read what it
     * recorded.
     */
    public static class RecordingListener implements ExtendedPageAccessListener, ExtendedActionAccessListener {

        /**
         * Each entry is "enter " or "exit " followed by a page code, an action URL or view data,
         * in call order; the bean outlives a single test, so each test clears it first.
         */
        final List<String> calls = new ArrayList<String>();

        @Override
        public void enter(CmsPageContext pageContext) {
            calls.add("enter " + pageContext.getPage().getCode());
        }

        @Override
        public ResponseEntity<String> exit(CmsPageContext pageContext, ResponseEntity<String> response) {
            calls.add("exit " + pageContext.getPage().getCode());
            // The page exit builds a new response, status 200 with the X-Listener header and the
            // old body, so the original response's headers and status are not carried over.
            return ResponseEntity.ok().header("X-Listener", "seen").body(response.getBody());
        }

        @Override
        public void enter(CmsActionContext actionContext) {
            calls.add("enter " + actionContext.getAction().getActionUrl());
        }

        @Override
        public void exit(CmsActionContext actionContext, CmsActionContext.ViewModelData viewModelData) {
            // Records the view data's string form, e.g. {id=null, message=Hello, World} for
            // /hello.
            calls.add("exit " + viewModelData.getViewData());
        }
    }

    /** Answers "#!upper:" formulas, and claims "#!spring:" ones too. */
    public static class UpperEvaluator extends AbstractShebangEvaluator implements ExtendedExpressionEvaluator {

        @Override
        protected String[] getShebangs() {
            // Both prefixes are claimed, yet a #!spring: formula still runs as SpEL, so the
            // configured evaluators are asked first.
            return new String[] { "upper", "spring" };
        }

        /**
         * Sets the upper-cased formula text as the action's text data, so #!upper:shout answers
         * SHOUT; the context must be a CmsActionContext, or the casts throw.
         */
        @Override
        protected Object doEval(Object context, String exp, String comment) {
            ((CmsActionContext) context).setViewer("text");
            ((CmsActionContext) context).setData(exp.toUpperCase());
            return null;
        }
    }

    @Autowired
    RecordingListener listener;

    @Test
    public void pageAccessListenerIsCalledAroundThePage() throws Exception {
        listener.calls.clear();
        MockHttpServletResponse resp = mvc.perform(get("/p/index")).andReturn().getResponse();
        // Enter comes before exit, each exactly once, both named by the page code.
        assertEquals(Arrays.asList("enter index", "exit index"), listener.calls);
        assertEquals("seen", resp.getHeader("X-Listener"));
    }

    @Test
    public void actionAccessListenerIsCalledAroundTheAction() throws Exception {
        listener.calls.clear();
        body("/a/hello");
        // The action's enter is named by its URL and its exit by the view data the action
        // produced.
        assertEquals(Arrays.asList("enter /hello", "exit {id=null, message=Hello, World}"), listener.calls);
    }

    @Test
    public void extendedEvaluatorAnswersWhatTheConfiguredOnesDoNot() throws Exception {
        write("actions/ext/upper.json", "{\"actionUrl\":\"/ext/upper\",\"actionExp\":\"#!upper:shout\"}");
        write("actions/ext/spring.json", "{\"actionUrl\":\"/ext/spring\",\"actionExp\":\"#!spring:{ctx.setViewer('text'), ctx.setData('spel')}\"}");
        // #!upper: reaches UpperEvaluator only, while #!spring: is answered by the configured SpEL
        // evaluator, which gives spel and not SPEL.
        assertEquals("SHOUT", body("/ext/upper.action"));
        assertEquals("spel", body("/ext/spring.action"));
    }
}
