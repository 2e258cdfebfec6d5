package com.vellelia.cms2.web.view;

import com.vellelia.cms2.web.support.ActionResponseExtractor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;

/**
 * Resolves the view names that actions set: a plain name such as "json", or "prefix:file name"
 * such as "png:logo.png", to the view registered for the name or the prefix. Other names give
 * null, for the next resolver.
 */
public class PrefixedViewResolver implements ViewResolver {

    private Map<String, View> views = new HashMap<String, View>();

    public void setViews(Map<String, View> views) {
        this.views = views;
    }

    @Override
    public View resolveViewName(String viewName, Locale locale) {
        int posOfSep = viewName.indexOf(ActionResponseExtractor.PREFIX_SEP);
        return views.get(posOfSep < 0 ? viewName : viewName.substring(0, posOfSep));
    }
}
