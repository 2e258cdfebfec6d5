/*
 * Resolves Page definitions by URL or by code through an ordered list of PageReader delegates,
 * where the first non-null answer wins, and merges the URLs of all delegates into a de-duplicated
 * list. Each public method first triggers a one-time extension: ExtendedPageReader beans from the
 * Spring context of the request are sorted by priority and appended after the configured readers,
 * and the volatile flag then stops further bean lookups.
 */
package com.vellelia.cms2.impl;

import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.reader.PageReader;
import com.vellelia.cms2.core.reader.ext.ExtendedPageReader;
import com.vellelia.cms2.core.reader.ext.SortableExtPageReader;
import com.vellelia.cms2.model.Page;
import com.vellelia.oss.spring.context.SpringContextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompositePageReader implements PageReader {
    /**
     * Read without the lock on the fast path and checked again inside it, so the beans are
     * appended at most once per instance.
     */
    private volatile boolean extended = false;
    private List<PageReader> readers;
    /**
     * 根据 web 请求的 url 获取页面定义
     */
    @Override
    public Page getPageByUrl(String url, CmsRequestContext reqContext) {
        appendExtendedReaders(reqContext);
        for(PageReader r:this.readers){
            Page p = r.getPageByUrl(url,reqContext);
            if(null != p){
                return p;
            }
        }
        return null;
    }

    /**
     * 根据页面代码获取页面定义
     *
     * @param code       页面代码
     * @param reqContext
     */
    @Override
    public Page getPageByCode(String code, CmsRequestContext reqContext) {
        appendExtendedReaders(reqContext);
        for(PageReader r:this.readers){
            Page p = r.getPageByCode(code,reqContext);
            if(null != p){
                return p;
            }
        }
        return null;
    }

    /**
     * 获取所有的页面 URL
     */
    @Override
    public List<String> findAllUrls(CmsRequestContext reqContext) {
        appendExtendedReaders(reqContext);
        Set<String> allUrls = new HashSet<String>();
        for(PageReader r:this.readers){
            List<String> urlList = r.findAllUrls(reqContext);
            if(null != urlList){
                allUrls.addAll(urlList);
            }
        }
        // Duplicate URLs from several readers collapse to one, and the order is that of the
        // HashSet.
        return new ArrayList<>(allUrls);
    }

    public List<PageReader> getReaders() {
        return readers;
    }

    public void setReaders(List<PageReader> readers) {
        this.readers = readers;
    }

    private void appendExtendedReaders(CmsRequestContext ctx){
       if(this.extended){
           return;
       }
       synchronized (this) {
           if (this.extended) {
               return;
           }

           Map<String, ExtendedPageReader> exBeans = SpringContextUtil.getSpringBeans(ctx.getRequest(), ExtendedPageReader.class);
           List<ExtendedPageReader> readers = new ArrayList<>(exBeans.values());
           // Sorts in descending priority, so a reader with a higher priority is queried earlier,
           // and a bean that is not a SortableExtPageReader counts as priority 0. For example,
           // priorities 5, none and -2 give the order 5, none, -2. Collections.sort is stable, so
           // beans with equal priorities keep the order of the map's values.
           Collections.sort(readers, new Comparator<ExtendedPageReader>() {
               @Override
               public int compare(ExtendedPageReader o1, ExtendedPageReader o2) {
                   long p1 = 0L, p2 = 0L;
                   if (o1 instanceof SortableExtPageReader) {
                       p1 = ((SortableExtPageReader) o1).getPriority();
                   }
                   if (o2 instanceof SortableExtPageReader) {
                       p2 = ((SortableExtPageReader) o2).getPriority();
                   }

                   if (p1 > p2) {
                       return -1;
                   } else if (p1 < p2) {
                       return 1;
                   }
                   return 0;
               }
           });

           // When no readers were configured, the list is created here so the extension beans can
           // still serve lookups on their own.
           if (null == this.readers) {
               this.readers = new ArrayList<>();
           }
           this.readers.addAll(readers);
           this.extended = true;
       }
   }
}
