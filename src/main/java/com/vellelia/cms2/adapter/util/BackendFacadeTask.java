/*
 * One unit of work for BackendFacade: run uses the worker and stores its outcome through
 * setResult, which the facade reads back with getResult; the result stays null unless set.
 */
package com.vellelia.cms2.adapter.util;

import com.vellelia.cms2.adapter.BackendWorker;
import com.vellelia.cms2.adapter.exception.BackendException;

public abstract class BackendFacadeTask<T> {
	
	public abstract void run(BackendWorker context) throws BackendException;
	
	private T result = null;
	
	public T getResult() {
		return result;
	}
	
	/**
	 * 供<b>run</b>方法内部调用，来设置所需的返回值
	 * @param result
	 */
	protected void setResult(T result) {
		this.result = result;
	}
	
}
