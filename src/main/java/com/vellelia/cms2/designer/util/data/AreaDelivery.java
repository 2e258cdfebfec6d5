/*
 * Holds the data for one page area and the block deliveries placed in it, grouped into named
 * groups with CSS class and style. DeliveryWithParams extends a page delivery with the block code,
 * display options and a list of typed parameters. When a delivery is not bound to an area, it also
 * carries the area code and block data file found in the running environment. List and option
 * getters create empty containers on first access, so callers can add to them directly.
 */
package com.vellelia.cms2.designer.util.data;

import com.vellelia.cms2.impl.buildin.modelio.util.DataFileBean;
import com.vellelia.cms2.model.Page;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AreaDelivery {

	/**
	 * Defaults to false; set to true when the object holds deliveries not bound to an area.
	 */
	private boolean forUnbindedDelivery = false;

	private String areaCode;

	private List<AreaGroup> groups;

	/**
	 * Creates the list on first call and returns that same live list, so additions through it are
	 * kept.
	 */
	public List<AreaGroup> getGroups() {
		if (null == groups) {
			groups = new ArrayList<>();
		}
		return groups;
	}

	public void setGroups(List<AreaGroup> groups) {
		this.groups = groups;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public boolean isForUnbindedDelivery() {
		return forUnbindedDelivery;
	}

	public void setForUnbindedDelivery(boolean forUnbindedDelivery) {
		this.forUnbindedDelivery = forUnbindedDelivery;
	}

	/**
	 * A named group of deliveries inside the area, with its own CSS class and inline styles.
	 */
	public static class AreaGroup {

		private String groupName;

		private String cssClassName;
		private String cssStyles;

		private List<DeliveryWithParams> deliveryParams;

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

		/**
		 * Lazily created, like getGroups, so it never returns null unless set to null and then
		 * read again after re-creation.
		 */
		public List<DeliveryWithParams> getDeliveryParams() {
			if (null == deliveryParams) {
				deliveryParams = new ArrayList<>();
			}
			return deliveryParams;
		}

		public void setDeliveryParams(List<DeliveryWithParams> deliveryParams) {
			this.deliveryParams = deliveryParams;
		}

	}

	/**
	 * Page.Delivery plus the block it renders, its option flags and its editable parameters.
	 */
	public static class DeliveryWithParams extends Page.Delivery {

		private static final long serialVersionUID = 1L;

		private String blockCode;
		/**
		 * 没有绑定该Delivery到指定的Area的情况下，存放当前运行环境中包含该Delivery时所属的Area Code
		 */
		private String originalAreaCode;
		private DeliveryParamOption deliParamOption;
		private List<AreaParam> areaParameters;
		/**
		 * 没有绑定该Delivery到指定的Area的情况下，存放当前运行环境中对应Delivery所属Block的Data File
		 */
		private DataFileBean modelData;

		public String getBlockCode() {
			return blockCode;
		}

		public void setBlockCode(String blockCode) {
			this.blockCode = blockCode;
		}

		public String getOriginalAreaCode() {
			return originalAreaCode;
		}

		public void setOriginalAreaCode(String originalAreaCode) {
			this.originalAreaCode = originalAreaCode;
		}

		public DataFileBean getModelData() {
			return modelData;
		}

		public void setModelData(DataFileBean modelData) {
			this.modelData = modelData;
		}

		/**
		 * Creates an empty option object on first access, so callers can set fields without a null
		 * check.
		 */
		public DeliveryParamOption getDeliParamOption() {
			if (null == deliParamOption) {
				deliParamOption = new DeliveryParamOption();
			}
			return deliParamOption;
		}

		public void setDeliParamOption(DeliveryParamOption deliParamOption) {
			this.deliParamOption = deliParamOption;
		}

		public List<AreaParam> getAreaParameters() {
			if (null == areaParameters) {
				areaParameters = new ArrayList<>();
			}
			return areaParameters;
		}

		public void setAreaParameters(List<AreaParam> parameters) {
			this.areaParameters = parameters;
		}

		/**
		 * One key/value parameter of a delivery, with a caption and a type name that checkType
		 * validates.
		 */
		public static class AreaParam implements Serializable {

			private static final long serialVersionUID = 1L;

			public static final String UNDEFINED_CAPTION = "undefined";

			private String key;
			private String caption;
			private String value;
			private String type;

			/**
			 * Changed only by checkType; there is no setter.
			 */
			private boolean unknownType = false;

			public String getKey() {
				return key;
			}

			public void setKey(String key) {
				this.key = key;
			}

			public String getCaption() {
				return caption;
			}

			public void setCaption(String caption) {
				this.caption = caption;
			}

			public String getValue() {
				return value;
			}

			public void setValue(String value) {
				this.value = value;
			}

			public String getType() {
				return type;
			}

			public void setType(String type) {
				this.type = type;
			}

			public boolean isUnknownType() {
				return unknownType;
			}

			/**
			 * Flags any type other than "common", "datetime", "image" or "html", including null.
			 * It only ever sets the flag, so once flagged it stays true even if the type is later
			 * fixed.
			 */
			public void checkType() {
				if (!("common".equals(this.type) || "datetime".equals(this.type) || "image".equals(this.type) || "html".equals(this.type))) {
					this.unknownType = true;
				}
			}

		}

		/**
		 * Option values are held as strings, not booleans, and are stored as given.
		 */
		public static class DeliveryParamOption implements Serializable {

			private static final long serialVersionUID = 1L;

			private String raw;
			private String withHeader;
			private String hidden;
			private String pureRaw;

			public String getRaw() {
				return raw;
			}

			public void setRaw(String raw) {
				this.raw = raw;
			}

			public String getWithHeader() {
				return withHeader;
			}

			public void setWithHeader(String withHeader) {
				this.withHeader = withHeader;
			}

			public String getHidden() {
				return hidden;
			}

			public void setHidden(String hidden) {
				this.hidden = hidden;
			}

			public String getPureRaw() {
				return pureRaw;
			}

			public void setPureRaw(String pureRaw) {
				this.pureRaw = pureRaw;
			}

		}

	}
}
