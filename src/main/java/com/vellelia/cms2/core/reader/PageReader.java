package com.vellelia.cms2.core.reader;

import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.model.Page;

import java.util.List;

/**
 * 定义数据读取的方式（页面）
 */
public interface PageReader {

    /**
     * 根据页面访问地址查询页面内容（即通过匹配url得到页面模板）。<br>
     * 1:这个方法负责通过url来获取页面的内容,其中第二个参数为当前请求信息。<br>
     * @param url 用户请求的URL地址
     * @param req 指示当前请求的信息
     * @return 匹配到的page
     */
    Page getPageByUrl(String url, CmsRequestContext req);

    /**
     * 根据Page的名称找page
     * 
     * @param pageCode
     * @param req 指示当前请求的信息
     * @return 得到的page
     */
    Page getPageByCode(String pageCode, CmsRequestContext req);

    /**
     * 返回所有page的url集合
     * @param req 指示当前请求的信息
     * @return
     */
    public List<String> findAllUrls(CmsRequestContext req);
}
