/*
 * Loads text resources through the request context's resource loader and renders them as Velocity
 * templates. Before rendering, an embedded script block is cut out of the template and evaluated
 * through the request context. The rest is then evaluated against the context's template variables
 * plus any extra entries.
 */
package com.vellelia.cms2.core.utils;

import com.vellelia.cms2.basetools.util.Misc;
import com.vellelia.cms2.core.ctx.CmsRequestContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.core.io.Resource;
import org.springframework.web.servlet.view.velocity.VelocityConfigurer;

public class ResourceUtils {
	/**
	 * Matches the first block made of a '#[[' line, a '#[script]' line, the expression text and a
	 * ']]#' line. Group 1 spans the whole block and group 2 the expression.
	 */
	private static final String REGEX_IN_TEMPLATE_EXP = ".*?^(\\#\\[\\[\\s*$\\s+^\\#\\[script\\]\\s*$\\s+^(.*?)$\\s+^\\]\\]\\#)\\s*$.*";

	private ResourceUtils() {
	}

	public static String readResourceString(CmsRequestContext ctx, String resourceName, String encoding) {
		// 资源不存在则返回null
		Resource r = ctx.getResourceLoader().getResource(resourceName);

		// A missing resource yields null rather than an exception. An IOException while reading
		// goes to Misc.throwRuntime, and failures while closing the stream are ignored.
		if (r.exists()) {
			InputStream is = null;
			try {
				is = r.getInputStream();
				return IOUtils.toString(is, encoding);
			} catch (IOException e) {
				Misc.throwRuntime(e);
			} finally {
				if (null != is) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
		}

		return null;
	}

	public static String readResourceString(CmsRequestContext ctx, String resourceName) {
		return readResourceString(ctx, resourceName, "UTF-8");
	}

	public static String renderVelocityTemplate(CmsRequestContext ctx, String resourcePath,
			Map<String, Object> moreContext,
			VelocityConfigurer velocityEngineFactory) throws IOException {

		String tmplText = readResourceString(ctx, resourcePath);
		if (null != tmplText) {
			return renderVelocityTemplate(ctx, resourcePath, tmplText, moreContext, velocityEngineFactory);
		} else {
			throw new IOException("找不到资源: " + resourcePath);
		}
	}

	public static String renderVelocityTemplate(CmsRequestContext ctx, String resourcePath, String tmplText,
			Map<String, Object> moreContext,
			VelocityConfigurer velocityEngineFactory) throws IOException {

		// The embedded expression is evaluated before the template context is fetched and before
		// the template is rendered.
		String[] parts = splitYigoExpression(tmplText);
		String exp = parts[0];
		String tmpl = parts[1];
		if (null != exp) {
			ctx.eval(exp, "Embeded expression in '" + resourcePath + "'");
		}
		VelocityEngine ve = velocityEngineFactory.getVelocityEngine();
		Map<String, Object> objs = ctx.getTemplateContext();

		// Extra entries are added with putAll into the map that getTemplateContext returns, so a
		// key in moreContext replaces one of the same name.
		if (null != moreContext) {
			objs.putAll(moreContext);
		}

		VelocityContext vCtx = new VelocityContext(objs);
		StringWriter sw = new StringWriter();
		// resourcePath serves as Velocity's log tag for errors raised during this evaluation.
		ve.evaluate(vCtx, sw, resourcePath, tmpl);
		String resultText = sw.toString();
		sw.close();
		return resultText;
	}

	/**
	 * 原始的Velocity模板内容中可能嵌入了Yigo表达式，将其拆分出来
	 * 
	 * @param tmpl
	 * @return 表达式（无则为null）与去掉表达式后的模板内容
	 */
	protected static String[] splitYigoExpression(String tmpl) {

		String[] defaultResult = { null, tmpl };
		if (null == tmpl) {
			return defaultResult;
		}

		Pattern pattern = Pattern.compile(REGEX_IN_TEMPLATE_EXP, Pattern.MULTILINE | Pattern.DOTALL);
		Matcher m = pattern.matcher(tmpl);
		// For 'Hello\n#[[\n#[script]\nX\n]]#\nBye' the expression is 'X' and the template becomes
		// 'Hello\n\nBye', because only the block itself is cut out.
		if (m.matches()) {
			String yigoExp = m.group(2);
			int start = m.start(1);
			int end = m.end(1);
			String tmplTxt = tmpl.substring(0, start) + tmpl.substring(end);
			return new String[] { yigoExp, tmplTxt };
		}
		return defaultResult;
	}
}
