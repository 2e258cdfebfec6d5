/*
 * Wraps a Spring ApplicationContext and hands out the CMS's shared beans: the ACL configuration,
 * identity adapter, boot configurer, schema reader, expression evaluator and several property and
 * map beans. Each named getter looks its bean up on its first call and keeps it in a field, so
 * later calls on the same helper skip the context. The two getSpringBean methods pass straight
 * through without caching. The context is given directly or taken from a servlet context, and must
 * be in place before any getter runs.
 */
package com.vellelia.cms2.core.spring;

import com.vellelia.cms2.adapter.boot.CmsBootConfigurer;
import com.vellelia.cms2.core.acl.ACLConfig;
import com.vellelia.cms2.core.exp.ExpressionEvaluator;
import com.vellelia.cms2.core.reader.SchemaReader;
import com.vellelia.cms2.extension.acl.IdentityAdapter;

import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ResourceLoader;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SpringSystemCacheHelper {
	/**
	 * Bean names for the lookups by name. Only the identity adapter name is public; the others are
	 * used only inside this helper.
	 */
	public static final String SPRING_ID_CmsIdentityAdapter = "cmsIdentityAdapter";
	private static final String SPRING_ID_BootConfigurer = "bootConfigurer";
	private static final String SPRING_ID_SCHEMA_READER = "schemaReader";
	private static final String SPRING_ID_ExpressionEvaluator = "expressionEvaluator";
	private static final String SPRING_ID_APP_PROPERTIES = "applicationProperties";
	private static final String SPRING_ID_GLOBAL_MODEL_ATTRS = "globalModelAttributes";
	private static final String SPRING_ID_CMS_BASE_APP_CONTEXT = "cmsBaseAppContext";

	/**
	 * Per-instance caches that stay null until the matching getter first runs, so a new helper
	 * always starts empty.
	 */
	private ACLConfig config = null;
	private IdentityAdapter idAdapter = null;
	private CmsBootConfigurer bootConfigurer = null;
	private SchemaReader schemaReader = null;
	private ExpressionEvaluator expEvaluator = null;

	private Properties appProps = null;
	private Map<String, Object> globalModelAttrs = null;
	private Map<String, Object> cmsBaseAppContext = null;

	private ApplicationContext springCtx = null;

	public SpringSystemCacheHelper(ApplicationContext springCtx) {
		this.springCtx = springCtx;
	}

	/**
	 * WebApplicationContextUtils returns null when no root web context is registered on
	 * servletContext. Every later lookup on this helper would then fail with a
	 * NullPointerException.
	 */
	public SpringSystemCacheHelper(ServletContext servletContext) {
		springCtx = WebApplicationContextUtils.getWebApplicationContext(servletContext);
	}

	public <T> T getSpringBean(Class<T> requiredType) {
		return springCtx.getBean(requiredType);
	}

	public <T> T getSpringBean(String beanName, Class<T> requiredType) {
		return springCtx.getBean(beanName, requiredType);
	}

	/**
	 * An ApplicationContext is itself a ResourceLoader, so the context is returned as is.
	 */
	public ResourceLoader getResourceLoader() {
		return this.springCtx;
	}

	/**
	 * This bean is looked up by type rather than by name, so the context must hold exactly one
	 * ACLConfig bean or Spring throws.
	 */
	public ACLConfig getACLConfig() {
		if (null == this.config) {
			this.config = this.getSpringBean(ACLConfig.class);
		}
		return this.config;
	}

	public IdentityAdapter getIdentityAdapter() {
		if (null == this.idAdapter) {
			this.idAdapter = this.getSpringBean(SPRING_ID_CmsIdentityAdapter, IdentityAdapter.class);
		}
		return this.idAdapter;
	}

	public CmsBootConfigurer getBootConfigurer() {
		if (null == this.bootConfigurer) {
			this.bootConfigurer = this.getSpringBean(SPRING_ID_BootConfigurer, CmsBootConfigurer.class);
		}
		return bootConfigurer;
	}

	public SchemaReader getSchemaReader() {
		if (null == this.schemaReader) {
			this.schemaReader = this.getSpringBean(SPRING_ID_SCHEMA_READER, SchemaReader.class);
		}
		return schemaReader;
	}

	public Properties getApplicationProperties() {
		if (null == this.appProps) {
			this.appProps = this.getSpringBean(SPRING_ID_APP_PROPERTIES, Properties.class);
		}
		return this.appProps;
	}

	public ExpressionEvaluator getExpressionEvaluator() {
		if (null == this.expEvaluator) {
			this.expEvaluator = this.getSpringBean(SPRING_ID_ExpressionEvaluator, ExpressionEvaluator.class);
		}
		return this.expEvaluator;
	}

	/**
	 * The bean is fetched with the raw Map type, so nothing checks that its keys are strings, and
	 * the cast is unchecked.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getGlobalModelAttributes() {
		if (null == this.globalModelAttrs) {
			this.globalModelAttrs = this.getSpringBean(SPRING_ID_GLOBAL_MODEL_ATTRS, Map.class);
		}
		return this.globalModelAttrs;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> getCmsBaseAppContext() {
		if (null == this.cmsBaseAppContext) {
			this.cmsBaseAppContext = this.getSpringBean(SPRING_ID_CMS_BASE_APP_CONTEXT, Map.class);
		}
		return this.cmsBaseAppContext;
	}
}
