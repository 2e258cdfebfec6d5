/*
 * Checked exception that carries only a message and never a cause.
 */
package com.vellelia.cms2.core.exp;

/**
 * 表达式求值失败
 */
public class ExpressionException extends Exception {

    private static final long serialVersionUID = 20160123L;

    public ExpressionException(String message) {
        super(message);
    }
}
