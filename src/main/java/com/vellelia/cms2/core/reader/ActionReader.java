package com.vellelia.cms2.core.reader;

import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.model.Action;

import java.util.List;

/**
 * 定义数据读取的方式（Action）
 */
public interface ActionReader {
    /**
     * 根据页面访问地址查询页面内容（即通过匹配url得到action）。<br>
     * 1:这个方法负责通过url来获取action的内容,其中第二个参数为当前请求信息。<br>
     * @param url 用户请求的URL地址
     * @param req 指示当前请求的信息
     * @return 匹配到的action
     */
    Action getActionByUrl(String url, CmsRequestContext req);


         /**
     * 查询所有用到的url
          * @param req 指示当前请求的信息
     */
        List<String> findAllUrls(CmsRequestContext req);
}
