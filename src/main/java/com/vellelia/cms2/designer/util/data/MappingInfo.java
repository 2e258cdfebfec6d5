/*
 * One folder path, the namespace with dots as slashes, and its mapping items, which DesignerUtil
 * sorts by code.
 */
package com.vellelia.cms2.designer.util.data;

import java.util.List;

public class MappingInfo {

	private String folder;
	private List<MappingItem> items;

	public String getFolder() {
		return this.folder;
	}

	public List<MappingItem> getItems() {
		return items;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setItems(List<MappingItem> items) {
		this.items = items;
	}

}
