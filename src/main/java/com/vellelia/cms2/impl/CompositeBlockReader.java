/*
 * Looks up a Block by code through a configured list of BlockReader delegates, returning the first
 * non-null result in list order, or null if none matches.
 */
package com.vellelia.cms2.impl;

import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.reader.BlockReader;
import com.vellelia.cms2.model.Block;

import java.util.List;

public class CompositeBlockReader implements BlockReader {

    private List<BlockReader> readers;
    /**
     * 获取指定索引的区块
     */
    @Override
    public Block getBlockByCode(String code, CmsRequestContext reqContext) {
        // setReaders must have been called first; no Spring beans are appended here.
        for(BlockReader r:this.readers){
            Block b = r.getBlockByCode(code,reqContext);
            if(null != b){
                return b;
            }
        }
        return null;
    }

    public List<BlockReader> getReaders() {
        return readers;
    }

    public void setReaders(List<BlockReader> readers) {
        this.readers = readers;
    }
}
