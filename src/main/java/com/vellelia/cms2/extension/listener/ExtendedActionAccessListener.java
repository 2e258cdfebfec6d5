/*
 * Hooks around a CMS action: enter gets its context, exit gets that context plus the view model
 * data.
 */
package com.vellelia.cms2.extension.listener;

import com.vellelia.cms2.core.ctx.CmsActionContext;

public interface ExtendedActionAccessListener {
    
    public void enter(CmsActionContext actionContext);
    
    public void exit(CmsActionContext actionContext, CmsActionContext.ViewModelData viewModelData);
    
}
