package com.vellelia.cms2.web.util;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.context.ServletContextAware;

public class ServletContextPathStripper implements ServletContextAware {
    private final static Logger log = LoggerFactory
            .getLogger(ServletContextPathStripper.class);

    private String contextPath;

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.contextPath = servletContext.getContextPath();

        // Drop one trailing slash so stripping "/app/" from "/app/x" keeps the leading "/" and
        // yields "/x".
        if (this.contextPath.endsWith("/")) {
            this.contextPath = this.contextPath.substring(0,
                    this.contextPath.length() - 1);
        }
    }

    /**
     * strip server context path from original value.
     *
     * @param value origin value
     * @return value without server context path
     */
    public String strip(final String value) {
        if (log.isDebugEnabled()) {
            log.debug("original value:\"{}\"", value);
        }

        // Null or empty values come back unchanged. The context path must be the value's whole
        // first segment, so "/app" strips "/app/x" but not "/apple/x"; a root context of "" strips
        // nothing.
        if (!StringUtils.isEmpty(value) && (value + "/").startsWith(this.contextPath + "/")) {
            final String strippedValue = value
                    .substring(this.contextPath.length());

            log.info("stripped value:\"{}\"", strippedValue);

            return strippedValue;
        }

        return value;
    }
}
