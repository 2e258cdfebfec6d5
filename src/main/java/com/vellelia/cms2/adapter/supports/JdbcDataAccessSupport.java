package com.vellelia.cms2.adapter.supports;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 增加了数据库对SQL分页语法不同方言的支持能力，扩展定义了一个adaptSqlRange方法, 将取某键值序列的SQL格式语句进行适配。
 *
 */
public interface JdbcDataAccessSupport extends DataAccessSupport {
	
	/**
	 * 根据数据库类型调整SQL语句，取得从第from条之后起的size条记录。
	 * @param sql 增加范围字段的Query语句，一般为select ID,FIELDX from VIEWTABLE order by ID
	 * @param from 起始 (跳过的记录数)
	 * @param size 记录条数
	 * @return
	 */
	public String adaptSqlRange(String sql, int from, int size) throws SQLException;
	
	/**
	 * 获取数据库连接
	 * @return
	 * @throws SQLException
	 */
	public Connection getConnection() throws SQLException;

}
