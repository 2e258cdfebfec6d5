/*
 * Renders URL blocks. With a DOM selector, it fetches the page with jsoup and returns the inner
 * HTML of the matching elements; with a blank selector, it embeds the URL in a full-size iframe.
 */
package com.vellelia.cms2.impl.renderer;

import com.vellelia.cms2.basetools.util.Misc;
import com.vellelia.cms2.core.ctx.CmsPageContext;
import com.vellelia.cms2.core.renderer.BlockRenderer;
import com.vellelia.cms2.model.Block;
import com.vellelia.cms2.model.blocks.UrlBlock;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class UrlBlockRenderer implements BlockRenderer {

    @Override
    public boolean support(Block block) {
        return "URL".equalsIgnoreCase(block.getType());
    }

    @Override
    public String render(Block block, CmsPageContext ctx) {
        UrlBlock ub = ((UrlBlock) block);
        String blksrc = ub.getUrl();
        String selector = ub.getDomSelector();
        Elements matched = null;

        if (null != selector && selector.trim().length() > 0) {
            try {
                // Fetches over the network on every render, using jsoup's default connection
                // settings.
                Document doc = Jsoup.connect(blksrc).get();
                matched = doc.select(selector);
            } catch (IOException e) {
                Misc.throwRuntime(e);
            }

            // html() joins the inner HTML of all matches, and no match gives an empty string.
            return matched.html();
        } else {
            return "<iframe src=\"" + blksrc + "\" style=\"width:100%;height:100%\" frameborder=\"0\"></iframe>";
        }
    }
}
