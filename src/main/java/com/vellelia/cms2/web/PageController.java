/*
 * Serves page URLs by finding the matching Page and returning it as UTF-8 HTML with no-cache
 * headers. The response holds one delivery (deliveryRowNo parameter), one block (block parameter)
 * or the whole page built from its template. handlePage runs doHandle in a backend worker.
 * Listeners enter in list order and exit in reverse, and each exit may replace the response. For a
 * full page, deliveries are grouped by group name and area and rendered per group; a
 * DeliveryResult then assembles each template slice's html followed by the slice's rendered follow
 * html.
 */
package com.vellelia.cms2.web;

import com.vellelia.cms2.adapter.BackendWorker;
import com.vellelia.cms2.adapter.BackendWorkerProvider;
import com.vellelia.cms2.adapter.exception.BackendException;
import com.vellelia.cms2.adapter.util.BackendFacade;
import com.vellelia.cms2.adapter.util.BackendFacadeTask;
import com.vellelia.cms2.basetools.util.Misc;
import com.vellelia.cms2.core.acl.ErrorHandlerManager;
import com.vellelia.cms2.core.ctx.CmsPageContext;
import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.ctx.helper.RESTfulArgsHelper;
import com.vellelia.cms2.core.reader.BlockReader;
import com.vellelia.cms2.core.reader.PageReader;
import com.vellelia.cms2.core.renderer.DeliveryGroupRenderer;
import com.vellelia.cms2.core.utils.HtmlTmplUtil;
import com.vellelia.cms2.core.utils.ResourceUtils;
import com.vellelia.cms2.exception.ResourceNotFoundException;
import com.vellelia.cms2.extension.listener.ExtendedPageAccessListener;
import com.vellelia.cms2.impl.fallback.NullHtmlTmpl;
import com.vellelia.cms2.model.HtmlTmpl;
import com.vellelia.cms2.model.HtmlTmpl.Slice;
import com.vellelia.cms2.model.Page;
import com.vellelia.cms2.model.Page.Delivery;
import com.vellelia.cms2.model.Page.DeliveryOption;
import com.vellelia.cms2.model.Page.Group;
import com.vellelia.cms2.web.support.WebUtils;
import com.vellelia.oss.spring.context.SpringContextUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.view.velocity.VelocityConfigurer;

/**
 * <b>描述: </b>web入口主流程<br>
 * <b>功能: </b>拼装,反解析etc<br>
 */
@Controller
public class PageController implements ApplicationContextAware {

	private static final Logger log = LoggerFactory.getLogger(PageController.class);

	/**
	 * Names the delivery sequence to render alone. It is checked before PARAM_KEY_BLOCK, so it
	 * wins when both are sent.
	 */
	public static final String PARAM_KEY_DELIVERYROWNO = "deliveryRowNo";
	public static final String PARAM_KEY_BLOCK = "block";

	private ApplicationContext springCtx;
	@Autowired
	@Qualifier("pageReader")
	private PageReader pageReader;

	@Autowired
	@Qualifier("backendWorkerProvider")
	private BackendWorkerProvider backendWorkerProvider;

	@Autowired
	@Qualifier("velocityEngineFactory")
	private VelocityConfigurer velocityEngineFactory;

	@Autowired
	@Qualifier("blockReader")
	private BlockReader blockReader;

	@Autowired
	@Qualifier("deliveryGroupRenderer")
	private DeliveryGroupRenderer groupRenderer;

	/**
	 * Loaded once from Spring by getListeners and shared by all requests; null means not loaded
	 * yet.
	 */
	private List<ExtendedPageAccessListener> listeners = null;

	/**
	 * Synchronized so that concurrent first requests build the list only once.
	 */
	private synchronized List<ExtendedPageAccessListener> getListeners(ServletRequest req) {
		if (null == listeners) {
			listeners = new ArrayList<ExtendedPageAccessListener>();
			Map<String, ExtendedPageAccessListener> lnrMap = SpringContextUtil.getSpringBeans(req,
					ExtendedPageAccessListener.class);
			listeners.addAll(lnrMap.values());
		}

		return listeners;

	}

