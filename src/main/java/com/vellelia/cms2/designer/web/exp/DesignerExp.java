/*
 * Handles the designer's web requests for model data files kept under configured data directories:
 * a searchable tree listing, loading one model as JSON, save, delete and custom actions, image
 * upload and viewing, reference lookup, and helper queries for template slices and block
 * parameters. Each public action is a static method reached through a Spring expression string
 * from _buildActionExp; it reads request values from the thread's CmsActionContext and writes a
 * viewer name plus data back into it. Every file operation depends on the static dataPaths list,
 * which setDataPaths fills on an instance before any action can find files. Model-specific
 * behavior is handed to a DataProcessor from DataProcessorFactory, built either from the model
 * folder name or from a model object.
 */
package com.vellelia.cms2.designer.web.exp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelia.cms2.basetools.str.StringHelper;
import com.vellelia.cms2.basetools.util.Misc;
import com.vellelia.cms2.core.ctx.CmsActionContext;
import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.utils.HtmlTmplUtil;
import com.vellelia.cms2.designer.data.WebData;
import com.vellelia.cms2.designer.data.WebLoadingData;
import com.vellelia.cms2.designer.intf.DataProcessor;
import com.vellelia.cms2.designer.intf.DataProcessorFactory;
import com.vellelia.cms2.designer.util.DesignerUtil;
import com.vellelia.cms2.designer.util.data.AreaDelivery;
import com.vellelia.cms2.designer.util.data.BootstrapTreeViewBean;
import com.vellelia.cms2.designer.util.data.ReferencedInfo;
import com.vellelia.cms2.designer.web.proc.HtmlTmplDataProcessor;
import com.vellelia.cms2.designer.web.proc.PageDataProcessor;
import com.vellelia.cms2.impl.buildin.modelio.ModelIOConst;
import com.vellelia.cms2.impl.buildin.modelio.reader.base.DataPathConfigurable;
import com.vellelia.cms2.impl.buildin.modelio.util.DataFileBean;
import com.vellelia.cms2.impl.buildin.modelio.util.ModelIOUtil;
import com.vellelia.cms2.impl.buildin.modelio.vo.BlockVO;
import com.vellelia.cms2.model.HtmlTmpl;
import com.vellelia.cms2.model.base.BaseModel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * An instance exists only to receive the data path configuration through the inherited setter; all
 * request handling is static and shares the list it publishes.
 */
public class DesignerExp extends DataPathConfigurable {
	public static final String VAR_MODEL_FOLDER = "model";
	public static final String VAR_ACTION = "action";
	private static final String VAR_SEARCH = "search";
	private static final String VAR_RELOAD = "reload";

	public static final String VAR_RELATIVE_PATH = "relativePath";
	public static final String VAR_MODEL_DATA_PATH = "modelDataPath";

	private static final String VAR_DATA_JSON = "dataJson";
	/**
	 * Each constant is an expression string such as
	 * "#!spring:T(com.vellelia.cms2.designer.web.exp.DesignerExp).list()", naming the static
	 * action to invoke.
	 */
	public static final String EXP_LIST = _buildActionExp("list"), EXP_LOAD = _buildActionExp("load");
	public static final String EXP_ACTION = _buildActionExp("action");
	public static final String EXP_UPLOAD = _buildActionExp("upload");
	public static final String EXP_VIEW_UPLOAD = _buildActionExp("viewUpload");
	public static final String EXP_FIND_REF = _buildActionExp("findRef");
	public static final String EXP_BLOCKCHANGE_ACTION = _buildActionExp("blockChange");
	public static final String EXP_TMPLTEXTCHANGE_ACTION = _buildActionExp("tmplTextChange");

	private static final String _buildActionExp(String methodName) {
		return "#!spring:T(" + DesignerExp.class.getName() + ")." + methodName + "()";
	}

	/**
	 * Shared by every request and every instance; it stays null until setDataPaths has run, so the
	 * actions need configuration to have happened first.
	 */
	private static List<File> dataPaths;

	@Override
	public void setDataPaths(String[] paths) throws IOException, URISyntaxException {
		super.setDataPaths(paths);
		// Assigns a reference, not a copy: the static field points at the same list the superclass
		// just filled, and a later call replaces it for all requests.
		dataPaths = dataPathList;
	}

	private static CmsRequestContext getCtx() {
		return CmsRequestContext.getThreadInstance();
	}

