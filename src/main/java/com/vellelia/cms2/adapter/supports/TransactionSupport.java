/*
 * Commit and rollback contract; BackendFacade calls it on workers that also implement it.
 */
package com.vellelia.cms2.adapter.supports;

import com.vellelia.cms2.adapter.exception.TXException;

/**
 * 定义Transaction扩展能力
 *
 */
public interface TransactionSupport {
	
	public void transCommit() throws TXException;
	
	public void transRollback() throws TXException;

}
