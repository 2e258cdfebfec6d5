/*
 * Backs the designer's editing of Schema models: loading a schema gives the editor its page codes,
 * HTML-template mappings and block mappings as lists of small beans, and saving turns those lists
 * back into the schema's own list and maps. Both the new-model and load paths first build
 * auxiliary data from the model-IO files under the data paths given to init, so init must run
 * before them. That data holds URLs shared by more than one page, sorted by URL, with enabled
 * pages placed first, plus all HTML templates and blocks.
 */
package com.vellelia.cms2.designer.web.proc;

import com.alibaba.fastjson.JSON;
import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.designer.data.WebData;
import com.vellelia.cms2.designer.data.WebLoadingData;
import com.vellelia.cms2.designer.intf.DataProcessor;
import com.vellelia.cms2.designer.util.DesignerUtil;
import com.vellelia.cms2.impl.buildin.modelio.reader.ModelIOSchemaReader;
import com.vellelia.cms2.impl.buildin.modelio.util.DataFileBean;
import com.vellelia.cms2.impl.buildin.modelio.util.ModelIOUtil;
import com.vellelia.cms2.impl.buildin.modelio.vo.PageVO;
import com.vellelia.cms2.model.Schema;
import com.vellelia.cms2.model.base.BaseModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SchemaDataProcessor implements DataProcessor {

    /**
     * Set only by init; every later method that reads model-IO files passes this list along, so it
     * is null until init has run.
     */
    private List<File> dataPaths;

    @Override
    public void init(List<File> dataPaths) {
        this.dataPaths = dataPaths;
    }

    @Override
    public BaseModel newModel(CmsRequestContext ctx) {

        return new Schema();
    }

    @Override
    public void afterNewModel(WebLoadingData newData, CmsRequestContext ctx) {
        // The map returned by prepareAuxData is not used here; the call is made for its side
        // effect of attaching the aux data.
        prepareAuxData(newData, ctx);
        Map<String, Object> refs = newData.getData().getRefProps();
        // These two keys hold the fully qualified bean class names, the same values afterLoad puts
        // under them.
        refs.put("className_PageCodeUrlPair", PageCodeUrlPair.class.getName());
        refs.put("className_ModelMapping", ModelMapping.class.getName());

    }

    @Override
    public void afterList(WebData data, CmsRequestContext ctx) {

        Schema schema = (Schema) data.getModel();
        // Mirrors the schema's active flag onto the list row.
        data.setActived(schema.isActive());
    }

    @Override
    public void afterLoad(WebLoadingData loadingData, CmsRequestContext ctx) {

        // The sorted URL map is reused here to find the shared URL of each page code.
        Map<String, List<PageInfo>> urls = prepareAuxData(loadingData, ctx);
        Map<String, Object> refs = loadingData.getData().getRefProps();
        Schema schema = (Schema) loadingData.getData().getModel();
        refs.put("pageCodesWithUrl", buildPageCodesWithUrl(urls, schema));
        refs.put("htmlTmplMappings", buildHtmlTmplMappings(schema));
        refs.put("blockMappings", buildBlockMappings(schema));
        refs.put("className_PageCodeUrlPair", PageCodeUrlPair.class.getName());
        refs.put("className_ModelMapping", ModelMapping.class.getName());
    }

    private Map<String, List<PageInfo>> prepareAuxData(WebLoadingData loadingData, CmsRequestContext ctx) {

        Map<String, Object> aux = new HashMap<>();
        // A new map is attached on each call, so any aux data set on loadingData before this is
        // replaced.
        loadingData.setAuxData(aux);

        // MODEL-IO URLs
        Map<String, List<PageInfo>> urls = getModelIOUrlPagesMapping(ctx);
        // Copying into a TreeMap orders the URLs by their natural string order for display, where
        // the source map is a HashMap with no fixed order.
        urls = new TreeMap<>(urls);
        aux.put("urls", urls);

        // mapping
        aux.put("allTmpls", DesignerUtil.getAllModelIOHtmlTmpls(dataPaths, ctx));
        aux.put("allBlocks", DesignerUtil.getAllModelIOBlocks(dataPaths, ctx));

        return urls;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean beforeSave(WebData data, CmsRequestContext ctx) {

        Map<String, Object> refs = data.getRefProps();
        Schema schema = (Schema) data.getModel();

        String notes = schema.getNotes();
        // Trims the notes and stores an empty string in place of null, so a saved schema never has
        // null notes.
        schema.setNotes(null != notes ? notes.trim() : "");

        // pageCodes
        List<PageCodeUrlPair> pageCodesWithUrl = (List<PageCodeUrlPair>) refs.get("pageCodesWithUrl");
        // Each of the three ref lists is applied only when present; when a key is missing, the
        // schema keeps its current value for that property.
        if (null != pageCodesWithUrl) {
            List<String> pageCodes = new ArrayList<>();
            for (PageCodeUrlPair pair : pageCodesWithUrl) {
                pageCodes.add(pair.getCode());
            }
            schema.setPageCodes(pageCodes);
        }

        // htmlMappings/blockMappings
        List<ModelMapping> htmlTmplMappings = (List<ModelMapping>) refs.get("htmlTmplMappings");
        if (null != htmlTmplMappings) {
            // A LinkedHashMap keeps the editor's row order; if two rows share a fromModelItem, the
            // later target wins but the key keeps the first row's position.
            Map<String, String> mapping = new LinkedHashMap<>();
            for (ModelMapping modelMapping : htmlTmplMappings) {
                mapping.put(modelMapping.getFromModelItem(), modelMapping.getToModelItem());
            }
            schema.setHtmlTmplMappings(mapping);
        }

        List<ModelMapping> blockMappings = (List<ModelMapping>) refs.get("blockMappings");
        if (null != blockMappings) {
            Map<String, String> mapping = new LinkedHashMap<>();
            for (ModelMapping modelMapping : blockMappings) {
                mapping.put(modelMapping.getFromModelItem(), modelMapping.getToModelItem());
            }
            schema.setBlockMappings(mapping);
        }

        // Always accepts the save.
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
        return null;
    }

    private Map<String, List<PageInfo>> getModelIOUrlPagesMapping(CmsRequestContext ctx) {
        Map<String, List<PageInfo>> result = new HashMap<>();
        Map<String, List<PageInfo>> allUrlPages = new HashMap<>();
        // Reads every data file of the pages type and parses each one's JSON as a PageVO, grouping
        // pages by their URL.
        List<DataFileBean> files = ModelIOUtil.readAllDataFiles("pages", dataPaths);

        for (DataFileBean bean : files) {
            PageVO pageVO = JSON.parseObject(bean.getData(), PageVO.class);
            String pageUrl = pageVO.getUrl();
            PageInfo pageInfo = new PageInfo();
            pageInfo.code = bean.getFullCode();
            pageInfo.name = pageVO.getName();
            pageInfo.enabled = pageVO.isEnabled();

            appendUrlPageMapping(allUrlPages, pageUrl, pageInfo);
        }

        for (Map.Entry<String, List<PageInfo>> entry : allUrlPages.entrySet()) {
            List<PageInfo> beans = entry.getValue();
            // Keeps only URLs shared by two or more pages; a URL used by a single page is dropped
            // from the result.
            if (null != beans && beans.size() > 1) {
                result.put(entry.getKey(), beans);
            }
        }

        return result;
    }

    private void appendUrlPageMapping(Map<String, List<PageInfo>> mapping, String url, PageInfo bean) {
        boolean isEnabled = bean.enabled;
        List<PageInfo> beans = mapping.get(url);

        if (null == beans) {
            beans = new ArrayList<>();
            mapping.put(url, beans);
        }

        // Enabled pages always sit at the front of the list, the most recent first, and disabled
        // pages follow in arrival order. For example, adding E1, then D1, then E2 gives [E2, E1,
        // D1].
        if (isEnabled) {
            // 启用的页面插入到已有的第一个启用页面之前
            int firstEnabled = 0;
            for (int i = 0; i < beans.size(); i++) {
                PageInfo existing = beans.get(i);
                if (existing.isEnabled()) {
                    firstEnabled = i;
                    break;
                }
            }

            beans.add(firstEnabled, bean);
        } else {
            beans.add(bean);
        }
    }

    private List<PageCodeUrlPair> buildPageCodesWithUrl(Map<String, List<PageInfo>> urls, Schema schema) {
        // Maps each page code to its URL, but only for codes in the shared-URL map, so a code
        // whose URL belongs to one page gets a null URL in its pair.
        Map<String, String> codeUrlTable = new HashMap<>();
        for (Map.Entry<String, List<PageInfo>> urlElm : urls.entrySet()) {
            String url = urlElm.getKey();
            List<PageInfo> pages = urlElm.getValue();

            for (PageInfo page : pages) {
                codeUrlTable.put(page.getCode(), url);
            }
        }

        List<PageCodeUrlPair> result = new ArrayList<>();

        List<String> codes = schema.getPageCodes();

        // One pair per schema page code, in the schema's order, including codes that match no page
        // file.
        for (String code : codes) {
            PageCodeUrlPair info = new PageCodeUrlPair();
            info.setCode(code);
            info.setUrl(codeUrlTable.get(code));
            result.add(info);
        }

        return result;

    }

    private List<ModelMapping> buildHtmlTmplMappings(Schema schema) {
        Map<String, String> htmlTmplMappings = schema.getHtmlTmplMappings();
        return _buildMapping(htmlTmplMappings);
    }

    private List<ModelMapping> buildBlockMappings(Schema schema) {
        Map<String, String> blockMappings = schema.getBlockMappings();
        return _buildMapping(blockMappings);
    }

    /**
     * Turns each map entry into a from/to bean, in the map's iteration order, and gives an empty
     * list for an empty map.
     */
    private List<ModelMapping> _buildMapping(Map<String, String> mappings) {
        List<ModelMapping> result = new ArrayList<>();
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            ModelMapping mapping = new ModelMapping();
            mapping.fromModelItem = entry.getKey();
            mapping.toModelItem = entry.getValue();
            result.add(mapping);
        }
        return result;
    }

    // ===================================================
    // static bean classes
    // ===================================================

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
     * One row of the page-code editor; beforeSave reads only the code, so the URL is for display.
     */
    public static class PageCodeUrlPair {
        private String url;
        private String code;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * One from/to row shared by the HTML-template and block mapping editors; beforeSave turns the
     * rows back into a map keyed by fromModelItem.
     */
    public static class ModelMapping {
        private String fromModelItem;
        private String toModelItem;

        public String getFromModelItem() {
            return fromModelItem;
        }

        public void setFromModelItem(String fromModelItem) {
            this.fromModelItem = fromModelItem;
        }

        public String getToModelItem() {
            return toModelItem;
        }

        public void setToModelItem(String toModelItem) {
            this.toModelItem = toModelItem;
        }
    }

    @Override
    public void resetCache(CmsRequestContext ctx) {
        // 清除 Schema 相关的缓存
        ModelIOSchemaReader.reset();
        // Clears both the schema reader's state and the cached schemas data files, so later reads
        // go back to the files.
        ModelIOUtil.cleanDataFileCache("schemas");
    }

    @Override
    public List<DataFileBean> findReferenced(String fullCode, CmsRequestContext ctx) {
        // Always empty: nothing refers to a schema.
        return new ArrayList<>();
    }

    @Override
    public void updateReference(BaseModel referenceModel, String fromFullCode, String toFullCode, CmsRequestContext ctx) {
        // Always throws, because nothing refers to a schema, so there is no reference to update.
        throw new UnsupportedOperationException("Schema 数据不会被其他对象所引用");
    }
}
