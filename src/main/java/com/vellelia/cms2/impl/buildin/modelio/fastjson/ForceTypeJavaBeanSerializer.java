/*
 * Extends fastjson's JavaBeanSerializer so that each bean is written with the declared field type
 * replaced by null.
 */
package com.vellelia.cms2.impl.buildin.modelio.fastjson;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.JavaBeanSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * 删除多态特性并强制为特定类型, 防止出现脏数据的存目
 *
 */
public class ForceTypeJavaBeanSerializer extends JavaBeanSerializer{

	public ForceTypeJavaBeanSerializer(Class<?> clazz) {
		super(clazz);
	}

	public ForceTypeJavaBeanSerializer(Class<?> clazz, String... aliasList) {
		super(clazz, aliasList);
	}

	public ForceTypeJavaBeanSerializer(Class<?> clazz, Map<String, String> aliasMap) {
		super(clazz, aliasMap);
	}

	@Override
	public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int fieldFeatures) throws IOException {
		// Passes null in place of the declared field type, so the parent serializer never receives
		// it; the other arguments go through unchanged.
		super.write(serializer, object, fieldName, null, fieldFeatures);
	}
	
	

}
