/*
 * Static helpers for request handling: detecting AJAX calls by the X-Requested-With header, and
 * getting the URL-decoded request path relative to the context root.
 */
package com.vellelia.cms2.web.support;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.WebRequest;

/**
 * 抽象类，禁止实例化
 */
public abstract class WebUtils {
    
    public static final String HEADER_X_REQUESTED_WITH = "X-Requested-With";
    
    public static boolean isAjaxRequest(String requestedWith) {
        // Exact, case-sensitive match; a missing header (null) does not count as AJAX.
        return "XMLHttpRequest".equals(requestedWith);
    }
    
    public static boolean isAjaxRequest(WebRequest webRequest) {
        return isAjaxRequest(webRequest.getHeader(HEADER_X_REQUESTED_WITH));
    }
    
    public static boolean isAjaxRequest(HttpServletRequest request) {
        return isAjaxRequest(request.getHeader(HEADER_X_REQUESTED_WITH));
    }
    
    public static final String extractModelUrl(HttpServletRequest request) throws UnsupportedEncodingException {
        String uri = request.getRequestURI();
        String ctxPath = request.getContextPath();
        String requestUrl = uri;
        // With context "/cms", URI "/cms" gives "" and "/cms/a%20b" gives "/a b"; with an empty
        // context the URI is kept as it is.
        if (ctxPath.equals(uri)) {
            requestUrl = "";
        } else if (StringUtils.isNotEmpty(ctxPath)) {
            requestUrl = uri.substring(ctxPath.length());
        }
        // URLDecoder follows form encoding, so '+' also becomes a space here.
        requestUrl = URLDecoder.decode(requestUrl, "UTF-8");
        return requestUrl;
    }
}