	public static void list() throws Throwable {
		CmsActionContext ctx = (CmsActionContext) getCtx();

		String modelFolder = (String) ctx.getVar(VAR_MODEL_FOLDER);
		String search = (String) ctx.getVar(VAR_SEARCH);
		// Only the exact string "true" forces a reload; any other value, including a Boolean
		// object, leaves the processor cache alone.
		boolean forceReload = "true".equals(ctx.getVar(VAR_RELOAD));

		if (forceReload) {
			DataProcessor proc = DataProcessorFactory.build(modelFolder, dataPaths);
			proc.resetCache(ctx);
		}

		List<DataFileBean> files = ModelIOUtil.readAllDataFiles(modelFolder, dataPaths);
		// A duplicate aborts the whole listing with an exception, so no partial tree is returned.
		checkModelDuplication(files);

		BootstrapTreeViewBean root = new BootstrapTreeViewBean(null);

		int size = dataPaths.size();
		for (int i = 0; i < size; i++) {

			File f = dataPaths.get(i);
			// For data path /srv/data and model folder "page" this is /srv/data/page,
			// canonicalized so it matches the ids looked up later.
			File modelPath = new File(f.getCanonicalPath() + "/" + modelFolder);
			String mDataPath = modelPath.getCanonicalPath();
			String dataPathDirName = getDataFolderName(modelPath);

			// The node id is the canonical model folder path; file entries find their parent
			// through findNodeById with the same canonical form, so both sides must keep using
			// getCanonicalPath.
			BootstrapTreeViewBean dataPathNode = new BootstrapTreeViewBean(mDataPath);
			dataPathNode.setValue(mDataPath);
			dataPathNode.setModelDataPath(mDataPath);
			dataPathNode.setRelativePath("");
			// Zero-padding keeps the text-based sort in data path order: with 12 paths the indices
			// become "00".."09", "10", "11", so "10" sorts after "09" instead of after "1". With
			// nine or fewer paths plain digits already sort correctly.
			String idx = size > 9 ? (i > 9 ? "" + i : "0" + i) : "" + i;
			// The first data path is labeled as the main configuration and the rest as additional
			// ones numbered by idx.
			if (i == 0)
				dataPathNode.setText("<div _idx=\"" + idx + "\" class=\"cms-designer-treenode cms-designer-treenode-datapath\">主配置<br/><span>" + dataPathDirName + "</span></div>");
			else
				dataPathNode.setText("<div _idx=\"" + idx + "\" class=\"cms-designer-treenode cms-designer-treenode-datapath\">附加配置 " + idx + "<br/><span>" + dataPathDirName + "</span></div>");
			dataPathNode.setType("path");
			dataPathNode.setSelectable(true);

			root.putNode(dataPathNode);
		}

		for (DataFileBean fd : files) {
			// Files that fail the search get no node, so namespaces and paths appear only through
			// matching files.
			boolean found = matchSearch(fd, search);
			if (!found)
				continue;

			String mDataPath = fd.getModelDataPath().getCanonicalPath();
			BootstrapTreeViewBean dataPathNode = root.findNodeById(mDataPath);
			
			String namespace = fd.getNamespace();
			BootstrapTreeViewBean nsNode = new BootstrapTreeViewBean(namespace);
			nsNode.setValue(namespace);
			nsNode.setModelDataPath(mDataPath);
			// A namespace "a.b" maps to relative path "a/b", the folder under the model path that
			// holds its files.
			nsNode.setRelativePath(namespace.replace('.', '/'));
			String nsTmp = StringUtils.isBlank(namespace) ? "<i>(default)</i>" : namespace;
			nsNode.setText("<div class=\"cms-designer-treenode cms-designer-treenode-namespace\">" + nsTmp + "</div>");
			nsNode.setType("namespace");
			// Files are attached to whatever node putNode returns, which is why nsNode is
			// reassigned here rather than keeping the one just built.
			nsNode = dataPathNode.putNode(nsNode);
			nsNode.setSelectable(true);

			// The uppercased full code is the id, matching the case-insensitive identity that
			// checkModelDuplication enforces.
			BootstrapTreeViewBean fileNode = new BootstrapTreeViewBean(fd.getFullCode().toUpperCase());
			fileNode.setRelativePath(fd.getFilePath());
			fileNode.setModelDataPath(mDataPath);
			BaseModel modelData = fd.getModel();
			// The processor may adjust code, name and the active flag before they become the
			// node's value and label.
			WebData webData = doAfterList(ctx, fd, modelData);
			String code = webData.getCode();
			String name = webData.getName();
			fileNode.setValue(code);
			fileNode.setText("<div class=\"cms-designer-treenode cms-designer-treenode-model\">" + code + "<br/><span>" + name + "</span></div>");
			fileNode.setType("model");

			if (webData.isActived()) {
				// This exact tag string is counted again below, so both places must use the same
				// literal.
				fileNode.getTags().add("<i class='fa fa-star'/>");
			}
			// File nodes are leaves; sortNodes skips a null child list, so recursion stops here.
			fileNode.setNodes(null);

			nsNode.putNode(fileNode);
		}

		// Sorting compares the HTML label text, so data path nodes order by the _idx attribute at
		// the start of their markup and namespaces and files by their label.
		sortNodes(root);

		// 给每个namespace设置 active tag
		for (BootstrapTreeViewBean cfgNode : root.getNodes()) {
			for (BootstrapTreeViewBean nsNode : cfgNode.getNodes()) {
				// Counts starred files directly under the namespace and, when any exist, tags the
				// namespace with that count.
				int count = 0;
				for (BootstrapTreeViewBean fileNode : nsNode.getNodes()) {
					if (fileNode.getTags().contains("<i class='fa fa-star'/>"))
						count++;
				}
				if (count > 0) {
					nsNode.getTags().add(BootstrapTreeViewBean.TAG_A_CHILD_ACTIVED(count));
				}
			}
		}

		
		List<BootstrapTreeViewBean> nodes = root.getNodes();

		// The JSON viewer serializes the data path nodes; the synthetic root itself is not sent.
		ctx.setViewer("json");
		ctx.setData(nodes);
	}

