/*
 * BackendException subtype thrown by DataAccessSupport queries and updates; each of the three
 * constructors passes straight to the parent.
 */
package com.vellelia.cms2.adapter.exception;

public class DAException extends BackendException {

	private static final long serialVersionUID = 20160123L;

	public DAException(String message, Throwable cause) {
		super(message, cause);
	}

	public DAException(String message) {
		super(message);
	}

	public DAException(Throwable cause) {
		super(cause);
	}

}
