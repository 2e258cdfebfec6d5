/*
 * Shared helpers for the designer: building folder-grouped code lists of templates and blocks from
 * the model data files, filtering template slices, and reading, writing and deleting the
 * attachment files (template HTML, scripts) kept beside a model's ".json" data file. The
 * attachment methods read "modelDataPath" and "relativePath" from a CmsActionContext, so the
 * request context must be that type with both variables set. Every attachment path passes through
 * resolveInBase, which rejects paths whose canonical form lies outside the given base folder and
 * then runs DesignerExp's data-path check. Writing first deletes attachments left under an old
 * code or an old location, then writes the new one.
 */
package com.vellelia.cms2.designer.util;

import com.alibaba.fastjson.JSON;
import com.vellelia.cms2.basetools.util.Misc;
import com.vellelia.cms2.core.ctx.CmsActionContext;
import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.designer.data.WebData;
import com.vellelia.cms2.designer.intf.DataProcessor;
import com.vellelia.cms2.designer.util.data.MappingInfo;
import com.vellelia.cms2.designer.util.data.MappingItem;
import com.vellelia.cms2.designer.web.exp.DesignerExp;
import com.vellelia.cms2.impl.buildin.modelio.util.DataFileBean;
import com.vellelia.cms2.impl.buildin.modelio.util.ModelIOUtil;
import com.vellelia.cms2.impl.buildin.modelio.vo.BlockVO;
import com.vellelia.cms2.model.HtmlTmpl;
import com.vellelia.cms2.model.base.BaseModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class DesignerUtil {

	public static List<MappingInfo> getAllModelIOHtmlTmpls(List<File> dataPaths, CmsRequestContext ctx) {
		return getModelIOMappings(ctx, dataPaths, "htmltmpls", HtmlTmpl.class);
	}

	public static List<MappingInfo> getAllModelIOBlocks(List<File> dataPaths, CmsRequestContext ctx) {
		return getModelIOMappings(ctx, dataPaths, "blocks", BlockVO.class);
	}

	/**
	 * Reads every data file under modelKey, parses each as modelCls, and groups items by namespace
	 * turned into a folder path: "site.news" becomes "site/news", and a null namespace becomes "".
	 */
	private static <T extends BaseModel> List<MappingInfo> getModelIOMappings(CmsRequestContext ctx, List<File> dataPaths, String modelKey, Class<T> modelCls) {
		List<DataFileBean> files = ModelIOUtil.readAllDataFiles(modelKey, dataPaths);
		Map<String, List<MappingItem>> grouped = new HashMap<>();
		for (DataFileBean bean : files) {
			T model = JSON.parseObject(bean.getData(), modelCls);
			// Codes are stored upper-cased, so item sorting and later matching use the upper-case
			// form.
			String code = bean.getFullCode().toUpperCase();
			String name = model.getName();
			// Description is "code - name" built from the parsed model, e.g. "top - Top Banner".
			String descr = model.getCode() + " - " + model.getName();
			String path = bean.getNamespace();
			if (null != path) {
				path = path.replace('.', '/');
			} else {
				path = "";
			}
			path = path.trim();
			// The group is created before the code check, so a folder is listed even if none of
			// its items were added.
			List<MappingItem> group = grouped.get(path);
			if (null == group) {
				group = new ArrayList<>();
				grouped.put(path, group);
			}
			if (null != code) {
				MappingItem item = new MappingItem();
				item.setCode(code);
				item.setName(name);
				item.setDescr(descr);
				group.add(item);
			}
		}
		return exportGroupedMapping(grouped);
	}

	/**
	 * Copying into a TreeMap orders folders by natural string order, so "" comes before "site" and
	 * "site/news"; items in each folder are then sorted by code.
	 */
	private static List<MappingInfo> exportGroupedMapping(Map<String, List<MappingItem>> grouped) {
		List<MappingInfo> result = new ArrayList<>();
		grouped = new TreeMap<>(grouped);
		for (Map.Entry<String, List<MappingItem>> en : grouped.entrySet()) {
			String path = en.getKey();
			List<MappingItem> items = en.getValue();
			// Sorts the grouped lists in place, so the lists in the passed map are reordered too.
			Collections.sort(items, new Comparator<MappingItem>() {
				@Override
				public int compare(MappingItem o1, MappingItem o2) {
					return o1.getCode().compareTo(o2.getCode());
				}
			});
			MappingInfo info = new MappingInfo();
			info.setFolder(path);
			info.setItems(items);
			result.add(info);
		}
		return result;
	}

	/**
	 * Keeps, in their original order, only slices whose tag is exactly "yigo-cms:area"; returns an
	 * empty list if none match.
	 */
	public static List<HtmlTmpl.Slice> filterSliceBeginWithArea(List<HtmlTmpl.Slice> slices) {
		List<HtmlTmpl.Slice> sliceResult = new ArrayList<>(0);
		for (HtmlTmpl.Slice slice : slices) {
			if ("yigo-cms:area".equals(slice.getTag())) {
				sliceResult.add(slice);
			}
		}
		return sliceResult;
	}

	/**
	 * Joins base and relative path by plain concatenation, so relativePath needs its own leading
	 * separator, e.g. "/site/top.html". The prefix test adds a trailing separator so that base
	 * "/data" does not accept "/data2/x". The returned File is the uncanonicalised one.
	 */
	private static File resolveInBase(String basePath, String relativePath) {
		File base = new File(String.valueOf(basePath));
		File file = new File(basePath + relativePath);
		try {
			String baseCanonical = base.getCanonicalPath();
			String fileCanonical = file.getCanonicalPath();
			String basePrefix = baseCanonical.endsWith(File.separator) ? baseCanonical : baseCanonical + File.separator;
			if (!fileCanonical.equals(baseCanonical) && !fileCanonical.startsWith(basePrefix)) {
				throw new IllegalArgumentException("文件路径 ‘" + relativePath + "’ 超出数据目录范围");
			}
			DesignerExp.checkInDataPaths(file);
		} catch (IOException e) {
			// IOException from canonicalisation is rethrown as an unchecked exception.
			Misc.throwRuntime(e);
		}
		return file;
	}

	/**
	 * Turns each backslash into a forward slash, e.g. "site\\top.json" becomes "site/top.json";
	 * the regex "\\\\" matches one literal backslash.
	 */
	private static String getRelativePath(CmsActionContext cx) {
		String relativePath = (String) cx.getVar("relativePath");
		relativePath = StringUtils.join(relativePath.split("\\\\"), '/');
		return relativePath;
	}

	/**
	 * Builds the attachment path from the namespace and code, not from relativePath. Example:
	 * namespace "site.news", code "top", ext ".html" gives modelDataPath + "/site/news/top.html".
	 */
	private static String getAttachmentFilePath(CmsRequestContext ctx, WebData webData, String fileExt) {
		CmsActionContext cx = (CmsActionContext) ctx;
		String modelDataPath = (String) cx.getVar("modelDataPath");
		String code = webData.getCode();
		// beside the model's data file, which DesignerExp places by namespace and code
		String relativePath = "/" + webData.getNamespace().replace('.', '/') + "/" + code + fileExt;
		// Called only to validate the path; the result is discarded and the string path returned.
		resolveInBase(modelDataPath, relativePath);
		return modelDataPath + relativePath;
	}

	public static void writeAttachmentFile(CmsRequestContext ctx, WebData webData, String fileExt, String content) {
		CmsActionContext cx = (CmsActionContext) ctx;
		String modelDataPath = (String) cx.getVar("modelDataPath");
		String relativePath = getRelativePath(cx);
		String code = webData.getCode();
		// The relative path must contain ".json", since the base name is cut at its first
		// occurrence and then given fileExt.
		if (!relativePath.endsWith(DataProcessor.BLANK_RELATIVE_PATH_FLAG)) {
			String oldFileName = relativePath.substring(relativePath.lastIndexOf("/") + 1, relativePath.length());
			relativePath = relativePath.substring(0, relativePath.indexOf(".json")) + fileExt;
			// A changed code removes the old attachment. Example: relativePath "/site/old.json"
			// with code "new" gives oldFileName "old.json" ≠ "new.json", so "/site/old.html" is
			// deleted.
			if (!(code + ".json").equals(oldFileName)) {
				//  删除原附件文件
				File oldDataFile = resolveInBase(modelDataPath, relativePath);
				DesignerExp.doDeleteFile(oldDataFile);
			}
		}
		// A moved model also loses the attachment at its original data folder and relative path,
		// built the same ".json"-to-extension way.
		if (webData.isMoved()) {
			//      删除原路径下的附件文件
			String originalDataPath = webData.getOriginalDatapath();
			String originalRelativePath = webData.getOriginalRelativePath();
			originalRelativePath = originalRelativePath.substring(0, originalRelativePath.indexOf(".json")) + fileExt;
			File oldAttachmentFile = resolveInBase(originalDataPath, originalRelativePath);
			DesignerExp.doDeleteFile(oldAttachmentFile);
		}
		// The new path is computed only after the deletions, from the current namespace and code.
		String newDataPath = getAttachmentFilePath(ctx, webData, fileExt);
		try {
			//  将附件文件写入到新路径
			if (content != null && !content.equals("")) {
				FileUtils.write(new File(newDataPath), content, "UTF-8");
			}
		} catch (IOException e) {
			Misc.throwRuntime(e);
		}

	}

	/**
	 * Returns null when no regular file exists at the attachment path.
	 */
	public static String readAttachmentFile(CmsRequestContext ctx, WebData webData, String fileExt) {
		String newDataPath = getAttachmentFilePath(ctx, webData, fileExt);
		File attachmentFile = new File(newDataPath);
		String content = null;
		if (attachmentFile.isFile() && attachmentFile.exists()) {
			try {
				content = FileUtils.readFileToString(attachmentFile, "UTF-8");
			} catch (IOException e) {
				Misc.throwRuntime(e);
			}
		}
		return content;
	}

	/**
	 * Derives the attachment from the request's ".json" relative path and deletes it only if it is
	 * an existing regular file, so a missing attachment is not an error.
	 */
	public static void deleteAttachmentFile(CmsRequestContext ctx, String fileExt) {
		CmsActionContext cx = (CmsActionContext) ctx;
		String modelDataPath = (String) cx.getVar("modelDataPath");
		String relativePath = getRelativePath(cx);
		relativePath = relativePath.substring(0, relativePath.indexOf(".json")) + fileExt;
		File attachmentFile = resolveInBase(modelDataPath, relativePath);
		if (attachmentFile.isFile() && attachmentFile.exists()) {
			DesignerExp.doDeleteFile(attachmentFile);
		}
	}
}
