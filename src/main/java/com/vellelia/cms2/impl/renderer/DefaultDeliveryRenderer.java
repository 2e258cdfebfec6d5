/*
 * Renders one page delivery. It hands the delivery's block to the first configured BlockRenderer
 * that supports it and, unless PureRaw is set, wraps the result in a block div. render checks the
 * delivery options for conflicts, then brackets the work with ctx.onBlockStart and onBlockFinish.
 * The block class and id are read from the context while that block is current.
 */
package com.vellelia.cms2.impl.renderer;

import com.vellelia.cms2.basetools.util.Misc;
import com.vellelia.cms2.core.ctx.CmsPageContext;
import com.vellelia.cms2.core.renderer.BlockRenderer;
import com.vellelia.cms2.core.renderer.DeliveryRenderer;
import com.vellelia.cms2.model.Block;
import com.vellelia.cms2.model.Page;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 默认的区块渲染器定义
 * 
 *
 */
public class DefaultDeliveryRenderer implements DeliveryRenderer {

    /**
     * Order matters because the first renderer whose support returns true is used. The list must
     * be set before render is called.
     */
    private List<BlockRenderer> blockRenderers;

    /**
     * 处理单个 Delivery.
     * 
     * @param d
     * @param ctx
     * 
     * @return
     */
    @Override
    public String render(Page.Delivery d, CmsPageContext ctx) {
        Page.DeliveryOption.checkConflict(d.getOptions());

        String html = null;
        Block b = d.getBlock();
        try {
            ctx.onBlockStart(b);

            html = processOneBlock(d, ctx, b);
        } catch (Exception e) {
            // Any failure goes to Misc.throwRuntime. The finally block still calls onBlockFinish,
            // so start and finish stay paired.
            Misc.throwRuntime(e);
        } finally {
            ctx.onBlockFinish();
        }

        return html;
    }

    private String processOneBlock(Page.Delivery d, CmsPageContext ctx, Block b) throws RuntimeException {
        for (BlockRenderer r : blockRenderers) {
            if (r.support(b)) {
                String html = r.render(b, ctx);

                if (!d.getOptions().contains(Page.DeliveryOption.PureRaw)) {
                    String cssClassName = b.getCssClassName();
                    String cssStyles = b.getCssStyles();

                    StringBuilder blockHtml = new StringBuilder();
                    // Example: block class "b1" from the context, CSS class "hot" and styles
                    // "color:red" give <div class="block b1 hot" style="color:red" id="..."><div
                    // class="content">...</div></div>. Empty styles leave a blank attribute slot.
                    String blkCls = "class=\"block " + ctx.getBlockClass();
                    if (!StringUtils.isEmpty(cssClassName)) {
                        blkCls += " " + cssClassName;
                    }
                    blkCls += "\"";
                    String blkStyle = "";
                    if (!StringUtils.isEmpty(cssStyles)) {
                        blkStyle = "style=\"" + cssStyles + "\"";
                    }
                    String blkId = "id=\"" + ctx.getBlockId() + "\"";
                    blockHtml.append("<div ").append(blkCls).append(" ").append(blkStyle).append(" ").append(blkId)
                            .append(">");

                    blockHtml.append("<div class=\"content\">");
                    blockHtml.append(html);
                    blockHtml.append("</div>");

                    blockHtml.append("</div>");

                    return blockHtml.toString();
                } else {
                    return html;
                }
            }
        }

        // Reached when no renderer supports the block, including when the list is empty.
        throw new RuntimeException("没有找到适合的 Renderer: Block " + b.getType() + ":" + b.getCode() + "/" + b.getName());
    }

    public List<BlockRenderer> getBlockRenderers() {
        return blockRenderers;
    }

    public void setBlockRenderers(List<BlockRenderer> blockRenderers) {
        this.blockRenderers = blockRenderers;
    }
}
