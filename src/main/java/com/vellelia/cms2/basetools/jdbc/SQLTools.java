package com.vellelia.cms2.basetools.jdbc;

import com.vellelia.cms2.basetools.data.ValueExtractor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL 工具
 */
public class SQLTools
{
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{\\s*([^}]*?)\\s*\\}");

	/**
	 * 可预编译的 SQL 及其参数值
	 */
	public static class TransSqlResult
	{
		private String preparableSql;

		private List<Object> parameterValues;

		public TransSqlResult(String preparableSql, List<Object> parameterValues)
		{
			this.preparableSql = preparableSql;
			this.parameterValues = parameterValues;
		}

		public String getPreparableSql()
		{
			return preparableSql;
		}

		public List<Object> getParameterValues()
		{
			return parameterValues;
		}
	}

	/**
	 * Turns each "${name}" of the SQL into a "?" whose value, taken from the extractor by name,
	 * is added to the parameter values in order, e.g. "a = ${x} AND b = ${y}" gives
	 * "a = ? AND b = ?" with the values of x and y.
	 */
	public static TransSqlResult transferSql(Connection connection, String sql, ValueExtractor values)
	{
		List<Object> params = new ArrayList<Object>();
		StringBuffer buf = new StringBuffer();
		Matcher m = PLACEHOLDER.matcher(sql);
		while (m.find())
		{
			params.add(values.get(m.group(1)));
			m.appendReplacement(buf, "?");
		}
		m.appendTail(buf);
		return new TransSqlResult(buf.toString(), params);
	}
}
