package com.vellelia.cms2.adapter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 后端系统业务处理提供者
 *
 */
public interface BackendWorkerProvider {
	
	/**
	 * Servlet处理线程使用供应者来创建一个业务处理者
	 * @param request
	 * @param response
	 * @return
	 */
	public BackendWorker createBackendWorker(HttpServletRequest request, HttpServletResponse response);
}
