/*
 * Stand-in for the maker's Spring extensions library, which no registry serves: only what this
 * program calls, written from its callers.
 */
package com.vellelia.oss.spring.beans.factory.config;

import java.util.Properties;

import org.springframework.beans.factory.FactoryBean;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

/**
 * Gives back a copy of the source properties in which the value of each key to reduce has passed
 * through {@link #reduceValue(Properties, String, String)}, key by key in the given order.
 */
public abstract class AbstractPropertiesReducer implements FactoryBean<Properties> {

    /**
     * Splits a multi-item value on ',', ';' and line breaks; items are trimmed and empty ones
     * dropped.
     */
    protected Splitter splitter = Splitter.on(CharMatcher.anyOf(",;\r\n")).trimResults().omitEmptyStrings();

    /** Joins items with ','; a null item, such as a missing value, adds nothing. */
    protected Joiner normalizedJoiner = Joiner.on(',').skipNulls();

    private Properties source = new Properties();

    private String[] keys = new String[0];

    protected abstract String reduceValue(Properties properties, String originalValue, String key);

    public void setSource(Properties source) {
        this.source = source;
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    @Override
    public Properties getObject() {
        Properties result = new Properties();
        result.putAll(source);
        for (String key : keys) {
            String value = result.getProperty(key);
            if (null != value) {
                result.setProperty(key, reduceValue(result, value, key));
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
}
