/*
 * Derives an HTTP-style error code for any exception by searching its cause chain, and records the
 * exception's class name and full stack trace as its data. The checks run in a fixed order, so 403
 * wins over 401, which wins over 404; anything else is 500.
 */
package com.vellelia.cms2.core.acl;

import com.vellelia.cms2.basetools.util.Misc;
import com.vellelia.cms2.exception.ResourceNotFoundException;

import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.FailedLoginException;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 错误处理支持的包装类
 * 
 * <p>
 * 将任意异常包装为 {@link ErrorHandlerSupport} 类型
 * </p>
 * <p>
 * 根据异常链中的异常确定错误代码:
 * <ol>
 * <li>AccessControlException: 403</li>
 * <li>FailedLoginException: 401</li>
 * <li>ResourceNotFoundException: 404</li>
 * <li>其他: 500</li>
 * </ol>
 * </p>
 * 
 * 
 */
public class ErrorHandlerSupportWrapper extends Exception implements
		ErrorHandlerSupport
{
	private static final long serialVersionUID = 20140311L;

	private static final String CLASSNAME = "className";

	private static final String STACKTRACE = "stackTrace";
	
	private String code;

	/**
	 * Holds the keys className and stackTrace from construction onward.
	 */
	private Map<String, String> data = new HashMap<String, String>();

	/**
	 * 初始化 {@link ErrorHandlerSupportWrapper} 类型的对象
	 * 
	 * @param t
	 *            初始化分析的异常
	 */
	public ErrorHandlerSupportWrapper(Throwable t)
	{
		// t becomes the cause, so the analysed exception stays reachable from the wrapper.
		super(t);
		judgeTypes(t);
	}

	private void judgeTypes(Throwable t)
	{
		data.put(CLASSNAME, t.getClass().getName());
		data.put(STACKTRACE, ExceptionUtils.getStackTrace(t));
		AccessControlException ace = Misc.findCause(t,
				AccessControlException.class);
		if (null != ace)
		{
			code = ErrorHandlerSupport.ERRCODE_FORBIDDEN;
			return ;
		}
		
		FailedLoginException fle = Misc.findCause(t,
				FailedLoginException.class);
		if (null != fle)
		{
			code = ErrorHandlerSupport.ERRCODE_UNAUTHORIZED;
			return ;
		}
		
		ResourceNotFoundException nfe = Misc.findCause(t,
				ResourceNotFoundException.class);
		if (null != nfe)
		{
			code = ErrorHandlerSupport.ERRCODE_NOT_FOUND;
			return ;
		}
		
		code = ErrorHandlerSupport.ERRCODE_INTERNAL_SERVER_ERROR;
	}

	public String getCode()
	{
		return this.code;
	}

	public Object getData()
	{
		return this.data;
	}

}