	// 单纯一个page请求
	@RequestMapping(value = { "/**/*.page", "/p/**" })
	public ResponseEntity<String> handlePage(final HttpServletRequest request, final HttpServletResponse response)
			throws BackendException {

		return BackendFacade.runWithBackend(request, response,
				backendWorkerProvider, new BackendFacadeTask<ResponseEntity<String>>() {
					public void run(BackendWorker worker) throws BackendException {
						try {
							ResponseEntity<String> re = doHandle(request, response, worker);
							setResult(re);
						} catch (Throwable e) {
							// run can only declare BackendException, so other throwables go
							// through Misc.throwRuntime.
							Misc.throwRuntime(e);
						}
					}
				});

	}

	private ResponseEntity<String> doHandle(final HttpServletRequest request, final HttpServletResponse response,
			final BackendWorker backend) throws Throwable {
		// 解析Url
		String pageUrl = WebUtils.extractModelUrl(request);

		// 解析Query和Form中的指定参数key
		String deliveryRowNo = request.getParameter(PARAM_KEY_DELIVERYROWNO);
		String blockWithParams = request.getParameter(PARAM_KEY_BLOCK);
		log.info("handling page, pageUrl:\"{}\" deliveryRowNo:\"{}\" blockWithParams:\"{}\"", pageUrl, deliveryRowNo,
				blockWithParams);

		// 数据访问过滤器监听器
		List<ExtendedPageAccessListener> listeners = getListeners(request);
		int listenerCount = listeners.size();
		CmsRequestContext reqCtx = null;
		CmsPageContext pageCtx = null;
		try {

			reqCtx = new CmsRequestContext(springCtx, backend, request, response, pageUrl);

			// 通过Reader获得所有Page的URL
			List<String> readerUrls = pageReader.findAllUrls(reqCtx);

			// The helper maps pageUrl, in its "/p" or ".page" form, to one of the defined page
			// URLs; null means none matched.
			RESTfulArgsHelper rfah = new RESTfulArgsHelper(pageUrl, readerUrls, "/p", ".page");
			String url4Reader = rfah.getUrl4Reader();
			if (null == url4Reader) {
				throw new ResourceNotFoundException("Page 定义 [" + pageUrl + "]");
			}

			Page page = pageReader.getPageByUrl(url4Reader, reqCtx);
			if (null == page) {
				throw new ResourceNotFoundException(pageUrl);
			}
			
			pageCtx = new CmsPageContext(page, reqCtx, rfah);

			// 数据访问过滤器监听器 - before
			for (int i = 0; i < listenerCount; i++) {
				ExtendedPageAccessListener listener = listeners.get(i);
				listener.enter(pageCtx);
			}

			ResponseEntity<String> re = null;
			HttpHeaders headers = new HttpHeaders();
			headers.setPragma("No-cache");
			headers.setExpires(0);
			headers.setCacheControl("no-cache");
			MediaType mt = new MediaType("text", "html", Charset.forName("UTF-8"));
			headers.setContentType(mt);

			// Exactly one branch runs: delivery fragment first, then block fragment, otherwise the
			// whole page.
			if (!StringUtils.isEmpty(deliveryRowNo)) {
				// 请求的是某个Delivery的片段
				String html = renderDelivery(deliveryRowNo, page, pageCtx);
				re = new ResponseEntity<String>(html, headers, HttpStatus.OK);
			} else if (!StringUtils.isEmpty(blockWithParams)) {
				// 请求的是某个Block的片段
				String html = renderBlock(blockWithParams, page, pageCtx);
				re = new ResponseEntity<String>(html, headers, HttpStatus.OK);
			} else {
				// 请求的不是某个Delivery的片段，而是很常规的一个页面请求,渲染整个页面
				DeliveryResult dr = renderPage(page, pageCtx);
				re = new ResponseEntity<String>(dr.toHtml(pageCtx), headers, HttpStatus.OK);
			}

			// 验证检查
			pageCtx.validationCheck();

			// 数据访问过滤器监听器 - after 倒序
			for (int i = listenerCount - 1; i >= 0; i--) {
				ExtendedPageAccessListener listener = listeners.get(i);
				// Each exit receives the response returned by the previous one and may return a
				// replacement, so the last listener in the list sees it first.
				re = listener.exit(pageCtx, re);
			}

			return re;
		} catch (Throwable e) {
			// Any failure, including a missing page, is passed to ErrorHandlerManager, and
			// handlePage gets a null result.
			ErrorHandlerManager.wrapWithCtxHandlers(request, e);
			return null;
		} finally {
			if (null != pageCtx) {
				try {
					pageCtx.close();
				} catch (Exception e) {
				}
			}
			if (null != reqCtx) {
				try {
					reqCtx.close();
				} catch (Exception e) {

				}
			}
		}

	}

