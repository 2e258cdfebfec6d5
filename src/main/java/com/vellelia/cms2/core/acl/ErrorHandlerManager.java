/*
 * Keeps, per request, a stack of error-handler lists in a request attribute and uses it to choose
 * where an error is forwarded. ctxEnter pushes a new list, register adds handlers to the top list,
 * and ctxExit pops it, so calls must be paired and register needs an entered context. When an
 * exception escapes, wrapWithCtxHandlers wraps it together with the top list.
 * rememberErrorMsgsAndGetForwardUrl later picks a handler from that list or falls back to the
 * default pages. It stores validation messages and handler data in request attributes that the
 * getters read back for display.
 */
package com.vellelia.cms2.core.acl;

import com.vellelia.cms2.basetools.util.Misc;
import com.vellelia.cms2.core.ctx.CmsRequestContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 错误处理管理器
 * 
 */
public class ErrorHandlerManager
{
	/**
	 * Request attribute holding the stack: a list of handler lists, innermost context last.
	 */
	private static final String ATTR_NAME_ERROR_HANDLER_STORE = ErrorHandlerManager.class
			.getName() + "_ERROR_HANDLER_STORE";

	/**
	 * Request attribute set to the data of the handler chosen by
	 * rememberErrorMsgsAndGetForwardUrl.
	 */
	private static final String ATTR_NAME_ERROR_HANDLER_DATA = ErrorHandlerManager.class
			.getName() + "_ERROR_HANDLER_DATA";

	/**
	 * Request attribute holding the field-to-message map taken from a FieldValidationException.
	 */
	private static final String ATTR_NAME_VALIDATE_ERROR_MESSAGES = ErrorHandlerManager.class
			.getName() + "_VALIDATE_ERROR_MESSAGES";

	/**
	 * 进入上下文
	 * 
	 * @param request
	 *            HttpServletRequest实例
	 */
	@SuppressWarnings("unchecked")
	public static void ctxEnter(HttpServletRequest request)
	{
		List<List<Handler>> handlerStore = (List<List<Handler>>) request
				.getAttribute(ATTR_NAME_ERROR_HANDLER_STORE);
		// The first entry on a request creates the stack; nested entries reuse it.
		if (null == handlerStore)
			handlerStore = new Vector<List<Handler>>();
		List<Handler> newHandlerList = new Vector<Handler>();
		// 把新的加到最后一个
		handlerStore.add(newHandlerList);
		request.setAttribute(ATTR_NAME_ERROR_HANDLER_STORE, handlerStore);
	}

	/**
	 * 退出上下文
	 * 
	 * @param request
	 *            HttpServletRequest实例
	 */
	@SuppressWarnings("unchecked")
	public static void ctxExit(HttpServletRequest request)
	{
		List<List<Handler>> handlerStore = (List<List<Handler>>) request
				.getAttribute(ATTR_NAME_ERROR_HANDLER_STORE);
		// Removes the list pushed by the matching ctxEnter; handlers registered in that context go
		// with it.
		if (null != handlerStore)
			handlerStore.remove(handlerStore.size() - 1);
	}

	/**
	 * 注册错误处理器
	 * 
	 * @param request
	 *            HttpServletRequest实例
	 * @param errCode
	 *            错误状态码
	 * @param forwardUrl
	 *            要转向的URL
	 * @param data
	 *            传递的数据
	 */
	@SuppressWarnings("unchecked")
	public static void register(HttpServletRequest request, String errCode,
			String forwardUrl, Object data)
	{
		List<List<Handler>> handlerStore = (List<List<Handler>>) request
				.getAttribute(ATTR_NAME_ERROR_HANDLER_STORE);
		Misc.$assert(null == handlerStore,
				"handlerStore is null, maybe Context is not entered");
		Misc.$assert(handlerStore.size() <= 0,
				"handlerStore is null, maybe Context is not entered");
		// Handlers always go into the innermost context's list.
		List<Handler> handlerList = handlerStore.get(handlerStore.size() - 1);
		Misc.$assert(null == handlerList,
				"handlerList is null, maybe Context is not entered");

		Handler newHandler = new Handler(forwardUrl, data, errCode);
		handlerList.add(newHandler);
	}

