/*
 * Pairs designer WebData with an optional auxiliary object of any type, set after construction.
 */
package com.vellelia.cms2.designer.data;

public class WebLoadingData {
	private WebData data;
	private Object auxData;// 辅助数据

	public WebLoadingData(WebData data) {
		this.data = data;
	}

	public WebData getData() {
		return data;
	}

	public Object getAuxData() {
		return auxData;
	}

	public void setAuxData(Object auxData) {
		this.auxData = auxData;
	}
}
