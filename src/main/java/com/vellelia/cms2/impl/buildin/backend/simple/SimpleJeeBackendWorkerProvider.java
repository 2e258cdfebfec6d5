/*
 * Gives each request a new SimpleJeeBackendWorker on the configured DataSource, so each worker
 * opens its own connection. setDataSource must be called before createBackendWorker, or the worker
 * is built with a null data source.
 */
package com.vellelia.cms2.impl.buildin.backend.simple;

import com.vellelia.cms2.adapter.BackendWorker;
import com.vellelia.cms2.adapter.BackendWorkerProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class SimpleJeeBackendWorkerProvider implements BackendWorkerProvider {
	
	private DataSource datasource;
	
	public void setDataSource(DataSource datasource) {
		this.datasource = datasource;	
	}
	
	@Override
	public BackendWorker createBackendWorker(HttpServletRequest request, HttpServletResponse response) {
		return new SimpleJeeBackendWorker(this.datasource);
	}

}