	/**
	 * 错误处理器
	 */
	public static class Handler
	{
		private String forwardUrl;

		private Object data;

		private String errCode;

		public Handler(String forwardUrl, Object data, String errCode)
		{
			super();
			this.forwardUrl = forwardUrl;
			this.data = data;
			this.errCode = errCode;
		}

		/**
		 * 转向URL
		 * 
		 * @return 值
		 */
		public String getForwardUrl()
		{
			return forwardUrl;
		}

		/**
		 * 传递的数据
		 * 
		 * @return 值
		 */
		public Object getData()
		{
			return data;
		}

		/**
		 * 错误代码
		 * 
		 * @return 值
		 */
		public String getErrCode()
		{
			return errCode;
		}
	}

	/**
	 * 获取当前上下文注册的错误处理器包含的数据
	 * 
	 * @param request
	 *            HttpServletRequest实例
	 * @return 值
	 */
	public static Object getErrorData(HttpServletRequest request)
	{
		return request.getAttribute(ATTR_NAME_ERROR_HANDLER_DATA);
	}

	/**
	 * 记住错误的消息数据以及返回应该显示的错误页URL
	 * <p>
	 * <ol>
	 * <li>抛出输入验证失败异常时,将验证错误数据存入请求上下文</li>
	 * <li>抛出具有错误转向上下文的异常时,将上下文中携带的数据存入请求上下文</li>
	 * <li>根据错误代码返回默认的错误页面路径</li>
	 * </ol>
	 * 即在命中某些请求上下文错误转向处理器时,将请求上下文中的数据拿出来存放到命中的请求上下文关联 数据中,以供前端显示
	 * </p>
	 * 
	 * @param request
	 *            HttpServletReqeust实例
	 * @param t
	 *            异常
	 * @param rootHdlUrl
	 *            本程序错误代码对应的错误处理页面URL
	 * @param code
	 *            本程序内部的错误,该code依赖于 {@link ErrorHandlerSupport}
	 * @return 返回错误的URL地址
	 */
	@SuppressWarnings("unchecked")
	public static String rememberErrorMsgsAndGetForwardUrl(
			HttpServletRequest request, Throwable t,
			Map<String, String> rootHdlUrl, String code)
	{
		// Validation messages are stored even when a handler or default page is chosen below, so
		// the target page can show them.
		FieldValidationException fve = Misc.findCause(t,
				FieldValidationException.class);
		if (null != fve)
		{
			Map<String, String> errorMsgMap = (Map<String, String>) fve
					.getData();
			request.setAttribute(ATTR_NAME_VALIDATE_ERROR_MESSAGES, errorMsgMap);
		}

		WithCtxHandlersException wcge = Misc.findCause(t,
				WithCtxHandlersException.class);
		if (null != wcge)
		{
			List<Handler> handlerList = wcge.getHandlerList();
			if (null != handlerList)
			{
				// Scans from the end, so the most recently registered matching handler wins.
				for (int j = handlerList.size() - 1; j >= 0; j--)
				{
					Handler handler = handlerList.get(j);
					String errorCode = handler.getErrCode();
					// The handler's code is used as a regex against code: a registered "40\\d"
					// would match "404", while a plain "404" matches only itself.
					if (code.matches(errorCode))
					{
						request.setAttribute(ATTR_NAME_ERROR_HANDLER_DATA,
								handler.data);
						// The handler's URL is returned as it was registered, even when null;
						// there is no fallback to the default pages once a handler matches.
						return handler.forwardUrl;
					}
				}
			}
		}
		
		// Fallback when no handler matched: an exact-key lookup in the default page map, such as
		// ACLConfig.getErrorUrlMap; null when code is not a key.
		for(String key:rootHdlUrl.keySet())
		{
			if(key.equals(code))
			{
				return rootHdlUrl.get(key);
			}
		}
		return null;
		
	}

