/*
 * Supplies one shared error page for each of the three configured 401, 404 and 500 URLs, and for
 * the package-name code. The page is built lazily from the tmpl-error.html resource beside this
 * class, parsed on the first lookup and reused after that. Its reported priority is the smallest
 * int, so it ranks below any other reader.
 */
package com.vellelia.cms2.web.fallback;

import com.vellelia.cms2.basetools.util.Misc;
import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.reader.ext.SortableExtPageReader;
import com.vellelia.cms2.core.utils.HtmlTmplUtil;
import com.vellelia.cms2.model.HtmlTmpl;
import com.vellelia.cms2.model.Page;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * 默认的错误页面，以最低优先级为3个错误页地址提供统一的错误页面。
 */
public class DefaultErrorPageReader implements SortableExtPageReader {
    
    /**
     * Package name, used as the code and name of both the page and its template, and as the only
     * code getPageByCode answers.
     */
    private static String               PKG_NAME = DefaultErrorPageReader.class.getPackage().getName();
    
    private String                      unauthorizedPageUrl;                                                        //401
    private String                      notFoundPageUrl;                                                            //404
    private String                      internalErrorPageUrl;                                                       //500
    /**
     * Built on the first lookup and kept for the reader's lifetime.
     */
    private Page                        page;
    
    public String getUnauthorizedPageUrl() {
        return unauthorizedPageUrl;
    }
    
    public void setUnauthorizedPageUrl(String url403) {
        this.unauthorizedPageUrl = url403;
    }
    
    public String getNotFoundPageUrl() {
        return notFoundPageUrl;
    }
    
    public void setNotFoundPageUrl(String url404) {
        this.notFoundPageUrl = url404;
    }
    
    public String getInternalErrorPageUrl() {
        return internalErrorPageUrl;
    }
    
    public void setInternalErrorPageUrl(String url500) {
        this.internalErrorPageUrl = url500;
    }
    
    /**
     * 从tmpl-error.html中构造页面
     * @throws IOException
     */
    private Page buildPage() throws IOException {
        Page p = new Page();
        p.setCode(PKG_NAME);
        p.setName(PKG_NAME);
        p.setTitle("应用系统错误");
        // Read from the classpath, relative to this class's package, as UTF-8; the template is
        // split into slices by HtmlTmplUtil.
        String html = IOUtils.toString(this.getClass().getResource("tmpl-error.html"), "UTF-8");
        HtmlTmpl t = new HtmlTmpl();
        t.setCode(PKG_NAME);
        t.setName(PKG_NAME);
        t.setSlices(HtmlTmplUtil.analyzeHtml(html));
        p.setTmpl(t);
        return p;
    }
    
    private void preparePage() {
        if (null == page) {
            try {
                page = buildPage();
            } catch (Exception e) {
                // After a failed build, page stays null, so the next lookup builds again.
                Misc.throwRuntime(e);
            }
        }
    }
    
    @Override
    public Page getPageByUrl(String url, CmsRequestContext reqContext) {
        preparePage();
        // url must not be null. A URL property that was never set is null and so never matches.
        if (url.equals(unauthorizedPageUrl) || url.equals(notFoundPageUrl) || url.equals(internalErrorPageUrl)) {
            return page;
        }
        return null;
    }
    
    @Override
    public Page getPageByCode(String code, CmsRequestContext reqContext) {
        preparePage();
        if (code.equals(PKG_NAME)) {
            return page;
        }
        return null;
    }
    
    @Override
    public List<String> findAllUrls(CmsRequestContext reqContext) {
        // Properties that were never set appear as null entries in the list.
        return Arrays.asList(unauthorizedPageUrl, notFoundPageUrl, internalErrorPageUrl);
    }
    
    @Override
    public int getPriority() {
        return Integer.MIN_VALUE;
    }
}