	/**
	 * 排查是否文件名有重复的，程序会忽略文件名大小写，然而文件系统不一定如此
	 * 
	 * @param files
	 * @throws IOException
	 */
	private static void checkModelDuplication(List<DataFileBean> files) throws IOException {
		// The key is the uppercased full code joined with the model data path, so "Home" and
		// "HOME" in the same data path clash while the same code in two data paths is allowed. The
		// first file seen is kept and the second raises an error naming both full paths.
		Map<String, DataFileBean> fullCodeBeansMap = new HashMap<String, DataFileBean>();
		for (DataFileBean dataFilebean : files) {
			String beanCode = dataFilebean.getFullCode().toUpperCase();
			String beanDataPath = dataFilebean.getModelDataPath().getPath();
			if (!fullCodeBeansMap.containsKey(beanCode + beanDataPath)) {
				fullCodeBeansMap.put(beanCode + beanDataPath, dataFilebean);
				continue;
			}

			String fullPath = StringHelper.smartJoin(File.separator, dataFilebean.getModelDataPath().getCanonicalPath(), dataFilebean.getFilePath());
			DataFileBean dupliBean = fullCodeBeansMap.get(beanCode + beanDataPath);
			String dupliFullPath = StringHelper.smartJoin(File.separator, dupliBean.getModelDataPath().getCanonicalPath(), dupliBean.getFilePath());
			throw new RuntimeException("文件名重复：[" + fullPath + "] vs [" + dupliFullPath + "]");
		}
	}

	/**
	 * Builds a short label from up to three parent folders of the model folder, leaving out the
	 * model folder's own name. For /srv/app/data/cfg/page the parents are cfg, data and app; the
	 * walk ends on /srv, which is not null, so the result is ".../app/data/cfg". For /a/page the
	 * walk reaches the root, whose name is empty, then null, giving "/a" with no "..." prefix.
	 */
	private static String getDataFolderName(File modelPath) {
		List<String> paths = new ArrayList<String>();
		final int UP_LEVEL = 3; // 向上几个目录 (带 "...")
		File thisLevel = modelPath;
		for (int i = 0; i < UP_LEVEL; i++) {
			thisLevel = thisLevel.getParentFile();
			if (null == thisLevel)
				break;
			paths.add(0, thisLevel.getName());
		}
		if (null != thisLevel)
			paths.add(0, "...");
		return StringUtils.join(paths, "/");
	}

	private static void sortNodes(BootstrapTreeViewBean node) {
		// Null nodes or null labels compare as empty strings; otherwise plain String.compareTo,
		// which is case-sensitive.
		Comparator<BootstrapTreeViewBean> cp = new Comparator<BootstrapTreeViewBean>() {

			@Override
			public int compare(BootstrapTreeViewBean o1, BootstrapTreeViewBean o2) {
				String s1 = "";
				String s2 = "";
				if (null != o1 && null != o1.getText()) {
					s1 = o1.getText();
				}

				if (null != o2 && null != o2.getText()) {
					s2 = o2.getText();
				}

				return s1.compareTo(s2);
			}
		};

		List<BootstrapTreeViewBean> children = node.getNodes();
		if (null != children) {
			// Sorts the list returned by getNodes in place, then recurses into each child.
			Collections.sort(children, cp);
			for (BootstrapTreeViewBean child : children) {
				sortNodes(child);
			}
		}
	}

	/**
	 * A blank search matches every file. Otherwise the candidates are the file name, file path,
	 * namespace and the text of each model property whose backing field holds a String or a
	 * Number; the file matches if any candidate matches.
	 */
	private static boolean matchSearch(DataFileBean fd, String search) throws ReflectiveOperationException {
		if (StringUtils.isBlank(search))
			return true;

		List<String> toSearches = new ArrayList<String>();
		toSearches.add(fd.getFileName());
		toSearches.add(fd.getFilePath());
		toSearches.add(fd.getNamespace());

		// Model里的所有String
		BaseModel model = fd.getModel();
		// BeanUtils.describe gives each readable property as a string, including "class";
		// properties with no field of the same name, such as "class", are dropped by the null
		// check below.
		Map<String, String> descr = BeanUtils.describe(model);

		for (Map.Entry<String, String> en : descr.entrySet()) {
			String key = en.getKey();
			String value = en.getValue();
			if (null == value)
				continue;

			// Searches superclasses too and forces access to private fields, so the value's real
			// type can be tested even though describe already gave its text.
			Field fld = FieldUtils.getField(model.getClass(), key, true);
			if (null == fld)
				continue;

			Object objVal = FieldUtils.readField(fld, model, true);
			if (objVal instanceof String || objVal instanceof Number)
				toSearches.add(value);
		}

		for (String tmp : toSearches) {
			if (null != tmp && matchSearch(tmp, search))
				return true;
		}

		return false;
	}