	/**
	 * 通过异常获取异常的错误对象
	 * 
	 * @param t
	 *            异常
	 * @return 异常的错误信息对象
	 */
	public static ErrorMessage getErrorMessageObject(Throwable t)
	{
		ErrorHandlerSupport ehsw = Misc.findCause(t, ErrorHandlerSupport.class);
		// An exception chain with no coded exception gets a code derived by the wrapper, e.g. 404
		// for a ResourceNotFoundException.
		if(null == ehsw)
			ehsw = new ErrorHandlerSupportWrapper(t);
		
		String code = ehsw.getCode();
		Object data = ehsw.getData();
		// The message comes from the root cause rather than from t, so wrapping layers do not hide
		// the underlying message.
		String message = ExceptionUtils.getRootCauseMessage(t);
		return new ErrorMessage(code, data, message);
	}

	/**
	 * 辅助方法,将错误处理相关信息封装到后抛出的异常中
	 * 
	 * @param request
	 *            HttpServletRequest实例
	 * @param ex
	 *            待封装的异常
	 * @throws WithCtxHandlersException
	 *             处理中的错误异常对象
	 */
	public static void wrapWithCtxHandlers(HttpServletRequest request,
			Throwable ex) throws WithCtxHandlersException
	{
		// 先检查上一次的错误是否被处理而封装过了，如果是，直接抛出
		WithCtxHandlersException wche = Misc.findCause(ex,
				WithCtxHandlersException.class);
		// An inner context already wrapped this error with its own handlers; rethrowing it
		// unchanged keeps those innermost handlers instead of rewrapping with an outer list.
		if (null != wche)
		{
			throw wche;
		}

		List<Handler> handlerList = null;

		@SuppressWarnings("unchecked")
		List<List<Handler>> handlerStore = (List<List<Handler>>) request
				.getAttribute(ATTR_NAME_ERROR_HANDLER_STORE);
		if (null != handlerStore)
		{
			// Only the top list is attached, i.e. the handlers of the context that was active when
			// the error passed through.
			handlerList = handlerStore.get(handlerStore.size() - 1);
		}
		// ex itself becomes the cause, so the whole chain, coded exceptions included, is kept.
		throw new WithCtxHandlersException(ex, handlerList);
	}

	/**
	 * 取指定名称的字段的输入验证消息
	 * 
	 * @param field
	 *            字段名称
	 * @param request
	 *            {@link HttpServletRequest} 对象
	 * @return 关联的消息,没有时返回 {@code null}
	 */
	public static String getFieldValidateErrorMsg(String field,
			HttpServletRequest request)
	{
		@SuppressWarnings("unchecked")
		Map<String, String> errorMap = (Map<String, String>) request
				.getAttribute(ATTR_NAME_VALIDATE_ERROR_MESSAGES);
		if (null != errorMap)
		{
			if (!errorMap.containsKey(field))
				return null;
			return errorMap.get(field);
		}
		return null;
	}

	/**
	 * 取没有指定字段的输入验证消息
	 * 
	 * @param request
	 *            {@link HttpServletRequest} 对象
	 * @return 关联的消息,没有时返回 {@code null}
	 */
	public static String getNoFieldValidateErrorMsg(HttpServletRequest request)
	{
		// Messages not tied to any field are stored under CmsRequestContext.NONAME_FIELD_KEY.
		return getFieldValidateErrorMsg(
				CmsRequestContext.NONAME_FIELD_KEY, request);
	}

	/**
	 * 取所有输入验证错误的Map（字段名到错误消息的映射）
	 * 
	 * @param request
	 *            {@link HttpServletRequest} 对象
	 * @return 所有输入验证的Map
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, String> getAllValidateErrorMsg(
			HttpServletRequest request)
	{
		Map<String, String> errorMap = (Map<String, String>) request
				.getAttribute(ATTR_NAME_VALIDATE_ERROR_MESSAGES);
		if (null != errorMap)
			return errorMap;
		// A new empty map when none were stored; changes to it are not saved to the request.
		return new HashMap<String, String>();
	}
}
