/*
 * Resolves strings for other beans in two steps: Spring placeholder expansion through the bean
 * factory, then removal of the servlet context path by the injected stripper. As a bean
 * post-processor, it hands itself to each bean that accepts an embedded value resolver, before
 * that bean initializes.
 */
package com.vellelia.cms2.web.support;

import com.vellelia.cms2.web.util.ServletContextPathStripper;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.EmbeddedValueResolverAware;
import org.springframework.util.StringValueResolver;

/**
 * 将spring内部的${}语法的变量解析，以及去除servlet-context-path等内容处理成一个BeanPostProcessor
 */
public class ServletStringValueResolver implements StringValueResolver, BeanFactoryAware, BeanPostProcessor {
    
    private ConfigurableBeanFactory beanFactory = null;
    
    @Autowired
    private ServletContextPathStripper stripper;
    
    @Override
    public String resolveStringValue(String strVal) {
        // Returns null until a ConfigurableBeanFactory has been set; setBeanFactory ignores any
        // other factory type, which leaves this field null.
        if (beanFactory == null) {
            return null;
        }
        return stripper.strip(beanFactory.resolveEmbeddedValue(strVal));
    }
    
    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        if (beanFactory instanceof ConfigurableBeanFactory) {
            this.beanFactory = (ConfigurableBeanFactory) beanFactory;
        }
    }
    
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // The bean is returned unchanged; only its resolver is set.
        if (bean instanceof EmbeddedValueResolverAware) {
            // 为每一个类注入剥离servletContext.getContextPath()机制
            ((EmbeddedValueResolverAware) bean).setEmbeddedValueResolver(this);
        }
        return bean;
    }
    
    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }
}