	/**
	 * 在 text 里搜索 searchKey，支持通配符 *
	 * 
	 * @param text
	 * @param searchKey
	 * @return
	 */
	private static boolean matchSearch(String text, String searchKey) {

		// A null or whitespace-only key matches everything; a null text with a real key never
		// matches.
		if (null == searchKey || (null != searchKey && searchKey.trim().length() == 0))
			return true;
		if (null == text)
			return false;

		searchKey = searchKey.toUpperCase();
		text = text.toUpperCase();

		// String 按内容包含比较
		if (text.indexOf(searchKey) >= 0)
			return true;

		// 处理文件名的通配符
		if (FilenameUtils.wildcardMatch(text, searchKey, IOCase.INSENSITIVE))
			return true;

		return false;
	}

	public static void load() throws Throwable {
		CmsActionContext ctx = (CmsActionContext) getCtx();

		String modelFolder = (String) ctx.getVar(VAR_MODEL_FOLDER);
		String modelDataPath = (String) ctx.getVar(VAR_MODEL_DATA_PATH);
		String relativePath = (String) ctx.getVar(VAR_RELATIVE_PATH);

		doLoad(ctx, modelDataPath, relativePath);

	}

	/**
	 * The joined path must lie inside one of the data directories or checkInDataPaths throws
	 * before anything is read.
	 */
	private static void doLoad(CmsActionContext ctx, String modelDataPath, String relativePath) throws IOException {
		String dataFile = joinPath(modelDataPath, relativePath);

		DataFileBean fb = new DataFileBean();
		fb.init(new File(modelDataPath), checkInDataPaths(new File(dataFile)));
		BaseModel model = fb.getModel();

		WebLoadingData result = doAfterLoad(ctx, fb, model);
		// Serialized with the browser feature set and sent through the text viewer, so the JSON
		// string reaches the client unchanged.
		String json = JSON.toJSONString(result, ModelIOConst.SERIALIZER_FEATURES_BROWSER);

		// 直接返回 json，不经过 jsp 渲染
		ctx.setViewer("text");
		ctx.setData(json);
	}

	/**
	 * 完成一些后续的初始化和必要加工
	 * 
	 * @param fb
	 * @param model
	 * @return
	 * @throws IOException
	 */
	private static WebData doAfterList(CmsActionContext ctx, DataFileBean fb, BaseModel model) throws IOException {
		// The processor is built from the loaded model object, so each model type can post-process
		// its own list entry.
		WebData webData = buildWebData(fb, model);

		DataProcessor proc = DataProcessorFactory.build(model, dataPaths);
		proc.afterList(webData, ctx);

		return webData;
	}

	/**
	 * 完成一些后续的初始化和必要加工
	 * 
	 * @param fb
	 * @param model
	 * @return
	 * @throws IOException
	 */
	private static WebLoadingData doAfterLoad(CmsActionContext ctx, DataFileBean fb, BaseModel model) throws IOException {
		WebData webData = buildWebData(fb, model);
		WebLoadingData loadingData = new WebLoadingData(webData);

		// Same processor selection as listing; afterLoad can add reference data to the loading
		// result.
		DataProcessor proc = DataProcessorFactory.build(model, dataPaths);
		proc.afterLoad(loadingData, ctx);

		return loadingData;
	}

	/**
	 * The original* fields record where the model was read from, which action() later uses to
	 * detect a move and to delete the old file. refProps carry the same path pair the client sends
	 * back to load.
	 */
	private static WebData buildWebData(DataFileBean fb, BaseModel model) throws IOException {
		WebData webData = new WebData(model);

		webData.setNamespace(fb.getNamespace());
		webData.setCode(fb.getCodeFromFileName());
		webData.setOriginalFullCode(fb.getFullCode());
		webData.setOriginalDatapath(fb.getModelDataPath().getCanonicalPath());
		webData.setOriginalRelativePath(fb.getFilePath());
		webData.setMoved(false);

		webData.getRefProps().put("modelDataPath", fb.getModelDataPath().getCanonicalPath());
		webData.getRefProps().put("relativePath", fb.getFilePath());

		return webData;
	}

