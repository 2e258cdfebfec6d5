/*
 * Reducer that expands "{X:name}" placeholders inside multi-item property values. A value holding
 * a complete placeholder is split into items with the inherited splitter. In each item, one
 * placeholder is replaced by every item of the named property's reduced value, so each item yields
 * one copy per referenced item. The results are resolved again until no placeholders remain, and
 * reduceValue joins them with normalizedJoiner. For example, if a has items x and y, "p{X:a}q"
 * becomes items pxq and pyq.
 */
package com.vellelia.cms2.impl.config;

import com.vellelia.oss.spring.beans.factory.config.AbstractPropertiesReducer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class CombinedPlaceholderExtractor extends AbstractPropertiesReducer {

    private static Logger log = LoggerFactory.getLogger(CombinedPlaceholderExtractor.class);
    private String placeholderPrefix = "{X:";
    private String placeholderSuffix = "}";

    /**
     * Handles the first placeholder of each item per pass; recursing on the produced items
     * resolves any further placeholders, including ones brought in by substituted values.
     */
    private List<String> resolveValueItems(Properties properties, List<String> valueItems) {
        boolean logDebugEnabled = log.isDebugEnabled();
        List<String> result = new ArrayList<String>();
        for (String valueItem : valueItems) {
            int posPrefix = valueItem.indexOf(placeholderPrefix);
            // The suffix is the first one after the prefix start, so nested braces are not
            // balanced.
            int posSuffix = (posPrefix != -1) ? valueItem.indexOf(placeholderSuffix, posPrefix + 1) : -1;
            if (posPrefix != -1 && posSuffix != -1) {
                String phName = valueItem.substring(posPrefix + placeholderPrefix.length(), posSuffix);
                // The referenced value is reduced first, so its own placeholders are expanded
                // before it is split.
                String phValue = reduceValue(properties, properties.getProperty(phName), phName);
                String ahead = valueItem.substring(0, posPrefix);
                String after = valueItem.substring(posSuffix + placeholderSuffix.length());
                List<String> itemReduced;
                // A missing or blank referenced property drops the placeholder and keeps the text
                // around it, e.g. "p{X:none}q" becomes "pq".
                if (!StringUtils.hasText(phValue)) {
                    log.warn("value of placeholder \"{}\" is null.", phName);
                    itemReduced = Collections.singletonList(ahead + after);
                } else {
                    itemReduced = applyPlaceholder(splitter.splitToList(phValue), ahead, after);
                }
                result.addAll(resolveValueItems(properties, itemReduced));
            } else {
                result.add(valueItem);
                if (logDebugEnabled) {
                    log.debug("value item \"{}\" doesn't contains placeholders "
                            + "within \"{}\" and \"{}\".",
                            new Object[] { valueItem, placeholderPrefix, placeholderSuffix });
                }
            }
        }
        return result;
    }

    private List<String> applyPlaceholder(List<String> original, String ahead, String after) {
        List<String> result = new ArrayList<String>(original.size());
        for (String item : original) {
            result.add(ahead + item + after);
        }
        return result;
    }

    protected String reduceValue(Properties properties, String originalValue, String key) {
        List<String> valueAsList = reduceValueAsList(properties, originalValue);
        // If resolving yields no items at all, the value is returned unchanged.
        if (CollectionUtils.isEmpty(valueAsList)) {
            return originalValue;
        }
        String reduced = normalizedJoiner.join(valueAsList);
        if (log.isDebugEnabled()) {
            log.debug("property \"{}\" reduced as \"{}\" finally.", key, reduced);
        }
        return reduced;
    }

    private List<String> reduceValueAsList(Properties properties, String originalValue) {
        boolean logDebugEnabled = log.isDebugEnabled();
        if (logDebugEnabled) {
            log.debug("original value: \"{}\"", originalValue);
        }
        // Blank values pass through as a single item.
        if (!StringUtils.hasText(originalValue)) {
            return Collections.singletonList(originalValue);
        }
        int posPrefix = originalValue.indexOf(placeholderPrefix);
        int posSuffix = (posPrefix != -1) ? originalValue.indexOf(placeholderSuffix, posPrefix + 1) : -1;
        // Only values with a complete prefix and suffix are split; others come back verbatim as
        // one item, not re-joined.
        if (posPrefix != -1 && posSuffix != -1) {
            List<String> valueItems = splitter.splitToList(originalValue);
            if (logDebugEnabled && valueItems.size() > 1) {
                log.debug("original value is combined with {} items", valueItems.size());
            }
            return resolveValueItems(properties, valueItems);
        } else {
            if (logDebugEnabled) {
                log.debug("value doesn't contains placeholders within \"{}\" and \"{}\".",
                        placeholderPrefix, placeholderSuffix);
            }
            return Collections.singletonList(originalValue);
        }
    }

    /**
     * Both markers can be replaced; resolution searches for them as plain strings.
     */
    public void setPlaceholderPrefix(String placeholderPrefix) {
        this.placeholderPrefix = placeholderPrefix;
    }

    public void setPlaceholderSuffix(String placeholderSuffix) {
        this.placeholderSuffix = placeholderSuffix;
    }

}
