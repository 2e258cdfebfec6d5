/*
 * Serializable base class that gives each model a code, a name and free-text notes through plain
 * getters and setters. All three are null until set, and subclasses add their own fields on top.
 */
package com.vellelia.cms2.model.base;

import java.io.Serializable;

/**
 * 所有模型的基类: 代码, 名称与备注
 */
public class BaseModel<T> implements Serializable {

    private static final long serialVersionUID = 20150518L;

    private String code;

    private String name;

    private String notes;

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

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
