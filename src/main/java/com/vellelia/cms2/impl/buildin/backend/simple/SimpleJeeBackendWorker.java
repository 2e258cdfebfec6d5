/*
 * Wraps one lazily opened JDBC connection from a DataSource as a backend worker for transactions,
 * queries, updates and paged SQL. Every method reaches the connection through _getConnection, so
 * all calls on one instance share it. open turns auto-commit off to begin a transaction,
 * transCommit or transRollback end it and turn auto-commit back on, and close rolls back anything
 * still pending before closing. Queries and updates go to DBUtils with that shared connection, so
 * they run inside whatever transaction is open.
 */
package com.vellelia.cms2.impl.buildin.backend.simple;

import com.vellelia.cms2.adapter.BackendWorker;
import com.vellelia.cms2.adapter.exception.BackendException;
import com.vellelia.cms2.adapter.exception.DAException;
import com.vellelia.cms2.adapter.exception.TXException;
import com.vellelia.cms2.adapter.supports.JdbcDataAccessSupport;
import com.vellelia.cms2.adapter.supports.TransactionSupport;
import com.vellelia.cms2.impl.util.DBUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

public class SimpleJeeBackendWorker implements BackendWorker, TransactionSupport, JdbcDataAccessSupport {
	
	/**
	 * Created on first use by _getConnection and shared by every later call on this instance.
	 */
	private Connection connection = null;
	
	/**
	 * Fetches from the data source only while no connection is held, so whichever method runs
	 * first opens it.
	 */
	private Connection _getConnection() throws SQLException {
		if (null == this.connection) {
			this.connection = this.datasource.getConnection();
		}
		return this.connection;
	}
	
	private DataSource datasource;
	
	public SimpleJeeBackendWorker(DataSource datasource) {
		this.datasource = datasource;
		
	}
	
	@Override
	public void open() throws BackendException {
		try {
			Connection conn = _getConnection();
			// With auto-commit off, later dataUpdate calls belong to one transaction until
			// transCommit or transRollback.
			conn.setAutoCommit(false);
		}catch(SQLException e) {
			throw new DAException(e);
		}
	}
	
	@Override
	public void close() {
		try {
			Connection conn = _getConnection();
			try {
				// Auto-commit still false means open() ran without a later commit or rollback, so
				// the pending work is discarded before the connection closes.
				if (false == conn.getAutoCommit()) {
					conn.rollback();
				}
			} finally {
				conn.close();
			}
		}catch(SQLException e) {
		}
	}

	@Override
	public void transCommit() throws TXException {
		try {
			Connection conn = _getConnection();
			conn.commit();
			// Turning auto-commit back on marks the transaction as ended, which is the state
			// close() checks to decide whether a rollback is needed.
			conn.setAutoCommit(true);
		} catch (SQLException e) {
			throw new TXException(e);
		}
	}

	@Override
	public void transRollback() throws TXException {
		try {
			Connection conn = _getConnection();
			conn.rollback();
			conn.setAutoCommit(true);
		} catch (SQLException e) {
			throw new TXException(e);
		}
	}

	@Override
	public List<Map<String, Object>> dataQuery(String ql, Object[] args) throws DAException {
		try {
			Connection conn = _getConnection();
			return DBUtils.find(conn, ql, args);
		} catch (SQLException e) {
			throw new DAException(e);
		}
	}

	@Override
	public int dataUpdate(String ql, Object[] args) throws DAException {
		try {
			Connection conn = _getConnection();
			return DBUtils.update(conn, ql, args);
		} catch (SQLException e) {
			throw new DAException(e);
		}
	}
	
	@Override
	public Connection getConnection() throws SQLException {
		return _getConnection();
	}

	@Override
	public String adaptSqlRange(String sql, int from, int size) throws SQLException {
		Connection conn = getConnection();
		String url = conn.getMetaData().getURL();
		// The paging syntax is chosen by the JDBC URL prefix. With from=20 and size=10, HSQLDB
		// gets "... OFFSET 20 LIMIT 10" and MySQL gets "... LIMIT 20, 10". Any other URL throws a
		// RuntimeException whose message carries the URL.
		if( url.startsWith("jdbc:hsqldb") ){
			// hsql
			return sql + " OFFSET "+from+" LIMIT "+size;
		}else if( url.startsWith("jdbc:mysql:") ){
			// mysql
			return sql + " LIMIT "+from+", "+size;
		}else{
			throw new RuntimeException("目前不支持的数据库连接方式: "+ url);
		}
	}

}
