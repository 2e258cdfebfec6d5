package com.vellelia.cms2.basetools.jdbc;

import com.vellelia.cms2.basetools.jdbc.mssql.SQLServerUtils;

/**
 * 判断JDBC URL中的连接类型
 * 
 */
public class DBTypeUtils
{
	private static final String URL_PREFIX_MySQL = "jdbc:mysql://";

	private static final String URL_PREFIX_SQLServer2000 = "jdbc:microsoft:sqlserver://";

	private static final String URL_PREFIX_SQLServer2005 = "jdbc:sqlserver://";

	private static final String URL_PREFIX_SQLServer_jTDS = "jdbc:jtds:sqlserver://";

	private static final String URL_PREFIX_Oracle = "jdbc:oracle:thin:";

	public static boolean isMySQL(String url)
	{
		return null != url && url.startsWith(URL_PREFIX_MySQL);
	}

	/**
	 * Covers the 2000-era Microsoft driver, the newer Microsoft driver and jTDS; any of these URL
	 * prefixes selects the SQL Server branches below.
	 */
	public static boolean isSQLServer(String url)
	{
		return null != url
				&& (url.startsWith(URL_PREFIX_SQLServer2000)
						|| url.startsWith(URL_PREFIX_SQLServer2005) || url
							.startsWith(URL_PREFIX_SQLServer_jTDS));
	}

	public static boolean isOracle(String url)
	{
		return null != url && url.startsWith(URL_PREFIX_Oracle);
	}

	public static String getCountSql(String sql, String countColumnName,
			String jdbcUrl)
	{
		// SQL Server下先去掉外层的ORDER BY再统计
		if (DBTypeUtils.isSQLServer(jdbcUrl))
		{
			return SQLServerUtils.buildCountSqlWithoutOrderBy(sql,
					countColumnName);
		}
		else
		{
			// The derived table needs the ALL_DATA alias because MySQL rejects an unnamed derived
			// table.
			return "SELECT COUNT(*) AS " + countColumnName
					+ " FROM (" + sql + ") ALL_DATA";
		}
	}
	
	/**
	 * <p>
	 * 根据实际的DB类型将SQL语句转换成分段数据读取的SQL
	 * </p>
	 * <p>
	 * 例如:
	 * 
	 * <pre>
	 * SELECT id, name from tb_table;
	 * </pre>
	 * 
	 * <pre>
	 * 假如支持LIMIT
	 *   等价于
	 * SELECT id, name from tb_table Limit 10, 30;
	 * 
	 * 如果不支持LIMIT
	 *   等价于
	 * SELECT * FROM (
	 *   SELECT id, name, ROW_NUMBER() OVER(ORDER BY id) FROM tb_table
	 * ) T WHERE T.ROW_NUM > 10 AND T.ROW_NUM <= 30;
	 * 
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @param sql
	 *            要进行分段处理的SQL语句
	 * @param from
	 *            要查询的起始行号,从0计数
	 * @param size
	 *            要查询的长度
	 * @param jdbcUrl
	 *            JDBC连接URL
	 * @return 处理过的SQL
	 */
	public static String adaptSqlRange(String sql, int from, int size,
			String jdbcUrl)
	{
		// Oracle assigns rownum as rows are returned, so "rownum > n" alone never matches; the
		// upper bound is applied inside and the lower bound on the saved rownum_ outside. With
		// from=10, size=20 the inner query keeps rownum 1..30 and the outer keeps 11..30.
		if (DBTypeUtils.isOracle(jdbcUrl))
		{
			// 转换SQL,拼出要查询的SQL
			// SELECT * FROM (
			// SELECT datas_.*, rownum rownum_ FROM (
			// SELECT id, name from tb_table
			// ) datas_ WHERE rownum <= 10
			// ) WHERE rownum_ > 0
			// 即等价于下面的拼SQL:
			// SELECT * FROM ($sql) WHERE rownum <= $起始行号 +
			// $查询长度 WHERE rownum_ > $起始行号
			return "SELECT * FROM (SELECT datas_.*, rownum rownum_ FROM (\n\t "
					+ sql
					+ "\n) datas_ WHERE rownum <= "
					+ (from + size)
					+ ") WHERE rownum_ > " + from;
		}
		else if (isMySQL(jdbcUrl))
		{
			// LIMIT takes offset then count: from=10, size=20 gives "Limit 10, 20", which is rows
			// 11..30.
			return sql + "\n\t Limit " + from + ", " + size;
		}
		else if (isSQLServer(jdbcUrl))
		{
			return SQLServerUtils.adaptSqlRange(sql, from, size);
		}
		else
			throw new UnsupportedOperationException(
					"Unsupported jdbc connection type: " + jdbcUrl);
	}
}
