/*
 * Base model for a block: a type string, a CSS class name, inline CSS styles and a list of Param
 * entries, each naming one parameter key. The subclasses TmplBlock and UrlBlock set the type in
 * their constructors ("TMPL" and "URL"), and setType can still overwrite it. The type, class name
 * and styles stay null until set.
 */
package com.vellelia.cms2.model;

import com.vellelia.cms2.model.base.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 区块: 类型决定由哪个 BlockRenderer 渲染
 */
public class Block extends BaseModel {

    private static final long serialVersionUID = 20150518L;

    private String type;

    private String cssClassName;

    private String cssStyles;

    private List<Param> parameters;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public List<Param> getParameters() {
        // The list is created empty on first read, so getParameters never returns null and keys
        // added through it stay on the block. A list passed to setParameters is kept as given.
        if (null == parameters) {
            parameters = new ArrayList<Param>();
        }
        return parameters;
    }

    public void setParameters(List<Param> parameters) {
        this.parameters = parameters;
    }

    /**
     * 区块参数说明
     */
    public static class Param implements Serializable {

        private static final long serialVersionUID = 20150518L;

        /**
         * The key is the only field of a parameter entry; subclasses such as BlockVO.BlockParam
         * add descriptive fields to it.
         */
        private String key;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }
}
