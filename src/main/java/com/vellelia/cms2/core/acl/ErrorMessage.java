package com.vellelia.cms2.core.acl;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 错误信息对象: 错误代码, 错误数据与消息
 */
public class ErrorMessage
{
	private String code;

	private Object data;

	private String message;

	public ErrorMessage(String code, Object data, String message)
	{
		this.code = code;
		this.data = data;
		this.message = message;
	}

	public String getCode()
	{
		return code;
	}

	public Object getData()
	{
		return data;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * The numeric codes of {@link ErrorHandlerSupport} are HTTP statuses; a failed validation
	 * ({@link FieldValidationException#INVALID}) is a bad request.
	 */
	public int getStatusCode()
	{
		return StringUtils.isNumeric(code) ? Integer.parseInt(code) : HttpServletResponse.SC_BAD_REQUEST;
	}
}
