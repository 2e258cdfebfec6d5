/*
 * Rewrites SELECT statements for SQL Server by parsing them with JSqlParser, so that row counts
 * and page ranges can be built around them. splitOuterOrderBy is the shared first step: it parses
 * the text, keeps the outer ORDER BY list and, when there is no TOP, strips that clause from the
 * statement, because SQL Server rejects ORDER BY in a derived table without TOP. The count builder
 * wraps the stripped statement. The range builder reuses the kept ORDER BY inside ROW_NUMBER()
 * OVER(...) and filters on that number. The parsed Select is changed in place, so rendering it
 * again reflects every edit.
 */
package com.vellelia.cms2.basetools.jdbc.mssql;

import com.vellelia.cms2.basetools.util.Misc;

import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

import org.apache.commons.lang3.StringUtils;

/**
 * SQL Server 相关的实用工具类
 * 
 */
public class SQLServerUtils
{
	/**
	 * 处理SQL语句
	 * 
	 */
	public static class SQLParserResult
	{
		/**
		 * Parsed statement shared with the caller; later edits to its body show up in
		 * getSelectSql.
		 */
		private Select select;

		/**
		 * Outer ORDER BY elements taken before they were removed from the statement; null when the
		 * query has none.
		 */
		private List<OrderByElement> orderBy;

		public SQLParserResult(Select select, List<OrderByElement> orderBy)
		{
			this.select = select;
			this.orderBy = orderBy;
		}

		public Select getSelectStmt()
		{
			return select;
		}

		public List<OrderByElement> getOrderBy()
		{
			return orderBy;
		}

		public String getSelectSql()
		{
			return select.toString();
		}

		public String getOrderBySql()
		{
			// Renders orderBy as ORDER BY clause text, which adaptSqlRange places inside
			// OVER(...).
			return PlainSelect.orderByToString(orderBy);
		}
	}
	
	/**
	 * 解析SELECT语句并拆出最外层的ORDER BY子句
	 * <p>
	 * 只支持简单的SELECT语句; UNION,INTERSECT,MINUS,EXCEPT以及单独的WITH子句会抛出
	 * {@link UnsupportedOperationException}.
	 * 当语句不含TOP时, 会从语句中移除最外层的ORDER BY.
	 * </p>
	 * 
	 * @param sql
	 *            源SQL
	 * @return 结果
	 */
	protected static SQLParserResult splitOuterOrderBy(String sql)
	{
		try
		{
			// 解析SQL
			Statement sqlStmt = CCJSqlParserUtil.parse(sql);
			Misc.$assert(!(sqlStmt instanceof Select),
					"Unsupported SQL Statement(MUST be SELECT statement): \n"
							+ sql);
			Select selectStmt = (Select) sqlStmt;

			SelectBody selBody = selectStmt.getSelectBody();
			if (selBody instanceof PlainSelect)
			{
				PlainSelect ps = (PlainSelect) selBody;
				// Captured before the clear below, so the list survives in the result even though
				// the statement no longer carries it.
				List<OrderByElement> orderBy = ps.getOrderByElements();
				// With TOP, the ORDER BY decides which rows TOP keeps, so it has to stay in the
				// statement.
				if (null == ps.getTop())
				{
					ps.setOrderByElements(null);
				}
				return new SQLParserResult(selectStmt, orderBy);
			}
			else
			{
				if (selBody instanceof SetOperationList)
				{
					throw new UnsupportedOperationException(
							"UNION,INTERSECT,MINUS,EXCEPT is not supported, use it as subquery: \n"
									+ sql);
				}
				else
				{
					if (selBody instanceof WithItem)
					{
						throw new UnsupportedOperationException(
								"WITH clause MUST be a part of a SELECT statement: \n"
										+ sql);
					}
					else
					{
						throw new UnsupportedOperationException(
								"Unknown SELECT SQL: \n" + sql);
					}
				}
			}
		}
		catch (JSQLParserException e)
		{
			Misc.throwRuntime(e);
			return null;
		}
	}
	
