/*
 * Backs the designer's page editor by translating between the stored page model and an editable
 * tree of area → group → delivery entries. The tree is kept in the request's ref props under
 * "areaDeliveries", and page attributes are kept there as PageAttr rows under "pageAttrs". On
 * load, afterLoad normalizes codes, builds the tree from the page's flat delivery lists and aligns
 * it to the template's area slices. On save, beforeSave validates the tree and flattens it back
 * through areaDeliveries2PageModel. The template-change action rebinds deliveries to the new
 * template's areas and parks the rest in a single unbinded entry; every data-file lookup depends
 * on the dataPaths set by init.
 */
package com.vellelia.cms2.designer.web.proc;

import com.vellelia.cms2.basetools.util.Misc;
import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.utils.HtmlTmplUtil;
import com.vellelia.cms2.designer.data.WebData;
import com.vellelia.cms2.designer.data.WebLoadingData;
import com.vellelia.cms2.designer.intf.DataProcessor;
import com.vellelia.cms2.designer.util.DesignerUtil;
import com.vellelia.cms2.designer.util.data.AreaDelivery;
import com.vellelia.cms2.designer.util.data.AreaDelivery.AreaGroup;
import com.vellelia.cms2.designer.util.data.AreaDelivery.DeliveryWithParams;
import com.vellelia.cms2.designer.util.data.AreaDelivery.DeliveryWithParams.AreaParam;
import com.vellelia.cms2.designer.util.data.AreaDelivery.DeliveryWithParams.DeliveryParamOption;
import com.vellelia.cms2.impl.buildin.modelio.reader.ModelIOPageReader;
import com.vellelia.cms2.impl.buildin.modelio.util.DataFileBean;
import com.vellelia.cms2.impl.buildin.modelio.util.ModelIOUtil;
import com.vellelia.cms2.impl.buildin.modelio.vo.BlockVO;
import com.vellelia.cms2.impl.buildin.modelio.vo.BlockVO.BlockParam;
import com.vellelia.cms2.impl.buildin.modelio.vo.PageVO;
import com.vellelia.cms2.impl.buildin.modelio.vo.PageVO.DeliveryVO;
import com.vellelia.cms2.impl.buildin.modelio.vo.PageVO.UnbindedDeliveryVO;
import com.vellelia.cms2.model.HtmlTmpl;
import com.vellelia.cms2.model.HtmlTmpl.Slice;
import com.vellelia.cms2.model.Page;
import com.vellelia.cms2.model.Page.DeliveryOption;
import com.vellelia.cms2.model.Page.Group;
import com.vellelia.cms2.model.Schema;
import com.vellelia.cms2.model.base.BaseModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class PageDataProcessor implements DataProcessor {
	/**
	 * Only action name that doAction accepts; any other action throws.
	 */
	private static final String PAGE_TMPL_CHANGE = "pageTmplChange";
	/**
	 * Marker for a switched-off delivery option; areaDeliveries2PageModel only turns a slot into
	 * an option when it equals that option's enum name, so this value reads as unset.
	 */
	private static final String NULL_INPUT_VALUE = "X";

	/**
	 * Data roots handed to every ModelIOUtil and DesignerUtil lookup; null until init runs, so
	 * init must precede any method that reads data files.
	 */
	private List<File> dataPaths;

	@Override
	public void init(List<File> dataPaths) {
		this.dataPaths = dataPaths;
	}

	@Override
	public BaseModel newModel(CmsRequestContext ctx) {
		// New pages start enabled, which afterList then shows as active.
		PageVO pg = new PageVO();
		pg.setEnabled(true);
		return pg;
	}

	@Override
	public void afterNewModel(WebLoadingData newData, CmsRequestContext ctx) {
		// A new page has no deliveries or attributes yet, so empty lists are published under the
		// same keys that afterLoad and beforeSave use, each with its element class name under a
		// matching className_ key.
		prepareAuxData(newData, ctx);
		Map<String, Object> refs = newData.getData().getRefProps();
		List<AreaDelivery> areaDeliverys = new ArrayList<>();

		refs.put("areaDeliveries", areaDeliverys);
		refs.put("className_areaDeliveries", AreaDelivery.class.getName());

		List<PageAttr> pageAttrs = new ArrayList<>();
		refs.put("pageAttrs", pageAttrs);
		refs.put("className_pageAttrs", PageAttr.class.getName());
	}

	@Override
	public void afterList(WebData data, CmsRequestContext ctx) {
		PageVO p = (PageVO) data.getModel();
		// A row in the list is shown as active exactly when the page is enabled.
		data.setActived(p.isEnabled());
	}

	/**
	 * Normalization must precede building the area tree; see normalizeModel.
	 */
	@Override
	public void afterLoad(WebLoadingData loadingData, CmsRequestContext ctx) {
		prepareAuxData(loadingData, ctx);

		Map<String, Object> refs = loadingData.getData().getRefProps();
		PageVO pageModel = (PageVO) loadingData.getData().getModel();

		// Replaces null area and group names with "" and expands template and block codes, which
		// the tree builders below rely on when they compare names.
		pageModel = normalizeModel(pageModel);

		// The tree follows the template's area order and always ends with the unbinded entry; see
		// page2AreaDeliveries.
		List<AreaDelivery> areaDeliveries = page2AreaDeliveries(pageModel);
		refs.put("areaDeliveries", areaDeliveries);
		refs.put("pageAttrs", buildPageAttrs(pageModel));

		refs.put("className_pageDeliveryParams", AreaDelivery.DeliveryWithParams.class.getName());
		refs.put("className_pageAttrs", PageAttr.class.getName());
	}

	@Override
	public boolean beforeSave(WebData data, CmsRequestContext ctx) {
		Map<String, Object> refs = data.getRefProps();
		PageVO page = (PageVO) data.getModel();
		List<AreaDelivery> areaDeliveries = (List<AreaDelivery>) refs.get("areaDeliveries");
		// Throws one RuntimeException listing every problem, so nothing below runs for an invalid
		// page.
		validatePageData(page, areaDeliveries);
		String title = page.getTitle();
		// Validation has already rejected a blank title, so this only strips surrounding
		// whitespace.
		page.setTitle(null != title ? title.trim() : "");
		// Without a submitted tree the page's stored deliveries and groups are left untouched.
		if (null != areaDeliveries)
			areaDeliveries2PageModel(areaDeliveries, page);

		List<PageAttr> pageAttrs = (List<PageAttr>) refs.get("pageAttrs");
		if (null != pageAttrs) {
			// LinkedHashMap keeps the editor's row order; a repeated key keeps its first position
			// but takes the later value, e.g. rows (a,1),(b,2),(a,3) give {a=3, b=2}.
			Map<String, String> pageAttrsMap = new LinkedHashMap<>();
			for (PageAttr pageAttr : pageAttrs) {
				pageAttrsMap.put(pageAttr.getKey(), pageAttr.getValue());
			}
			page.setAttributes(pageAttrsMap);
		}
		return true;

	}

	@Override
	public void afterSave(WebData data, CmsRequestContext ctx) {
	}

	@Override
	public boolean beforeDelete(WebData data, CmsRequestContext ctx) {
		return true;
	}

	@Override
	public WebLoadingData doAction(String action, WebData data, CmsRequestContext ctx) {
		Map<String, Object> refs = data.getRefProps();
		PageVO pageModel = (PageVO) data.getModel();
		if (PAGE_TMPL_CHANGE.equals(action)) {
			// Tree as last sent by the editor; getNewAreaDeliveries removes entries from this list
			// and adds others to it while rebinding.
			List<AreaDelivery> oldAreaDeliveries = (List<AreaDelivery>) refs.get("areaDeliveries");
			// Uses the template code the page now holds, i.e. the newly chosen one.
			HtmlTmpl tmplModel = getHtmlTmplByCode(pageModel.getTmplCode());

			List<AreaDelivery> areaDeliveries = getNewAreaDeliveries(oldAreaDeliveries, tmplModel);
			refs.put("areaDeliveries", areaDeliveries);
			// Flattens the rebuilt tree right away so the page model and the tree sent back agree.
			areaDeliveries2PageModel(areaDeliveries, pageModel);
			data.setModel(pageModel);

			WebLoadingData loadingData = new WebLoadingData(data);
			// The fresh WebLoadingData has no aux data, so the template and block lists are
			// rebuilt for it.
			prepareAuxData(loadingData, ctx);
			return loadingData;
		}

		throw new RuntimeException("不支持的 action: " + action);
	}

	private void prepareAuxData(WebLoadingData loadingData, CmsRequestContext ctx) {
		// A new map on each call, so aux data never carries over between requests.
		Map<String, Object> aux = new HashMap<>();
		loadingData.setAuxData(aux);

		aux.put("allTmpls", DesignerUtil.getAllModelIOHtmlTmpls(dataPaths, ctx));
		aux.put("allBlocks", DesignerUtil.getAllModelIOBlocks(dataPaths, ctx));
	}

	private HtmlTmpl getHtmlTmplByCode(String tmplCode) {
		// Loads the template's data file from the "htmltmpls" category and returns its model cast
		// to HtmlTmpl.
		DataFileBean bean = ModelIOUtil.readDataFileByCode("htmltmpls", tmplCode, dataPaths);
		Misc.$assert(null == bean, "找不到 code='" + tmplCode + "' 的 HtmlTmpl 模型数据");
		return (HtmlTmpl) bean.getModel();
	}

	/**
	 * Shared by buildDeliveryWithParams and add2DeliveryWithParams to load a block's data file
	 * from the "blocks" category; the caller reads the BlockVO from the returned bean.
	 */
	public static DataFileBean getBlockModelDataByCode(String blockCode, List<File> dataPaths) {
		DataFileBean bean = ModelIOUtil.readDataFileByCode("blocks", blockCode,
				dataPaths);
		Misc.$assert(null == bean, "找不到 code='" + blockCode + "' 的 Block 模型数据");
		return bean;
	}

	/**
	 * Holds a page's code, name and enabled flag behind getters only; nothing in this class
	 * assigns the fields.
	 */
	public static class PageInfo {
		private String code;

		private String name;

		private boolean enabled;

		public String getCode() {
			return code;
		}

		public String getName() {
			return name;
		}

		public boolean isEnabled() {
			return enabled;
		}
	}

	/**
	 * Turns the page's attribute map into one editable row per entry, in the map's iteration
	 * order.
	 */
	private List<PageAttr> buildPageAttrs(Page page) {
		List<PageAttr> result = new ArrayList<>();
		Set<String> attrKeys = page.getAttributes().keySet();
		for (String key : attrKeys) {
			PageAttr pageAttr = new PageAttr();
			pageAttr.setKey(key);
			pageAttr.setValue(page.getAttributes().get(key));
			result.add(pageAttr);
		}

		return result;

	}

	/**
	 * One key/value row of the page attribute editor; beforeSave folds the rows back into the
	 * page's attribute map.
	 */
	public static class PageAttr {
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

	private List<AreaDelivery> page2AreaDeliveries(PageVO pageModel) {
		List<DeliveryVO> deliveryVOs = pageModel.getDeliveryVOs();
		List<Group> groups = pageModel.getGroups();
		List<UnbindedDeliveryVO> unbindedDeliveries = pageModel.getUnbindedDeliveries();
		// Starts from the areas that actually hold deliveries, in order of first appearance.
		List<AreaDelivery> areaDeliverys = packAreaDeliveries(deliveryVOs, groups);
		String tmplCode = pageModel.getTmplCode();

		if (null != tmplCode) {
			HtmlTmpl tmplModel = getHtmlTmplByCode(tmplCode);

			if (null != tmplModel) {
				// Area slices come from the stored template model, unless an .html file sits
				// beside it; then slices parsed from that file replace them, so edits to the HTML
				// take effect without resaving the template.
				List<Slice> slices = DesignerUtil.filterSliceBeginWithArea(tmplModel.getSlices());
				String htmlText = readHtmlFile(tmplCode);
				if (null != htmlText) {
					List<Slice> newSlices = HtmlTmplUtil.analyzeHtml(htmlText);
					slices = DesignerUtil.filterSliceBeginWithArea(newSlices);
				}
				// Reorders to the template's area order: an area with deliveries but no slice
				// drops out, and a slice with no deliveries gets an empty entry, e.g. deliveries
				// in A and C with slices B, A give [B(empty), A].
				areaDeliverys = mergeAreaDeliveries(areaDeliverys, slices);
			}
		}
		// getUnBindDelivery returns null only for a null list, so the placeholder branch covers
		// pages that have no unbinded list at all; either way the unbinded entry, with area code
		// "", is last.
		if (getUnBindDelivery(unbindedDeliveries) != null) {
			areaDeliverys.add(getUnBindDelivery(unbindedDeliveries));
		} else {
			AreaDelivery unbindedDelivery = new AreaDelivery();
			unbindedDelivery.setForUnbindedDelivery(true);
			unbindedDelivery.setAreaCode("");
			areaDeliverys.add(unbindedDelivery);
		}
		return areaDeliverys;
	}

	private List<AreaDelivery> packAreaDeliveries(List<DeliveryVO> deliveryVOs, List<Group> groups) {
		List<AreaDelivery> areaDeliverys = new ArrayList<>();
		// Precomputes the distinct area codes and each area's group names so the tree keeps
		// first-appearance order.
		AreaInfoCache areaInfoCache = getAreaInfoCache(deliveryVOs);
		List<String> areaCodes = areaInfoCache.areaCodes;

		for (String areaCode : areaCodes) {
			AreaDelivery areaDelivery = buildAreaDelivery(areaCode, deliveryVOs, groups, areaInfoCache.areaGroupNames);

			areaDeliverys.add(areaDelivery);
		}

		return areaDeliverys;
	}

	private AreaDelivery buildAreaDelivery(String areaCode, List<DeliveryVO> deliveryVOs, List<Group> groups,
			Map<String, List<String>> areaGroupNameCache) {
		AreaDelivery areaDelivery = new AreaDelivery();

		areaDelivery.setAreaCode(areaCode);

		List<AreaDelivery.AreaGroup> areaGroups = new ArrayList<>();
		// Group names for this area, in first-appearance order; the cache has an entry for every
		// area code it lists.
		List<String> groupNames = areaGroupNameCache.get(areaCode);

		for (String groupName : groupNames) {
			AreaGroup areaGroup = buildAreaGroup(areaCode, groupName, groups, deliveryVOs);

			areaGroups.add(areaGroup);
		}

		areaDelivery.setGroups(areaGroups);

		return areaDelivery;
	}

	private AreaGroup buildAreaGroup(String areaCode, String groupName, List<Group> groups,
			List<DeliveryVO> deliveryVOs) {
		AreaGroup result = new AreaGroup();

		result.setGroupName(groupName);

		// Styling comes from the page-level Group of the same name; if several Groups share that
		// name, the last one wins.
		for (Group group : groups) {
			if (groupName.equals(group.getGroupName())) {
				result.setCssClassName(group.getCssClassName());
				result.setCssStyles(group.getCssStyles());
			}
		}

		List<DeliveryWithParams> deliveryWithParamsList = new ArrayList<>();

		// A delivery belongs here only if both its area and its group match, and the page list's
		// order is kept.
		for (DeliveryVO delivery : deliveryVOs) {
			if (areaCode.equals(delivery.getAreaCode()) && groupName.equals(delivery.getGroupName())) {
				DeliveryWithParams deliveryWithParams = buildDeliveryWithParams(delivery);

				deliveryWithParamsList.add(deliveryWithParams);
			}
		}

		result.setDeliveryParams(deliveryWithParamsList);

		return result;
	}

	private DeliveryWithParams buildDeliveryWithParams(DeliveryVO deliveryVO) {
		DeliveryWithParams result = new DeliveryWithParams();

		result.setName(deliveryVO.getName());
		String blockCode = deliveryVO.getBlockCode();
		// Loads the block's data file so its declared parameters can drive the parameter list.
		DataFileBean modelData = getBlockModelDataByCode(blockCode, dataPaths);
		result.setModelData(modelData);

		Set<Entry<String, String>> deliveryParams = deliveryVO.getParameters().entrySet();
		List<AreaParam> params = new ArrayList<>();
		BlockVO blockVO = (BlockVO) modelData.getModel();
		List<BlockParam> blockParams = blockVO.getParams();
		Set<String> paramKeys = new HashSet<>();
		// Declared parameters come first, in block order, each taking the delivery's stored value
		// when the keys match.
		for (BlockParam blockParam : blockParams) {
			AreaParam areaParam = new AreaParam();
			String paramKey = blockParam.getKey();
			areaParam.setKey(paramKey);
			areaParam.setCaption(blockParam.getCaption());
			areaParam.setType(blockParam.getType());

			for (Entry<String, String> entry : deliveryParams) {
				if (entry.getKey().equals(paramKey)) {
					areaParam.setValue(entry.getValue());
				}
			}

			areaParam.checkType();
			params.add(areaParam);
			paramKeys.add(paramKey);
		}

		List<AreaParam> missingParams = new ArrayList<>();

		// Stored values whose keys the block no longer declares are kept and appended with caption
		// "undefined" and type "common", e.g. block [title, size] and delivery {size=3, color=red}
		// give title (no value), size=3, then color=red.
		for (Entry<String, String> en : deliveryParams) {
			String key = en.getKey();

			if (!paramKeys.contains(key)) {
				AreaParam areaParam = new AreaParam();
				areaParam.setKey(key);
				areaParam.setCaption("undefined");
				areaParam.setType("common");
				areaParam.setValue(en.getValue());
				areaParam.checkType();

				missingParams.add(areaParam);
			}
		}

		params.addAll(missingParams);
		result.setAreaParameters(params);

		// Every option slot starts as the unset marker; each option the delivery has then
		// overwrites its slot with the enum name.
		DeliveryParamOption deliParamOption = new DeliveryParamOption();
		{
			deliParamOption.setRaw(NULL_INPUT_VALUE);
			deliParamOption.setWithHeader(NULL_INPUT_VALUE);
			deliParamOption.setPureRaw(NULL_INPUT_VALUE);
			deliParamOption.setHidden(NULL_INPUT_VALUE);
		}

		for (DeliveryOption deliOption : deliveryVO.getOptions()) {
			// Options are matched by enum name, which is the same format areaDeliveries2PageModel
			// reads back.
			if (DeliveryOption.Raw.name().equals(deliOption.name()))
				deliParamOption.setRaw(DeliveryOption.Raw.name());
			if (DeliveryOption.WithHeader.name().equals(deliOption.name()))
				deliParamOption.setWithHeader(DeliveryOption.WithHeader.name());
			if (DeliveryOption.PureRaw.name().equals(deliOption.name()))
				deliParamOption.setPureRaw(DeliveryOption.PureRaw.name());
			if (DeliveryOption.Hidden.name().equals(deliOption.name()))
				deliParamOption.setHidden(DeliveryOption.Hidden.name());

		}

		result.setDeliParamOption(deliParamOption);

		// Copies the remaining display fields, including area code and sequence, so the entry can
		// be flattened again without the DeliveryVO.
		result.setGroupName(deliveryVO.getGroupName());
		result.setBlockCode(deliveryVO.getBlockCode());
		result.setCssClassName(deliveryVO.getCssClassName());
		result.setCssStyles(deliveryVO.getCssStyles());
		result.setTitleCss(deliveryVO.getTitleCss());
		result.setTitleStyles(deliveryVO.getTitleStyles());
		result.setAreaCode(deliveryVO.getAreaCode());
		result.setSequence(deliveryVO.getSequence());

		return result;
	}

	/**
	 * areaCodes lists distinct area codes in first-appearance order; areaGroupNames maps each of
	 * them to its distinct group names, also in first-appearance order.
	 */
	public static class AreaInfoCache {
		private List<String> areaCodes = new ArrayList<>();
		private Map<String, List<String>> areaGroupNames = new HashMap<>();
	}

	private static AreaInfoCache getAreaInfoCache(List<DeliveryVO> deliveryVOs) {
		AreaInfoCache cache = new AreaInfoCache();

		// Recomputes the group list for an area each time one of its deliveries appears,
		// overwriting it with the same result; e.g. (A,g1),(B,g1),(A,g2) gives areas [A, B],
		// A→[g1, g2], B→[g1].
		for (DeliveryVO deliveryVO : deliveryVOs) {
			String areaCode = deliveryVO.getAreaCode();

			if (!cache.areaCodes.contains(areaCode)) {
				cache.areaCodes.add(areaCode);
			}

			List<String> groupNames = new ArrayList<>();

			for (DeliveryVO vo : deliveryVOs) {
				String gpName = vo.getGroupName();

				// Calls equals on each delivery's area code, so area codes must be non-null, which
				// normalizeModel ensures on the load path.
				if (vo.getAreaCode().equals(areaCode) && !groupNames.contains(gpName)) {
					groupNames.add(gpName);
				}
			}

			cache.areaGroupNames.put(areaCode, groupNames);
		}

		return cache;
	}

	private static void areaDeliveries2PageModel(List<AreaDelivery> areaDeliverys, PageVO page) {
		List<DeliveryVO> deliveryVOs = new ArrayList<>();
		List<UnbindedDeliveryVO> unbindDeliveryVOs = new ArrayList<UnbindedDeliveryVO>();

		List<Group> pageGroups = new ArrayList<>();

		// Sequence numbers run 1, 2, 3… across the whole page in tree order, unbinded deliveries
		// included, and are stored as strings.
		int deliVOSeq = 0;

		for (AreaDelivery areaDelivery : areaDeliverys) {

			boolean forUnbindedDelivery = areaDelivery.isForUnbindedDelivery();

			List<AreaGroup> groups = areaDelivery.getGroups();
			for (AreaGroup group : groups) {
				// Every tree group becomes a page Group, even one with no deliveries, so group
				// styling survives the round trip.
				Group grp = new Group();

				grp.setGroupName(group.getGroupName());
				grp.setCssClassName(group.getCssClassName());
				grp.setCssStyles(group.getCssStyles());

				pageGroups.add(grp);

				List<DeliveryWithParams> deliveryParams = group.getDeliveryParams();

				if (deliveryParams.size() == 0)
					continue;

				for (DeliveryWithParams deliveryParam : deliveryParams) {
					deliVOSeq++;
					DeliveryVO deliveryVO = new DeliveryVO();

					// Unbinded entries yield UnbindedDeliveryVO, which makes the cast further down
					// hold.
					if (forUnbindedDelivery) {

						deliveryVO = new UnbindedDeliveryVO();
					}
					// For the unbinded entry this is "", since that entry's area code is empty.
					deliveryVO.setAreaCode(areaDelivery.getAreaCode());
					deliveryVO.setSequence(deliVOSeq + "");

					Map<String, String> mapping = new LinkedHashMap<>();
					List<AreaParam> params = deliveryParam.getAreaParameters();

					for (AreaParam param : params) {
						mapping.put(param.getKey(), param.getValue());
					}

					deliveryVO.setParameters(mapping);
					deliveryVO.setName(deliveryParam.getName());
					
					DeliveryParamOption deliParamOption = deliveryParam.getDeliParamOption();
					// An explicit options list on the entry wins and is then cleared on the tree
					// object; otherwise options are rebuilt from the flags, where only a flag
					// equal to the enum name adds that option.
					if(null!=deliveryParam.getOptions()&&deliveryParam.getOptions().size()>0) {
						deliveryVO.setOptions(deliveryParam.getOptions());
						deliveryParam.setOptions(null);
					}else {
						List<DeliveryOption> options = new ArrayList<>();
						if (DeliveryOption.Raw.name().equals(deliParamOption.getRaw()))
							options.add(DeliveryOption.Raw);
						if (DeliveryOption.WithHeader.name().equals(deliParamOption.getWithHeader()))
							options.add(DeliveryOption.WithHeader);
						if (DeliveryOption.Hidden.name().equals(deliParamOption.getHidden()))
							options.add(DeliveryOption.Hidden);
						if (DeliveryOption.PureRaw.name().equals(deliParamOption.getPureRaw()))
							options.add(DeliveryOption.PureRaw);

						deliveryVO.setOptions(options);
					}
					deliveryVO.setGroupName(group.getGroupName());
					deliveryVO.setBlockCode(deliveryParam.getBlockCode());
					deliveryVO.setCssClassName(deliveryParam.getCssClassName());
					deliveryVO.setCssStyles(deliveryParam.getCssStyles());
					deliveryVO.setTitleCss(deliveryParam.getTitleCss());
					deliveryVO.setTitleStyles(deliveryParam.getTitleStyles());
					if (!forUnbindedDelivery)
						deliveryVOs.add(deliveryVO);
					else {
						UnbindedDeliveryVO unBindDeliveryVO = (UnbindedDeliveryVO) deliveryVO;
						// Keeps the area the delivery was first taken from, falling back to its
						// own area code, which getUnBindedDeliveries uses to rebind it when a
						// template offers that area again.
						unBindDeliveryVO.setOrignalAreaCode(deliveryParam.getOriginalAreaCode() == null ? deliveryParam.getAreaCode()
								: deliveryParam.getOriginalAreaCode());
						unbindDeliveryVOs.add(unBindDeliveryVO);
					}
				}
			}
			page.setGroups(pageGroups);
		}
		// The page's delivery lists are replaced outright, so deliveries missing from the tree are
		// dropped from the page.
		page.setUnbindedDeliveries(unbindDeliveryVOs);
		page.setDeliveryVOs(deliveryVOs);
	}

	private static List<AreaDelivery> mergeAreaDeliveries(List<AreaDelivery> areaDeliverys, List<Slice> slices) {
		List<AreaDelivery> result = new ArrayList<>();
		List<String> sliceCodes = getSliceCodes(slices);

		// The output follows slice order; for each slice the first entry with that area code is
		// taken.
		for (String sliceCode : sliceCodes) {
			boolean findVo = false;
			for (AreaDelivery areaDelivery : areaDeliverys) {
				if (areaDelivery.getAreaCode().equals(sliceCode)) {
					result.add(areaDelivery);
					findVo = true;
					break;
				}
			}
			if (!findVo) {
				AreaDelivery areaVO = new AreaDelivery();
				// A slice without a code gets an empty entry with area code "" rather than null.
				if (null == sliceCode) {
					areaVO.setAreaCode("");
				} else {
					areaVO.setAreaCode(sliceCode);

				}

				result.add(areaVO);
			}

		}

		return result;
	}

	private static List<String> getSliceCodes(List<Slice> slices) {
		List<String> sliceCodes = new ArrayList<>();

		// One code per slice, in slice order.
		for (Slice slice : slices) {
			sliceCodes.add(slice.getCode());
		}

		return sliceCodes;
	}

	@Override
	public void resetCache(CmsRequestContext ctx) {
		// Drops the page reader state and the cached "pages" data files so the next read sees the
		// files on disk.
		ModelIOPageReader.reset();
		ModelIOUtil.cleanDataFileCache("pages");
	}

	private boolean validatePageData(PageVO pageModel, List<AreaDelivery> areaDeliveries) {
		// Collects every problem before throwing once, so the user sees all messages together,
		// joined by newlines.
		List<String> msgList = new ArrayList<>(0);
		if (StringUtils.isBlank(pageModel.getCode())) {
			msgList.add("编号不能为空");
		}
		if (StringUtils.isBlank(pageModel.getTmplCode())) {
			msgList.add("页面模板不能为空");
		}
		if (StringUtils.isBlank(pageModel.getTitle())) {
			msgList.add("页面标题不能为空");
		}

		if (null != areaDeliveries) {
			for (AreaDelivery areaDelivery : areaDeliveries) {
				List<AreaGroup> groups = areaDelivery.getGroups();
				List<String> groupNames = new ArrayList<>(0);
				for (AreaGroup group : groups) {

					// A null group name counts as "", so null and "" in the same area are reported
					// as duplicates.
					String groupName = null != group.getGroupName() ? group.getGroupName() : "";
					if (groupNames.contains(groupName)) {
						msgList = validateGroup(msgList, areaDelivery.getAreaCode(), groupName, "重复");
					} else {
						groupNames.add(groupName);
					}
					List<DeliveryWithParams> deliWithParams = group.getDeliveryParams();
					// Each delivery needs both a name and a block code.
					for (DeliveryWithParams deliWithParam : deliWithParams) {
						if (StringUtils.isBlank(deliWithParam.getName())) {
							msgList = validateGroup(msgList, areaDelivery.getAreaCode(), groupName, "区块名称不能为空");
						}
						if (StringUtils.isBlank(deliWithParam.getBlockCode())) {
							msgList = validateGroup(msgList, areaDelivery.getAreaCode(), groupName, "投放不能为空");
						}

					}
				}
			}
		}

		if (msgList.size() > 0) {
			throw new RuntimeException(StringUtils.join(msgList, "\n"));

		}
		return true;

	}

	/**
	 * Appends one message naming the area and the group in the form 区域 'area' 分组名称'group' message,
	 * and returns the same list.
	 */
	private List<String> validateGroup(List<String> msgList, String areaCode, String gpName, String msg) {

		msgList.add("区域 '" + areaCode + "' 分组名称'" + gpName + "' " + msg);

		return msgList;

	}

	private PageVO normalizeModel(PageVO pageModel) {
		List<Group> groups = pageModel.getGroups();

		for (Group gp : groups) {
			String gpName = gp.getGroupName();

			// Null group names and area codes become "", so the equals calls in getAreaInfoCache
			// and buildAreaGroup have no null to hit and null and "" share one group.
			if (null == gpName) {
				gp.setGroupName("");
			}
		}

		List<DeliveryVO> vos = pageModel.getDeliveryVOs();

		for (DeliveryVO vo : vos) {
			String areaCode = vo.getAreaCode();

			if (null == areaCode) {
				vo.setAreaCode("");
			}

			String gpName = vo.getGroupName();

			if (null == gpName) {
				vo.setGroupName("");
			}
		}

		String tmplCode = pageModel.getTmplCode();

		if (null != tmplCode) {
			// Expands a possibly short template code to its full form, then uppercases it.
			tmplCode = ModelIOUtil.normalizeShortCode("htmltmpls", tmplCode, dataPaths);
			pageModel.setTmplCode(tmplCode.toUpperCase());
		}

		for (DeliveryVO dv : pageModel.getDeliveryVOs()) {
			String blockCode = dv.getBlockCode();
			// Block codes get the same expansion and uppercasing.
			blockCode = ModelIOUtil.normalizeShortCode("blocks", blockCode, dataPaths);
			dv.setBlockCode(blockCode.toUpperCase());
		}

		return pageModel;
	}

	private List<AreaDelivery> getNewAreaDeliveries(List<AreaDelivery> oldAreaDeliveries, HtmlTmpl tmplModel) {

		List<AreaDelivery> result = new ArrayList<>();
		List<AreaDelivery> reBindedDeliveries = new ArrayList<>();
		// The .html beside the template overrides the stored slices here too, matching
		// page2AreaDeliveries.
		List<Slice> slices = DesignerUtil.filterSliceBeginWithArea(tmplModel.getSlices());
		String htmlText = readHtmlFile(tmplModel.getCode());
		if (null != htmlText) {
			List<Slice> newSlices = HtmlTmplUtil.analyzeHtml(htmlText);
			slices = DesignerUtil.filterSliceBeginWithArea(newSlices);
		}

		AreaDelivery unbindedDelivery = null;

		for (AreaDelivery areaDelivery : oldAreaDeliveries) {
			if (areaDelivery.isForUnbindedDelivery()) {
				unbindedDelivery = areaDelivery;
				// Removing while iterating is followed at once by break, so the loop never
				// advances after the list has changed.
				oldAreaDeliveries.remove(areaDelivery);
				break;
			}

		}
		// Returns one entry per original area, so earlier-parked deliveries compete for slices
		// like ordinary areas.
		List<AreaDelivery> unbindedDeliveries =  getUnBindedDeliveries(unbindedDelivery);
		if(unbindedDeliveries!=null)
			oldAreaDeliveries.addAll(unbindedDeliveries);
		for (Slice slice : slices) {
			String areaCode = slice.getCode();

			// The first old entry with this area code wins; a second entry for the same area, for
			// example one split out of the unbinded entry, stays behind and ends up unbinded.
			for (AreaDelivery areaDelivery : oldAreaDeliveries) {
				if (areaCode.equals(areaDelivery.getAreaCode())) {
					List<AreaGroup> areaGroups = areaDelivery.getGroups();

					for (AreaGroup areaGroup : areaGroups) {
						List<DeliveryWithParams> deliveryWithParams = areaGroup.getDeliveryParams();

						for (DeliveryWithParams deliveryWithParam : deliveryWithParams) {
							// Reloads each block's data file so the entry reflects the block's
							// current definition.
							add2DeliveryWithParams(deliveryWithParam);
						}
					}

					reBindedDeliveries.add(areaDelivery);
					break;
				}

			}
		}

		// Adds empty entries for slices that nothing matched.
		result.addAll(mergeAreaDeliveries(reBindedDeliveries, slices));
		// What remains are entries for areas the new template lacks.
		oldAreaDeliveries.removeAll(reBindedDeliveries);
		AreaDelivery undelivery = new AreaDelivery();
		undelivery.setForUnbindedDelivery(true);
		undelivery.setAreaCode("");
		List<String> unbindGroupNames = new ArrayList<String>();
		for (AreaDelivery delivery : oldAreaDeliveries) {
			List<AreaGroup> areaGroups = delivery.getGroups();
			for (AreaGroup areaGroup : areaGroups) {
				String groupName = areaGroup.getGroupName();
				if (!unbindGroupNames.contains(groupName)) {
					unbindGroupNames.add(groupName);

				}
			}
		}
		List<AreaGroup> unbindAreaGroups = new ArrayList<AreaGroup>();
		for (String unbindGroupName : unbindGroupNames) {
			AreaGroup unbindAreaGroup = new AreaGroup();
			List<DeliveryWithParams> unbindDeliveryWithParams = new ArrayList<DeliveryWithParams>();
			for (AreaDelivery delivery : oldAreaDeliveries) {
				List<AreaGroup> areaGroups = delivery.getGroups();
				for (AreaGroup areaGroup : areaGroups) {
					// Groups with the same name from different areas merge into one unbinded
					// group, e.g. g1 from areas B and D becomes one g1 holding both areas'
					// deliveries.
					if (areaGroup.getGroupName().equals(unbindGroupName)) {
						List<DeliveryWithParams> deliveryWithParams = areaGroup.getDeliveryParams();
						for (DeliveryWithParams deliveryWithParam : deliveryWithParams) {
							add2DeliveryWithParams(deliveryWithParam);
						}
						unbindDeliveryWithParams.addAll(deliveryWithParams);
					}
				}
			}
			unbindAreaGroup.setDeliveryParams(unbindDeliveryWithParams);
			unbindAreaGroup.setGroupName(unbindGroupName);
			unbindAreaGroups.add(unbindAreaGroup);
		}
		undelivery.setGroups(unbindAreaGroups);

		result.add(undelivery);

		return result;
	}
	
	private List<AreaDelivery> getUnBindedDeliveries(AreaDelivery unbindedDelivery) {
		// A null entry means the old tree had no unbinded entry, which the caller tests for.
		if(unbindedDelivery==null)
			return null;
		List<AreaDelivery> unbindDeliverys = new ArrayList<AreaDelivery>();
		List<String> originalAreaCodes = new ArrayList<String>();
		
		// Collects the distinct original areas, using a delivery's own area code when no original
		// is recorded.
		for (AreaGroup areaGroup : unbindedDelivery.getGroups()) {
			for (DeliveryWithParams deliveryParam : areaGroup.getDeliveryParams()) {
				String originalAreaCode = deliveryParam.getOriginalAreaCode() == null ? deliveryParam.getAreaCode()
						: deliveryParam.getOriginalAreaCode();
				if (!originalAreaCodes.contains(originalAreaCode))
					originalAreaCodes.add(originalAreaCode);
			}
		}

		// Each original area gets an ordinary entry, not flagged as unbinded, holding only its own
		// deliveries under their group names; groups left with none are omitted.
		for (String areaCode : originalAreaCodes) {
			AreaDelivery areaDelivery = new AreaDelivery();
			List<AreaGroup> areaGroups = new ArrayList<AreaGroup>();
			for (AreaGroup areaGroup : unbindedDelivery.getGroups()) {
				AreaGroup originalAreaGroup = new AreaGroup();
				List<DeliveryWithParams> originalDeliveryParams = new ArrayList<DeliveryWithParams>();
				for (DeliveryWithParams deliveryParam : areaGroup.getDeliveryParams()) {
					String originalAreaCode = deliveryParam.getOriginalAreaCode() == null ? deliveryParam.getAreaCode()
							: deliveryParam.getOriginalAreaCode();
						if(originalAreaCode.equals(areaCode))
							originalDeliveryParams.add(deliveryParam);
				}
				if (!originalDeliveryParams.isEmpty()) {
					originalAreaGroup.setDeliveryParams(originalDeliveryParams);
					originalAreaGroup.setGroupName(areaGroup.getGroupName());
					areaGroups.add(originalAreaGroup);
				}
			}
			areaDelivery.setAreaCode(areaCode);
			areaDelivery.setGroups(areaGroups);
			unbindDeliverys.add(areaDelivery);
		}
		
		return unbindDeliverys;
	}
	

	/**
	 * Builds the editor's unbinded entry from the page's unbinded deliveries, grouped by name in
	 * first-appearance order; StringUtils.equals lets null group names match each other, and an
	 * empty list gives an entry with no groups.
	 */
	public AreaDelivery getUnBindDelivery(List<UnbindedDeliveryVO> unbindedDeliveries) {
		if (unbindedDeliveries == null)
			return null;

		AreaDelivery areaDelivery = new AreaDelivery();
		List<AreaGroup> areaGroups = new ArrayList<AreaGroup>();
		List<String> groupNames = new ArrayList<String>();
		for (UnbindedDeliveryVO unbindedDeliveryVO : unbindedDeliveries) {
			String groupName = unbindedDeliveryVO.getGroupName();
			if (!groupNames.contains(groupName))
				groupNames.add(groupName);
		}
		for (String groupName : groupNames) {
			AreaGroup areaGroup = new AreaGroup();
			List<DeliveryWithParams> originalDeliveryParams = new ArrayList<DeliveryWithParams>();
			for (UnbindedDeliveryVO unbindedDeliveryVO : unbindedDeliveries) {
				if (StringUtils.equals(unbindedDeliveryVO.getGroupName(), groupName)) {
					DeliveryWithParams result = buildDeliveryWithParams(unbindedDeliveryVO);
					// Carries the stored original area forward so it survives the next save and
					// template change.
					result.setOriginalAreaCode(unbindedDeliveryVO.getOrignalAreaCode());
					originalDeliveryParams.add(result);
				}
			}
			areaGroup.setGroupName(groupName);
			areaGroup.setDeliveryParams(originalDeliveryParams);
			areaGroups.add(areaGroup);
		}
		areaDelivery.setGroups(areaGroups);
		areaDelivery.setForUnbindedDelivery(true);
		areaDelivery.setAreaCode("");
		return areaDelivery;
	}

	private void add2DeliveryWithParams(DeliveryWithParams deliveryWithParams) {
		// Replaces the entry's block data with a fresh read, so it reflects the block file's
		// current parameters.
		String blockCode = deliveryWithParams.getBlockCode();
		DataFileBean modelData = getBlockModelDataByCode(blockCode, dataPaths);
		deliveryWithParams.setModelData(modelData);
	}

	// Reads the .html file that sits next to the template's .json data file, or null if there is none
	private String readHtmlFile(String tmplCode) {
		DataFileBean bean = ModelIOUtil.readDataFileByCode("htmltmpls", tmplCode, dataPaths);
		// The path is cut at the first ".json", given ".html" and joined to the canonical data
		// root by plain string concatenation; a path without ".json" makes substring throw.
		String relativePath = bean.getFilePath();
		String htmlText = null;

		try {
			String modelDataPath = bean.getModelDataPath().getCanonicalPath();
			relativePath = relativePath.substring(0, relativePath.indexOf(".json")) + ".html";
			File htmlfile = new File(modelDataPath + relativePath);

			// A missing file leaves the result null, so callers keep the stored slices.
			if (htmlfile.isFile() && htmlfile.exists()) {
				htmlText = FileUtils.readFileToString(htmlfile, "UTF-8");
			}
		} catch (IOException e) {
			Misc.throwRuntime(e);
		}

		return htmlText;
	}

	@Override
	public List<DataFileBean> findReferenced(String fullCode, CmsRequestContext ctx) {
		// Scans every schema data file; a schema that lists the page under several codes is added
		// once per match.
		List<DataFileBean> result = new ArrayList<>();
		List<DataFileBean> schemas = ModelIOUtil.readAllDataFiles("schemas", dataPaths);
		for (DataFileBean bean : schemas) {
			Schema s = (Schema) bean.getModel();

			List<String> pageCodes = s.getPageCodes();

			for (String pageCode : pageCodes) {
				// Listed codes may be short, so each is expanded before it is compared with the
				// full code.
				pageCode = ModelIOUtil.normalizeShortCode("pages", pageCode, dataPaths);

				if (fullCode.equals(pageCode)) {
					result.add(bean);
				}
			}
		}

		return result;
	}

	@Override
	public void updateReference(BaseModel referenceModel, String fromFullCode, String toFullCode, CmsRequestContext ctx) {
		// Only Schema references are rewritten; other model types pass through unchanged.
		if (referenceModel instanceof Schema) {
			Schema s = (Schema) referenceModel;
			List<String> pageCodes = s.getPageCodes();
			List<String> newPageCodes = new ArrayList<>();
			int hits = 0;

			for (String pageCode : pageCodes) {
				pageCode = ModelIOUtil.normalizeShortCode("pages", pageCode, dataPaths);

				// Every matching code becomes the new one, and codes that do not match are stored
				// back in their expanded form.
				if (fromFullCode.equals(pageCode)) {
					pageCode = toFullCode;
					hits++;
				}

				newPageCodes.add(pageCode);
			}

			// No match means the schema no longer lists the page, so the update fails instead of
			// saving an unchanged list.
			if (hits <= 0) {
				throw new RuntimeException(
						"Schema [" + s.getCode() + "] 中未使用 Page [" + fromFullCode + "], 数据可能已被修改");
			}

			s.setPageCodes(newPageCodes);
		}

	}
}
