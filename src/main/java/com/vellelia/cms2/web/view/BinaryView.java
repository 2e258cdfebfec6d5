/*
 * Sends a byte array from the model as the response body, with content type and charset settled by
 * ViewUtils, a content length and an inline Content-Disposition header. getContent supplies the
 * bytes and is the hook subclasses override to produce them another way.
 */
package com.vellelia.cms2.web.view;

import com.vellelia.cms2.web.view.utils.ViewUtils;

import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

public class BinaryView extends AbstractView {
    /**
     * application/octet-stream
     */
    public static final String DEFAULT_CONTENT_TYPE = "application/octet-stream";
    private static final String DEFAULT_CHARSET = "UTF-8";
    public static final String DEFAULT_FILE_NAME = "file.bin";

    public BinaryView() {
        // Replaces AbstractView's text/html default, which ViewUtils would otherwise prefer.
        setContentType(DEFAULT_CONTENT_TYPE);
    }

    @Override
    protected void renderMergedOutputModel(final Map<String, Object> model, HttpServletRequest request, final HttpServletResponse response) throws Exception {
        ViewUtils.setContentType(model, this, request, response, DEFAULT_CONTENT_TYPE, DEFAULT_CHARSET);

        final String fileName = model
                .containsKey("boke.cms._internal_.filename") ?
                (String) model.get("boke.cms._internal_.filename") :
                DEFAULT_FILE_NAME;

        final byte[] content = getContent(model);

        // Missing content gives a length of 0 and no body is written, but the stream is still
        // flushed so the headers are committed.
        response.setContentLength(
                (null == content ?
                        0 :
                        content.length));

        // URLEncoder encodes for form data, so a name such as "my report.pdf" goes out as
        // "my+report.pdf".
        response.setHeader("Content-Disposition", "inline;filename="
                + URLEncoder.encode(fileName, DEFAULT_CHARSET));

        final ServletOutputStream out = response.getOutputStream();

        if (null != content) {
            out.write(content);
        }
        out.flush();
    }

    protected byte[] getContent(final Map<String, Object> model) {
        // Returns null when the key is absent; a value under the key that is not a byte array
        // fails the cast here.
        return (byte[]) (model.containsKey("boke.cms._internal_.content") ?
                model.get("boke.cms._internal_.content") :
                null);
    }
}
