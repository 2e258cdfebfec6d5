package com.vellelia.cms2.core.exp.ext;

import com.vellelia.cms2.core.exp.ExpressionEvaluator;

/**
 * 扩展的表达计算器接口 (当前接口未扩展方法)
 */
public interface ExtendedExpressionEvaluator extends ExpressionEvaluator {
    // 当前为空的扩展点, TODO:加入优先级排序的方法?
}
