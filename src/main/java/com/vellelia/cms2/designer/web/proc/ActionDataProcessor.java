/*
 * Customizes how the designer loads, saves and deletes Action models. The action's script lives in
 * a separate .script attachment file, not in the model. Its attribute map is shown to the editing
 * form as a list of key/value rows under refProps "actionAttrs". afterLoad reads the script and
 * builds the rows; beforeSave writes the script out and folds the rows back into the map. Actions
 * are never referenced by other data, so reference lookup returns nothing and reference updates
 * are refused.
 */
package com.vellelia.cms2.designer.web.proc;

import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.designer.data.WebData;
import com.vellelia.cms2.designer.data.WebLoadingData;
import com.vellelia.cms2.designer.intf.DataProcessor;
import com.vellelia.cms2.designer.util.DesignerUtil;
import com.vellelia.cms2.impl.buildin.modelio.reader.ModelIOActionReader;
import com.vellelia.cms2.impl.buildin.modelio.util.DataFileBean;
import com.vellelia.cms2.impl.buildin.modelio.util.ModelIOUtil;
import com.vellelia.cms2.model.Action;
import com.vellelia.cms2.model.base.BaseModel;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Action 特殊处理器
 * 
 */
public class ActionDataProcessor implements DataProcessor {

	@Override
	public void init(List<File> dataPaths) {
	}

	@Override
	public BaseModel newModel(CmsRequestContext ctx) {
		return new Action();
	}

	@Override
	public void afterList(WebData data, CmsRequestContext ctx) {
		// Every listed action entry is flagged active, with no condition.
		data.setActived(true);
	}

	@Override
	public void afterLoad(WebLoadingData loadingData, CmsRequestContext ctx) {
		Map<String, Object> refs = loadingData.getData().getRefProps();
		Action ac = (Action) loadingData.getData().getModel();
		// 加载附属脚本文件
		String scriptText = DesignerUtil.readAttachmentFile(ctx, loadingData.getData(), ".script");
		// A null read (no attachment) leaves actionExp as stored in the model file, which
		// beforeSave normally blanked to "".
		if (scriptText != null) {
			ac.setActionExp(scriptText);
		}
		// 构建 attributes
		refs.put("actionAttrs", this.buildActionAttrs(ac));
		// The row class name is published both here and in afterNewModel, so refProps carry it for
		// new and existing actions alike.
		refs.put("className_actionAttrs", ActionAttr.class.getName());
	}

	@Override
	public void afterNewModel(WebLoadingData newData, CmsRequestContext ctx) {
		Map<String, Object> refs = newData.getData().getRefProps();
		refs.put("className_actionAttrs", ActionAttr.class.getName());
	}

	@Override
	public boolean beforeSave(WebData data, CmsRequestContext ctx) {
		Map<String, Object> refs = data.getRefProps();
		Action actionModel = (Action) data.getModel();
		// 脚本放到脚本文件中，数据模型中不存储
		String actionExp = actionModel.getActionExp();
		// The script is written to the attachment before actionExp is blanked, so the model saved
		// afterwards holds "" and afterLoad restores the text from the .script file.
		DesignerUtil.writeAttachmentFile(ctx, data, ".script", actionExp);
		actionModel.setActionExp("");
		// 去掉备注首尾空白
		String actionNotes = actionModel.getNotes();
		// Null notes become "" and other notes lose leading and trailing whitespace, so the saved
		// notes are never null.
		if (null != actionNotes) {
			actionModel.setNotes(actionNotes.trim());
		} else {
			actionModel.setNotes("");
		}
		// 数据模型中 attributes 与表格中的结构不一样，需要映射到对象的 attributes 中
		@SuppressWarnings("unchecked")
		List<ActionAttr> actionAttrs = (List<ActionAttr>) refs.get("actionAttrs");
		// If the rows are absent, the model's attributes stay unchanged. A LinkedHashMap keeps
		// table row order. A repeated key keeps its first position but takes the last value, e.g.
		// rows (a,1),(b,2),(a,3) give {a=3, b=2}.
		if (null != actionAttrs) {
			Map<String, String> mapping = new LinkedHashMap<String, String>();
			for (ActionAttr aa : actionAttrs) {
				mapping.put(aa.getKey(), aa.getValue());
			}
			actionModel.setAttributes(mapping);
		}
		return true;
	}

	@Override
	public void afterSave(WebData data, CmsRequestContext ctx) {
	}

	@Override
	public boolean beforeDelete(WebData data, CmsRequestContext ctx) {
		// Removes the .script attachment that goes with the action.
		DesignerUtil.deleteAttachmentFile(ctx, ".script");
		return true;
	}

	@Override
	public WebLoadingData doAction(String action, WebData data, CmsRequestContext ctx) {
		return null;
	}

	// 将 Action.attributes 拆为 key/value 键值对列表
	private List<ActionAttr> buildActionAttrs(Action ac) {
		// Each map entry becomes one row, in the map's iteration order, which is the order the
		// form receives.
		List<ActionAttr> result = new ArrayList<ActionAttr>();
		Map<String, String> attrs = ac.getAttributes();
		for (Map.Entry<String, String> en : attrs.entrySet()) {
			ActionAttr actionAttr = new ActionAttr();
			actionAttr.setKey(en.getKey());
			actionAttr.setValue(en.getValue());
			result.add(actionAttr);
		}
		return result;
	}

	/**
	 * One editable key/value row of an action's attributes, exchanged with the form through
	 * refProps "actionAttrs" and converted back to the map in beforeSave.
	 */
	public static class ActionAttr {
		private String key;
		private String value;

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	// 重置上游数据缓存
	@Override
	public void resetCache(CmsRequestContext ctx) {
		// Clears both the action reader's state and the cached "actions" data files.
		ModelIOActionReader.reset();
		ModelIOUtil.cleanDataFileCache("actions");
	}

	@Override
	public List<DataFileBean> findReferenced(String fullCode, CmsRequestContext ctx) {
		// Always a fresh empty list, so no referrer is ever reported for an action.
		List<DataFileBean> result = new ArrayList<DataFileBean>();
		// Action 数据不会被其他对象引用
		return result;
	}

	@Override
	public void updateReference(BaseModel referenceModel, String fromFullCode, String toFullCode,
			CmsRequestContext ctx) {
		// Always throws, matching findReferenced, which never reports a referrer to update.
		throw new UnsupportedOperationException("Action 数据不会被其他对象所引用");
	}
}
