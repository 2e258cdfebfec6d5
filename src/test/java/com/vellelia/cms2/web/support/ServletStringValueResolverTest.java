/*
 * Checks that the embedded value resolver given to beans first applies the bean factory's
 * resolvers and then strips the servlet context path. Here ${statics}/seajs-config.js becomes
 * /app/statics/seajs-config.js and then /statics/seajs-config.js. A value without the context
 * path, such as /other, passes through unchanged.
 */
package com.vellelia.cms2.web.support;

import static org.junit.Assert.assertEquals;

import com.vellelia.cms2.web.util.ServletContextPathStripper;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.EmbeddedValueResolverAware;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.StringValueResolver;

public class ServletStringValueResolverTest {

    /**
     * Keeps the resolver that postProcessBeforeInitialization hands over, so the test can call it
     * directly.
     */
    static class Aware implements EmbeddedValueResolverAware {
        StringValueResolver resolver;

        @Override
        public void setEmbeddedValueResolver(StringValueResolver resolver) {
            this.resolver = resolver;
        }
    }

    @Test
    public void resolvedValuesLoseTheContextPath() {
        MockServletContext sc = new MockServletContext();
        // The context path is set with a trailing slash, yet /app is still removed from the start
        // of /app/statics.
        sc.setContextPath("/app/");
        ServletContextPathStripper stripper = new ServletContextPathStripper();
        stripper.setServletContext(sc);
        DefaultListableBeanFactory bf = new DefaultListableBeanFactory();
        bf.addEmbeddedValueResolver(new StringValueResolver() {
            @Override
            public String resolveStringValue(String s) {
                return s.replace("${statics}", "/app/statics");
            }
        });
        ServletStringValueResolver resolver = new ServletStringValueResolver();
        // The stripper is injected by field name, so this string must match the field in
        // ServletStringValueResolver.
        ReflectionTestUtils.setField(resolver, "stripper", stripper);
        resolver.setBeanFactory(bf);

        Aware bean = (Aware) resolver.postProcessBeforeInitialization(new Aware(), "aware");
        assertEquals("/statics/seajs-config.js", bean.resolver.resolveStringValue("${statics}/seajs-config.js"));
        assertEquals("/other", bean.resolver.resolveStringValue("/other"));
    }
}
