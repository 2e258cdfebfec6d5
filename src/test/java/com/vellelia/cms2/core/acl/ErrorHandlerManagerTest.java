/*
 * Tests ErrorHandlerManager. Handlers registered on a request after ctxEnter ride along with an
 * error through wrapWithCtxHandlers, which throws WithCtxHandlersException.
 * rememberErrorMsgsAndGetForwardUrl then picks a forward URL for a code, from those handlers or
 * from the config's page map, and stores the handler data on the request. getErrorMessageObject
 * derives the code from the first recognised exception in the cause chain.
 */
package com.vellelia.cms2.core.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.vellelia.cms2.exception.ResourceNotFoundException;

import java.security.AccessControlException;
import java.util.Collections;
import java.util.Map;

import javax.security.auth.login.FailedLoginException;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class ErrorHandlerManagerTest {

    /** Does what PageController does when a page fails: the context handlers travel with the error. */
    private static Exception failInContext(MockHttpServletRequest request, Throwable error) {
        // wrapWithCtxHandlers must always throw. The caught exception is wrapped once more, so the
        // code under test has to search the cause chain to find it.
        try {
            ErrorHandlerManager.wrapWithCtxHandlers(request, error);
        } catch (WithCtxHandlersException e) {
            return new RuntimeException(e);
        }
        // Reaching this point means nothing was thrown; the return only satisfies the compiler.
        fail("not wrapped");
        return null;
    }

    @Test
    public void newestMatchingHandlerWinsOverTheDefaultPages() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        ErrorHandlerManager.ctxEnter(request);
        // Codes act as whole-match patterns: "40." covers any 40x code, while "5" matches only the
        // code "5".
        ErrorHandlerManager.register(request, "5", "/h5", "d5");
        ErrorHandlerManager.register(request, "40.", "/h40x", "d40x");
        ErrorHandlerManager.register(request, "404", "/h404", "d404");
        Exception e = failInContext(request, new ResourceNotFoundException("/x"));
        ACLConfig config = new ACLConfig();
        config.setInternalErrorPageUrl("/error");
        // With the internal error page set, the map sends code 500 to "/error".
        Map<String, String> pages = config.getErrorUrlMap();

        // 404 matches both "40." and "404"; the newer registration, "404", wins and stores d404.
        assertEquals("/h404", ErrorHandlerManager.rememberErrorMsgsAndGetForwardUrl(request, e, pages, "404"));
        assertEquals("d404", ErrorHandlerManager.getErrorData(request));
        // 401 matches only "40.", so its URL and data d40x are used.
        assertEquals("/h40x", ErrorHandlerManager.rememberErrorMsgsAndGetForwardUrl(request, e, pages, "401"));
        assertEquals("d40x", ErrorHandlerManager.getErrorData(request));
        // "5" does not match the whole of "500", so no handler applies and the config page
        // "/error" is used.
        assertEquals("/error", ErrorHandlerManager.rememberErrorMsgsAndGetForwardUrl(request, e, pages, "500"));
        // INVALID has neither a handler nor an entry in the page map, so the result is null.
        assertNull(ErrorHandlerManager.rememberErrorMsgsAndGetForwardUrl(request, e, pages, "INVALID"));
    }

    @Test
    public void wrappedErrorKeepsTheCodeOfItsChain() {
        Exception e = failInContext(new MockHttpServletRequest(),
                new ResourceNotFoundException("/x", new IllegalStateException("io")));
        // The code comes from the ResourceNotFoundException, not from the IllegalStateException it
        // wraps nor from the layers around it.
        assertEquals("404", ErrorHandlerManager.getErrorMessageObject(e).getCode());
    }

    @Test
    public void validationMessagesAreStored() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        Map<String, String> messages = Collections.singletonMap("name", "required");
        Exception e = new RuntimeException(new FieldValidationException(messages));
        // For INVALID the field messages are kept on the request and no forward URL is returned.
        assertNull(ErrorHandlerManager.rememberErrorMsgsAndGetForwardUrl(request, e,
                Collections.<String, String>emptyMap(), FieldValidationException.INVALID));
        assertEquals("required", ErrorHandlerManager.getFieldValidateErrorMsg("name", request));
        // The very map given to the exception is stored, not a copy.
        assertSame(messages, ErrorHandlerManager.getAllValidateErrorMsg(request));
    }

    @Test
    public void errorMessageCodeComesFromTheCauseChain() {
        // Each case holds a cause, the expected code and the expected status. Two RuntimeException
        // layers make the lookup walk the chain. INVALID is not numeric, so getStatusCode falls
        // back to 400.
        Object[][] cases = { { new AccessControlException("denied"), "403", 403 },
                { new FailedLoginException("login"), "401", 401 },
                { new ResourceNotFoundException("/x"), "404", 404 },
                { new IllegalStateException("boom"), "500", 500 },
                { new FieldValidationException(Collections.singletonMap("f", "bad")), "INVALID", 400 } };
        for (Object[] c : cases) {
            ErrorMessage em = ErrorHandlerManager.getErrorMessageObject(
                    new RuntimeException(new RuntimeException((Throwable) c[0])));
            assertEquals(c[1], em.getCode());
            assertEquals(c[2], em.getStatusCode());
        }
    }
}
