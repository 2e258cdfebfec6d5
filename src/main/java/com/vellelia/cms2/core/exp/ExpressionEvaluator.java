package com.vellelia.cms2.core.exp;

/**
 * 所有Evaluator的基类
 */
public interface ExpressionEvaluator {

    /**
     * 判断是否support指定的类型
     * 
     * @param expressionType
     *            表达类型
     * @return 是否支持指定类型的表达格式
     */
    boolean support(String expressionType);

    /**
     * 转换表达式
     * 
     * @param request
     *            请求信息
     * @param expression
     *            表达式
     * @param expressionType
     *            表达式类型
     * @return 转换结果
     * @throws ExpressionException
     *             当转换出现异常时
     */
    Object eval(Object request, String expression, String expressionType) throws ExpressionException;
}
