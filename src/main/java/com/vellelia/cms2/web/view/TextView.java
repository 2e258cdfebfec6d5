/*
 * Writes the model's text as a plain-text response, encoded in the charset ViewUtils settles on
 * and buffered so that the exact byte length is known before any output. Its own contentType
 * field, read back through getContentType, starts as "text/plain;charset=UTF-8", so without model
 * overrides ViewUtils takes UTF-8 from it.
 */
package com.vellelia.cms2.web.view;

import com.vellelia.cms2.web.view.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.view.AbstractView;

/**
 * plain text message view.
 */
public class TextView extends AbstractView {
    private static final String DEFAULT_CONTENT_TYPE = "text/plain";
    private static final String DEFAULT_CHARSET = "UTF-8";

    private String contentType = DEFAULT_CONTENT_TYPE + ";charset=" + DEFAULT_CHARSET;

    @Override
    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    protected void renderMergedOutputModel(final Map<String, Object> model, final HttpServletRequest request,
                                           final HttpServletResponse response) throws Exception {

        ViewUtils.setContentType(model, this, request, response, DEFAULT_CONTENT_TYPE, DEFAULT_CHARSET);

        // A file name set by the action names the text as BinaryView names its bytes.
        if (model.containsKey("boke.cms._internal_.filename")) {
            response.setHeader("Content-Disposition", "inline;filename="
                    + URLEncoder.encode((String) model.get("boke.cms._internal_.filename"), DEFAULT_CHARSET));
        }

        ByteArrayOutputStream temp = createTemporaryOutputStream();

        // Encodes with the response's character encoding, which ViewUtils has just set, so the
        // bytes match the declared charset; "héllo" in UTF-8 becomes 6 bytes.
        temp.write(getContent(model).getBytes(response.getCharacterEncoding()));

        // The content type stays as ViewUtils set it on the response; the content length comes from
        // the buffer.
        response.setContentLength(temp.size());
        temp.writeTo(response.getOutputStream());
    }

    protected String getContent(final Map<String, Object> model) {
        // A missing, null or empty value yields "", which gives an empty body with a content
        // length of 0.
        return StringUtils.defaultIfEmpty(
                (String) model.get("boke.cms._internal_.content"), "");
    }
}
