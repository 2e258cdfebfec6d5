package com.vellelia.cms2.adapter;

import com.vellelia.cms2.adapter.exception.BackendException;

/**
 * 不同类型的后端系统，在HTTP请求处理时，由<b>BackendWorkerProvider</b>创建一个
 * <b>BackendWorker</b>实例。
 * 
 */
public interface BackendWorker {
	
	/**
	 * 打开（连接）后端系统
	 * @throws BackendException
	 */
	public void open() throws BackendException;
	
	/**
	 * 关闭（连接）后端系统
	 */
	public void close();
}
