/*
 * Loads test-no-login.xml so that the ACL filter uses NotLoggedIn, an identity adapter that never
 * reports a login. The test checks that a protected page forwards to the login page while the
 * login page itself is served.
 */
package com.vellelia.cms2.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.vellelia.cms2.impl.fallback.BlankIdentityAdapter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;

/** ACLFilter with an identity adapter that reports "not logged in". */
@ContextHierarchy(@ContextConfiguration(name = "root", locations = "classpath:test-no-login.xml"))
public class LoginTest extends CmsTestSupport {

    /**
     * Keeps the other BlankIdentityAdapter answers and overrides only isLogin.
     */
    public static class NotLoggedIn extends BlankIdentityAdapter {
        @Override
        public boolean isLogin(HttpServletRequest req, HttpServletResponse resp) {
            return false;
        }
    }

    @Test
    public void onlyPublicUrlsAreServedWithoutLogin() throws Exception {
        // A protected page is not rendered but forwarded to /login.page.
        assertEquals("/login.page", mvc.perform(get("/p/index")).andReturn().getResponse().getForwardedUrl());
        MockHttpServletResponse login = mvc.perform(get("/login.page")).andReturn().getResponse();
        // No forward here: the login page is served without a login and renders its own content.
        assertNull(login.getForwardedUrl());
        assertTrue(login.getContentAsString().contains("<title>Log in</title>"));
    }
}
