/*
 * Customizes how the designer handles HtmlTmpl models, whose template HTML lives in an .html
 * attachment rather than in the model. On load, the attachment is re-parsed into slices with
 * HtmlTmplUtil.analyzeHtml and slices beginning with area are filtered out. Slice names are then
 * carried over from the stored slices by matching code. On save, the HTML is written to the
 * attachment and cleared from the model, and the slices are rebuilt from it. It also finds Pages
 * whose template code, and Schemas whose template mappings, resolve to a template's full code, and
 * rewrites them, normalizing short codes against the data paths from init.
 */
package com.vellelia.cms2.designer.web.proc;

import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.utils.HtmlTmplUtil;
import com.vellelia.cms2.designer.data.WebData;
import com.vellelia.cms2.designer.data.WebLoadingData;
import com.vellelia.cms2.designer.intf.DataProcessor;
import com.vellelia.cms2.designer.util.DesignerUtil;
import com.vellelia.cms2.impl.buildin.modelio.reader.ModelIOPageReader;
import com.vellelia.cms2.impl.buildin.modelio.util.DataFileBean;
import com.vellelia.cms2.impl.buildin.modelio.util.ModelIOUtil;
import com.vellelia.cms2.impl.buildin.modelio.vo.PageVO;
import com.vellelia.cms2.model.HtmlTmpl;
import com.vellelia.cms2.model.Schema;
import com.vellelia.cms2.model.base.BaseModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HtmlTmplDataProcessor implements DataProcessor {

	/**
	 * Set by init; findReferenced and updateReference need it to read referrer files and to
	 * normalize short template codes.
	 */
	private List<File> dataPaths;

	@Override
	public void init(List<File> dataPaths) {
		this.dataPaths = dataPaths;
	}

	@Override
	public BaseModel newModel(CmsRequestContext ctx) {
		return new HtmlTmpl();
	}

	@Override
	public void afterNewModel(WebLoadingData newData, CmsRequestContext ctx) {
	}

	@Override
	public void afterList(WebData data, CmsRequestContext ctx) {
		// Every listed template entry is flagged active, with no condition.
		data.setActived(true);
	}

	@Override
	public void afterLoad(WebLoadingData loadingData, CmsRequestContext ctx) {
		HtmlTmpl tmplModel = (HtmlTmpl) loadingData.getData().getModel();
		// 过滤以 area 开头的 Slice
		List<HtmlTmpl.Slice> slices = tmplModel.getSlices();
		// The unfiltered list stays in slices and is the name source for copySliceNames below; the
		// filtered list is what remains when no attachment exists.
		tmplModel.setSlices(DesignerUtil.filterSliceBeginWithArea(slices));
		// Processor 自身负责加载 HtmlTmpl 关联的附属 .html 文件
		String htmlText = DesignerUtil.readAttachmentFile(ctx, loadingData.getData(), ".html");
		// 如果文件存在
		if (htmlText != null) {
			// 每次加载时都重新分析一遍
			List<HtmlTmpl.Slice> newSlices = HtmlTmplUtil.analyzeHtml(htmlText);
			// 同样过滤以 area 开头的 Slice
			newSlices = DesignerUtil.filterSliceBeginWithArea(newSlices);
			// 复制切片名
			copySliceNames(slices, newSlices);
			// 返回分析后的结果
			tmplModel.setSlices(newSlices);
			// 复制 HtmlText 字段
			tmplModel.setHtmlText(htmlText);
		}
		// The same instance is set back, so the loaded data holds either the filtered stored
		// slices or the re-parsed ones.
		loadingData.getData().setModel(tmplModel);
	}

	@Override
	public boolean beforeSave(WebData webData, CmsRequestContext ctx) {
		HtmlTmpl tmplModel = (HtmlTmpl) webData.getModel();
		// 由 HtmlText 转为附属 .html 文件保存
		String htmlText = tmplModel.getHtmlText();
		// The attachment is written first and htmlText is blanked after, so the saved model
		// carries "" and afterLoad reads the HTML back from file.
		DesignerUtil.writeAttachmentFile(ctx, webData, ".html", htmlText);
		// 模型中不保存模板 HTML
		tmplModel.setHtmlText("");
		// 去掉备注首尾空白
		String tmplNotes = tmplModel.getNotes();
		if (null != tmplNotes) {
			tmplNotes = tmplNotes.trim();
		} else {
			tmplNotes = "";
		}
		tmplModel.setNotes(tmplNotes);
		// 构造新 Slices
		List<HtmlTmpl.Slice> modelSlices = tmplModel.getSlices();
		// The local variable still holds the form's HTML after the model field was blanked; null
		// is parsed as the empty string.
		htmlText = htmlText == null ? "" : htmlText;
		// Unlike afterLoad, these slices are not filtered for area, so the saved model keeps every
		// slice the parser returns.
		List<HtmlTmpl.Slice> newSlices = HtmlTmplUtil.analyzeHtml(htmlText);
		// 复制切片名称
		copySliceNames(modelSlices, newSlices);
		// 设置切片 Slices
		tmplModel.setSlices(newSlices);
		webData.setModel(tmplModel);
		return true;
	}

	@Override
	public void afterSave(WebData data, CmsRequestContext ctx) {
	}

	@Override
	public boolean beforeDelete(WebData data, CmsRequestContext ctx) {
		// 清理可能存在的模板 HTML 文件
		DesignerUtil.deleteAttachmentFile(ctx, ".html");
		return true;
	}

	@Override
	public WebLoadingData doAction(String action, WebData data, CmsRequestContext ctx) {
		return null;
	}

	// 重置上游数据缓存
	@Override
	public void resetCache(CmsRequestContext ctx) {
		// HtmlTmpl 和 Page 是互相有关联的
		ModelIOPageReader.reset();
		ModelIOUtil.cleanDataFileCache("pages");
		ModelIOUtil.cleanDataFileCache("htmltmpls");
	}

	// 将 fromSlices 中 code 相同的 Slice 的名称复制到 toSlices 中
	public static void copySliceNames(List<HtmlTmpl.Slice> fromSlices, List<HtmlTmpl.Slice> toSlices) {
		// Each target slice is compared with every source slice. When several sources share a
		// code, the last one's name wins. Targets with a null code or no match keep whatever name
		// they already had.
		for (HtmlTmpl.Slice to : toSlices) {
			String toCode = to.getCode();
			for (HtmlTmpl.Slice from : fromSlices) {
				String fromCode = from.getCode();
				if (null != toCode && toCode.equals(fromCode)) {
					to.setName(from.getName());
				}
			}
		}
	}

	@Override
	public List<DataFileBean> findReferenced(String fullCode, CmsRequestContext ctx) {
		List<DataFileBean> result = new ArrayList<DataFileBean>();
		// 是否为使用该 HtmlTmpl 的 Page 所引用
		List<DataFileBean> pages = ModelIOUtil.readAllDataFiles("pages", this.dataPaths);
		for (DataFileBean bean : pages) {
			PageVO p = (PageVO) bean.getModel();
			// 未设置模板的 Page 跳过
			String tmplCode = p.getTmplCode();
			// Pages without a template are skipped. Each page has a single template code, so it is
			// added at most once.
			if (null == tmplCode) {
				continue;
			}
			tmplCode = ModelIOUtil.normalizeShortCode("htmltmpls", tmplCode, this.dataPaths);
			if (fullCode.equals(tmplCode)) {
				result.add(bean);
			}
		}
		// 是否为使用该 HtmlTmpl 的 Schema 所引用
		List<DataFileBean> schemas = ModelIOUtil.readAllDataFiles("schemas", this.dataPaths);
		for (DataFileBean bean : schemas) {
			Schema s = (Schema) bean.getModel();
			Map<String, String> tm = s.getHtmlTmplMappings();
			// Both the key and the value of each mapping are compared, and the loop breaks at the
			// first hit so each schema is listed once.
			for (Map.Entry<String, String> en : tm.entrySet()) {
				DataFileBean found = null;
				String tmplCode = en.getKey();
				tmplCode = ModelIOUtil.normalizeShortCode("htmltmpls", tmplCode, this.dataPaths);
				if (fullCode.equals(tmplCode)) {
					found = bean;
				}
				if (null == found) {
					tmplCode = en.getValue();
					tmplCode = ModelIOUtil.normalizeShortCode("htmltmpls", tmplCode, this.dataPaths);
					if (fullCode.equals(tmplCode)) {
						found = bean;
					}
				}
				if (null != found) {
					result.add(found);
					break; // 只记录每个 Schema 一次
				}
			}
		}
		return result;
	}

	@Override
	public void updateReference(BaseModel referenceModel, String fromFullCode, String toFullCode,
			CmsRequestContext ctx) {
		// The two instanceof checks are independent; models of other types are left untouched.
		if (referenceModel instanceof PageVO) {
			PageVO p = (PageVO) referenceModel;
			String tmplCode = p.getTmplCode();
			tmplCode = ModelIOUtil.normalizeShortCode("htmltmpls", tmplCode, this.dataPaths);
			// The page's single template code must resolve to fromFullCode, else the update aborts
			// with a RuntimeException. A match is always replaced by the full code, even if the
			// page held a short one.
			if (fromFullCode.equals(tmplCode)) {
				// 这里统一将模板快捷编码替换为完全编码
				p.setTmplCode(toFullCode);
			} else {
				// fromFullCode 类型的引用并没有在当前 Page 中找到
				throw new RuntimeException(
						"Page [" + p.getCode() + "] 中未使用 HtmlTmpl [" + fromFullCode + "], 数据可能已被修改");
			}
		}
		if (referenceModel instanceof Schema) {
			Schema s = (Schema) referenceModel;
			Map<String, String> tm = s.getHtmlTmplMappings();
			// Every key and value is stored normalized, matching or not, and order is not kept.
			// Each side that resolves to fromFullCode is replaced and counted. Zero hits aborts
			// before the schema's mappings are replaced.
			Map<String, String> newTm = new HashMap<String, String>();
			int hits = 0;
			for (Map.Entry<String, String> en : tm.entrySet()) {
				String key = en.getKey();
				key = ModelIOUtil.normalizeShortCode("htmltmpls", key, this.dataPaths);
				String val = en.getValue();
				val = ModelIOUtil.normalizeShortCode("htmltmpls", val, this.dataPaths);
				if (fromFullCode.equals(key)) {
					key = toFullCode;
					hits++;
				}
				if (fromFullCode.equals(val)) {
					val = toFullCode;
					hits++;
				}
				newTm.put(key, val);
			}
			if (hits <= 0) {
				// fromFullCode 类型的引用并没有在当前 Schema 中找到
				throw new RuntimeException(
						"Schema [" + s.getCode() + "] 中未使用 HtmlTmpl [" + fromFullCode + "], 数据可能已被修改");
			}
			s.setHtmlTmplMappings(newTm);
		}
	}
}
