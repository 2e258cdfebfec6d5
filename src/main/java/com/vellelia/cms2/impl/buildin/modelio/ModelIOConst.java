/*
 * Holds shared constants for the JSON model files: the data file extension, a folder name for each
 * model kind, and fastjson serializer feature sets. Loading this class runs a static block that
 * registers the force-type serializers globally, so touching any constant here installs them
 * before serialization.
 */
package com.vellelia.cms2.impl.buildin.modelio;

import com.alibaba.fastjson.serializer.SerializerFeature;
import com.vellelia.cms2.impl.buildin.modelio.fastjson.ForceTypeJavaBeanSerializerInitializer;

public class ModelIOConst {
	
	public static final String DATA_FILE_EXT = "json";
	
	static {
		// 初始化FastJson
		@SuppressWarnings("unused")
		ForceTypeJavaBeanSerializerInitializer fjsi = new ForceTypeJavaBeanSerializerInitializer();
	}
	
	/**
	 * 连续格式化的形式
	 */
	public static final SerializerFeature[] SERIALIZER_FEATURES_STANDARD = new SerializerFeature[] {
			SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect,
			SerializerFeature.WriteClassName
	};
	
	/**
	 * Same as the standard set plus BrowserCompatible, for output sent to a browser;
	 * WriteClassName is kept so type names are still written.
	 */
	public static final SerializerFeature[] SERIALIZER_FEATURES_BROWSER = new SerializerFeature[] {
			SerializerFeature.PrettyFormat, SerializerFeature.DisableCircularReferenceDetect,
			SerializerFeature.BrowserCompatible,
			SerializerFeature.WriteClassName
	};
	
	public static final String FOLDER_NAME_HtmlTmpl = "htmltmpls";
	public static final String FOLDER_NAME_Page = "pages";
	public static final String FOLDER_NAME_Block = "blocks";
	public static final String FOLDER_NAME_Action = "actions";
	public static final String FOLDER_NAME_Schema = "schemas";
	public static final String FOLDER_NAME_UPLOAD = "upload";

}
