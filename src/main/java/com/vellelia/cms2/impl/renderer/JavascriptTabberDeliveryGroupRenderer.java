/*
 * Renders a group of deliveries either as plain concatenated HTML or, when any delivery asks for a
 * header, as a tabbed container. render decides withHeader once for the whole group. For each
 * visible delivery it brackets processOneDelivery with ctx.onDeliveryStart and onDeliveryFinish,
 * and during that window the context supplies class and id names. processOneDelivery gets the
 * block HTML from the injected deliveryRenderer and wraps it in a delivery div, adding a tab title
 * when withHeader holds.
 */
package com.vellelia.cms2.impl.renderer;

import com.vellelia.cms2.core.ctx.CmsPageContext;
import com.vellelia.cms2.core.renderer.DeliveryGroupRenderer;
import com.vellelia.cms2.core.renderer.DeliveryRenderer;
import com.vellelia.cms2.model.Page;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * 用 JS 选项卡的方式渲染 Group
 * 
 *
 */
public class JavascriptTabberDeliveryGroupRenderer implements DeliveryGroupRenderer {

    /**
     * Renders each delivery's block and is wired from the bean named deliveryRenderer.
     */
    @Autowired
    @Qualifier("deliveryRenderer")
    private DeliveryRenderer deliveryRenderer;

    /**
     * 处理一个 Group
     * 
     * @return
     */
    @Override
    public String render(final Page.Group group, final List<Page.Delivery> deliveries, CmsPageContext ctx) {
        StringBuffer buf = new StringBuffer();

        // 必须每页都有相同的 delivery option
        boolean withHeader = CollectionUtils.find(deliveries, new Predicate() {
            @Override
            public boolean evaluate(Object object) {
                return ((Page.Delivery) object).getOptions().contains(Page.DeliveryOption.WithHeader);
            }
        }) != null;

        String groupClass = null;
        for (Page.Delivery d : deliveries) {

            // Hidden deliveries produce no output and do not touch the context.
            if (d.getOptions().contains(Page.DeliveryOption.Hidden)) {
                continue;
            }

            try {
                ctx.onDeliveryStart(d);

                // Overwritten on each pass, so the wrapper uses the value read during the last
                // visible delivery.
                groupClass = ctx.getGroupClass();

                processOneDelivery(ctx, buf, d, withHeader);

            } finally {
                ctx.onDeliveryFinish();
            }
        }

        // 没有内容输出 -- 例如都是隐藏的
        if (buf.length() <= 0) {
            return "";
        }

        // Without headers the pieces are returned bare, with no group container.
        if (!withHeader) {
            return buf.toString();
        }

        // 以下代码只能在 withHeader 时才能到这里
        // 且至少有一个 Delivery 先确定

        // -------------------------------------------------
        // 整个组放到一个容器中
        String tabCls = "class=\"tabber group";
        String tabStyle = "";
        // A null group still gets the plain "tabber group" class with no styles.
        if (group != null) {
            if (null != groupClass) {
                tabCls += " " + groupClass;
            }
            String cssClassName = group.getCssClassName();
            String cssStyles = group.getCssStyles();
            if (!StringUtils.isEmpty(cssClassName)) {
                tabCls += " " + cssClassName;
            }
            if (!StringUtils.isEmpty(cssStyles)) {
                tabStyle = "style=\"" + cssStyles + "\"";
            }
        }
        tabCls += "\"";
        // Example: group class "g" from the context and CSS class "news" give <div class="tabber
        // group g news" style="...">...</div>.
        return "<div " + tabCls + " " + tabStyle + ">" + buf.toString() + "</div>";
    }

    private void processOneDelivery(CmsPageContext ctx, StringBuffer buf, Page.Delivery d, boolean withHeader) {

        String html = deliveryRenderer.render(d, ctx);
        // A null result from the delivery renderer adds nothing for this delivery.
        if (null == html) {
            return;
        }

        // HTML stays bare only without a header and when the delivery has no options or has
        // PureRaw. Any other option gets the delivery div.
        if (!withHeader && (d.getOptions().size() <= 0 || d.getOptions().contains(Page.DeliveryOption.PureRaw))) {
            buf.append(html);
        } else {
            String cssClassName = d.getCssClassName();
            String cssStyles = d.getCssStyles();
            String titleCss = d.getTitleCss();
            String titleStyles = d.getTitleStyles();

            StringBuffer deliveryHtml = new StringBuffer("");

            String tabTitleCls = "class=\"tabtitle " + ctx.getDeliveryHeadClass();
            if (!StringUtils.isEmpty(titleCss)) {
                tabTitleCls += " " + titleCss;
            }
            tabTitleCls += "\"";
            String dlCls = "class=\"delivery " + ctx.getDeliveryBodyClass();
            if (!StringUtils.isEmpty(cssClassName)) {
                dlCls += " " + cssClassName;
            }
            dlCls += "\"";

            String tabTitleStyle = "";
            if (!StringUtils.isEmpty(titleStyles)) {
                tabTitleStyle = "style=\"" + titleStyles + "\"";
            }
            String dlStyle = "";
            if (!StringUtils.isEmpty(cssStyles)) {
                dlStyle = "style=\"" + cssStyles + "\"";
            }

            String tabTitleId = "id=\"" + ctx.getDeliveryHeadId() + "\"";
            String dlId = "id=\"" + ctx.getDeliveryBodyId() + "\"";

            // In the tab layout each delivery becomes a tabbertab holding an h2 title with the
            // delivery name, followed by the body div.
            if (withHeader) {
                deliveryHtml.append("<div class=\"tabbertab\">");
                deliveryHtml.append("<h2><span " + tabTitleCls + " " + tabTitleStyle + " " + tabTitleId + ">");
                deliveryHtml.append(d.getName());
                deliveryHtml.append("</span></h2>");

                deliveryHtml.append("<div " + dlCls + " " + dlStyle + " " + dlId + ">" + html + "</div>");

                deliveryHtml.append("</div>");

                buf.append(deliveryHtml.toString());
            } else {
                deliveryHtml.append("<div " + dlCls + " " + dlStyle + " " + dlId + ">" + html + "</div>");
                buf.append(deliveryHtml.toString());
            }
        }
    }
}
