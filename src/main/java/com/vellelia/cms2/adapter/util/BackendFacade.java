/*
 * Runs one task against a per-request backend worker: create, open, run, commit when the worker
 * supports transactions, then return the task's result. Any exception, BackendException included,
 * rolls back where possible and is rethrown wrapped in BackendFacadeException, and a created
 * worker is always closed.
 */
package com.vellelia.cms2.adapter.util;

import com.vellelia.cms2.adapter.BackendWorker;
import com.vellelia.cms2.adapter.BackendWorkerProvider;
import com.vellelia.cms2.adapter.exception.BackendException;
import com.vellelia.cms2.adapter.supports.TransactionSupport;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BackendFacade {

	public static final <T> T runWithBackend(HttpServletRequest request, HttpServletResponse response,
			BackendWorkerProvider provider, BackendFacadeTask<T> task) throws BackendException {

		BackendWorker worker = null;
		try {
			worker = provider.createBackendWorker(request, response);
			worker.open();
			task.run(worker);
			if (worker instanceof TransactionSupport) {
				((TransactionSupport) worker).transCommit();
			}
			// The result is read only after commit succeeds, so a failed commit returns nothing.
			return task.getResult();
		} catch (Exception ex) {
			// The worker is null when the provider threw or returned null, so rollback and close
			// are then skipped.
			if (null != worker) {
				try {
					if (worker instanceof TransactionSupport) {
						((TransactionSupport) worker).transRollback();
					}
				} catch (Exception rollex) {
					// ignore
				}
			}
			throw new BackendFacadeException(ex);
		} finally {
			if (null != worker) {
				worker.close();
			}
		}
	}
	
	public static class BackendFacadeException extends BackendException {

		private static final long serialVersionUID = 20160123L;

		public BackendFacadeException(Throwable cause) {
			super(cause);
		}
		
	}
	
}
