package com.vellelia.cms2.core.acl;

import java.util.List;

/**
 * 上下文错误处理器附带异常类
 * <p>
 * 本访问出现错误时,可以查找本链头部本类型的异常,如果找到,可以获取未经过处理的错误处理器列表,如果没找到,可获得 可以进行错误处理的句柄
 * </p>
 * 
 * 
 */
public class WithCtxHandlersException extends Exception
{
	private static final long serialVersionUID = 20140327L;

	private List<ErrorHandlerManager.Handler> handlerList;

	/**
	 * 初始化 {@link WithCtxHandlersException} 上下文错误处理器附带异常类的对象
	 * 
	 * @param e
	 *            错误异常
	 * @param handlerList
	 *            错误处理器集合
	 */
	public WithCtxHandlersException(Throwable e,
			List<ErrorHandlerManager.Handler> handlerList)
	{
		super(e);
		// handlerList is null when no context was entered; otherwise it is that context's own
		// list, kept by reference.
		this.handlerList = handlerList;
	}

	/**
	 * 获取错误处理器数据集合
	 * 
	 * @return 错误处理器数据集合
	 */
	public List<ErrorHandlerManager.Handler> getHandlerList()
	{
		return this.handlerList;
	}
}
