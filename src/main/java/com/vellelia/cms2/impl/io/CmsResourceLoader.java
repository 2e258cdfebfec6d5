/*
 * Resolves "cms:" locations by trying each inherited base path in order and returning the first
 * resource that exists. getResource strips the prefix, joins the rest onto each base path with
 * concatPath, and asks the parent loader for the result. If the prefix is absent, the remainder is
 * blank, there are no base paths or nothing exists, it falls back to the parent loader with the
 * original location, and that result may not exist.
 */
package com.vellelia.cms2.impl.io;

import com.vellelia.oss.spring.core.io.AbstractExtensibleResourceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;

/**
 * 通过此资源装载器，从不同的地方加载资源
 * 
 *
 */
public class CmsResourceLoader extends AbstractExtensibleResourceLoader {

    private static final Logger log = LoggerFactory.getLogger(CmsResourceLoader.class);

    private static final String FOLDER_SEPARATOR = "/";

    /**
     * Backslashes in both paths are turned into the forward separator before joining.
     */
    private static final String WINDOWS_FOLDER_SEPARATOR = "\\";

    /**
     * 当前 Loader 默认的装载器前缀
     */
    public static final String DEFAULT_PREFIX = "cms:";

    public CmsResourceLoader() {
        // Any other prefix makes getValidCleanLocation return null, which sends the request
        // straight to the fallback.
        setLocationPrefix(DEFAULT_PREFIX);
    }

    @Override
    public Resource getResource(String location) {
        if (log.isDebugEnabled()) {
            log.debug("loading {}", location);
        }

        // This is null for locations without the prefix, and hasText then skips the base-path
        // search.
        String cleanLocation = getValidCleanLocation(location);

        // TODO 此方法设计的……不合理，在所有上下文中依次寻找很浪费
        if (StringUtils.hasText(cleanLocation) && basePaths != null && basePaths.length > 0) {
            for (String basePath : basePaths) {
                if (log.isDebugEnabled()) {
                    log.debug("try loading resource {} in the context {}", cleanLocation, basePath);
                }
                Resource res = super.getResource(concatPath(basePath, cleanLocation));
                // The first existing hit wins, so the order of base paths sets precedence.
                if (res.exists()) {
                    log.info("resource {} loaded in the context {}", cleanLocation, basePath);
                    return res;
                } else if (log.isDebugEnabled()) {
                    log.debug("resource {} NOT in the context {}", cleanLocation, basePath);
                }
            }
        }

        log.warn("fallback to load by super.getResource(), no valid contexts? invalid location?");
        
        // 这个方法——最终还是有可能出现 Resource.exists == false 的情况
        //  懒得判断了
        return super.getResource(location);
    }

    /**
     * 返回合法的，已经去掉 LocationPrefix 的地址。若当前地址没法办处理，返回 null
     * 
     * @return
     */
    private String getValidCleanLocation(String location) {
        // Example: "cms:/tmpl/a.html" gives "/tmpl/a.html".
        return location.startsWith(getLocationPrefix()) ? location.substring(getLocationPrefix().length()) : null;
    }

    /**
     * 合并基础路径和相对路径
     * 
     * @param basePath
     * @param relativePath
     * @return
     */
    private String concatPath(String basePath, String relativePath) {
        // Example: base "C:\site" and relative "/tmpl\a.html" become "C:/site" and "tmpl/a.html".
        basePath = StringUtils.replace(basePath, WINDOWS_FOLDER_SEPARATOR, FOLDER_SEPARATOR);
        relativePath = StringUtils.replace(relativePath, WINDOWS_FOLDER_SEPARATOR, FOLDER_SEPARATOR);

        // 去头
        relativePath = relativePath.startsWith(FOLDER_SEPARATOR) ? relativePath.substring(FOLDER_SEPARATOR.length())
                : relativePath;

        // The leading slash was removed so that exactly one separator joins the two parts, giving
        // "C:/site/tmpl/a.html". cleanPath also resolves "." and ".." segments.
        return StringUtils.cleanPath(basePath.endsWith(FOLDER_SEPARATOR) ? basePath.concat(relativePath) : basePath
                .concat(FOLDER_SEPARATOR).concat(relativePath));
    }
}
