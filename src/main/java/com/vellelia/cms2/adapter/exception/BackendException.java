/*
 * Checked exception for backend failures; its three constructors take a message, a cause or both
 * and pass them unchanged to Exception.
 */
package com.vellelia.cms2.adapter.exception;

/**
 * 后端系统处理中的异常
 */
public class BackendException extends Exception {

	private static final long serialVersionUID = 20160123L;

	public BackendException(String message, Throwable cause) {
		super(message, cause);
	}

	public BackendException(String message) {
		super(message);
	}

	public BackendException(Throwable cause) {
		super(cause);
	}

}
