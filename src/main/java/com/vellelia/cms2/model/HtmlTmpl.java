/*
 * Holds a page template twice over: as the whole HTML text and as an ordered list of Slice
 * objects. The two are stored independently, and no code here keeps the slices in step with the
 * text.
 */
package com.vellelia.cms2.model;

import com.vellelia.cms2.model.base.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 页面模板: HTML 文本及其切片
 */
public class HtmlTmpl extends BaseModel {

    private static final long serialVersionUID = 20150518L;

    private String htmlText;

    private List<Slice> slices;

    public String getHtmlText() {
        return htmlText;
    }

    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
    }

    public List<Slice> getSlices() {
        // The slice list is created empty on first read, so getSlices never returns null and
        // slices added through it stay on the template. A list passed to setSlices replaces it as
        // given.
        if (null == slices) {
            slices = new ArrayList<Slice>();
        }
        return slices;
    }

    public void setSlices(List<Slice> slices) {
        this.slices = slices;
    }

    /**
     * 模板片段: 一个标签(标题, 区域或 Block)及其后直到下一个标签的 HTML
     */
    public static class Slice implements Serializable {

        private static final long serialVersionUID = 20150518L;

        /**
         * The tag, code and name describe the marker that starts the slice; the class only stores
         * them and checks none of them.
         */
        private String tag;

        private String code;

        private String name;

        /**
         * The HTML text that follows this slice's marker, held as a plain string; it may be null
         * until set.
         */
        private String followHtml;

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getFollowHtml() {
            return followHtml;
        }

        public void setFollowHtml(String followHtml) {
            this.followHtml = followHtml;
        }
    }
}
