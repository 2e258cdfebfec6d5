/*
 * Servlet hooks for identity handling: one asks whether a request needs adapting, one adapts it,
 * one reports login state.
 */
package com.vellelia.cms2.extension.acl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IdentityAdapter {
    
    boolean needAdapt(HttpServletRequest request, HttpServletResponse response);
    
    void doAdapt(HttpServletRequest request, HttpServletResponse response);
    
    boolean isLogin(HttpServletRequest request, HttpServletResponse response);
    
}
