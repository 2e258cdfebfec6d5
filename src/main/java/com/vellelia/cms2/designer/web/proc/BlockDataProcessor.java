/*
 * Customizes how the designer handles Block data wrapped in BlockVO. For template blocks, the
 * script and template HTML live in .script and .html attachment files: afterLoad reads them in,
 * and beforeSave writes them out and blanks them in the model. URL blocks only get their notes
 * trimmed. It also finds and rewrites references to a block's full code in three places:
 * yigo-cms:block slices of HtmlTmpl, delivery block codes of Pages, and keys or values of Schema
 * block mappings. Referrers may hold short codes, so every comparison first passes a code through
 * ModelIOUtil.normalizeShortCode against the data paths stored by init, which must run before
 * these lookups.
 */
package com.vellelia.cms2.designer.web.proc;

import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.utils.HtmlTmplUtil;
import com.vellelia.cms2.designer.data.WebData;
import com.vellelia.cms2.designer.data.WebLoadingData;
import com.vellelia.cms2.designer.intf.DataProcessor;
import com.vellelia.cms2.designer.util.DesignerUtil;
import com.vellelia.cms2.impl.buildin.modelio.reader.ModelIOBlockReader;
import com.vellelia.cms2.impl.buildin.modelio.reader.ModelIOPageReader;
import com.vellelia.cms2.impl.buildin.modelio.util.DataFileBean;
import com.vellelia.cms2.impl.buildin.modelio.util.ModelIOUtil;
import com.vellelia.cms2.impl.buildin.modelio.vo.BlockVO;
import com.vellelia.cms2.impl.buildin.modelio.vo.PageVO;
import com.vellelia.cms2.model.HtmlTmpl;
import com.vellelia.cms2.model.Schema;
import com.vellelia.cms2.model.base.BaseModel;
import com.vellelia.cms2.model.blocks.TmplBlock;
import com.vellelia.cms2.model.blocks.UrlBlock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockDataProcessor implements DataProcessor {

	/**
	 * Data directories set by init, used to read referrer files and to resolve short block codes
	 * to full codes.
	 */
	private List<File> dataPaths;

	@Override
	public void init(List<File> dataPaths) {
		this.dataPaths = dataPaths;
	}

	@Override
	public BaseModel newModel(CmsRequestContext ctx) {
		BlockVO vo = new BlockVO();
		// 默认为模板块
		vo.setBlock(new TmplBlock());
		return vo;
	}

	@Override
	public void afterNewModel(WebLoadingData newData, CmsRequestContext ctx) {
	}

	@Override
	public void afterList(WebData data, CmsRequestContext ctx) {
	}

	@Override
	public void afterLoad(WebLoadingData loadingData, CmsRequestContext ctx) {
		BlockVO model = (BlockVO) loadingData.getData().getModel();
		// 只有模板块有脚本 和 HTML 代码
		if (model.getBlock() instanceof TmplBlock) {
			TmplBlock tmplBlockModel = (TmplBlock) model.getBlock();
			// 读取脚本和模板 HTML
			String scriptText = DesignerUtil.readAttachmentFile(ctx, loadingData.getData(), ".script");
			String tmplText = DesignerUtil.readAttachmentFile(ctx, loadingData.getData(), ".html");
			// Each attachment is applied only when read back non-null; otherwise the field keeps
			// the value from the model file, normally "" after beforeSave.
			if (scriptText != null) {
				tmplBlockModel.setFormulaText(scriptText);
			}
			if (tmplText != null) {
				tmplBlockModel.setTmplText(tmplText);
			}
		}
	}

	@Override
	public boolean beforeSave(WebData data, CmsRequestContext ctx) {
		BlockVO model = (BlockVO) data.getModel();
		// 模板块和 URL 块分别处理
		if (model.getBlock() instanceof TmplBlock) {
			TmplBlock tmplBlockModel = (TmplBlock) model.getBlock();
			// trim
			String tmplNotes = tmplBlockModel.getNotes();
			if (null != tmplNotes) {
				tmplBlockModel.setNotes(tmplNotes.trim());
			} else {
				tmplBlockModel.setNotes("");
			}
			// 脚本和模板 HTML 写入附属的 .script 和 .html 文件
			DesignerUtil.writeAttachmentFile(ctx, data, ".script", tmplBlockModel.getFormulaText());
			DesignerUtil.writeAttachmentFile(ctx, data, ".html", tmplBlockModel.getTmplText());
			// 清空模板 HTML 代码和脚本
			tmplBlockModel.setFormulaText("");
			tmplBlockModel.setTmplText("");
		} else if (model.getBlock() instanceof UrlBlock) {
			UrlBlock urlBlockModel = (UrlBlock) model.getBlock();
			// trim
			String urlNotes = urlBlockModel.getNotes();
			if (null != urlNotes) {
				urlBlockModel.setNotes(urlNotes.trim());
			} else {
				urlBlockModel.setNotes("");
			}
		}
		return true;
	}

	@Override
	public void afterSave(WebData data, CmsRequestContext ctx) {
	}

	@Override
	public boolean beforeDelete(WebData data, CmsRequestContext ctx) {
		// 清理可能存在的模板 HTML 文件
		DesignerUtil.deleteAttachmentFile(ctx, ".html");
		// 清理可能存在的模板脚本文件
		DesignerUtil.deleteAttachmentFile(ctx, ".script");
		return true;
	}

	@Override
	public WebLoadingData doAction(String action, WebData data, CmsRequestContext ctx) {
		return null;
	}

	// 重置上游数据缓存
	@Override
	public void resetCache(CmsRequestContext ctx) {
		// Block 和 Page 是互相有关联的
		ModelIOBlockReader.reset();
		// Page caches are cleared together with block caches, and so is the htmltmpls data file
		// cache, but no HtmlTmpl reader is reset here.
		ModelIOUtil.cleanDataFileCache("blocks");
		ModelIOPageReader.reset();
		ModelIOUtil.cleanDataFileCache("pages");
		// HtmlTmpl 缓存也一并清空
		ModelIOUtil.cleanDataFileCache("htmltmpls");
	}

	@Override
	public List<DataFileBean> findReferenced(String fullCode, CmsRequestContext ctx) {
		// Results are grouped as referring templates first, then pages, then schemas. Each file
		// appears at most once per group because each inner loop breaks on its first match.
		List<DataFileBean> result = new ArrayList<DataFileBean>();
		// 是否为所有 HtmlTmpl 所引用
		List<DataFileBean> tmpls = ModelIOUtil.readAllDataFiles("htmltmpls", this.dataPaths);
		for (DataFileBean bean : tmpls) {
			HtmlTmpl tmpl = (HtmlTmpl) bean.getModel();
			List<HtmlTmpl.Slice> slices = tmpl.getSlices();
			for (HtmlTmpl.Slice slice : slices) {
				String tag = slice.getTag();
				// 只找 tag 为 yigo-cms:block 的元素
				if (null != tag && tag.equalsIgnoreCase("yigo-cms:block")) {
					// The tag match is case-insensitive. The block code is parsed from the slice's
					// directive code and normalized, so a short code in the template still matches
					// fullCode.
					HtmlTmplUtil.BlockSliceAnalyzeResult ar = HtmlTmplUtil.analyzeBlockSlice(slice.getCode());
					String blockCode = ar.getBlockCode();
					blockCode = ModelIOUtil.normalizeShortCode("blocks", blockCode, this.dataPaths);
					if (fullCode.equals(blockCode)) {
						result.add(bean);
						break; // 一个 HtmlTmpl 只记录一次
					}
				}
			}
		}
		// 是否为使用该 Block 的 Page 所引用
		List<DataFileBean> pages = ModelIOUtil.readAllDataFiles("pages", this.dataPaths);
		for (DataFileBean bean : pages) {
			PageVO p = (PageVO) bean.getModel();
			List<PageVO.DeliveryVO> deliveries = p.getDeliveryVOs();
			for (PageVO.DeliveryVO d : deliveries) {
				String blockCode = d.getBlockCode();
				blockCode = ModelIOUtil.normalizeShortCode("blocks", blockCode, this.dataPaths);
				if (fullCode.equals(blockCode)) {
					result.add(bean);
					break; // 只记录每个 Page 一次
				}
			}
		}
		// 是否为使用该 Block 的 Schema 所引用
		List<DataFileBean> schemas = ModelIOUtil.readAllDataFiles("schemas", this.dataPaths);
		for (DataFileBean bean : schemas) {
			Schema s = (Schema) bean.getModel();
			Map<String, String> bm = s.getBlockMappings();
			// Both the key and the value of each mapping are checked, so a mapping whose value
			// alone resolves to fullCode still records the schema.
			for (Map.Entry<String, String> en : bm.entrySet()) {
				DataFileBean found = null;
				String blockCode = en.getKey();
				blockCode = ModelIOUtil.normalizeShortCode("blocks", blockCode, this.dataPaths);
				if (fullCode.equals(blockCode)) {
					found = bean;
				}
				if (null == found) {
					blockCode = en.getValue();
					blockCode = ModelIOUtil.normalizeShortCode("blocks", blockCode, this.dataPaths);
					if (fullCode.equals(blockCode)) {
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
		// The three instanceof checks are independent ifs; a model of none of these types is left
		// untouched and no error is raised.
		if (referenceModel instanceof HtmlTmpl) {
			int hits = 0;
			HtmlTmpl t = (HtmlTmpl) referenceModel;
			// 匹配 yigo-cms:block 类型的 Slice 替换
			List<HtmlTmpl.Slice> slices = t.getSlices();
			for (HtmlTmpl.Slice slice : slices) {
				// 检查指令代码是否包含 fromFullCode, 要求必须含 yigo-cms:block 指令
				String tag = slice.getTag();
				// 只处理 tag 为 yigo-cms:block 的元素
				if (null != tag && tag.equalsIgnoreCase("yigo-cms:block")) {
					HtmlTmplUtil.BlockSliceAnalyzeResult ar = HtmlTmplUtil.analyzeBlockSlice(slice.getCode());
					String blockCode = ar.getBlockCode();
					blockCode = ModelIOUtil.normalizeShortCode("blocks", blockCode, this.dataPaths);
					// Every matching slice is rewritten, not only the first, and the new code is
					// always the full code even where the template held a short one.
					if (fromFullCode.equals(blockCode)) {
						// 这里统一替换为完全编码
						ar.setBlockCode(toFullCode);
						slice.setCode(ar.buildBlockWithUrl());
						hits++;
					}
				}
			}
			// Zero hits means this template no longer uses fromFullCode. The update then aborts
			// with a RuntimeException before the HTML is rebuilt, leaving htmlText as it was.
			if (hits <= 0) {
				// fromFullCode 类型的引用并没有在当前 HtmlTmpl 中找到
				throw new RuntimeException(
						"HtmlTmpl [" + t.getCode() + "] 中未使用 Block [" + fromFullCode + "], 数据可能已被修改");
			}
			// 将 Slice 组装回 HTML
			String html = HtmlTmplUtil.restituteTmplHtml(slices);
			t.setHtmlText(html);
		}
		if (referenceModel instanceof PageVO) {
			int hits = 0;
			PageVO p = (PageVO) referenceModel;
			List<PageVO.DeliveryVO> deliveries = p.getDeliveryVOs();
			// Every delivery whose normalized block code matches is pointed at toFullCode; zero
			// matches aborts below.
			for (PageVO.DeliveryVO d : deliveries) {
				String blockCode = d.getBlockCode();
				blockCode = ModelIOUtil.normalizeShortCode("blocks", blockCode, this.dataPaths);
				if (fromFullCode.equals(blockCode)) {
					d.setBlockCode(toFullCode);
					hits++;
				}
			}
			if (hits <= 0) {
				// fromFullCode 类型的引用并没有在当前 Page 中找到
				throw new RuntimeException(
						"Page [" + p.getCode() + "] 中未使用 Block [" + fromFullCode + "], 数据可能已被修改");
			}
		}
		if (referenceModel instanceof Schema) {
			Schema s = (Schema) referenceModel;
			Map<String, String> bm = s.getBlockMappings();
			// A new map is built instead of editing bm while iterating it. Every key and value
			// goes in normalized, including non-matching entries, and a HashMap does not keep the
			// original entry order.
			Map<String, String> newBm = new HashMap<String, String>();
			int hits = 0;
			for (Map.Entry<String, String> en : bm.entrySet()) {
				String key = en.getKey();
				key = ModelIOUtil.normalizeShortCode("blocks", key, this.dataPaths);
				String val = en.getValue();
				val = ModelIOUtil.normalizeShortCode("blocks", val, this.dataPaths);
				if (fromFullCode.equals(key)) {
					key = toFullCode;
					hits++;
				}
				// Key and value are checked separately, so an entry mapping the block to itself
				// scores two hits and has both sides replaced.
				if (fromFullCode.equals(val)) {
					val = toFullCode;
					hits++;
				}
				newBm.put(key, val);
			}
			if (hits <= 0) {
				// fromFullCode 类型的引用并没有在当前 Schema 中找到
				throw new RuntimeException(
						"Schema [" + s.getCode() + "] 中未使用 Block [" + fromFullCode + "], 数据可能已被修改");
			}
			s.setBlockMappings(newBm);
		}
	}
}
