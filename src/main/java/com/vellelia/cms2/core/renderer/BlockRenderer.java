/*
 * Declares a renderer that reports whether it supports a given block and renders that block,
 * within a page context, to a string.
 */
package com.vellelia.cms2.core.renderer;

import com.vellelia.cms2.core.ctx.CmsPageContext;
import com.vellelia.cms2.model.Block;

/**
 * 渲染Block
 */
public interface BlockRenderer {
    /**
     * 判断是否可以处理指定的Block
     * 
     * @param block
     * @return
     */
    boolean support(Block block);

    String render(Block block, CmsPageContext pageContext);
}
