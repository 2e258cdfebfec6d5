/*
 * Startup settings contract: property keys for site and work paths, a develop-mode flag, and
 * accessors for site and work folders.
 */
package com.vellelia.cms2.adapter.boot;

import java.io.File;

/**
 * 启动配置类。
 *
 */
public interface CmsBootConfigurer {
	
	public static final String PROP_NAME_SITES = "cms.site.paths";
	
	public static final String PROP_NAME_WORK = "cms.work.path";
	
	public boolean isDevelopMode() ;
	
	public File getMainSiteFolder() ;
	
	public File[] getSiteFolders() ;
	
	public File getWorkFolder() ;
	
}
