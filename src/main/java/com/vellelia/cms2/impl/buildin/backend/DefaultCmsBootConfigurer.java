/*
 * Supplies CMS boot settings: the site metadata folders, the work folder and the develop-mode
 * flag. Site folders come from a semicolon-separated list whose unusable entries are dropped, and
 * the first remaining one is the main site folder. The work folder must exist as a directory,
 * otherwise a RuntimeException stops startup.
 */
package com.vellelia.cms2.impl.buildin.backend;

import com.vellelia.cms2.adapter.boot.CmsBootConfigurer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Every setting is read from a Java system property first, then from an environment variable.
 * Property keys are this package name plus the variable name, e.g.
 * "com.vellelia.cms2.impl.buildin.backend.CMS_WORK_FOLDER".
 */
public class DefaultCmsBootConfigurer implements CmsBootConfigurer {
    public static final String ENV_VAR_CMS_SITE_FOLDERS = "CMS_SITE_FOLDERS";
    public static final String PROP_KEY_CMS_SITE_FOLDERS = DefaultCmsBootConfigurer.class.getPackage().getName()+"."+ENV_VAR_CMS_SITE_FOLDERS;
    public static final String ENV_VAR_CMS_WORK_FOLDER = "CMS_WORK_FOLDER";
    public static final String PROP_KEY_CMS_WORK_FOLDER = DefaultCmsBootConfigurer.class.getPackage().getName()+"."+ENV_VAR_CMS_WORK_FOLDER;
    public static final String ENV_VAR_DEVELOP_MODE = "CMS_DEVELOP_MODE";
    public static final String PROP_KEY_DEVELOP_MODE = DefaultCmsBootConfigurer.class.getPackage().getName()+"."+ENV_VAR_DEVELOP_MODE;


    @Override
    public File getMainSiteFolder() {
        File[] folders =getSiteFolders();
        if(folders.length > 0){
            return folders[0];
        }

        // Reached when every listed path is missing or is a plain file; the raw value is read
        // again only to put it in the error message.
        String s = getVar(
                PROP_KEY_CMS_SITE_FOLDERS,
                ENV_VAR_CMS_SITE_FOLDERS,
                "CMS 元数据目录列表",
                false);
        throw new RuntimeException("CMS 元数据目录列表 ["+s+"] 无效 - 无法找到一个有效的目录");
    }

    @Override
    public File[] getSiteFolders() {
        String s = getVar(
                PROP_KEY_CMS_SITE_FOLDERS,
                ENV_VAR_CMS_SITE_FOLDERS,
                "CMS 元数据目录列表",
                false);

        // For example, "/a;/missing;/b" gives [/a, /b] if /a and /b are directories; an entry that
        // is missing or is a file is dropped instead of failing.
        String[] folders = s.split(";");
        List<File> files = new ArrayList<>();
        for(int i=0;i<folders.length;i++) {
            File f = toFolder(folders[i],
                    //true忽略错误
                    true);
            if(null != f) {
                //如果存在不是目录的内容则忽略
                files.add(f);
            }
        }

        return files.toArray(new File[0]);
    }

    @Override
    public File getWorkFolder() {
        // keepSilence is false, so an unset or blank value throws here before toFolder is reached.
        String s = getVar(PROP_KEY_CMS_WORK_FOLDER,ENV_VAR_CMS_WORK_FOLDER,"CMS 工作目录",false);
        return toFolder(s,
                //false不能忽略错误
                false);
    }

    public boolean isDevelopMode() {
        // Silent lookup: an unset flag means develop mode is off.
        String p = getVar(PROP_KEY_DEVELOP_MODE,ENV_VAR_DEVELOP_MODE,"开发模式系统属性",true);
        if(null == p){
            p = "false";
        }
        // Accepts true, T, yes or Y in any letter case; every other value, including 1 or on, is
        // treated as false.
        if("true".equalsIgnoreCase(p) || "T".equalsIgnoreCase(p) || "yes".equalsIgnoreCase(p) || "Y".equalsIgnoreCase(p)){
            return true;
        }else{
            return false;
        }
    }

    /**
     *
     * @param ignoreError 如果不存在或者不是目录返回null，否则抛出异常中断CMS
     * @return
     */
    private File toFolder(String path,boolean ignoreError){
        if(null == path){
            path = "";
        }
        path = path.trim();
        File f = new File(path);
        if(f.exists()){
            if(f.isFile()){
                //不是目录
                if(ignoreError){
                    return null;
                }else{
                    throw new RuntimeException("路径 ["+path+"] 不是一个目录");
                }
            }
            return f;
        }else{
            if(ignoreError){
                return null;
            }
            throw new RuntimeException("目录 ["+path+"] 不存在");
        }
    }

    /**
     * 依次获取系统变量或者环境变量
     * @param propKey
     * @param envVar
     * @param itemName
     * @param keepSilence 如果无法找到则返回null,否则抛出异常中断CMS
     * @return
     */
    private String getVar(String propKey, String envVar, String itemName,boolean keepSilence){
        String s = System.getProperty(propKey);
        // A blank system property counts as unset, so an environment variable can still supply the
        // value; only a blank value on both sides is the failure case.
        if(StringUtils.isBlank(s)){
            s = System.getenv(envVar);
        }
        if(StringUtils.isBlank(s)){
            if(keepSilence){
                return null;
            }
            throw new RuntimeException("获取配置项 ["+itemName+"] 失败: 无法找到 Java 系统变量 '"+propKey+"' 或者 操作系统环境变量 '"+envVar+"'");
        }
        return s;
    }
}
