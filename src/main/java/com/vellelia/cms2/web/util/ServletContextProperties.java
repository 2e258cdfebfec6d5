/*
 * Exposes the web application's context path, and its file system root when the container can
 * supply one, as a Properties object built through this factory bean. Spring hands over the
 * ServletContext through setServletContext before getObject reads it, and isSingleton returning
 * true lets the container keep the one Properties it gets back.
 */
package com.vellelia.cms2.web.util;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.web.context.ServletContextAware;

/**
 * Provides the servlet context path and, when available, its real path
 * as a 'properties' bean.
 */
public class ServletContextProperties implements FactoryBean<Properties>,
        ServletContextAware {
    private final static Logger log = LoggerFactory.getLogger(ServletContextProperties.class);

    private ServletContext servletContext;

    public final static String NAME_CONTEXT_PATH = "contextPath";

    public final static String NAME_CONTEXT_REAL_PATH = "contextRealPath";

    @Override
    public Properties getObject() throws Exception {
        final Properties result = new Properties();

        // Stored under "contextPath"; for an application deployed at the root the container
        // reports an empty string here.
        final String contextPath = this.servletContext.getContextPath();
        result.put(NAME_CONTEXT_PATH, contextPath);

        final String realPath = this.servletContext.getRealPath("/");
        // getRealPath returns null when the container cannot map the path onto the file system, so
        // the key is then left out, since Properties rejects null values.
        if (null != realPath) {
            result.put(NAME_CONTEXT_REAL_PATH, realPath);
        }

        if(log.isDebugEnabled()) {
            final Enumeration<?> propertyNames = result.propertyNames();

            while (propertyNames.hasMoreElements()) {
                final String propertyName = (String)propertyNames.nextElement();

                log.debug("property \"{}\" with value \"{}\" provided.",
                        propertyName,
                        result.getProperty(propertyName));
            }
        }

        return result;
    }

    @Override
    public Class<?> getObjectType() {
        return Properties.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

}
