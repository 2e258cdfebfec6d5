/*
 * Carries a field-name-to-message map as its data with the fixed code INVALID; ErrorHandlerManager
 * reads that map back and stores it in the request.
 */
package com.vellelia.cms2.core.acl;

import java.util.HashMap;
import java.util.Map;

/**
 * 字段错误验证异常
 * 
 * 
 */
public class FieldValidationException extends Exception implements
		ErrorHandlerSupport
{
	private static final long serialVersionUID = 20140326L;

	public static final String INVALID = "INVALID";

	private Map<String, String> data = new HashMap<String, String>();
	
	/**
	 * 用字段及其错误验证信息实例化该类型的对象
	 * 
	 * @param data
	 *            KEY是字段名, VALUE是字段的错误信息
	 */
	public FieldValidationException(Map<String, String> data)
	{
		super();
		// Replaces the default empty map with the caller's map.
		this.data = data;
	}

	@Override
	public String getCode()
	{
		return INVALID;
	}

	@Override
	public Object getData()
	{
		return this.data;
	}
}