	/**
	 * Ensures exactly one slash between the parts: "/d/page" and "/a/b.json" give
	 * "/d/page/a/b.json", as does "/d/page/" with "a/b.json".
	 */
	private static String joinPath(String modelDataPath, String relativePath) {
		if (!modelDataPath.endsWith("/"))
			modelDataPath += "/";
		if (relativePath.startsWith("/"))
			relativePath = relativePath.substring(1);

		return modelDataPath + relativePath;
	}

	public static void action() throws Throwable {
		CmsActionContext ctx = (CmsActionContext) getCtx();

		// 获取各种必要的参数，部分检查

		String modelFolder = (String) ctx.getVar(VAR_MODEL_FOLDER);
		// Misc.$assert receives the failure condition first; here an empty parameter is the
		// failure.
		Misc.$assert(isEmpty(modelFolder), "model 参数不能为空");
		String action = (String) ctx.getVar(VAR_ACTION);
		Misc.$assert(isEmpty(action), "action 参数不能为空");

		String modelDataPath = (String) ctx.getVar(VAR_MODEL_DATA_PATH);
		Misc.$assert(isEmpty(modelDataPath), "modelDataPath 参数不能为空");

		// new操作下此值可能为null
		String relativePath = (String) ctx.getVar(VAR_RELATIVE_PATH);
		if ("new".equals(action)) {
			// 当做是新模型创建，返回WebLoadingData——WebData、参考数据、必要附加值

			DataProcessor proc = DataProcessorFactory.build(modelFolder, dataPaths);
			BaseModel modelData = proc.newModel(ctx);

			WebData webData = new WebData(modelData);
			// A blank relative path becomes "*", stored in refProps and as the namespace; a file
			// name ending in "*" is what marks an unsaved model on a later save.
			if (null == relativePath)
				relativePath = "";
			else
				relativePath = relativePath.trim();
			if (relativePath.length() == 0)
				relativePath = "*";

			String namespace = relativePath.replace('/', '.');
			webData.setNamespace(namespace);

			webData.getRefProps().put("modelDataPath", modelDataPath);
			webData.getRefProps().put("relativePath", relativePath);

			WebLoadingData loadingData = new WebLoadingData(webData);

			// 获取 WebLoadingData 的其它必须属性
			proc.afterNewModel(loadingData, ctx);

			String json = JSON.toJSONString(loadingData, ModelIOConst.SERIALIZER_FEATURES_BROWSER);

			ctx.setViewer("text");
			ctx.setData(json);

			// The cache is reset after creating the new model and its response.
			proc.resetCache(ctx);
			return;
		}

		Misc.$assert(isEmpty(relativePath), "relativePath 参数不能为空");

		String dataJson = (String) ctx.getVar(VAR_DATA_JSON);
		// The client posts the whole WebData, model included, as JSON in dataJson.
		WebData webData = JSON.parseObject(dataJson, WebData.class);
		BaseModel modelData = webData.getModel();

		DataProcessor proc = DataProcessorFactory.build(modelData, dataPaths);

		if ("new".equals(action) || "save".equals(action) || "delete".equals(action)) { // 保存
																						// 或
																						// 删除
			File oldDataFile = new File(joinPath(modelDataPath, relativePath));
			String namespace = webData.getNamespace();
			String code = webData.getCode();
			// The target path comes from the posted namespace and code: namespace "a.b" and code
			// "home" give "a/b/home.json"; an empty namespace gives "/home.json", which joinPath
			// reduces to modelDataPath/home.json.
			relativePath = namespace.replace('.', '/') + "/" + code + "." + "json";
			File newDataFile = checkInDataPaths(new File(joinPath(modelDataPath, relativePath)));

			// The raw JSON is parsed again only to read the curOperation key straight from the
			// posted data.
			JSONObject jsonObject = JSONObject.parseObject(dataJson);

			boolean isNewFile = oldDataFile.getName().endsWith("*");
			// A new file, or a request carrying curOperation, must not clash with any name in the
			// target folder; an existing file may keep its own current name, so saving in place or
			// changing only its case is accepted.
			if (isNewFile || (null != jsonObject.getString("curOperation"))) {
				checkFileDuplication(newDataFile, null); // 防重复代码
			} else {
				checkFileDuplication(newDataFile, oldDataFile); // 防重复代码
			}

			// "pre-action" 例如 beforeSave()、beforeDelete()
			boolean continueAction = doPreAction(proc, webData, action, ctx);

			if (continueAction) {
				// 通常的 Save，一般业务数据项
				if (!"delete".equalsIgnoreCase(action)) {

					String dataText = JSON.toJSONString(webData.getModel(), ModelIOConst.SERIALIZER_FEATURES_STANDARD); // 这里存的是Model几个字段，没WebData类一些辅助字段
					FileUtils.write(newDataFile, dataText, "UTF-8");

					if (!isNewFile) {
						// A different canonical target or the moved flag means the model was
						// renamed or relocated, so references and the old file are handled before
						// the post-action.
						if (!oldDataFile.getCanonicalPath().equals(newDataFile.getCanonicalPath()) || webData.isMoved()) {
							// 可能发生了模型Move操作，则需要查找
							// referenced
							// modelData，更新它们的 refed 内容
							String oldFullCode = webData.getOriginalFullCode();
							String newFullCode = webData.getFullCode();

							// Referencing models are rewritten only when the full code really
							// changed; a move that keeps the code leaves them untouched.
							if (!newFullCode.equals(oldFullCode)) {
								List<DataFileBean> referencedList = proc.findReferenced(oldFullCode, ctx);
								for (DataFileBean bean : referencedList) {

									// Each referencing model is updated in memory and then written
									// back to its own file; a path that is not an existing regular
									// file reaches $assert with true.
									proc.updateReference(bean.getModel(), oldFullCode, newFullCode, ctx);

									// 修改引用后需要重新保存
									String fullPath = StringHelper.smartJoin(File.separator, bean.getModelDataPath().getCanonicalPath(), bean.getFilePath());
									File dataFile = new File(fullPath);
									if (dataFile.exists() && dataFile.isFile()) {
										dataText = JSON.toJSONString(bean.getModel(), ModelIOConst.SERIALIZER_FEATURES_STANDARD); // 这里存的是Model几个字段，没WebData类一些辅助字段
										FileUtils.write(dataFile, dataText, "UTF-8");
									} else {
										Misc.$assert(true, "路径 '" + fullPath + "' 不是有效的数据文件");
									}
								}
							}

							// 保存操作发生了数据项搬移
							oldDataFile = checkInDataPaths(new File(webData.getOriginalDatapath(), webData.getOriginalRelativePath()));
							doDeleteFile(oldDataFile);
						}
					}
					// a post-action
					doPostAction(proc, webData, action, ctx);

					// 直接加载这个模型数据
					doLoad(ctx, modelDataPath, relativePath);
				} else {
					// 删除模型数据
					if (!oldDataFile.equals(newDataFile)) {
						throw new RuntimeException("待删除的数据文件 '" + newDataFile + "' 与实际定义 '" + oldDataFile + "' 不符");
					}

					doDeleteFile(newDataFile);

					ctx.setViewer("text");
					ctx.setData("OK");
				}
			}

			if ("save".equals(action) || "delete".equals(action)) {
				proc.resetCache(ctx);
			}
		} else {
			// 其它操作
			WebLoadingData actionRes = proc.doAction(action, webData, ctx);

			String json = JSON.toJSONString(actionRes, ModelIOConst.SERIALIZER_FEATURES_BROWSER);

			// 直接返回 json，不经过 jsp 渲染
			ctx.setViewer("text");
			ctx.setData(json);
		}

	}

