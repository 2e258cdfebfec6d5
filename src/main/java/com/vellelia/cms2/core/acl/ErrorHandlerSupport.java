package com.vellelia.cms2.core.acl;

/**
 * 附带错误处理支持的接口
 * <p>
 * 代码中的实现中分为4中错误情形:
 * <ul>
 * <li>未登录</li>
 * <li>无权限</li>
 * <li>无当前页面</li>
 * <li>服务器内部错误</li>
 * </ul>
 * </p>
 * 
 * 
 */
public interface ErrorHandlerSupport
{
	/**
	 * 错误代码: 401 未登录
	 */
	String ERRCODE_UNAUTHORIZED = "401";
	
	/**
	 * 错误代码: 404 无当前页面
	 */
	String ERRCODE_NOT_FOUND = "404";
	
	/**
	 * 错误代码: 403 无权限
	 */
	String ERRCODE_FORBIDDEN = "403";
	
	/**
	 * 错误代码: 500 服务器内部错误
	 */
	String ERRCODE_INTERNAL_SERVER_ERROR = "500";

	/**
	 * 错误代码
	 * 
	 * @return 错误代码
	 */
	String getCode();

	/**
	 * 错误数据
	 * 
	 * @return 错误数据
	 */
	Object getData();
}
