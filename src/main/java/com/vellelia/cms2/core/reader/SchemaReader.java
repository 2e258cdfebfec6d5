package com.vellelia.cms2.core.reader;

import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.model.Schema;

/**
 * 定义读取当前的结构信息
 */
public interface SchemaReader {
    /**
     * 获取CMS结构要使用的配置<br>
     * <span style="color:red">CMS结构是不是应该只支持单一指定？</span>
     * 
     * @param req 指示当前请求的信息
     * @return 返回CMS结构
     */
    Schema getActiveSchema(CmsRequestContext req);
}
