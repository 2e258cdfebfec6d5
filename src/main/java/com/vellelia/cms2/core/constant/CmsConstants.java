/*
 * Prefix and suffix strings that mark page paths and action paths.
 */
package com.vellelia.cms2.core.constant;

public class CmsConstants {
	
	/**
	 * 站点的 PAGE 标记
	 */
	public static final String PAGE_PREFIX = "/p";
	public static final String PAGE_SUFFIX = ".page";
	
	/**
	 * Action marker pair, kept distinct from the page pair.
	 */
	public static final String ACTION_PREFIX = "/a";
	public static final String ACTION_SUFFIX = ".action";
}
