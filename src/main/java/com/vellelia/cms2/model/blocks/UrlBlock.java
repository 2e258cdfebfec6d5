/*
 * Block whose constructor fixes its type to "URL" and which adds a URL and a DOM selector, both
 * null until set. The type remains changeable through setType.
 */
package com.vellelia.cms2.model.blocks;

import com.vellelia.cms2.model.Block;

/**
 * URL 区块: 嵌入一个地址, 或取其页面中选择器选中的部分
 */
public class UrlBlock extends Block {

    private static final long serialVersionUID = 20150518L;

    private String url;

    private String domSelector;

    public UrlBlock() {
        setType("URL");
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDomSelector() {
        return domSelector;
    }

    public void setDomSelector(String domSelector) {
        this.domSelector = domSelector;
    }
}
