/*
 * Checks ACLConfig.isPublic on request paths after the context path "/app". Configured patterns
 * are trimmed and must match the whole remaining path.
 */
package com.vellelia.cms2.core.acl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class ACLConfigTest {

    private static MockHttpServletRequest request(String uri) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", uri);
        request.setContextPath("/app");
        return request;
    }

    @Test
    public void publicPatternsMatchTheWholePathAfterTheContextPath() {
        ACLConfig config = new ACLConfig();
        config.setPublicUrlPatterns(new String[] { " /css/.* ", "/login\\.page" });
        // The bare context path is public, although neither configured pattern matches an empty
        // path.
        assertTrue(config.isPublic(request("/app")));
        assertTrue(config.isPublic(request("/app/css/a.css")));
        assertTrue(config.isPublic(request("/app/login.page")));
        // Whole-path matching: "/css/" deeper in the path fails, and so does an extra trailing
        // character after "login.page".
        assertFalse(config.isPublic(request("/app/x/css/a.css")));
        assertFalse(config.isPublic(request("/app/login.pagex")));
    }
}