	/**
	 * This matches on the sequence string. A copy of the matched delivery is rendered with the
	 * options overwritten with Raw, so the page's own (cached) delivery keeps its options. If
	 * nothing matches, it throws.
	 */
	private String renderDelivery(String deliveryRowNo, Page page, CmsPageContext pageCtx) {
		// 找出对应的Delivery
		List<Delivery> deliveries = page.getDeliveries();
		Delivery delivery = null;
		for (Delivery d : deliveries) {
			// Returns on the first match, so later deliveries with the same sequence are never
			// rendered here.
			if (d.getSequence().equals(deliveryRowNo)) {
				delivery = BeanUtils.instantiateClass(d.getClass());
				BeanUtils.copyProperties(d, delivery);
				List<DeliveryOption> opts = new ArrayList<DeliveryOption>();
				opts.add(DeliveryOption.Raw);
				delivery.setOptions(opts);

				return doRenderDelivery(pageCtx, delivery);
			}
		}
		throw new RuntimeException("Can't find delivery with RowNo=" + deliveryRowNo);
	}

	private String renderBlock(String block, Page page, CmsPageContext pageCtx) {

		// The block string goes to HtmlTmplUtil, which builds a single delivery that is then
		// rendered like a delivery fragment.
		Delivery delivery = HtmlTmplUtil.createDeliveryFromBlockSlice(block, blockReader, pageCtx);
		return doRenderDelivery(pageCtx, delivery);

	}

	/**
	 * Wraps the delivery in a one-element list and renders it with a null group. This path serves
	 * delivery fragments, block fragments and block slices of full pages.
	 */
	private String doRenderDelivery(CmsPageContext pageCtx, Delivery delivery) {
		List<Delivery> dlArray = new ArrayList<Delivery>();
		dlArray.add(delivery);

		// 渲染
		return groupRenderer.render(null, dlArray, pageCtx);
	}

	private DeliveryResult renderPage(Page page, CmsPageContext pageCtx) {
		DeliveryResult dr = null;
		HtmlTmpl tmpl = page.getTmpl();
		// Without a template, NullHtmlTmpl must yield exactly one area slice. Each delivery's area
		// code is then overwritten on the page's own delivery objects, so all of them land in that
		// area.
		if (null == tmpl) {
			// 没有指定模板
			tmpl = new NullHtmlTmpl();
			dr = new DeliveryResult(page, tmpl);

			if (dr.getAreaSlices().size() != 1) {
				throw new RuntimeException(_msg("默认页面模板只能有一个内容区域", page, tmpl, null));
			}
			String areaCode = dr.getAreaSlices().get(0).getCode();

			// 将所有delivery归入默认模板唯一的区域,以便匹配到模板区域
			for (Delivery delivery : page.getDeliveries()) {
				delivery.setAreaCode(areaCode);
			}
		} else {
			dr = new DeliveryResult(page, page.getTmpl());
		}
		// Must run before reduceDeliveryGroups; otherwise all ungrouped deliveries would share the
		// group key "" in each area.
		processBlankGroupName(page);
		Map<String, List<Delivery>> deliveryInGroups = reduceDeliveryGroups(page);
		// 按分组名建立Group索引
		Map<String, Group> groupMap = getGroupMap(page.getGroups());

		for (Entry<String, List<Delivery>> groupEntry : deliveryInGroups.entrySet()) {
			// The key is split back apart. "news\tmain" gives ["news","main"], but "news\t" gives
			// only ["news"] because split drops trailing empty strings. Only index 0 is read, so
			// both cases work.
			String[] groupAndArea = splitAreaGroupPair(groupEntry.getKey());
			String groupName = groupAndArea[0];
			List<Delivery> deliveries = groupEntry.getValue();
			// A group name with no declared Group, such as a generated "BLANK:" name, gets a new
			// Group carrying only that name.
			Group group = groupMap.get(groupName);
			// 第一个Delivery作为匹配区域的依据
			dr.storeHtmlByGroup(deliveries.get(0),
					groupRenderer.render(group == null ? new Group(groupName) : group, deliveries, pageCtx));
		}

		// 处理特殊标签区域
		List<Slice> titleSlices = dr.getTitleSlices();
		// More than one title slice is an error; with none, no title is written.
		if (titleSlices.size() > 1) {
			throw new RuntimeException(_msg("页面模板存在两个标题区域", page, page.getTmpl(), null));
		}

		// 处理块区域引用
		for (Slice blockSlice : dr.getBlockSlices()) {
			String blockUrl = blockSlice.getCode();
			Delivery delivery = HtmlTmplUtil.createDeliveryFromBlockSlice(blockUrl, blockReader, pageCtx);
			String html = doRenderDelivery(pageCtx, delivery);
			dr.storeHtml(blockSlice, html);
		}

		// 处理页面标题
		if (titleSlices.size() == 1) {
			String pageTitle = null;
			// A non-blank title is evaluated by tryEval; a null result, or a blank or missing
			// title, falls back to the page name.
			if (null != page.getTitle() && page.getTitle().trim().length() > 0) {
				Object evaluatedTitle = pageCtx.tryEval(page.getTitle(), "Title of Page [" + page.getCode() + ":" + page.getName() + "]");
				pageTitle = (null != evaluatedTitle) ? evaluatedTitle.toString() : page.getName();
			}else{
				pageTitle = page.getName();
			}	
			Slice title = titleSlices.get(0);
			StringBuilder titleHtml = new StringBuilder("<title>").append(pageTitle).append("</title>");
			dr.storeHtml(title, titleHtml.toString());
		}

		return dr;
	}