	/**
	 * 将用于分页读取数据的SQL转换为统计满足条件数据行数的SQL
	 * <p/>
	 * 
	 * <pre>
	 * 例如:
	 * <code>SELECT a.Id, a.Name FROM a Join b WHERE a.Id=1 ORDER BY a.Id</code> 
	 * 会被处理为 
	 * <code>SELECT COUNT(*) AS cnt FROM (SELECT a.Id, a.Name FROM a Join b WHERE a.Id=1) ALL_DATA</code> 
	 * </pre>
	 * 
	 * @param sql 源SQL语句
	 * @param countColumnName 统计结果的列名
	 * @return 处理后的SQL语句
	 * @throws UnsupportedOperationException 当解析或者转换SQL出错时会抛出此异常
	 */
	public static String buildCountSqlWithoutOrderBy(String sql,
			String countColumnName)
	{
		// Example: "SELECT a.Id FROM a ORDER BY a.Id" with name cnt gives "SELECT COUNT(*) AS cnt
		// FROM (SELECT a.Id FROM a) ALL_DATA".
		SQLParserResult pr = splitOuterOrderBy(sql);
		return "SELECT COUNT(*) AS " + countColumnName
				+ " FROM (" + pr.getSelectSql() + ") ALL_DATA";
	}
	
	/**
	 * from is the number of rows to skip and size is the page length; ROW_NUMBER counts from 1, so
	 * from=10 and size=20 keep rownum__$PAGING 11 through 30, returned in that order.
	 */
	public static String adaptSqlRange(String sql, int from, int size)
	{
		try
		{
			SQLParserResult spr = splitOuterOrderBy(sql);
			List<OrderByElement> orderBy = spr.getOrderBy();
			// ROW_NUMBER needs an ordering, so a query without an outer ORDER BY cannot be paged
			// this way.
			if (null == orderBy || orderBy.size() <= 0)
			{
				throw new UnsupportedOperationException(
						"The ranking function 'ROW_NUMBER' must have an ORDER BY clause: \n"
								+ sql);
			}
			// 窗口函数的ORDER BY不支持以列序号排序
			for (OrderByElement oe : orderBy)
			{
				String exp = oe.getExpression().toString();
				// A positional sort such as ORDER BY 2 works in a SELECT but not inside OVER(...),
				// so it is rejected up front.
				if (StringUtils.isNumeric(exp))
				{
					throw new UnsupportedOperationException(
							"Windowed functions do not support integer indices as ORDER BY clause expressions: \n"
									+ sql);
				}
			}

			String rownum = "ROW_NUMBER() OVER(" + spr.getOrderBySql()
					+ ")";
						
		    // 创建自定义的ROW_NUM列
			SelectExpressionItem selItem = new SelectExpressionItem(
					CCJSqlParserUtil.parseExpression(rownum));
			// 列名带特殊后缀, 别名前带AS
			selItem.setAlias(new Alias("rownum__$PAGING",true));
			// This cast holds because splitOuterOrderBy only returns a result for a PlainSelect
			// body.
			PlainSelect ps = (PlainSelect) spr.getSelectStmt()
					.getSelectBody();
			// 将创建的自定义列加入源语句的SELECT中
			ps.addSelectItems(
					new SelectItem[]
					{ selItem });

			// 重新得到列数增加的SQL语句
			String sqlWithRownum = spr.getSelectSql();
			// 综合:
			return "SELECT * FROM (" + sqlWithRownum
					+ ") AS T__$PAGING WHERE rownum__$PAGING>" + from
					+ " AND rownum__$PAGING<=" + (from + size)
					+ " ORDER BY rownum__$PAGING";
		}
		catch (JSQLParserException e)
		{
			Misc.throwRuntime(e);
			return null;
		}
	}
}
