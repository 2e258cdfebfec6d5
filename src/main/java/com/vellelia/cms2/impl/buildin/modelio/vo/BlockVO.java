/*
 * Pairs a Block with a list of BlockParam entries. Each entry extends the Block.Param key with a
 * caption and a type string. The block may be any Block subclass, so the concrete type decides
 * which extra fields it carries.
 */
package com.vellelia.cms2.impl.buildin.modelio.vo;

import com.vellelia.cms2.model.Block;
import com.vellelia.cms2.model.base.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Block shape for the JSON files: the block itself (a TmplBlock or UrlBlock) and its parameter
 * descriptions.
 */
public class BlockVO extends BaseModel {

    private static final long serialVersionUID = 20160221L;

    private Block block;

    private List<BlockParam> params;

    public Block getBlock() {
        return block;
    }

    public void setBlock(Block block) {
        this.block = block;
    }

    public List<BlockParam> getParams() {
        // The list is created empty on first read, so getParams never returns null and entries
        // added through it stay on this object. Setting null through setParams makes the next read
        // start a fresh empty list.
        if (null == params) {
            params = new ArrayList<BlockParam>();
        }
        return params;
    }

    public void setParams(List<BlockParam> params) {
        this.params = params;
    }

    /**
     * 参数说明: 标题与类型(common, datetime, image, html)
     */
    public static class BlockParam extends Block.Param {

        private static final long serialVersionUID = 20160221L;

        private String caption;

        private String type;

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