	/**
	 * A later group with the same name replaces an earlier one; a null list yields an empty map.
	 */
	private Map<String, Group> getGroupMap(List<Group> groups) {
		Map<String, Group> groupMap = new HashMap<String, Group>();
		if (null != groups) {
			for (Group group : groups) {
				groupMap.put(group.getGroupName(), group);
			}
		}

		return groupMap;

	}

	/**
	 * Changes the page's delivery objects in place. A random UUID gives each ungrouped delivery
	 * its own group, so two ungrouped deliveries in one area are rendered as two separate groups.
	 */
	private void processBlankGroupName(Page page) {
		// 处理分组名为空的delivery
		for (Delivery delivery : page.getDeliveries()) {
			String grp = delivery.getGroupName();
			if (null == grp || grp.trim().length() == 0) {
				// 为每个未分组的delivery生成唯一分组名
				grp = "BLANK:" + UUID.randomUUID().toString();
				delivery.setGroupName(grp);
			}
		}
	}

	/**
	 * Null page, template or slice arguments are left out of the message.
	 */
	private String _msg(String msg, Page page, HtmlTmpl tmpl, Slice slice) {
		StringBuffer buf = new StringBuffer();

		buf.append(msg).append(": ");

		if (null != page) {
			buf.append("页面 ").append(page.getUrl()).append(":").append(page.getCode()).append("/").append(page.getName())
					.append("; ");
		}

		if (null != tmpl) {
			buf.append("模板 ").append(tmpl.getCode()).append("/").append(tmpl.getName()).append("; ");
		}
		if (null != slice) {
			buf.append("区域 ").append(slice.getTag()).append("/").append(slice.getCode()).append("; ");
		}

		return buf.toString();
	}

	/**
	 * <p>
	 * 将delivery按分组和区域归并, 保持原有顺序.
	 * </p>
	 */
	private Map<String, List<Delivery>> reduceDeliveryGroups(Page page) {
		// LinkedHashMap keeps keys in first-seen order, so groups render in the order their first
		// delivery appears on the page.
		Map<String, List<Delivery>> result = new LinkedHashMap<String, List<Delivery>>();
		List<Delivery> ds = page.getDeliveries();
		for (Delivery delivery : ds) {
			String grp = delivery.getGroupName();
			String area = delivery.getAreaCode();

			// Null becomes "" and values are trimmed: group " news " with area "main" gives the
			// key "news\tmain".
			grp = (grp != null) ? grp.trim() : "";
			area = (area != null) ? area.trim() : "";

			String grpArea = buildAreaGroupPair(grp, area);

			List<Delivery> deliveriesOfOneGroup = result.get(grpArea);
			if (deliveriesOfOneGroup == null) {
				deliveriesOfOneGroup = new ArrayList<Delivery>();
				result.put(grpArea, deliveriesOfOneGroup);
			}

			deliveriesOfOneGroup.add(delivery);
		}

		return result;
	}

