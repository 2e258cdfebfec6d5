package com.vellelia.cms2.basetools.data;

/**
 * 在某个环境中存在一种存储K-V映像的数据结构, 本接口提供按KEY取值的方法
 * 
 */
public interface ValueExtractor
{
	/**
	 * 根据KEY在环境上下文值提取器中取相应值
	 * 
	 * @param key
	 *            键
	 * @return 与建对应的值, 取不到时返回 {@code null}
	 */
	Object get(String key);
}
