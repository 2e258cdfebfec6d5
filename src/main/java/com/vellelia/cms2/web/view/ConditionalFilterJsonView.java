package com.vellelia.cms2.web.view;

import com.alibaba.fastjson.support.spring.FastJsonJsonView;
import com.vellelia.cms2.web.view.utils.ViewUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this view has the ability to change the returning behavior with certain
 * model referenced by filterAttribute attribute(this attribute referenced
 * <code>boke.cms._internal_.content</code> by default), the specified model
 * will be returned as JSON response body directly without convertion against
 * the whole model. if model(with reference specified by filterAttribute
 * attribute) is not found, whole model will participate in the JSON serialization
 * isostatic.
 *
 */
public class ConditionalFilterJsonView extends FastJsonJsonView {
    private static final Logger log = LoggerFactory.getLogger(ConditionalFilterJsonView.class);
    private static final String DEFAULT_CONTENT_TYPE = "application/json";
    private static final String DEFAULT_CHARSET = "UTF-8";

    private String filterAttribute = "boke.cms._internal_.content";

    public void setFilterAttribute(final String filterAttribute) {
        this.filterAttribute = filterAttribute;
    }

    @Override
    protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The resolved type must be set on the view before the parent class writes the response
        // with it.
        ViewUtils.setContentType(model, this, request, response, DEFAULT_CONTENT_TYPE, DEFAULT_CHARSET);
        super.renderMergedOutputModel(model, request, response);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object filterModel(Map<String, Object> model) {
        // The cast relies on the parent returning a Map of the attributes kept for serialization.
        final Map<String, Object> result = (Map<String, Object>) super
                .filterModel(model);

        // This checks presence, not value, so a key mapped to null still replaces the model and
        // serializes as null. All other attributes are dropped from the body.
        if (result.containsKey(this.filterAttribute)) {
            log.info("special attribute \"{}\" found, and taken as the whole response body", this.filterAttribute);

            return result.get(this.filterAttribute);
        }

        return result;
    }
}
