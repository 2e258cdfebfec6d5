/*
 * Page model that ties a URL, a title, an enabled flag and an HtmlTmpl to the deliveries that
 * place blocks in the template's areas. It also holds the groups that style deliveries sharing a
 * group name, and a free string attribute map. Every list and map is created empty on first read,
 * so those getters never return null. Delivery holds one placement: area, group name, block,
 * parameter map, options and CSS. DeliveryOption lists the wrapping choices, and its checkConflict
 * rejects contradictory combinations.
 */
package com.vellelia.cms2.model;

import com.vellelia.cms2.model.base.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 页面: 模板及投放到模板区域中的区块
 */
public class Page extends BaseModel {

    private static final long serialVersionUID = 20150518L;

    private String url;

    private String title;

    /**
     * Primitive boolean, so a new page is disabled until setEnabled(true) is called.
     */
    private boolean enabled;

    /**
     * The template stays null until set; nothing here requires the delivery area codes to exist in
     * it.
     */
    private HtmlTmpl tmpl;

    private List<Delivery> deliveries;

    private List<Group> groups;

    private Map<String, String> attributes;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public HtmlTmpl getTmpl() {
        return tmpl;
    }

    public void setTmpl(HtmlTmpl tmpl) {
        this.tmpl = tmpl;
    }

    public List<Delivery> getDeliveries() {
        // Created empty on first read, so additions through getDeliveries stay on the page.
        if (null == deliveries) {
            deliveries = new ArrayList<Delivery>();
        }
        return deliveries;
    }

    /**
     * Keeps the given list itself, so a list of a Delivery subclass is held as it is.
     */
    @SuppressWarnings("unchecked")
    public void setDeliveries(List<? extends Delivery> deliveries) {
        // The unchecked cast keeps the very list object that was passed in, so getDeliveries
        // returns it typed as List<Delivery>. Because of erasure, no element type check happens on
        // later additions through that getter.
        this.deliveries = (List<Delivery>) deliveries;
    }

    public List<Group> getGroups() {
        if (null == groups) {
            groups = new ArrayList<Group>();
        }
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public Map<String, String> getAttributes() {
        if (null == attributes) {
            attributes = new HashMap<String, String>();
        }
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    /**
     * 投放: 把一个区块以给定的参数和选项放进模板的某个区域
     */
    public static class Delivery implements Serializable {

        private static final long serialVersionUID = 20150518L;

        private String sequence;

        private String name;

        private String areaCode;

        /**
         * Links the delivery to a Group of the page only by an equal name; nothing here checks
         * that such a Group exists.
         */
        private String groupName;

        /**
         * The placed block may be any Block subclass, such as TmplBlock or UrlBlock.
         */
        private Block block;

        private Map<String, String> parameters;

        private List<DeliveryOption> options;

        private String cssClassName;

        private String cssStyles;

        private String titleCss;

        private String titleStyles;

        public String getSequence() {
            return sequence;
        }

        public void setSequence(String sequence) {
            this.sequence = sequence;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAreaCode() {
            return areaCode;
        }

        public void setAreaCode(String areaCode) {
            this.areaCode = areaCode;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public Block getBlock() {
            return block;
        }

        public void setBlock(Block block) {
            this.block = block;
        }

        public Map<String, String> getParameters() {
            // Parameter values for this placement, made on first read so getParameters never
            // returns null.
            if (null == parameters) {
                parameters = new HashMap<String, String>();
            }
            return parameters;
        }

        public void setParameters(Map<String, String> parameters) {
            this.parameters = parameters;
        }

        public List<DeliveryOption> getOptions() {
            // Neither setOptions nor additions through getOptions call checkConflict; a caller
            // must run it to reject conflicting options.
            if (null == options) {
                options = new ArrayList<DeliveryOption>();
            }
            return options;
        }

        public void setOptions(List<DeliveryOption> options) {
            this.options = options;
        }

        public String getCssClassName() {
            return cssClassName;
        }

        public void setCssClassName(String cssClassName) {
            this.cssClassName = cssClassName;
        }

        public String getCssStyles() {
            return cssStyles;
        }

        public void setCssStyles(String cssStyles) {
            this.cssStyles = cssStyles;
        }

        public String getTitleCss() {
            return titleCss;
        }

        public void setTitleCss(String titleCss) {
            this.titleCss = titleCss;
        }

        public String getTitleStyles() {
            return titleStyles;
        }

        public void setTitleStyles(String titleStyles) {
            this.titleStyles = titleStyles;
        }
    }

    /**
     * 投放分组: 同一区域中同名分组的投放一起渲染
     */
    public static class Group implements Serializable {

        private static final long serialVersionUID = 20150518L;

        private String groupName;

        private String cssClassName;

        private String cssStyles;

        /**
         * The no-argument constructor leaves every field null, for code that fills a Group through
         * its setters.
         */
        public Group() {
        }

        /**
         * Sets only the name; the CSS class and styles stay null.
         */
        public Group(String groupName) {
            this.groupName = groupName;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public String getCssClassName() {
            return cssClassName;
        }

        public void setCssClassName(String cssClassName) {
            this.cssClassName = cssClassName;
        }

        public String getCssStyles() {
            return cssStyles;
        }

        public void setCssStyles(String cssStyles) {
            this.cssStyles = cssStyles;
        }
    }

    /**
     * 投放选项
     * <ul>
     * <li>Raw: 只有投放本身的容器, 不作为选项卡</li>
     * <li>WithHeader: 所在分组渲染为选项卡, 投放名称为选项卡标题</li>
     * <li>Hidden: 不渲染</li>
     * <li>PureRaw: 区块输出原样返回, 没有任何容器</li>
     * </ul>
     */
    public static enum DeliveryOption {
        /**
         * Raw, WithHeader and PureRaw are alternative wrappings; Hidden is independent of them.
         */
        Raw, WithHeader, Hidden, PureRaw;

        /**
         * Raw, WithHeader and PureRaw each ask for a different wrapping of the same delivery, so at
         * most one of them may be given; Hidden goes with any of them.
         * 
         * @throws IllegalArgumentException
         *             when two of Raw, WithHeader and PureRaw are given
         */
        public static void checkConflict(List<DeliveryOption> options) {
            // found holds the first wrapping option seen; Hidden is never stored here, and an
            // empty list passes without a throw.
            DeliveryOption found = null;
            for (DeliveryOption o : options) {
                // Skipping repeats of found lets [Raw, Raw] pass, and skipping Hidden lets
                // [Hidden, PureRaw] pass. A null element equals found while found is still null,
                // so it is skipped too.
                if (Hidden == o || o == found) {
                    continue;
                }
                // A second, different wrapping throws. For example, [Raw, Hidden, WithHeader]
                // throws at WithHeader with found = Raw. A null element that comes after a
                // wrapping was found also throws.
                if (null != found) {
                    throw new IllegalArgumentException("投放选项冲突: " + found + " 与 " + o + " 不能同时使用");
                }
                found = o;
            }
        }
    }
}
