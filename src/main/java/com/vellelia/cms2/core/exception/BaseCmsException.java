package com.vellelia.cms2.core.exception;

/**
 * 属于CMS的异常基类
 */
public abstract class BaseCmsException extends Exception {
    /**
     * Fixed value keeps the serialized form of subclasses compatible across recompiles. The class
     * is abstract, so only subclasses are thrown.
     */
    private static final long serialVersionUID = 20160123L;

    /**
     * Constructor for BaseCmsException.
     * 
     * @param message
     *            the detail message
     * @param cause
     *            the root cause
     */
    public BaseCmsException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor for BaseCmsException.
     * 
     * @param message
     *            the detail message
     */
    public BaseCmsException(String message) {
        super(message);
    }

    /**
     * Constructor for BaseCmsException.
     * 
     * @param cause
     *            the root cause
     */
    public BaseCmsException(Throwable cause) {
        super(cause);
    }
}
