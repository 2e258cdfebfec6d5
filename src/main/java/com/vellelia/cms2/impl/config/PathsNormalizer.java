/*
 * Normalizes path property values by ending each path item with "/" for directories or removing a
 * trailing "/" for files. In AUTO_DETECT mode the kind is taken from the key, and keys of neither
 * kind are left unchanged apart from backslash pairs. When a value is normalized, other properties
 * that use "${key}" followed by a separator are rewritten so the separator is not doubled.
 */
package com.vellelia.cms2.impl.config;

import com.vellelia.oss.spring.beans.factory.config.AbstractPropertiesReducer;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

public class PathsNormalizer extends AbstractPropertiesReducer {

	public static final byte AUTO_DETECT = 0;
	public static final byte DIRECTORY = 1;
	public static final byte FILE = 2;

	private byte mode = AUTO_DETECT;

	/**
	 * Matches keys where "path" or "paths" is a whole dot-separated segment, ignoring case, e.g.
	 * "cms.work.path" or "paths"; "xpath" does not match.
	 */
	private static final Pattern PATTERN_DIR = Pattern.compile("(?:^|.+\\.)paths?(?:\\..+|$)",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern PATTERN_FILE = Pattern.compile("(?:^|.+\\.)files?(?:\\..+|$)",
			Pattern.CASE_INSENSITIVE);

	@Override
	protected String reduceValue(Properties source, String originalValue, String key) {
		if (StringUtils.isEmpty(originalValue)) {
			return originalValue;
		}

		// Each pair of backslashes becomes "/"; a single backslash stays.
		originalValue = originalValue.replaceAll("\\\\{2}", "/");

		byte reduceMode = mode;

		// The directory pattern is tried first, so a key matching both is treated as a directory.
		if (AUTO_DETECT == mode) {
			if (null != key) {
				if (PATTERN_DIR.matcher(key).matches()) {
					reduceMode = DIRECTORY;
				} else if (PATTERN_FILE.matcher(key).matches()) {
					reduceMode = FILE;
				}
			}
			if (AUTO_DETECT == reduceMode) {
				return originalValue;
			}
		}
		// This rewrites other entries of source in place while they are being reduced.
		if (null != key) {
			normalizeDependencies(source, key);
		}
		return normalizedJoiner.join(Lists.transform(splitter.splitToList(originalValue),
				new PathItemReducer(reduceMode)));
	}

	private class PathItemReducer implements Function<String, String> {

		private byte mode;

		private PathItemReducer(byte mode) {
			this.mode = mode;
		}

		@Override
		public String apply(String path) {
			// Only one trailing slash is removed or added per item.
			if (mode == FILE && path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			} else if (mode == DIRECTORY && !path.endsWith("/")) {
				path = path + "/";
			}
			return path;
		}
	}

	// Drops the separator that follows "${key}" in other property values
	private void normalizeDependencies(Properties properties, String key) {
		// Matches "${key}" with optional inner spaces, followed by "/" or two backslashes.
		// Replacing it with "${key}" turns "${dir}/b" into "${dir}b", which resolves correctly
		// once dir ends in "/".
		String search = Pattern.quote("${") + "\\s*" + Pattern.quote(key) + "\\s*" + Pattern.quote("}") + "(?:/|\\\\{2})";
		String replacement = Matcher.quoteReplacement("${" + key + "}");
		for (Map.Entry<Object, Object> property : properties.entrySet()) {
			Object value = property.getValue();
			if (value instanceof String) {
				String newValue = ((String) value).replaceAll(search, replacement);
				if (!newValue.equals(value)) {
					properties.setProperty((String) property.getKey(), newValue);
				}
			}
		}
	}

	public void setMode(byte mode) {
		// Any value other than FILE or DIRECTORY falls back to AUTO_DETECT.
		this.mode = (mode == FILE || mode == DIRECTORY) ? mode : AUTO_DETECT;
	}
}
