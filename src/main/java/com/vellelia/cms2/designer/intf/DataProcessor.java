/*
 * Declares the contract for per-model-type data processors, plus shared constants for attachment
 * file extensions, action names and a placeholder relative-path marker. DataProcessorFactory
 * creates an implementation and calls init with the data folders before handing it out. The
 * remaining methods are hooks around creating, listing, loading, saving and deleting a model, plus
 * cache reset and keyword reference search and update.
 */
package com.vellelia.cms2.designer.intf;

import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.designer.data.WebData;
import com.vellelia.cms2.designer.data.WebLoadingData;
import com.vellelia.cms2.impl.buildin.modelio.util.DataFileBean;
import com.vellelia.cms2.model.base.BaseModel;

import java.io.File;
import java.util.List;

public interface DataProcessor {

	/**
	 * DesignerUtil.writeAttachmentFile treats a relative path ending with this marker as having no
	 * earlier data file, so it skips the rename-and-delete of an old attachment.
	 */
	public static final String BLANK_RELATIVE_PATH_FLAG = "*";

	/**
	 * Attachment files sit beside a model's ".json" data file and share its base name, with one of
	 * these extensions in place of ".json".
	 */
	public static final String TMPL_FILE_EXT = ".html";
	public static final String SCRIPT_FILE_EXT = ".script";

	public static final String ACTION_NEW = "new";
	public static final String ACTION_SAVE = "save";
	public static final String ACTION_DELETE = "delete";

	/**
	 * DataProcessorFactory calls this once, right after construction, before returning the
	 * processor.
	 */
	void init(List<File> dataPaths);

	/**
	 * 新创建模型对象
	 * 
	 * @param ctx
	 *            请求上下文
	 * @return {@link BaseModel}
	 */
	BaseModel newModel(CmsRequestContext ctx);

	void afterNewModel(WebLoadingData loadingData, CmsRequestContext ctx);

	void afterList(WebData webData, CmsRequestContext ctx);

	void afterLoad(WebLoadingData loadingData, CmsRequestContext ctx);

	/**
	 * Returns a boolean, unlike the after-hooks, so an implementation can report whether the save
	 * may go on.
	 */
	boolean beforeSave(WebData webData, CmsRequestContext ctx);

	void afterSave(WebData webData, CmsRequestContext ctx);

	boolean beforeDelete(WebData webData, CmsRequestContext ctx);

	WebLoadingData doAction(String action, WebData webData, CmsRequestContext ctx);

	void resetCache(CmsRequestContext ctx);

	/**
	 * 根据给定的关键字查找相关数据
	 * 
	 * @param keyword
	 *            搜索的关键字
	 * @param ctx
	 *            请求上下文
	 * @return List&lt;DataFileBean&gt;
	 */
	List<DataFileBean> findReferenced(String keyword, CmsRequestContext ctx);

	/**
	 * 更新模型对象中对应给定关键字的属性
	 * 
	 * @param oldKeyword
	 *            旧关键字
	 * @param newKeyword
	 *            新关键字
	 * @param ctx
	 *            请求上下文
	 */
	void updateReference(BaseModel model, String oldKeyword, String newKeyword, CmsRequestContext ctx);

}
