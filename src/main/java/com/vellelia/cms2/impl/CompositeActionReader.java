/*
 * Resolves an Action for a URL by asking a list of ActionReader delegates in order and returning
 * the first non-null answer. It also merges the URLs of every delegate into one de-duplicated
 * list. Before either lookup, the configured list is extended once with the ExtendedActionReader
 * beans found in the Spring context of the request, so those beans are queried after the
 * configured readers.
 */
package com.vellelia.cms2.impl;

import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.reader.ActionReader;
import com.vellelia.cms2.core.reader.ext.ExtendedActionReader;
import com.vellelia.cms2.model.Action;
import com.vellelia.oss.spring.context.SpringContextUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompositeActionReader implements ActionReader{
    /**
     * Set only after the extension beans have been appended; volatile so the unlocked check in
     * appendExtendedReaders sees the write made inside the lock.
     */
    private volatile boolean extended = false;

    private List<ActionReader> readers;
    @Override
    public Action getActionByUrl(String url, CmsRequestContext reqContext) {
        appendExtendedReaders(reqContext);
        for(ActionReader r:this.readers){
            Action a = r.getActionByUrl(url,reqContext);
            if(null != a){
                return a;
            }
        }
        return null;
    }

    @Override
    public List<String> findAllUrls(CmsRequestContext reqContext) {
        appendExtendedReaders(reqContext);
        Set<String> allUrls = new HashSet<String>();
        for(ActionReader r:this.readers){
            List<String> urlList = r.findAllUrls(reqContext);
            if(null != urlList){
                allUrls.addAll(urlList);
            }
        }
        // The returned order follows the HashSet, not the order of the readers, and a URL reported
        // by several readers appears once.
        return new ArrayList<>(allUrls);
    }

    public List<ActionReader> getReaders() {
        return readers;
    }

    public void setReaders(List<ActionReader> readers) {
        this.readers = readers;
    }

    private void appendExtendedReaders(CmsRequestContext ctx){
        if(this.extended){
            return;
        }
        synchronized (this){
            if(this.extended){
                return;
            }

            Map<String, ExtendedActionReader> exBeans = SpringContextUtil.getSpringBeans(ctx.getRequest(), ExtendedActionReader.class);
            List<ActionReader> readers = new ArrayList<>(exBeans.values());
            if(null == this.readers){
                this.readers = new ArrayList<>();
            }
            this.readers.addAll(readers);
            this.extended = true;
        }
    }
}
