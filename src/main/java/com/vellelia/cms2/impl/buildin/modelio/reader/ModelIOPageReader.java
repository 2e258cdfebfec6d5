/*
 * Serves pages read from JSON data files, looked up by URL or by code; the active publishing
 * schema decides which page owns a URL. prepare parses each page file once into static maps: by
 * code, where the first file wins, and by URL, where an enabled page wins over a disabled one. On
 * the first getPageByUrl for a URL, the page gets the schema's template and block remappings, its
 * template, sorted deliveries and blocks resolved through the injected BlockReader, and the result
 * is cached. Develop mode resets all of this on every call, and setBlockReader must be called
 * before any URL lookup.
 */
package com.vellelia.cms2.impl.buildin.modelio.reader;

import com.alibaba.fastjson.JSON;
import com.vellelia.cms2.basetools.util.Misc;
import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.ctx.helper.RESTfulArgsHelper;
import com.vellelia.cms2.core.reader.BlockReader;
import com.vellelia.cms2.core.reader.PageReader;
import com.vellelia.cms2.impl.buildin.modelio.ModelIOConst;
import com.vellelia.cms2.impl.buildin.modelio.reader.base.DataPathConfigurable;
import com.vellelia.cms2.impl.buildin.modelio.util.DataFileBean;
import com.vellelia.cms2.impl.buildin.modelio.util.ModelIOUtil;
import com.vellelia.cms2.impl.buildin.modelio.vo.PageVO;
import com.vellelia.cms2.model.Block;
import com.vellelia.cms2.model.HtmlTmpl;
import com.vellelia.cms2.model.Page;
import com.vellelia.cms2.model.Schema;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelIOPageReader  extends DataPathConfigurable implements PageReader  {
	
	private static final Logger log = LoggerFactory.getLogger(ModelIOPageReader.class);
	/**
	 * Resolves each delivery's block code, and stays null until setBlockReader is called.
	 */
	private BlockReader blockReader;
	public void setBlockReader(BlockReader blockReader) {
		this.blockReader = blockReader;
	}
	
	/**
	 * Lists URLs in the order their first page was registered; a URL taken over by a later page is
	 * not added again.
	 */
	private static List<String> urls = new ArrayList<String>();
	private static Map<String, PageVO> urlPagePkgs = new HashMap<String, PageVO>();
	/**
	 * The first page parsed for a code wins; later files with the same code, compared
	 * case-insensitively, are ignored here.
	 */
	private static Map<String, PageVO> codePagePkgs = new CaseInsensitiveMap();
	/**
	 * Holds fully assembled pages under the requested URL, so template loading and block
	 * resolution happen once per URL until a reset.
	 */
	private static Map<String, Page> lazyPageCache = new ConcurrentHashMap<String, Page>();
	
	private static volatile boolean prepared = false;
	/**
	 * Also drops ModelIOUtil's cached files for the pages and templates folders.
	 */
	public static synchronized void reset(){
		urls.clear();
		urlPagePkgs.clear();
		codePagePkgs.clear();
		lazyPageCache.clear();
		prepared = false;
		ModelIOUtil.cleanDataFileCache(ModelIOConst.FOLDER_NAME_Page);
		ModelIOUtil.cleanDataFileCache(ModelIOConst.FOLDER_NAME_HtmlTmpl);
	}
	private void prepare(CmsRequestContext ctx){
		
		if( ctx.isDevelopMode() ){
			reset();
		}
		
		if( prepared ){
			return ;
		}

		synchronized (ModelIOPageReader.class) {

			if( prepared ){
				return ;
			}
			
			// 发布架构方案中激活页面集合
			Set<String> activeSchemaPageCodes = new HashSet<String>();
			Schema ac = ctx.getActiveSchema();
			
			if( null != ac){
				activeSchemaPageCodes = new HashSet<String>(ac.getPageCodes());
			}
			
			
			List<File> dataPaths = dataPathList;
			// With no data paths the method returns without setting prepared, so every later call
			// tries the load again.
			if( dataPaths.size() <= 0 ){
				return ;
			}
			
			List<DataFileBean> dataFiles = ModelIOUtil.readAllDataFiles(ModelIOConst.FOLDER_NAME_Page, dataPaths);
			for(DataFileBean bean : dataFiles){
				
				PageVO pageVO = JSON.parseObject(bean.getData(), PageVO.class);
				if( null == pageVO ){
					continue;
				}
				// The code derived from the file path replaces any code in the JSON, so schema
				// page codes must match these file-derived codes.
				pageVO.setCode(bean.getFullCode());
				
				String pageUrl = pageVO.getUrl();
				
				if( false == codePagePkgs.containsKey(pageVO.getCode()) ) {
					codePagePkgs.put(pageVO.getCode(), pageVO);	
				}
				
				// 设定启用项目
				String pageCode = pageVO.getCode();
				if( activeSchemaPageCodes.contains(pageCode) ){
					pageVO.setEnabled(true);
				}
				
				
				// 处理URL映射
				if( null == pageUrl ){
					continue;
				}
				if( pageUrl.trim().length() <= 0 ){
					continue;
				}
				
				// Looks for an earlier page first at this URL, then at the equivalent URL from
				// RESTfulArgsHelper, so two spellings of one address count as a clash.
				PageVO oldVO = urlPagePkgs.get(pageUrl);
				if( null == oldVO ){
					// 试下等效 URL
					String nextUrl = RESTfulArgsHelper.getEquivalentUrl(pageUrl, "/p", ".page");
					oldVO = urlPagePkgs.get(nextUrl);
				}
				if( null != oldVO ){
					// 处理非发布项目页
					if( activeSchemaPageCodes.contains(pageCode) ){
						oldVO.setEnabled(false);
					}
				}
				
				// 一个URL对应多个Page的情况
				if( null == oldVO ){
					// Only a first registration adds the URL to urls. On a clash, an enabled
					// earlier page keeps the URL, an enabled new page replaces a disabled one, and
					// otherwise the earlier page stays.
					urlPagePkgs.put(pageUrl, pageVO);
					urls.add(pageUrl);
				}else if( true == oldVO.isEnabled() ){
					// 旧的页面是活跃的, 那么后面的项目可以不做出来
					log.info("Page '"+ pageUrl +"': ["+ pageVO.getCode() +"] was skipped because ["+ oldVO.getCode() +"] enabled already.");
				}else if( true == pageVO.isEnabled() ){
					// 新的页面是活跃的，而旧页面是非活跃的，需要覆盖掉
					urlPagePkgs.put(oldVO.getUrl(), pageVO);
					// The replacement is stored under the earlier page's URL, which may be the
					// equivalent spelling rather than pageUrl.
					log.info("Page '"+ pageUrl +"': ["+ oldVO.getCode() +"] was overrided by ["+ pageVO.getCode() +"].");
				}else{
					log.info("Page '"+ pageUrl +"': ["+ pageVO.getCode() +"] was skipped because ["+ oldVO.getCode() +"] existed already.");
				}

			}
			
			prepared = true;
		}
	}
	
	/**
	 * A cache hit returns the assembled page. Otherwise the page owning the URL is assembled from
	 * its VO, cached and returned. An unknown URL gives null and is not cached.
	 */
	public synchronized Page getPageByUrl(String url, CmsRequestContext ctx){
		
		// 准备，获取内存中始终存放的页面集合
		prepare(ctx);
		
		{
			// 获取一级缓存的结果
			Page p = lazyPageCache.get(url);	
			if(null != p) {
				return p;	
			}
		}
		
		
		PageVO pageVO = urlPagePkgs.get(url);
		if( null != pageVO ){
			
			// 应用发布架构中的映射
			applyActiveSchemaMappings(pageVO, ctx);
			
			String tmplCode = pageVO.getTmplCode();
			// A page with no template code gets no template, and so does a code whose data file is
			// not found.
			if( null == tmplCode ){
				pageVO.setTmpl(null);
			}else{
				DataFileBean fileData = ModelIOUtil.readDataFileByCode(ModelIOConst.FOLDER_NAME_HtmlTmpl, tmplCode, dataPathList);
				if( null != fileData ){
					HtmlTmpl tmpl = JSON.parseObject(fileData.getData(), HtmlTmpl.class);
					
					pageVO.setTmpl(tmpl);
				}else{
					pageVO.setTmpl(null);
				}
			}
		
			List<PageVO.DeliveryVO> deliveryVOs = pageVO.getDeliveryVOs();
			// Sequences are stored as strings and compared as integers, so "2" sorts before "10".
			// A non-numeric sequence makes parseInt throw NumberFormatException.
			Collections.sort(deliveryVOs,new Comparator<PageVO.DeliveryVO>(){
				@Override
				public int compare(PageVO.DeliveryVO d1, PageVO.DeliveryVO d2) {
					int d1s = Integer.parseInt(d1.getSequence());
					int d2s = Integer.parseInt(d2.getSequence());
					return d1s < d2s ? -1 : (d1s > d2s ? 1 : 0);
				}
			});
			
			for(PageVO.DeliveryVO deliveryVO : deliveryVOs){
				
				String blockCode = deliveryVO.getBlockCode();
				
				Block block = blockReader.getBlockByCode(blockCode, ctx); 
				Misc.$assert(null == block, "找不到 Block 对应的 JSON 文件, Code="+ blockCode);
				deliveryVO.setBlock(block);
				
			}
			
			pageVO.setDeliveries(deliveryVOs);
			
			{
				// 存放如一级缓存
				lazyPageCache.put(url, pageVO);
			}
			
			return pageVO;
		}
		
		return null;
		
	}
	
	@Override
	public synchronized List<String> findAllUrls(CmsRequestContext reqContext){
		this.prepare(reqContext);
		return new ArrayList<String>(urls);
	}
	
	/**
	 * Rewrites the VO's template code and each delivery's block code through the active schema's
	 * mapping tables, in one step, so a mapped code is not mapped again. For example, template
	 * code "main" with the mapping main→mainV2 becomes "mainV2". With no active schema nothing
	 * changes.
	 */
	private void applyActiveSchemaMappings(PageVO p, CmsRequestContext ctx){
		
		Schema ac = ctx.getActiveSchema();
		if( null == ac ){
			return ;
		}
		
		Map<String, String> tmplMp = ac.getHtmlTmplMappings();
		Map<String, String> blockMp = ac.getBlockMappings();
		
		{
			// 应用模板映射关系
			String tmplCode = p.getTmplCode();
			// Blank template codes are left unchanged.
			if( StringUtils.isNotBlank(tmplCode) ){
				String from = tmplCode;
				String to = tmplMp.get(from);
				if( null != to ){
					p.setTmplCode(to);
				}
			}
		}
		
		
		{
			// 应用 Block 映射关系
			List<PageVO.DeliveryVO> deliveryVOs = p.getDeliveryVOs();
			for(PageVO.DeliveryVO deliveryVO : deliveryVOs){
				String from = deliveryVO.getBlockCode();
				String to = blockMp.get(from);
				if( null != to ){
					deliveryVO.setBlockCode(to);
				}
			}	
		}		
	}

	@Override
	public synchronized Page getPageByCode(String code, CmsRequestContext ctx) {
		
		prepare(ctx);
		
		// Returns the VO as parsed, without template or block resolution, unless getPageByUrl has
		// already assembled this same object.
		PageVO page = codePagePkgs.get(code);
		if( null != page ){
			return page;
		}
		
		return null;
	}


}
