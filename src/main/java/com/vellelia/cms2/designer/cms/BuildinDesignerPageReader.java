/*
 * Loads the built-in designer pages from classpath JSON and indexes each one by URL and by code.
 * The first lookup through either getter triggers doLoad, and both getters share the two tables
 * under the instance lock. Each page's template is resolved: a "LINK:" text is replaced by the
 * linked resource, then the text is cut into slices. Deliveries are numbered in order. findAllUrls
 * reloads every time before listing.
 */
package com.vellelia.cms2.designer.cms;

import com.alibaba.fastjson.JSON;
import com.vellelia.cms2.basetools.util.Misc;
import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.reader.ext.ExtendedPageReader;
import com.vellelia.cms2.core.utils.HtmlTmplUtil;
import com.vellelia.cms2.core.utils.ResourceUtils;
import com.vellelia.cms2.model.HtmlTmpl;
import com.vellelia.cms2.model.Page;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The built-in {@link ExtendedPageReader} specialized for the Web Designer Application.
 */
public class BuildinDesignerPageReader implements ExtendedPageReader {

	private static Logger log = LoggerFactory.getLogger(BuildinDesignerPageReader.class);

	/**
	 * doLoad always assigns both tables together, so either one being non-null means the other is
	 * too.
	 */
	private Map<String, Page> urlPageTable = null;
	private Map<String, Page> codePageTable = null;

	@Override
	public synchronized Page getPageByUrl(String url, CmsRequestContext ctx) {
		if (null == urlPageTable) {
			doLoad(ctx);
		}

		return urlPageTable.get(url);
	}

	@Override
	public synchronized Page getPageByCode(String code, CmsRequestContext ctx) {
		if (null == codePageTable) {
			doLoad(ctx);
		}

		return codePageTable.get(code);
	}

	/**
	 * Fresh maps replace any earlier tables. A later file with the same URL or code overwrites the
	 * earlier entry.
	 */
	private void doLoad(CmsRequestContext ctx) {

		urlPageTable = new HashMap<String, Page>();
		codePageTable = new HashMap<String, Page>();

		doLoadPage("/cms/buildin/designer/models/pages/page-actions.json", ctx);
		doLoadPage("/cms/buildin/designer/models/pages/page-blocks.json", ctx);
		doLoadPage("/cms/buildin/designer/models/pages/page-schemas.json", ctx);
		doLoadPage("/cms/buildin/designer/models/pages/page-htmltmpls.json", ctx);
		doLoadPage("/cms/buildin/designer/models/pages/page-pages.json", ctx);
		doLoadPage("/cms/buildin/designer/models/pages/sample/page-index.json", ctx);
		doLoadPage("/cms/buildin/designer/models/pages/sample/page-blank.json", ctx);
	}

	private void doLoadPage(String file, CmsRequestContext ctx) {
		log.debug("loading page: '{}'", file);

		String json = readClassResource(this.getClass(), file);

		Page page = JSON.parseObject(json, Page.class);

		HtmlTmpl tmpl = page.getTmpl();
		if (null != tmpl) {

			String html = tmpl.getHtmlText();

			// Leading and trailing spaces are trimmed first, so "  LINK:/a/b.html " reads the
			// resource "/a/b.html".
			if (null != html && html.trim().startsWith("LINK:")) {
				String resource = html.trim().substring("LINK:".length());
				log.debug("follow a LINK: '{}' to get page template", resource);
				html = ResourceUtils.readResourceString(ctx, resource);
				tmpl.setHtmlText(html);
			}

			// Slicing runs after the link is followed, so the slices match the final template
			// text.
			List<HtmlTmpl.Slice> slices = HtmlTmplUtil.analyzeHtml(tmpl.getHtmlText());
			tmpl.setSlices(slices);
		}

		// setup default sequence value
		int seq = 1;
		// Sequences are overwritten as "1", "2", "3", and so on, in the order the deliveries
		// appear in the JSON.
		for (Page.Delivery delivery : page.getDeliveries()) {

			delivery.setSequence(String.valueOf(seq++));
		}

		log.info("page '{}' loaded.", file);

		urlPageTable.put(page.getUrl(), page);
		codePageTable.put(page.getCode(), page);
	}

	private String readClassResource(Class<?> clazz, String file) {
		try (InputStream in = clazz.getResourceAsStream(file)) {
			return IOUtils.toString(in, "UTF-8");
		}
		catch (IOException e) {
			// The null return is reached only if throwRuntime returns normally.
			Misc.throwRuntime(e);
			return null;
		}
	}

  public synchronized List<String> findAllUrls(CmsRequestContext reqContext) {
    List<String> readerUrls = new ArrayList<String>();
    // Reloads even when already loaded, replacing both tables, so the list reflects the resource
    // files at call time.
    doLoad(reqContext);
    Set<String> urls = urlPageTable.keySet();
    for (String url : urls) {
      readerUrls.add(url);
    }
    return readerUrls;
  }

}
