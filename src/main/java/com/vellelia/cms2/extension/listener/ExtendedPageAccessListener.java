/*
 * Hooks around a page: enter gets its context, and exit gets the context and response and returns
 * a response.
 */
package com.vellelia.cms2.extension.listener;

import com.vellelia.cms2.core.ctx.CmsPageContext;

import org.springframework.http.ResponseEntity;

public interface ExtendedPageAccessListener {
    
    public void enter(CmsPageContext pageContext);
    
    public ResponseEntity<String> exit(CmsPageContext pageContext, ResponseEntity<String> response);

}
