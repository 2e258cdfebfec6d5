/*
 * Guards each request that passes through this servlet filter. It records the last GET URL in the
 * session, lets an optional identity adapter rebuild the caller's identity, then passes public or
 * logged-in requests down the chain. Everything else, whether a missing login or any throwable
 * from the adapter or the rest of the chain, goes to dealSecurityException. That method answers
 * AJAX callers with a JSON error body and forwards other callers to a configured error URL after
 * putting the error on the request. The Spring helper built in init supplies the ACL config and
 * identity adapter on every request, so init must run before doFilter.
 */
package com.vellelia.cms2.web.acl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.vellelia.cms2.core.acl.ACLConfig;
import com.vellelia.cms2.core.acl.ErrorHandlerManager;
import com.vellelia.cms2.core.acl.ErrorMessage;
import com.vellelia.cms2.core.spring.SpringSystemCacheHelper;
import com.vellelia.cms2.extension.acl.IdentityAdapter;
import com.vellelia.cms2.web.support.WebUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;

import javax.security.auth.login.FailedLoginException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ACLFilter implements Filter {
    
    private static Logger log = LoggerFactory.getLogger(ACLFilter.class);
    
    /**
     * Highest depth that is still handled: the call at depth 3 gives up, so one failure gets at
     * most three handling attempts, at depths 0, 1 and 2.
     */
    private static int MAX_DEPTH_ERROR_FALLBACK = 2;
    
    private SpringSystemCacheHelper ssch;
    
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        ServletContext servletContext = filterConfig.getServletContext();
        // One helper per filter instance, shared by all requests; doFilter reads the config and
        // adapter from it on every call instead of keeping them.
        this.ssch = new SpringSystemCacheHelper(servletContext);
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        final HttpServletRequest hreq = (HttpServletRequest) request;
        final HttpServletResponse hresp = (HttpServletResponse) response;
        final ACLConfig cfg = ssch.getACLConfig();
        // The session value is cleared first, so a non-GET request, which rememberLastAccessUrl
        // skips, leaves an empty last-access URL rather than an older one. Both calls create a
        // session if there is none yet.
        forgetLastAccessUrl(hreq);
        rememberLastAccessUrl(hreq);
        try {
            // 若需要，由身份适配器根据客户端的信息重新构建一个身份
            IdentityAdapter identityAdapter = ssch.getIdentityAdapter();
            // With no adapter configured, adaptation is skipped and no request can count as logged
            // in below, so only public URLs get through.
            if (null != identityAdapter) {
                boolean need = identityAdapter.needAdapt(hreq, hresp);
                if (need) {
                    identityAdapter.doAdapt(hreq, hresp);
                }
            }
            // check if is public url is permitted
            if (cfg != null && cfg.isPublic(hreq)) {
                doFilterWithException(hreq, hresp, chain);
                return;
            }
            // Is the user logged in?
            if (null != identityAdapter && identityAdapter.isLogin(hreq, hresp)) {
                doFilterWithException(hreq, hresp, chain);
                return;
            } // else 这里没登录
            // Reached only when neither check passed. A RuntimeException escaping this call is
            // caught just below and handled once more from depth zero.
            dealSecurityException(hreq, hresp, new FailedLoginException(), 0);
        } catch (Exception ex) {
            dealSecurityException(hreq, hresp, ex, 0);
        }
    }
    
    /**
     * Runs the rest of the chain and turns any throwable from it, Errors included, into an error
     * response instead of letting it reach the container.
     */
    private void doFilterWithException(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            chain.doFilter(request, response);
        } catch (Throwable t) {
            dealSecurityException(request, response, t, 0);
        }
    }
    
    /**
     * Depth counts nested failures inside this method. Each failure while building or sending the
     * error response is handled again with depth + 1, so the response reflects the latest failure.
     */
    private void dealSecurityException(HttpServletRequest request, HttpServletResponse response, Throwable t, int depth) {
        if (depth > MAX_DEPTH_ERROR_FALLBACK) {
            log.error("dealSecurityException max error occurred: " + t.getMessage(), t);
            throw new RuntimeException(t);
        }
        try {
            ErrorMessage em = ErrorHandlerManager.getErrorMessageObject(t);
            // AJAX callers get the ErrorMessage as pretty-printed JSON with class names, under its
            // own status code, and none of the request attributes or the forward below.
            if (WebUtils.isAjaxRequest(request)) {
                String json = JSON.toJSONString(em, new SerializerFeature[] { SerializerFeature.PrettyFormat, SerializerFeature.WriteClassName, SerializerFeature.BrowserCompatible });
                response.setStatus(em.getStatusCode());
                response.getWriter().write(json);
                return;
            }
            ACLConfig cfg = ssch.getACLConfig();
            log.warn(em.getMessage(), t);
            rememberLastErrorObj(request, em);
            rememberLastError(request, t);
            // The forward target is looked up by the message code in the config's error URL map;
            // with no config an empty map is passed.
            String forwardUrl = ErrorHandlerManager.rememberErrorMsgsAndGetForwardUrl(request, t, cfg == null ? Collections.EMPTY_MAP : cfg.getErrorUrlMap(), em.getCode());
            log.error("Forward error [" + t.getClass().getName() + "] to url [" + forwardUrl + "]", t);
            // If the forward fails, the catch below handles the new exception at the next depth.
            request.getRequestDispatcher(forwardUrl).forward(request, response);
        } catch (Throwable e) {
            log.error("dealSecurityException fail: " + e.getMessage(), e);
            // 处理过程中再出异常，则递归再处理一次，直到超过最大深度
            dealSecurityException(request, response, e, depth + 1);
        }
    }
    
    @Override
    public void destroy() {}
    
    /**
     * Save the current URL for later retrieval.
     */
    private void rememberLastAccessUrl(HttpServletRequest request) {
        if (!"GET".equals(request.getMethod())) return;
        String uri = request.getRequestURI();
        String ctxPath = request.getContextPath();
        // The URL is stored relative to the context root: context "/cms", URI "/cms/a/b" and query
        // "x=1" give "/a/b?x=1".
        String url = uri.substring(ctxPath.length());
        String qs = request.getQueryString();
        if (null != qs) {
            url = url + "?" + qs;
        }
        request.getSession().setAttribute(ACLConfig.ATTR_NAME_LAST_ACCESS_URL, url);
    }
    
    private void forgetLastAccessUrl(HttpServletRequest request) {
        request.getSession().setAttribute(ACLConfig.ATTR_NAME_LAST_ACCESS_URL, "");
    }
    
    private void rememberLastError(HttpServletRequest request, Throwable t) {
        request.setAttribute(ACLConfig.ATTR_NAME_LAST_ERROR, new ErrorBox(request, t));
    }
    
    private void rememberLastErrorObj(HttpServletRequest request, ErrorMessage em) {
        request.setAttribute(ACLConfig.ATTR_NAME_LAST_ERROR_OBJ, em);
    }
    
    /**
     * Returns the ErrorBox set by dealSecurityException for this request, or null when none was
     * set; the AJAX path sets none.
     */
    public static ErrorBox getLastError(HttpServletRequest request) {
        return (ErrorBox) request.getAttribute(ACLConfig.ATTR_NAME_LAST_ERROR);
    }
    
    /**
     * Serializable snapshot of a failure: the throwable, the message of its deepest cause and the
     * request URL.
     */
    public static class ErrorBox implements Serializable {
        
        private static final long serialVersionUID = 20130910L;
        
        private Throwable         error;
        
        private String            errMsg;
        
        private String            url;
        
        public ErrorBox(HttpServletRequest request, Throwable t) {
            this.error = t;
            // Falls back to the throwable itself when no root cause is returned, so errMsg is read
            // from a non-null throwable.
            Throwable root = ExceptionUtils.getRootCause(t);
            if (null == root) {
                root = t;
            }
            this.errMsg = root.getMessage();
            String queryString = request.getQueryString();
            if (null == queryString) {
                queryString = "";
            } else {
                queryString = "?" + queryString;
            }
            // Unlike the session's last-access URL, this keeps the context path: "/cms/a/b" with
            // query "x=1" gives "/cms/a/b?x=1".
            this.url = request.getRequestURI() + queryString;
        }
        
        public Throwable getError() {
            return error;
        }
        
        public String getErrorMessage() {
            return errMsg;
        }
        
        public String getStackTrace() {
            // The trace is rendered again on each call rather than stored.
            return ExceptionUtils.getStackTrace(error);
        }
        
        public String getUrl() {
            return url;
        }
    }
}
