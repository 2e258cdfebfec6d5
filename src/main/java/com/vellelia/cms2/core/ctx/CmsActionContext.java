package com.vellelia.cms2.core.ctx;

import com.vellelia.cms2.core.ctx.helper.RESTfulArgsHelper;
import com.vellelia.cms2.model.Action;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;

/**
 * 受控 Action 求值上下文
 * <p>
 * 不允许修改的内容
 * <ol>
 * <li>所有属性取值接口
 * </ol>
 * <p>
 * 允许用户修改与输出的内容
 * <ol>
 * <li>设置视图、文件名、文档类型、字符集
 * <li>设置输出的数据, 可以为null
 * </ol>
 */
public class CmsActionContext extends CmsRequestContext {

	/**
	 * 视图模型数据<br>
	 * 存放返回的视图模型、以及和模型相关属性
	 */
	public static class ViewModelData implements Serializable {
		
		private static final long serialVersionUID = 20140103L;
		
		/**
		 * 视图
		 */
		private String viewName;
		/**
		 * 视图模型对象　
		 */
		private Object viewData;
		/**
		 * 文件名
		 */
		private String fileName;
		/**
		 * 输出文档类型
		 */
		private String contentType;
		
		/**
		 * 字符集
		 */
		private String charset;
		
		/**
		 * @return the viewName
		 */
		public String getViewName() {
			return viewName;
		}
		/**
		 * @param viewName the viewName to set
		 */
		protected void setViewName(String viewName) {
			this.viewName = viewName;
		}
		/**
		 * @return the viewData
		 */
		public Object getViewData() {
			return viewData;
		}
		/**
		 * @param viewData the viewData to set
		 */
		protected void setViewData(Object viewData) {
			this.viewData = viewData;
		}
		
		/**
		 * @return the fileName
		 */
		public String getFileName() {
			return fileName;
		}
		/**
		 * @param fileName the fileName to set
		 */
		protected void setFileName(String fileName) {
			this.fileName = fileName;
		}
		/**
		 * @return the contentType
		 */
		public String getContentType() {
			return contentType;
		}
		/**
		 * @param contentType the contentType to set
		 */
		protected void setContentType(String contentType) {
			this.contentType = contentType;
		}
		/**
		 * @return the charset
		 */
		public String getCharset() {
			return charset;
		}
		/**
		 * @param charset the charset to set
		 */
		protected void setCharset(String charset) {
			this.charset = charset;
		};
	}
	
	private static final String REQUEST_ATTRIBUTE_KEY_VIEW_MODEL_DATA = ViewModelData.class.getName();
	
	private RESTfulArgsHelper rfah;
	private Action action;
	private ViewModelData viewData;
	
	public static ViewModelData getViewModelData(ServletRequest request) {
		ViewModelData data = (ViewModelData) request.getAttribute(REQUEST_ATTRIBUTE_KEY_VIEW_MODEL_DATA);
		if (null == data) {
			data = new ViewModelData();
			request.setAttribute(REQUEST_ATTRIBUTE_KEY_VIEW_MODEL_DATA, data);
		}
		return data;
	}
	
	public CmsActionContext(Action action, CmsRequestContext reqCtx, RESTfulArgsHelper rfah) {
		super(reqCtx);
		this.action = action;
		this.rfah = rfah;
		this.viewData = getViewModelData(getRequest());
	}

	public Action getAction() {
		return action;
	}

	/**
	 * 设置显示器名字
	 */
	public void setViewer(String viewerName) {
		viewData.setViewName(viewerName);
	}
	

	/**
	 * 设置数据, 可以为null
	 */
	public void setData(Object data) {
		viewData.setViewData(data);
	}

	/**
	 * 向输出数据中放入一个键值(输出的数据须为 HashMap, 为空时自动创建)
	 * @param key 键
	 * @param value	值
	 */
	@SuppressWarnings("unchecked")
	public void setData(String key, Object value) {
		HashMap<String, Object> data = (HashMap<String, Object>)viewData.getViewData();
		if (null == data) {
			data = new HashMap<String, Object>();
			viewData.setViewData(data);
		}
		data.put(key, value);
	}

	/**
	 * HTML/CSS标准文档类型
	 * @param contentType {sample = application/json}
	 */
	public void setContentType(String contentType) {
		viewData.setContentType(contentType);
	}
	
	/**
	 * 输出文件名 
	 */
	public void setFileName(String fileName) {
		viewData.setFileName(fileName);
	}
	
	/**
	 * 输出文件字符集
	 */
	public void setCharset(String charset) {
		viewData.setCharset(charset);
	}

	@Override
	protected String[] getRestArgsImpl() {
		return rfah.getRestArgs();
	}	

	@Override
	protected Map<String, String[]> getRestArgsMapImpl() {
		return rfah.getRestArgsMap();
	}	
	
}
