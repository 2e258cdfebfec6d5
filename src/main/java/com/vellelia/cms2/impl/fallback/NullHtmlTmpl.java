/*
 * Builds an empty HTML template from the class-path resource BlankHtml.html that sits beside this
 * class. It uses the class name as the template code and splits the HTML into slices up front.
 */
package com.vellelia.cms2.impl.fallback;

import com.vellelia.cms2.core.utils.HtmlTmplUtil;
import com.vellelia.cms2.model.HtmlTmpl;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * 空模板
 * 
 *
 */
public class NullHtmlTmpl extends HtmlTmpl {

    private static final long serialVersionUID = 20130506L;

    public NullHtmlTmpl() {
        try {
            /**
             * 用类名称做模板标识
             */
            setCode(this.getClass().getName());
            setName("空模板");
            setNotes(null);
            // The resource is read as UTF-8 and closed by try-with-resources. The slices are
            // derived from this text, so it has to be set first.
            try (InputStream in = NullHtmlTmpl.class.getResourceAsStream("BlankHtml.html")) {
                setHtmlText(IOUtils.toString(in, "UTF-8"));
            }
            setSlices(HtmlTmplUtil.analyzeHtml(this.getHtmlText()));
        } catch (IOException e) {

            // An I/O failure is rethrown unchecked, so construction either completes fully or
            // fails.
            throw new RuntimeException(e);
        }
    }
}
