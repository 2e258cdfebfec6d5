/*
 * Checks PathsNormalizer, which turns backslashes into '/' and joins the listed path items with
 * commas. A trailing slash is added or removed depending on the mode: fixed in the first test,
 * read from the key name in AUTO_DETECT. In auto mode it also rewrites references of the form
 * ${key} in other properties, as the last test shows.
 */
package com.vellelia.cms2.impl.config;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class PathsNormalizerTest {

    private static Properties normalize(byte mode, Properties source, String... keys) {
        PathsNormalizer normalizer = new PathsNormalizer();
        normalizer.setMode(mode);
        normalizer.setSource(source);
        normalizer.setKeys(keys);
        return normalizer.getObject();
    }

    @Test
    public void explicitModeSetsOrDropsTheTrailingSlash() {
        Properties source = new Properties();
        // The Java literal holds a double backslash, and each pair becomes one '/'. Items are
        // split on ';' and line breaks, so three paths result.
        source.setProperty("a", "C:\\\\web\\\\site; /b/\n/c");
        assertEquals("C:/web/site/,/b/,/c/", normalize(PathsNormalizer.DIRECTORY, source, "a").getProperty("a"));
        assertEquals("C:/web/site,/b,/c", normalize(PathsNormalizer.FILE, source, "a").getProperty("a"));
    }

    @Test
    public void autoModeDetectsTheModeFromTheKey() {
        Properties source = new Properties();
        source.setProperty("cms.site.paths", "/a;/b/");
        source.setProperty("PATH.home", "/h");
        source.setProperty("x.files", "/f/, /g");
        source.setProperty("cms.xpath", "/n/;C:\\\\n\\\\");
        source.setProperty("tpl", "${cms.xpath}/t");
        Properties result = normalize(PathsNormalizer.AUTO_DETECT, source, "cms.site.paths", "PATH.home", "x.files",
                "cms.xpath");
        // "cms.site.paths" and "PATH.home" get the directory form with a trailing slash, and
        // "x.files" gets the file form without one.
        assertEquals("/a/,/b/", result.getProperty("cms.site.paths"));
        assertEquals("/h/", result.getProperty("PATH.home"));
        assertEquals("/f,/g", result.getProperty("x.files"));
        // "cms.xpath" gets neither form. Only its backslashes change, while its ';' and trailing
        // slashes stay as given, and "tpl", which references it, is left alone.
        assertEquals("/n/;C:/n/", result.getProperty("cms.xpath"));
        assertEquals("${cms.xpath}/t", result.getProperty("tpl"));
    }

    @Test
    public void separatorAfterTheKeyPlaceholderIsDroppedElsewhere() {
        Properties source = new Properties();
        source.setProperty("cms.work.path", "/work");
        // "cms.work.path" takes the directory form, so "/work" becomes "/work/". In "logs", the
        // '/' or backslash pair right after each ${cms.work.path} is then dropped, and the spaces
        // inside the braces are trimmed. The ';' stays because "logs" is not a listed key.
        source.setProperty("logs", "${cms.work.path}/logs;${ cms.work.path }\\\\tmp");
        source.setProperty("other", "${cms.work.pathx}/y");
        Properties result = normalize(PathsNormalizer.AUTO_DETECT, source, "cms.work.path");
        assertEquals("/work/", result.getProperty("cms.work.path"));
        assertEquals("${cms.work.path}logs;${cms.work.path}tmp", result.getProperty("logs"));
        // The reference must name the key exactly, so ${cms.work.pathx} is untouched.
        assertEquals("${cms.work.pathx}/y", result.getProperty("other"));
    }
}
