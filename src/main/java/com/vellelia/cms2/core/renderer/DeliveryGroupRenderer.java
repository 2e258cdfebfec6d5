/*
 * Declares one method that renders a page group with a list of deliveries, within a page context,
 * to a string.
 */
package com.vellelia.cms2.core.renderer;

import com.vellelia.cms2.core.ctx.CmsPageContext;
import com.vellelia.cms2.model.Page;

import java.util.List;

/**
 * 投放组渲染器
 */
public interface DeliveryGroupRenderer {
    String render(Page.Group group, List<Page.Delivery> deliverList, CmsPageContext pageContext);
}
