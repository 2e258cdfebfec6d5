package com.vellelia.cms2.core.reader;

import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.model.Block;

/**
 * 定义数据读取的方式（Block）
 */
public interface BlockReader {
		/**
	     * 根据Block的名称找block
	     * @param blockCode
	     * @param req 指示当前请求的信息
	     * @return 得到的block
	     */
	    Block getBlockByCode(String blockCode, CmsRequestContext req);
}
