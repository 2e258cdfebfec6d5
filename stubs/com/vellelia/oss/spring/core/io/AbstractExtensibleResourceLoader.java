/*
 * Stand-in for the maker's Spring extensions library, which no registry serves: only what this
 * program calls, written from its callers.
 */
package com.vellelia.oss.spring.core.io;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ProtocolResolver;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * A resource loader for the locations that start with its prefix. Once a context that holds it,
 * or a child of that context, is refreshed, such a location asked of that context is resolved
 * by {@link #getResource(String)}.
 */
public abstract class AbstractExtensibleResourceLoader extends DefaultResourceLoader
        implements ProtocolResolver, ApplicationListener<ContextRefreshedEvent> {

    private String locationPrefix;

    protected String[] basePaths;

    public String getLocationPrefix() {
        return locationPrefix;
    }

    public void setLocationPrefix(String locationPrefix) {
        this.locationPrefix = locationPrefix;
    }

    public void setBasePaths(String[] basePaths) {
        this.basePaths = basePaths;
    }

    @Override
    public Resource resolve(String location, ResourceLoader resourceLoader) {
        return location.startsWith(locationPrefix) ? getResource(location) : null;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (event.getApplicationContext() instanceof DefaultResourceLoader) {
            DefaultResourceLoader context = (DefaultResourceLoader) event.getApplicationContext();
            if (!context.getProtocolResolvers().contains(this)) {
                context.addProtocolResolver(this);
            }
        }
    }
}