	/**
	 * 检查 newDataFile 所在目录下是否已经存在文件名相等（忽略大小写）的其它文件
	 * 
	 * @param newDataFile
	 * @param oldDataFile
	 * @throws IOException
	 */
	private static void checkFileDuplication(File newDataFile, File oldDataFile) throws IOException {
		// Only names in the target's parent folder are compared; if that folder does not exist yet
		// there is nothing to clash with and the check passes.
		String newFileName = newDataFile.getName(), oldFileName = null != oldDataFile ? oldDataFile.getName() : null;
		File fileDir = newDataFile.getParentFile();

		if (fileDir.isDirectory()) {
			File[] files = fileDir.listFiles();
			for (File file : files) {
				String name = file.getName();

				if (name.equalsIgnoreCase(newFileName) && !name.equals(oldFileName)) {
					throw new RuntimeException("文件名重复：[" + file + "] vs [" + newDataFile + "]");
				}
			}
		}
	}

	public static void doDeleteFile(File file) {
		// deleteQuietly does not throw on failure; the parent folder is removed afterward only if
		// now empty, and only that one level.
		FileUtils.deleteQuietly(file);
		File parentPath = new File(file.getParent());
		if (parentPath.isDirectory() && parentPath.listFiles().length == 0)
			parentPath.delete();
	}

	/**
	 * "pre-action" 例如 beforeSave()、beforeDelete() 等 true for continue; false for cancel
	 * action
	 * 
	 * @param proc
	 * @param webData
	 * @param action
	 * @param ctx
	 * @return
	 */
	private static boolean doPreAction(DataProcessor proc, WebData webData, String action, CmsActionContext ctx) {
		// Matching ignores case, though action() only routes lowercase "save" and "delete" here.
		if ("save".equalsIgnoreCase(action)) {
			return proc.beforeSave(webData, ctx);
		} else if ("delete".equalsIgnoreCase(action)) {
			return proc.beforeDelete(webData, ctx);
		} else {
			Misc.$assert(true, "不支持的 pre-action：" + action);
			return false;
		}
	}

