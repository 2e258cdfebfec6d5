/*
 * Declares one method that renders a single page delivery, within a page context, to a string.
 */
package com.vellelia.cms2.core.renderer;

import com.vellelia.cms2.core.ctx.CmsPageContext;
import com.vellelia.cms2.model.Page;

/**
 * 投放渲染器
 */
public interface DeliveryRenderer {
    String render(Page.Delivery delivery, CmsPageContext pageContext);
}