	private String buildAreaGroupPair(String groupName, String areaCode) {
		// The tab separator is what splitAreaGroupPair splits on to recover the group name.
		return groupName + "\t" + areaCode;
	}

	private String[] splitAreaGroupPair(String groupArea) {
		return groupArea.split("\t");
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.springCtx = applicationContext;
	}

	/**
	 * Holds one page render: the template's slices sorted into area, block and title lists, plus
	 * html collected per key, which toHtml joins in slice order.
	 */
	private class DeliveryResult {
		/**
		 * Slices are keyed by "tag#code" and deliveries by "yigo-cms:area#" plus area code.
		 * Delivery html therefore reaches an area slice only when that slice's tag string equals
		 * "yigo-cms:area" exactly, while the slice lists below compare tags ignoring case.
		 */
		Map<Object, String> htmlCache = new HashMap<Object, String>();

		List<Slice> sliceList = new ArrayList<Slice>();

		List<Slice> areaSlices = new ArrayList<Slice>();
		List<Slice> blockSlices = new ArrayList<Slice>();
		List<Slice> titleSlices = new ArrayList<Slice>();

		public DeliveryResult(Page page, HtmlTmpl tmpl) {
			Set<Object> sliceNames = new HashSet<Object>();
			this.sliceList = tmpl.getSlices();
			// A repeated tag#code throws, so each key names exactly one slice. A slice can land in
			// at most one of the three lists.
			for (Slice slice : this.sliceList) {
				Object key = _key(slice);
				if (sliceNames.contains(key)) {
					throw new RuntimeException(_msg("模板中存在重复区域", page, tmpl, slice));
				}
				sliceNames.add(key);
				if ("yigo-cms:area".equalsIgnoreCase(slice.getTag())) {
					areaSlices.add(slice);
				}
				if ("yigo-cms:block".equalsIgnoreCase(slice.getTag())) {
					blockSlices.add(slice);
				}
				if ("yigo-cms:title".equalsIgnoreCase(slice.getTag())) {
					titleSlices.add(slice);
				}
			}
		}

		private Object _key(Slice s) {
			return s.getTag() + "#" + s.getCode();
		}

		private Object _key(Delivery d) {
			return "yigo-cms:area#" + d.getAreaCode();
		}

		public List<Slice> getAreaSlices() {
			return this.areaSlices;
		}

		public void storeHtml(Slice s, String html) {
			_storeHtml(_key(s), html);
		}

		public void storeHtmlByGroup(Delivery d, String html) {
			_storeHtml(_key(d), html);
		}

		/**
		 * Appends to any html already stored under the key, so several groups in one area are
		 * joined in call order.
		 */
		private void _storeHtml(Object _key, String html) {
			String old = this.htmlCache.get(_key);
			if (null == old) {
				old = "";
			}
			this.htmlCache.put(_key, old + html);
		}

		public List<Slice> getTitleSlices() {
			return this.titleSlices;
		}

		public List<Slice> getBlockSlices() {
			return this.blockSlices;
		}

		public String toHtml(CmsPageContext pageCtx) throws Exception {
			StringBuilder buf = new StringBuilder();
			String html = null;
			String followHtml = null;
			
			// For each slice, its stored html (if any) is written, followed by its follow html.
			// That follow html is first rendered as a Velocity template, then passed through
			// dealBodyClass with the page code. Slices with no stored html contribute only their
			// follow html.
			for (Slice s : this.sliceList) {
				html = this.htmlCache.get(_key(s));
				if (null != html) {
					buf.append(html);
				}
				followHtml = s.getFollowHtml();
				
				//处理模板FollowHtml
				followHtml = ResourceUtils.renderVelocityTemplate(pageCtx, "", followHtml, null, velocityEngineFactory);
				followHtml = HtmlTmplUtil.dealBodyClass(followHtml,pageCtx.getPage().getCode()); //解析body标签
				
				buf.append(followHtml);
			}
			return buf.toString();
		}
	}

}