	/**
	 * "postaction" 例如 afterSave()
	 * 
	 * @param proc
	 * @param webData
	 * @param action
	 * @param ctx
	 */
	private static void doPostAction(DataProcessor proc, WebData webData, String action, CmsActionContext ctx) {
		if ("save".equalsIgnoreCase(action)) {
			proc.afterSave(webData, ctx);
		} else {
			Misc.$assert(true, "不支持的 post-action：" + action);
		}
	}

	/**
	 * True for null or whitespace-only strings.
	 */
	private static boolean isEmpty(String s) {
		if (null == s || (null != s && s.trim().length() == 0))
			return true;
		return false;
	}

	public static void upload() throws Throwable {
		CmsActionContext ctx = (CmsActionContext) getCtx();
		HttpServletRequest req = ctx.getRequest();

		// The multipart request is resolved here rather than by the framework, so the finally
		// block must clean it up.
		MultipartResolver resolver = new CommonsMultipartResolver(req.getSession().getServletContext());
		MultipartHttpServletRequest multipartRequest = resolver.resolveMultipart(req);
		try {

			// Only the first file field is taken as the upload; its original name becomes part of
			// the stored file name.
			String fileFieldName = multipartRequest.getFileNames().next();
			MultipartFile documentFile = multipartRequest.getFile(fileFieldName);
			String docFileName = documentFile.getOriginalFilename();
			String pageCode = multipartRequest.getParameter("pageCode");
			String dataPath = multipartRequest.getParameter("dataPath");

			String rootPath = null;
			for (File file : dataPaths) {
				// The dataPath parameter selects a root by plain string prefix against each
				// configured path in list order; the first match wins.
				if (dataPath.startsWith(file.getPath())) {
					rootPath = file.getPath();
					break;
				}
			}

			if (null == rootPath) {
				throw new RuntimeException("dataPath参数非法: " + dataPath);
			}

			String relativePath = "upload" + File.separator + pageCode;
			String uploadFilePath = rootPath + "/" + relativePath;

			File uploadDir = new File(uploadFilePath);
			// pageCode forms the folder upload/<pageCode> and must resolve inside the root's
			// upload folder, so values containing ".." that climb out are rejected.
			if (!isInsideFolder(new File(rootPath, "upload"), uploadDir)) {
				throw new RuntimeException("pageCode参数非法: " + pageCode);
			}

			// Prefixing a timestamp of the form yyyyMMddHHmmss.SSS and a hyphen keeps repeated
			// uploads of the same name from overwriting each other.
			String timeStamp = DateFormatUtils.format(new Date(), "yyyyMMddHHmmss.SSS");
			String fileName = timeStamp + "-" + docFileName;

			File uploadFile = new File((uploadFilePath + File.separator + fileName).replace(File.separator, "/"));
			// The original file name is checked too, since it could carry separators or ".."
			// segments out of the upload folder.
			if (!isInsideFolder(uploadDir, uploadFile)) {
				throw new RuntimeException("文件名非法: " + docFileName);
			}

			if (!uploadDir.exists())
				uploadDir.mkdirs();

			documentFile.transferTo(uploadFile);

			// The returned URL is relative and points at the viewUpload route, with separators
			// turned into "/" for the browser.
			String resultData = "../a/cms/view-upload/" + relativePath + File.separator + fileName;
			resultData = resultData.replace(File.separator, "/");

			ctx.setCharset("UTF-8");

			MultipartFile thumbnailImageFile = multipartRequest.getFile("file");

			// A part named "file" selects a plain-text reply holding only the URL; otherwise the
			// reply is JSON with success and data keys.
			if (thumbnailImageFile != null) {
				ctx.setContentType("text/plain");
				ctx.setData(resultData);
				ctx.setViewer("text");
			} else {
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("success", true);
				result.put("data", resultData);
			
				ctx.setContentType("application/json");
				ctx.setData(result);
				ctx.setViewer("json");
			}
		} finally {
			resolver.cleanupMultipart(multipartRequest);
		}
	}

