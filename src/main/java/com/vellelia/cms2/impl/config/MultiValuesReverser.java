/*
 * Reverses the order of the items in multi-item values, e.g. items a, b, c become c, b, a, joined
 * with normalizedJoiner.
 */
package com.vellelia.cms2.impl.config;

import com.vellelia.oss.spring.beans.factory.config.AbstractPropertiesReducer;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Properties;

import org.springframework.util.StringUtils;

public class MultiValuesReverser extends AbstractPropertiesReducer {

	@Override
	protected String reduceValue(Properties properties, String originalValue, String key) {
		if (!StringUtils.hasText(originalValue)) {
			return originalValue;
		}
		List<String> values = splitter.splitToList(originalValue);
		// Single-item values are returned as they were, not re-joined.
		if (values.size() <= 1) {
			return originalValue;
		}
		return normalizedJoiner.join(Lists.reverse(values));
	}

}
