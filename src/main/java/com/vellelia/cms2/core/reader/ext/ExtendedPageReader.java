package com.vellelia.cms2.core.reader.ext;

import com.vellelia.cms2.core.reader.PageReader;

/**
 * 页面相关接口的扩展（暂时没有扩展方法）
 */
public interface ExtendedPageReader extends PageReader {// 当前为空的扩展点
}