	public static void viewUpload() throws Throwable {
		CmsActionContext ctx = (CmsActionContext) getCtx();
		
		// The path segments after the action route are rejoined with "/" into a path relative to a
		// data directory.
		String[] paths = ctx.getRestArgs();
		String filePath = StringUtils.join(paths, "/");
		
		File uploadFile = null;
		// Each data directory is tried in order; a candidate outside its directory fails at once,
		// and the first existing file wins. If none exists, uploadFile holds the last candidate
		// for the error message.
		for (File dataPath : dataPaths) {
			uploadFile = new File(dataPath, filePath);
			if (!isInsideFolder(dataPath, uploadFile)) {
				throw new RuntimeException("文件路径非法: " + filePath);
			}
			
			if (uploadFile.exists()) {
				break;
			}
		}
		
		if (uploadFile.exists()) {
			String fileExt = "";
			if (filePath.contains(".")) {
				// 提取文件扩展名
				fileExt = filePath.substring(filePath.lastIndexOf(".") + 1);
			}
			fileExt = fileExt.toLowerCase();
			
			// Only png, jpg, jpeg and gif are served, compared in lowercase; "x.PNG" gives
			// extension "png" and content type image/png.
			if (!(fileExt.equals("png") || fileExt.equals("jpg") || fileExt.equals("jpeg") || fileExt.equals("gif"))) {
				throw new RuntimeException("不支持的文件类型 '" + fileExt + "', 只支持 png/jpg/gif 文件");
			}
				
			ctx.setCharset("UTF-8");
			ctx.setContentType("image/" + fileExt);
			
			byte[] data = FileUtils.readFileToByteArray(uploadFile);
			ctx.setData(data);
			// The viewer name carries the extension and file name for the binary response.
			ctx.setViewer(fileExt + ":" + uploadFile.getName());
		} else {
			throw new RuntimeException("文件不存在: " + uploadFile);
		}
	}

	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Canonical paths resolve ".." and symbolic links; adding the separator keeps /data2/x
		// from counting as inside /data.
		return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
	}

	/**
	 * file 须在某个数据目录之内，否则抛出异常
	 */
	public static File checkInDataPaths(File file) throws IOException {
		for (File dataPath : dataPaths) {
			if (isInsideFolder(dataPath, file))
				return file;
		}
		throw new IllegalArgumentException("文件路径 '" + file + "' 超出数据目录范围");
	}

	public static void findRef() {
		CmsActionContext ctx = (CmsActionContext) getCtx();
		HttpServletRequest req = ctx.getRequest();
		String fullCode = req.getParameter("fullCode");
		String modelFolder = (String) ctx.getVar(VAR_MODEL_FOLDER);

		DataProcessor proc = DataProcessorFactory.build(modelFolder, dataPaths);
		// Finds the models that reference the given full code and wraps each as a ReferencedInfo,
		// returned under the "referenced" key.
		List<DataFileBean> refedList = proc.findReferenced(fullCode, ctx);
		List<ReferencedInfo> refedInfo = new ArrayList<ReferencedInfo>();

		for (DataFileBean refed : refedList) {
			ReferencedInfo ri = new ReferencedInfo(refed);

			refedInfo.add(ri);
		}

		ctx.setData("referenced", refedInfo);
		ctx.setCharset("UTF-8");
		ctx.setViewer("json");
	}

	public static void tmplTextChange() throws IOException {
		CmsActionContext ctx = (CmsActionContext) getCtx();
		HttpServletRequest req = ctx.getRequest();
		String slicesJson = req.getParameter("slices");

		// The client's current slices are parsed from JSON and compared with slices freshly parsed
		// from the edited HTML.
		List<HtmlTmpl.Slice> oldSlices = JSON.parseArray(slicesJson, HtmlTmpl.Slice.class);

		String htmlText = req.getParameter("htmlText");

		List<HtmlTmpl.Slice> newSlices = HtmlTmplUtil.analyzeHtml(htmlText);
		newSlices = DesignerUtil.filterSliceBeginWithArea(newSlices);
		// The old and new slice lists go to HtmlTmplDataProcessor.copySliceNames before the new
		// list is returned.
		HtmlTmplDataProcessor.copySliceNames(oldSlices, newSlices);

		ctx.setCharset("UTF-8");
		ctx.setData(newSlices);
		ctx.setViewer("json");
	}

	public static void blockChange() throws IOException {
		CmsActionContext ctx = (CmsActionContext) getCtx();

		HttpServletRequest req = ctx.getRequest();
		String blockCode = req.getParameter("blockCode");

		if (StringUtils.isNotBlank(blockCode)) {
			List<AreaDelivery.DeliveryWithParams.AreaParam> areaParams = new ArrayList<AreaDelivery.DeliveryWithParams.AreaParam>();

			// The block is found by its code across all data paths, and its model is cast to
			// BlockVO, so the code must name a block model.
			DataFileBean modelData = PageDataProcessor.getBlockModelDataByCode(blockCode, dataPaths);

			BlockVO blockVO = (BlockVO) modelData.getModel();

			if (null != blockVO.getParams() && blockVO.getParams().size() > 0) {
				List<BlockVO.BlockParam> blockParams = blockVO.getParams();
				// Each block parameter's key, caption and type are copied into an area parameter;
				// a block with no parameters yields an empty list.
				for (BlockVO.BlockParam blockParam : blockParams) {
					AreaDelivery.DeliveryWithParams.AreaParam parameter = new AreaDelivery.DeliveryWithParams.AreaParam();
					parameter.setKey(blockParam.getKey());
					parameter.setCaption(blockParam.getCaption());
					parameter.setType(blockParam.getType());
					areaParams.add(parameter);
				}
			}

			ctx.setCharset("UTF-8");
			ctx.setData("modelData", modelData);
			ctx.setData("areaParameters", areaParams);
			ctx.setViewer("json");
		} else {
			throw new RuntimeException("错误：参数 blockCode 为空");
		}
	}

}
