/*
 * After a handler runs, copies the content and download metadata an action stored in
 * CmsActionContext into the ModelAndView under internal model keys, for the view to render. It
 * acts only when the action set a view name and content and the handler returned a ModelAndView;
 * otherwise the model is left unchanged.
 */
package com.vellelia.cms2.web.support;

import com.vellelia.cms2.core.ctx.CmsActionContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * 从Action响应流程中拿到modelAndView实例并进行设置，
 * 参见{@link CmsActionContext#getViewModelData(HttpServletRequest)}
 */
public class ActionResponseExtractor extends HandlerInterceptorAdapter {
    
    private final static Logger log       = LoggerFactory.getLogger(ActionResponseExtractor.class);
    /**
     * Separator between a view-name prefix and a file name, as in "download:report.xls".
     */
    public final static String  PREFIX_SEP = ":";
    
    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        super.postHandle(request, response, handler, modelAndView);
        final boolean logDebugEnabled = log.isDebugEnabled();
        // 全局设置，允许在Action动作中指定要返回的内容
        CmsActionContext.ViewModelData viewData = CmsActionContext.getViewModelData(request);
        // The action's view name is only checked for presence here; the file-name fallback below
        // reads the ModelAndView's own view name.
        if (null == viewData || null == viewData.getViewName() || null == modelAndView) {
            // 无需自定义返回，直接返回，走原始逻辑
            return;
        }
        Object content = viewData.getViewData();
        if (content == null) {
            return;
        }
        String contentType = viewData.getContentType();
        String fileName = viewData.getFileName();
        String charset = viewData.getCharset();
        if (logDebugEnabled) {
            log.debug("metadata configured in requestContext:\n\tCONTENT_TYPE=\"{}\"\tFILE_NAME=\"{}\"\tCHARSET=\"{}\"", contentType, fileName, charset);
        }
        modelAndView.addObject("boke.cms._internal_.content", content); // 返回内容
        // Null or empty metadata values are not added, so the view finds no key for them.
        if (!StringUtils.isEmpty(contentType)) {
            modelAndView.addObject("boke.cms._internal_.contentType", contentType); // Content type
            log.info("add model attribute: {}=\"{}\"", "boke.cms._internal_.contentType", contentType);
        }
        // An explicit file name from the action takes precedence over one taken from the view
        // name.
        if (!StringUtils.isEmpty(fileName)) {
            modelAndView.addObject("boke.cms._internal_.filename", fileName); // 文件名
            log.info("add model attribute: {}=\"{}\"", "boke.cms._internal_.filename", fileName);
        } else {
            // 从视图名中冒号之后的部分取文件名
            String viewName = modelAndView.getViewName();
            if (!StringUtils.isEmpty(viewName)) {
                // The colon must sit at index 2 or later: "download:report.xls" has it at index 8
                // and gives "report.xls", while "a:b" (index 1) gives no file name.
                int posOfSep = viewName.indexOf(PREFIX_SEP);
                if (posOfSep > 1) {
                    fileName = viewName.substring(posOfSep + 1);
                    modelAndView.addObject("boke.cms._internal_.filename", fileName); // 文件名
                    log.info("add model attribute: {}=\"{}\"", "boke.cms._internal_.filename", fileName);
                }
            }
        }
        if (!StringUtils.isEmpty(charset)) {
            modelAndView.addObject("boke.cms._internal_.charset", charset); // Charset
            log.info("add model attribute: {}=\"{}\"", "boke.cms._internal_.charset", charset);
        }
    }
}
