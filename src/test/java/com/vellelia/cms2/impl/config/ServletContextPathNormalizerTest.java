/*
 * Checks that ServletContextPathNormalizer prefixes each relative value of a listed key with the
 * servlet context path and tidies the path. Absolute and protocol-relative URLs, blank values, and
 * values starting with skipWhenStartsWith are not prefixed. The helper builds the source from
 * alternating key and value arguments.
 */
package com.vellelia.cms2.impl.config;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

public class ServletContextPathNormalizerTest {

    private static Properties normalize(String contextPath, String skipWhenStartsWith, String... keysAndValues) {
        MockServletContext servletContext = new MockServletContext();
        servletContext.setContextPath(contextPath);
        ServletContextPathNormalizer normalizer = new ServletContextPathNormalizer();
        normalizer.setServletContext(servletContext);
        normalizer.setSkipWhenStartsWith(skipWhenStartsWith);
        Properties source = new Properties();
        // Arguments come in key/value pairs. With an odd count, the last one is ignored by the
        // integer division.
        String[] keys = new String[keysAndValues.length / 2];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = keysAndValues[2 * i];
            source.setProperty(keys[i], keysAndValues[2 * i + 1]);
        }
        normalizer.setSource(source);
        normalizer.setKeys(keys);
        return normalizer.getObject();
    }

    @Test
    public void relativeValuesGetTheContextPath() {
        // "/statics" gets no doubled slash, backslashes become '/', and "a/../b/./c" resolves to
        // "b/c".
        Properties result = normalize("/app", null, "rel", "css/x.css", "root", "/statics", "win", "\\img\\a.png",
                "dots", "a/../b/./c");
        assertEquals("/app/css/x.css", result.getProperty("rel"));
        assertEquals("/app/statics", result.getProperty("root"));
        assertEquals("/app/img/a.png", result.getProperty("win"));
        assertEquals("/app/b/c", result.getProperty("dots"));
    }

    @Test
    public void absoluteSkippedAndBlankValuesAreNotPrefixed() {
        Properties result = normalize("/app", "${", "http", "http://h/x", "https", "https://h/x",
                "proto", "//cdn/x.js", "skip", "${base}/x", "blank", "  ");
        assertEquals("http://h/x", result.getProperty("http"));
        assertEquals("https://h/x", result.getProperty("https"));
        assertEquals("//cdn/x.js", result.getProperty("proto"));
        assertEquals("${base}/x", result.getProperty("skip"));
        // A blank value comes back trimmed to "", not prefixed.
        assertEquals("", result.getProperty("blank"));
        // An empty skip prefix disables skipping, although every string starts with "", so the
        // value is prefixed.
        assertEquals("/app/${base}/x", normalize("/app", "", "skip", "${base}/x").getProperty("skip"));
    }
}
