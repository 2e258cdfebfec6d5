package com.vellelia.cms2.basetools.util;

/**
 * 杂项工具
 */
public class Misc
{
	/**
	 * Throws when the condition holds: callers pass the failure case, e.g.
	 * {@code $assert(null == block, "...")}.
	 */
	public static void $assert(boolean condition, String message)
	{
		if (condition)
			throw new RuntimeException(message);
	}

	/**
	 * Rethrows unchecked exceptions and errors as they are and wraps any other throwable in a
	 * RuntimeException.
	 */
	public static void throwRuntime(Throwable t)
	{
		if (t instanceof RuntimeException)
			throw (RuntimeException) t;
		if (t instanceof Error)
			throw (Error) t;
		throw new RuntimeException(t);
	}

	/**
	 * 在异常链中查找第一个指定类型(类或接口)的异常
	 * 
	 * @return 找到的异常, 没有时返回 {@code null}
	 */
	public static <T> T findCause(Throwable t, Class<T> type)
	{
		for (Throwable c = t; null != c; c = (c.getCause() == c ? null : c.getCause()))
		{
			if (type.isInstance(c))
				return type.cast(c);
		}
		return null;
	}
}
