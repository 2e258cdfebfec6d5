/*
 * Wraps a model for the web designer. It keeps editable code and name apart from the model until
 * getModel writes them back. It also records the model's original code, path and location, whether
 * it is active or moved, and edits to referenced properties. getFullCode joins the namespace and
 * code.
 */
package com.vellelia.cms2.designer.data;

import com.vellelia.cms2.model.base.BaseModel;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WebData {
	private String namespace;
	private String code;
	private String name;
	private String originalFullCode;
	private boolean actived;
	private String originalDatapath;
	private String originalRelativePath;
	private boolean isMoved;
	/**
	 * Its getter recreates the map if the field is found null, so callers always get a map.
	 */
	private Map<String, Object> refProps = new HashMap<String, Object>();

	private BaseModel model;

	/**
	 * Copies code and name from the model and marks it active. The no-argument constructor leaves
	 * it inactive with no model.
	 */
	public WebData(BaseModel model) {
		this.model = model;
		this.code = model.getCode();
		this.name = model.getName();
		this.actived = true;
	}

	/**
	 * Each call writes the current code and name into the wrapped model, so edits made through the
	 * setters reach it. It needs a model set first.
	 */
	public BaseModel getModel() {
		model.setCode(code);
		model.setName(name);
		return model;
	}

	public WebData() {
	}

	public void setModel(BaseModel model) {
		this.model = model;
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

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/** 原始的模型定义代码，自描述的全路径 */
	public String getOriginalFullCode() {
		return originalFullCode;
	}

	/** 原始的模型定义代码，自描述的全路径 */
	public void setOriginalFullCode(String originalFullCode) {
		this.originalFullCode = originalFullCode;
	}

	/** 是否启用 */
	public boolean isActived() {
		return actived;
	}

	public void setActived(boolean actived) {
		this.actived = actived;
	}

	/** 用于在web端记录对引用属性的修改 */
	public Map<String, Object> getRefProps() {
		if (refProps == null) {
			refProps = new HashMap<String, Object>();
		}
		return refProps;
	}

	public String getOriginalDatapath() {
		return originalDatapath;
	}

	public void setOriginalDatapath(String originalDatapath) {
		this.originalDatapath = originalDatapath;
	}

	public String getOriginalRelativePath() {
		return originalRelativePath;
	}

	public void setOriginalRelativePath(String originalRelativePath) {
		this.originalRelativePath = originalRelativePath;
	}

	public boolean isMoved() {
		return isMoved;
	}

	public void setMoved(boolean isMoved) {
		this.isMoved = isMoved;
	}

	/**
	 * For namespace "a" and code "b" this gives "a.b". A null or blank namespace gives just "b".
	 */
	public String getFullCode() {
		if (StringUtils.isBlank(namespace)) {
			return code;
		}
		return namespace + '.' + code;
	}

}
