/*
 * BackendException subtype thrown by TransactionSupport commit and rollback; each of the three
 * constructors forwards message and cause to the parent.
 */
package com.vellelia.cms2.adapter.exception;

public class TXException extends BackendException {

	private static final long serialVersionUID = 20160123L;

	public TXException(String message, Throwable cause) {
		super(message, cause);
	}

	public TXException(String message) {
		super(message);
	}

	public TXException(Throwable cause) {
		super(cause);
	}

}
