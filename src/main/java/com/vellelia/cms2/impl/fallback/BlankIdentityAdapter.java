/*
 * A fallback identity adapter that never adapts any request and treats every request as logged in.
 */
package com.vellelia.cms2.impl.fallback;

import com.vellelia.cms2.extension.acl.IdentityAdapter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BlankIdentityAdapter implements IdentityAdapter {

    @Override
    public boolean needAdapt(HttpServletRequest req, HttpServletResponse resp) {

        // Returning false tells callers that no request needs adaptation.
        return false;
    }

    @Override
    public void doAdapt(HttpServletRequest req, HttpServletResponse resp) {

    }

    @Override
    public boolean isLogin(HttpServletRequest req, HttpServletResponse resp) {

        // Every request counts as logged in, whatever it holds.
        return true;
    }

}
