/*
 * Runs SQL that contains variable references against a JDBC-backed worker, either as a whole or
 * one page at a time. Each entry point first casts the worker to JdbcDataAccessSupport.
 * SQLTools.transferSql then turns the text into preparable SQL plus parameter values taken from a
 * ValueExtractor. The request-context overloads build that extractor from the context's variables
 * and use the context's backend.
 */
package com.vellelia.cms2.core.utils;

import com.vellelia.cms2.adapter.BackendWorker;
import com.vellelia.cms2.adapter.exception.DAException;
import com.vellelia.cms2.adapter.supports.JdbcDataAccessSupport;
import com.vellelia.cms2.basetools.data.PagingSearchResult;
import com.vellelia.cms2.basetools.data.ValueExtractor;
import com.vellelia.cms2.basetools.jdbc.DBTypeUtils;
import com.vellelia.cms2.basetools.jdbc.SQLTools;
import com.vellelia.cms2.core.ctx.CmsRequestContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class BackendDAO {
	public static final int PagingQuery_DEFAULT_PAGESIZE = 60;

	/**
	 * Adapts the request context to a ValueExtractor, so each variable in the SQL is resolved
	 * through ctx.getVar, then hands off to the worker-based overload.
	 */
	public static PagingSearchResult<List<Map<String, Object>>> pagingQuery(final CmsRequestContext ctx, String sql,
			int pageSize, int pageNo) throws DAException, SQLException {
		ValueExtractor cmsValues = new ValueExtractor() {
			@Override
			public Object get(String key) {
				return ctx.getVar(key);
			}
		};
		return pagingQuery(ctx.getBackend(), sql, pageSize, pageNo, cmsValues);
	}

	public static PagingSearchResult<List<Map<String, Object>>> pagingQuery(BackendWorker backend, String sql, int pageSize,
			int pageNo, ValueExtractor values) throws SQLException, DAException {
		JdbcDataAccessSupport dao = cast2Dao(backend);
		// The JDBC URL selects the database dialect used when the count query is built.
		String jdbcUrl = dao.getConnection().getMetaData().getURL();

		// Pages are zero-based. A size of zero or less falls back to 60 and a negative page
		// becomes 0, so pageNo 2 with size 60 reads rows from offset 120.
		pageSize = pageSize <= 0 ? PagingQuery_DEFAULT_PAGESIZE : pageSize;
		pageNo = pageNo <= 0 ? 0 : pageNo;

		SQLTools.TransSqlResult tr = transSql(dao, sql, values);

		List<Object> params = tr.getParameterValues();

		String pSql = tr.getPreparableSql();
		// The count query and the range query share one parameter list, because both are built
		// from the same preparable SQL.
		String countSql = DBTypeUtils.getCountSql(pSql, "REC_COUNT", jdbcUrl);
		List<Map<String, Object>> rsCnt = dao.dataQuery(countSql, params.toArray());

		int totalRecords = 0;
		// An empty count result leaves the total at 0. Otherwise REC_COUNT is read through Number,
		// so any numeric column type works.
		if (rsCnt.size() > 0) {
			Number recCount = (Number) rsCnt.get(0).get("REC_COUNT");
			totalRecords = recCount.intValue();
		}
		pSql = dao.adaptSqlRange(pSql, pageNo * pageSize, pageSize);
		List<Map<String, Object>> rs = dao.dataQuery(pSql, params.toArray());

		PagingSearchResult<List<Map<String, Object>>> result = new PagingSearchResult<>(pageNo, pageSize,
				totalRecords);
		result.setData(rs);
		return result;
	}

	public static List<Map<String, Object>> query(final CmsRequestContext ctx, String sql)
			throws DAException, SQLException {
		ValueExtractor cmsValues = new ValueExtractor() {
			@Override
			public Object get(String key) {
				return ctx.getVar(key);
			}
		};
		return query(ctx.getBackend(), sql, cmsValues);
	}

	public static List<Map<String, Object>> query(BackendWorker backend, String sql, ValueExtractor values)
			throws SQLException, DAException {
		JdbcDataAccessSupport dao = cast2Dao(backend);
		SQLTools.TransSqlResult tr = transSql(dao, sql, values);
		List<Object> params = tr.getParameterValues();
		String pSql = tr.getPreparableSql();
		return dao.dataQuery(pSql, params.toArray());
	}

	private static JdbcDataAccessSupport cast2Dao(BackendWorker backend) {
		// A null backend also fails here, with a NullPointerException from getClass.
		if (!(backend instanceof JdbcDataAccessSupport)) {
			throw new UnsupportedOperationException("BackendWork [" + backend.getClass().getName() + "] MUST support ["
					+ JdbcDataAccessSupport.class.getName() + "]");
		}
		return (JdbcDataAccessSupport) backend;
	}

	private static SQLTools.TransSqlResult transSql(JdbcDataAccessSupport dao, String sql, ValueExtractor values)
			throws SQLException {
		Connection connection = dao.getConnection();
		return SQLTools.transferSql(connection, sql, values);
	}

}
