/*
 * Maps exceptions thrown by controllers to fallback views: login failures to "401", missing
 * resources to "404" with the resource URI, and any other exception to "error" with an escaped
 * message and stack trace. Spring picks the handler whose declared exception type is closest to
 * the one thrown. Each handler first rethrows once per request and exception kind, giving
 * user-defined error handling a chance. It renders its default view only when it is reached again
 * on the same request.
 */
package com.vellelia.cms2.web.support;

import com.vellelia.cms2.exception.ResourceNotFoundException;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.HtmlUtils;

/**
 * 全局控制器建议<br/>
 * 通过这个类的实例，可以缺省处理如下问题：<br/>
 * 1. 无权限，视图 401 <br/>
 * 2. 无找到，视图 404 <br/>
 * 3. 系统错误，视图 error
 */
@ControllerAdvice
@SessionAttributes("last-access")
public class GlobalMixins {
    
    private static Logger log = LoggerFactory.getLogger(GlobalMixins.class);
    
    /**
     * Request-attribute names marking that the rethrow for a kind has already happened; one per
     * status, so each kind gets its own first pass.
     */
    private static String ATTR_KEY_FALLBACK_401 = GlobalMixins.class.getName() + "_FALLBACK_401";
    
    private static String ATTR_KEY_FALLBACK_404 = GlobalMixins.class.getName() + "_FALLBACK_404";
    
    private static String ATTR_KEY_FALLBACK_500 = GlobalMixins.class.getName() + "_FALLBACK_500";
    
    @ExceptionHandler
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public ModelAndView handleException(Exception ex, HttpServletRequest request) {
        log.error(ex.getMessage(), ex);
        tryUserDefinedCatch(ATTR_KEY_FALLBACK_500, ex, request);
        // The trace is printed into an in-memory char buffer; the PrintWriter flushes on each line
        // printed, so the buffer ends up holding the full text.
        CharArrayWriter cw = new CharArrayWriter();
        ex.printStackTrace(new PrintWriter(cw, true));
        ModelAndView mav = new ModelAndView("error"); // 错误页面的ModelAndView
        // Message and trace are HTML-escaped before they reach the view.
        mav.addObject("ERR_MSG", HtmlUtils.htmlEscape(ex.getMessage()));
        mav.addObject("ERR_STACK", HtmlUtils.htmlEscape(cw.toString()));
        return mav;
    }
    
    @ExceptionHandler
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public ModelAndView handlerException(FailedLoginException ex, HttpServletRequest request) {
        log.error(ex.getMessage(), ex);
        tryUserDefinedCatch(ATTR_KEY_FALLBACK_401, ex, request);
        return new ModelAndView("401");
    }
    
    @ExceptionHandler
    @ResponseStatus(HttpStatus.NOT_FOUND)
    public ModelAndView handlerException(ResourceNotFoundException ex, HttpServletRequest request) {
        log.error(ex.getMessage(), ex);
        tryUserDefinedCatch(ATTR_KEY_FALLBACK_404, ex, request);
        ModelAndView mav = new ModelAndView("404");
        mav.addObject("resourceUri", ex.getResourceUri());
        return mav;
    }
    
    /**
     * 首次处理时重新抛出异常，交由用户自定义的错误处理；再次到达时才使用缺省视图
     */
    private void tryUserDefinedCatch(String fallbackFlag, Exception ex, HttpServletRequest request) {
        // The first call for a flag sets it to "1" and throws a RuntimeException wrapping the
        // original, so the handler stops there. A later call on the same request finds the flag
        // and returns, and the default view is built.
        if (null == request.getAttribute(fallbackFlag)) {
            request.setAttribute(fallbackFlag, "1");
            throw new RuntimeException(ex);
        }
    }
}
