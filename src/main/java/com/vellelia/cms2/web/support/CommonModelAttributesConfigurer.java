/*
 * Adds a statically configured map of attributes to every ModelAndView after its handler runs, so
 * views such as JSP pages can read them. Settings arrive through the setters and every flag starts
 * false. A null ModelAndView is logged as a warning and skipped, and redirect views can optionally
 * be left alone.
 */
package com.vellelia.cms2.web.support;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 全局配置，在页面渲染之前，将静态配置的附加属性加入ModelAndView，用于在jsp等视图中使用。
 */
public class CommonModelAttributesConfigurer extends HandlerInterceptorAdapter {
    
    private final static Logger log                      = LoggerFactory.getLogger(CommonModelAttributesConfigurer.class);
    
    private boolean             exposeRequestContext     = false;
    private boolean             exposePageContext        = false;
    private boolean             exposeActionContext      = false;
    /**
     * When true, views named with a "redirect:" prefix receive no additional attributes.
     */
    private boolean             disableExposeOnRedirect  = false;
    
    /**
     * Attributes merged into each model; null or empty means nothing is added.
     */
    private Map<String, Object> additionalAttributes;
    
    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        super.postHandle(request, response, handler, modelAndView);
        final boolean logDebugEnabled = log.isDebugEnabled();
        // With no ModelAndView there is no model to add to, so only the request URI is logged.
        if (null == modelAndView) {
            log.warn("modelAndView is NULL when request: \"{}\"", request.getRequestURI());
            return;
        }
        // Only a view given by name (isReference) is tested, since a View object has no name to
        // check; the prefix match is case-sensitive.
        if (disableExposeOnRedirect && modelAndView.isReference() && modelAndView.getViewName().startsWith("redirect:")) {
            if (logDebugEnabled) {
                log.debug("skip configuring common model attributes when it's a redirect view");
            }
            return;
        }
        if (exposeRequestContext) {
            int attrCountInRequestCtx = 0;
            if (logDebugEnabled) {
                log.debug("{} attributes in CmsRequestContext are exposed!", attrCountInRequestCtx);
            }
        }
        if (exposePageContext) {
            int attrCountInPageCtx = 0;
            if (logDebugEnabled) {
                log.debug("{} attributes in CmsPageContext are exposed!", attrCountInPageCtx);
            }
        }
        if (exposeActionContext) {
            int attrCountInActionCtx = 0;
            if (logDebugEnabled) {
                log.debug("{} attributes in CmsActionContext are exposed!", attrCountInActionCtx);
            }
        }
        // addAllObjects puts every entry into the model, replacing any existing value under the
        // same key.
        if (!CollectionUtils.isEmpty(additionalAttributes)) {
            modelAndView.addAllObjects(additionalAttributes);
            if (logDebugEnabled) {
                log.debug("{} additional attributes static configured are exposed!", additionalAttributes.size());
            }
        }
    }
    
    public void setExposeRequestContext(boolean exposeRequestContext) {
        this.exposeRequestContext = exposeRequestContext;
    }
    
    public void setExposePageContext(boolean exposePageContext) {
        this.exposePageContext = exposePageContext;
    }
    
    public void setExposeActionContext(boolean exposeActionContext) {
        this.exposeActionContext = exposeActionContext;
    }
    
    public void setAdditionalAttributes(Map<String, Object> additionalAttributes) {
        this.additionalAttributes = additionalAttributes;
    }
    
    public void setDisableExposeOnRedirect(boolean disableExposeOnRedirect) {
        this.disableExposeOnRedirect = disableExposeOnRedirect;
    }
}
