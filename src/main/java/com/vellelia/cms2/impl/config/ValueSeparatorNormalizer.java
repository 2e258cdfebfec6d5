/*
 * Splits multi-item values with the inherited splitter and re-joins them with normalizedJoiner, so
 * every such value ends up in one joined form; blank values are returned unchanged.
 */
package com.vellelia.cms2.impl.config;

import com.vellelia.oss.spring.beans.factory.config.AbstractPropertiesReducer;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class ValueSeparatorNormalizer extends AbstractPropertiesReducer {

	private static final Logger log = LoggerFactory.getLogger(ValueSeparatorNormalizer.class);

	@Override
	protected String reduceValue(Properties properties, String originalValue, String key) {
		if (!StringUtils.hasText(originalValue)) {
			return originalValue;
		}
		// Even single-item values are rebuilt here, unlike in MultiValuesReverser.
		List<String> values = splitter.splitToList(originalValue);
		if (log.isDebugEnabled()) {
			log.debug("value list is \"{}\"", values);
		}
		return normalizedJoiner.join(values);
	}

}
