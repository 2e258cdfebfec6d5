/*
 * Model of an action: a URL, an expression text and a free-form string attribute map, on top of
 * the code, name and notes that BaseModel supplies.
 */
package com.vellelia.cms2.model;

import com.vellelia.cms2.model.base.BaseModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Action: 访问地址与求值的公式
 */
public class Action extends BaseModel {

    private static final long serialVersionUID = 20150518L;

    private String actionUrl;

    private String actionExp;

    private Map<String, String> attributes;

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getActionExp() {
        return actionExp;
    }

    public void setActionExp(String actionExp) {
        this.actionExp = actionExp;
    }

    public Map<String, String> getAttributes() {
        // The map is made on first read, so getAttributes never returns null. A map passed to
        // setAttributes is kept as given, and setting null makes the next read create an empty
        // HashMap.
        if (null == attributes) {
            attributes = new HashMap<String, String>();
        }
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
