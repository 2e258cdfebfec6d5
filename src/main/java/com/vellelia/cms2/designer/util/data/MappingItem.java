/*
 * Plain bean that holds a code, a name and a description, each with a getter and a setter, and
 * each null until set.
 */
package com.vellelia.cms2.designer.util.data;

public class MappingItem {

	private String code;
	private String name;
	private String descr;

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

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

}
