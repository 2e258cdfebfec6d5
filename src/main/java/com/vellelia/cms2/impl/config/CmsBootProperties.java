/*
 * Spring FactoryBean that builds a Properties object from a CmsBootConfigurer. It sets two keys,
 * cms.site.paths and cms.work.path, both from canonical folder paths. bootConfigurer must be set
 * before getObject runs.
 */
package com.vellelia.cms2.impl.config;

import com.vellelia.cms2.adapter.boot.CmsBootConfigurer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.FactoryBean;

public class CmsBootProperties implements FactoryBean<Properties> {

    private CmsBootConfigurer bootConfigurer;

    @Override
    public Properties getObject() throws Exception {

        Properties result = new Properties();

        List<String> folders = new ArrayList<String>();

        String siteMainFolder = this.bootConfigurer.getMainSiteFolder().getCanonicalPath();

        // The main site folder always comes first in the list.
        folders.add(siteMainFolder);

        File[] siteFolders = this.bootConfigurer.getSiteFolders();

        // Only entries equal to the main folder are dropped; duplicates among the other folders
        // stay, e.g. main /s/m with folders [/s/m, /s/b] gives "/s/m,/s/b".
        for (int i = 0; i < siteFolders.length; i++) {
            String path = siteFolders[i].getCanonicalPath();
            if (!siteMainFolder.equals(path)) {
                folders.add(path);
            }
        }
        result.setProperty("cms.site.paths", StringUtils.join(folders, ","));

        result.setProperty("cms.work.path", this.bootConfigurer.getWorkFolder().getCanonicalPath());

        return result;
    }

    @Override
    public Class<?> getObjectType() {
        return Properties.class;
    }

    /**
     * Spring then calls getObject once and reuses the resulting Properties.
     */
    @Override
    public boolean isSingleton() {
        return true;
    }

    public void setBootConfigurer(CmsBootConfigurer bootConfigurer) {
        this.bootConfigurer = bootConfigurer;
    }

}
