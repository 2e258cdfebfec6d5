/*
 * Provides a do-nothing backend for running without one. Each request gets a new
 * BlankBackendWorker whose open and close only log a warning.
 */
package com.vellelia.cms2.impl.fallback;

import com.vellelia.cms2.adapter.BackendWorker;
import com.vellelia.cms2.adapter.BackendWorkerProvider;
import com.vellelia.cms2.adapter.exception.BackendException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 空后台 Worker 用于无需后台时降级的目的
 * 
 *
 */
public class BlankBackendWorkerProvider implements BackendWorkerProvider {

    /**
     * The request and response are ignored, and a new worker is returned on every call.
     */
    @Override
    public BackendWorker createBackendWorker(HttpServletRequest request, HttpServletResponse response) {
        return new BlankBackendWorker();
    }

    public static class BlankBackendWorker implements BackendWorker {

        private static final Logger log = LoggerFactory.getLogger(BlankBackendWorker.class);

        @Override
        public void open() throws BackendException {
            // Only logs. Opening never throws BackendException, so callers carry on as if a
            // backend were open.
            log.warn("BackendWorker#open() DO NOTHING !");
        }

        @Override
        public void close() {
            log.warn("BackendWorker#close() DO NOTHING !");
        }
    }
}
