/*
 * Stand-in for the maker's Spring extensions library, which no registry serves: only what this
 * program calls, written from its callers.
 */
package com.vellelia.oss.spring.context;

import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.web.servlet.support.RequestContextUtils;

public class SpringContextUtil {

    /**
     * The beans of the given type, by name, in the request's web application context and its
     * parents.
     */
    public static <T> Map<String, T> getSpringBeans(ServletRequest request, Class<T> type) {
        return BeanFactoryUtils.beansOfTypeIncludingAncestors(
                RequestContextUtils.findWebApplicationContext((HttpServletRequest) request), type);
    }
}
