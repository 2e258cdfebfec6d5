/*
 * Reducer that makes relative path values absolute by prefixing the servlet context path, set
 * through setServletContext before values are reduced. Absolute URLs and values starting with
 * skipWhenStartsWith are returned unchanged, and blank values become "" with a warning.
 * Backslashes are turned into "/", and the result is cleaned with Spring's StringUtils.cleanPath.
 */
package com.vellelia.cms2.impl.config;

import com.vellelia.oss.spring.beans.factory.config.AbstractPropertiesReducer;

import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.context.ServletContextAware;

public class ServletContextPathNormalizer extends AbstractPropertiesReducer implements ServletContextAware {

	private static Logger log = LoggerFactory.getLogger(ServletContextPathNormalizer.class);

	private static final String FOLDER_SEPARATOR = "/";
	private static final String WINDOWS_FOLDER_SEPARATOR = "\\";

	/**
	 * Counts "http:", "https:" and protocol-relative "//" as absolute when a word character
	 * follows; lookingAt tests only the start of the value.
	 */
	private static Pattern ABS_URL = Pattern.compile("^(?:http(?:s)?:)?//\\w+");

	private String contextPath;

	private String skipWhenStartsWith;

	@Override
	protected String reduceValue(Properties source, String originalValue, String key) {
		if (!StringUtils.hasText(originalValue)) {
			log.warn("Property \"{}\" is EMPTY(maybe invalid)!", key);
			return "";
		}
		if (ABS_URL.matcher(originalValue).lookingAt()) {
			log.info("\"{}\" is absolute: \"{}\"", key, originalValue);
			return originalValue;
		}
		// An empty skipWhenStartsWith disables this check.
		if (!StringUtils.isEmpty(skipWhenStartsWith) && originalValue.startsWith(skipWhenStartsWith)) {
			log.warn("\"{}\" starts with \"{}\", skip normalization.", key, skipWhenStartsWith);
			return originalValue;
		}
		log.info("\"{}\" is relative: \"{}\"", key, originalValue);
		return concatPath(contextPath, originalValue);
	}

	@Override
	public void setServletContext(ServletContext servletContext) {
		contextPath = servletContext.getContextPath();
		if (log.isDebugEnabled()) {
			log.debug("contextPath is \"{}\"", contextPath);
		}
	}

	public void setSkipWhenStartsWith(String skipWhenStartsWith) {
		this.skipWhenStartsWith = skipWhenStartsWith;
	}

	/**
	 * Joins with exactly one "/": context "/app" and value "\\static\\js" give "/app/static/js"; a
	 * root context "" gives "/static/js"; cleanPath also folds "." and ".." segments.
	 */
	private String concatPath(String basePath, String relativePath) {
		basePath = StringUtils.replace(basePath, WINDOWS_FOLDER_SEPARATOR, FOLDER_SEPARATOR);
		relativePath = StringUtils.replace(relativePath, WINDOWS_FOLDER_SEPARATOR,
				FOLDER_SEPARATOR);
		relativePath = relativePath.startsWith(FOLDER_SEPARATOR) ? relativePath
				.substring(FOLDER_SEPARATOR.length()) : relativePath;
		return StringUtils.cleanPath(basePath.endsWith(FOLDER_SEPARATOR) ? basePath.concat(relativePath) : basePath
				.concat(FOLDER_SEPARATOR).concat(relativePath));
	}

}
