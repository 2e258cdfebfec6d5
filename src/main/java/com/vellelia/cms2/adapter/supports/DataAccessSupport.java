/*
 * Query and update contract taking SQL plus positional parameters; queries return rows as maps,
 * and updates return an int.
 */
package com.vellelia.cms2.adapter.supports;

import com.vellelia.cms2.adapter.exception.DAException;

import java.util.List;
import java.util.Map;

/**
 * 定义DataAccess扩展能力
 *
 */
public interface DataAccessSupport {
	
	public List<Map<String,Object>> dataQuery(String sql, Object[] params) throws DAException;
	
	public int dataUpdate(String sql, Object[] params) throws DAException;

}
