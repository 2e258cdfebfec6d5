/*
 * Settles one content type and charset for a view's response and sets both on it. Model keys take
 * priority over the view's own content type, which in turn beats the defaults passed by the
 * caller.
 */
package com.vellelia.cms2.web.view.utils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * Utiltity methods for Handler Views
 */
public class ViewUtils {
    public static void setContentType(
            final Map<String, Object> model,
            final AbstractView view,
            final HttpServletRequest request,
            final HttpServletResponse response,
            final String defaultContentType,
            final String defaultCharset) {
        // content type
        String contentType = defaultContentType;
        String charset = defaultCharset;

        if (model.containsKey("boke.cms._internal_.contentType")) {
            contentType = (String) model.get("boke.cms._internal_.contentType");
        } else {
            if (null != view.getContentType()
                    && view.getContentType().trim().length() > 0) {
                contentType = view.getContentType();
            }
        }

        if (model.containsKey("boke.cms._internal_.charset")) {
            charset = (String) model.get("boke.cms._internal_.charset");
        }

        final int pos = contentType.indexOf(";charset=");

        // A charset written inside the chosen type wins unless the model names one; 9 is the
        // length of ";charset=".
        if (pos > 0 && !model.containsKey("boke.cms._internal_.charset")) {
            charset = contentType.substring(pos + 9);
        } else {
            // Otherwise anything after the first ";" is dropped and the charset appended, so view
            // type "text/html;charset=ISO-8859-1" with model charset "UTF-16" becomes
            // "text/html;charset=UTF-16".
            final int index = contentType.indexOf(";");
            contentType = (index == -1 ? contentType : contentType
                    .substring(0, index))
                    + ";charset=" + charset;
        }

        response.setContentType(contentType);
        response.setCharacterEncoding(charset);
    }
}
