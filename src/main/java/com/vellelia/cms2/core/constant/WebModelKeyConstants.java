package com.vellelia.cms2.core.constant;

/*
 * 限定为ASCII
 * */
public interface WebModelKeyConstants {
	/**
	 * 模型 key: 页面内容
	 */
	String MK_CONTENT = "boke.cms._internal_.content";
	/**
	 * 模型 key: 文件名
	 */
	String MK_FILE_NAME = "boke.cms._internal_.filename";
	/**
	 * 模型 key: 文档类型
	 */
	String MK_CONTENT_TYPE = "boke.cms._internal_.contentType";
	/**
	 * 模型 key: 字符集
	 */
	String MK_CHARSET = "boke.cms._internal_.charset";

	/**
	 * 模型 key: 页面ID
	 */
	String MK_PAGE_ID = "boke.cms._internal_.pageId";
	/**
	 * 模型 key: 页面对象
	 */
	String MK_PAGE_DEF = "boke.cms._internal_.pageDef";
	/**
	 * 模型 key: 页面渲染片段
	 */
	String MK_PAGE_RENDER_FRAGMENT = "boke.cms._internal_.pageRenderFragment";
}
