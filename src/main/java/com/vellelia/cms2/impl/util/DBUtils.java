/*
 * Runs SQL through Apache Commons DbUtils on a Connection the caller supplies. Rows come back as
 * beans or as column-name maps. Every method first gets a runner from getQueryRunner and then
 * delegates to it. directQuery and queryFirstLine build on the map form of find to return a single
 * row. The caller owns the connection, and nothing here closes it.
 */
package com.vellelia.cms2.impl.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;

public class DBUtils
{
	private static QueryRunner getQueryRunner(Connection conn)
	{
		QueryRunner qr;
		
		// SQL Server connections get a runner built with pmdKnownBroken set to true, so DbUtils
		// binds parameters without relying on ParameterMetaData.
		if( "com.microsoft.sqlserver.jdbc.SQLServerConnection".equals(conn.getClass().getName()))
		{
			qr = new QueryRunner(true);
		}
		else
		{
			qr = new QueryRunner();
		}
		
		return qr;
	}

	public static final<T> List<T> find(Class<T> entityClass, Connection conn,String sql,Object[] params) throws SQLException
	{
		QueryRunner qr = getQueryRunner(conn);
		List<T> list;
		
		// A null params uses the overload with no parameters, while an empty array binds zero
		// parameters.
		if( null == params)
		{
			list =  qr.query(conn, sql, new BeanListHandler<T>(entityClass));
		}
		else
		{
			list =  qr.query(conn, sql, new BeanListHandler<T>(entityClass),params);
		}
		
		return list;
	}
	
	@SuppressWarnings("unchecked")
	public static List<Map<String,Object>> find(Connection conn,String sql,Object[] params) throws SQLException
	{
		QueryRunner qr = getQueryRunner(conn);
		List<Map<String,Object>> list;
		
		if( params == null)
		{
			list =  qr.query(conn, sql, new MapListHandler());
		}
		else
		{
			list =  qr.query(conn, sql, new MapListHandler(),params);
		}
		
		return list;
	}
	
    /**
     * Formats SQL and parameters for messages. For example, sqlInfo("select ?", 5) yields "[select
     * ?], [5, ]", keeping the separator after each parameter.
     */
    public static final String sqlInfo(String sql, Object... params) {
        StringBuffer sqlInfo = new StringBuffer("[" + sql + "], [");
        for (int i = 0; i < params.length; i++) {
            sqlInfo.append(params[i]).append(", ");
        }
        sqlInfo.append("]");
        return sqlInfo.toString();
    }
    
    public static final Map<String,Object> directQuery(Connection conn,String sql, Object... params) throws SQLException {

        // The string is built before querying so the row-count error can quote the statement.
        String sqlInfo = sqlInfo(sql, params);
        List<Map<String, Object>> result;
        result = find(conn, sql, params);
        int lines = result.size();
        // Zero rows gives null rather than an empty map. Two or more rows throws with the row
        // count.
        if (lines <= 0) {
            return null;
        } else if (lines > 1) {
            throw new RuntimeException("查找到 [" + lines + "] 条数据: " + sqlInfo);
        }
        return result.get(0);
    }
    
    /**
     * Like directQuery, but any rows after the first are ignored instead of rejected.
     */
    public static final Map<String,Object> queryFirstLine(Connection conn,String sql, Object... params) throws SQLException {

        List<Map<String, Object>> result;
        result = find(conn, sql, params);
        int lines = result.size();
        if (lines <= 0) {
            return null;
        } 
        return result.get(0);
    }
    
    public static int update(Connection conn,String sql,Object[] params) throws SQLException
    {
    	QueryRunner qr = getQueryRunner(conn);
    	
		// Returns the affected-row count reported by the driver.
		return qr.update(conn,sql,params);
    }
}
