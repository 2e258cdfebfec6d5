package com.vellelia.cms2.core.reader.ext;

import com.vellelia.cms2.core.reader.ActionReader;

/**
 * Action接口的扩展（暂时没有扩展方法）
 */
public interface ExtendedActionReader extends ActionReader {// 当前为空的扩展点
}
