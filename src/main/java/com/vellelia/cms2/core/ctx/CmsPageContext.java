package com.vellelia.cms2.core.ctx;

import com.vellelia.cms2.basetools.str.StringHelper;
import com.vellelia.cms2.core.ctx.helper.RESTfulArgsHelper;
import com.vellelia.cms2.model.Block;
import com.vellelia.cms2.model.Page;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 管控的页面配置上下文
 * <p>
 * 不允许修改的内容
 * <ol>
 * <li>所有属性取值接口
 * <li>线程资源
 * </ol>
 * <p>
 * 允许用户修改修饰的内容
 * <ol>
 * <li>在块Block/投递Delivery期间可能通过 {@link #getLocalAttr(String)} 和
 * {@link #setLocalAttr(String, Object)} 来修改 "本地属性"数据.
 * <li>本地属性数据在块结束时清除
 * </ol>
 */
public class CmsPageContext extends CmsRequestContext {
	//当前页面
	private Page page;
	//当前投递
	private Page.Delivery delivery;
	//当前块
	private Block block;
	//restful参数
	private RESTfulArgsHelper rfah;
	//当前属性缓存
	private Map<String, Object> localAttrs = new HashMap<String, Object>();
	
	/**
	 * 创建页面配置分析上下文.
	 */
	public CmsPageContext(Page page, CmsRequestContext reqCtx, RESTfulArgsHelper rfah) {
		super(reqCtx);
		this.page = page;
		this.rfah = rfah;
	}

	/**
	 * @return the page
	 */
	public Page getPage() {
		return page;
	}
	
	/**
	 * 当前投递
	 */
	public Page.Delivery currentDelivery() {
		return this.delivery;
	}
	
	/**
	 * 当前配置块模型.
	 * @return 可能为 空
	 */
	public Block currentBlock() {
		return this.block;
	}
	
	/**
	 * 获得区域本地前缀Key
	 */
	public String getLocalPrefix() {
		if (null != block) {
			return getLocalPrefix_block();
		} else if (null != delivery) {
			return getLocalPrefix_delivery();
		}
		return getLocalPrefix_page();
	}
	
	private String getLocalPrefix_block() {
		String typePart = block.getClass().getSimpleName().toLowerCase();
		String partId = delivery.getAreaCode() + "-" + delivery.getSequence() + "-" + block.getCode();
		return typePart + "-" + partId;
	}

	public String getLocalPrefix_delivery() {
		String typePart = delivery.getClass().getSimpleName().toLowerCase();
		String partId = delivery.getAreaCode() + "-" + delivery.getSequence();
		return  typePart + "-" + partId;
	}
	
	public String getLocalPrefix_page() {
		String typePart = page.getClass().getSimpleName().toLowerCase();
		String partId = page.getCode();
		return  typePart + "-" + partId;
	}
	
	/**
	 * 获得区域本地前缀Key, 并且返回 [localPrefix.id] DOM标记ID 
	 * @param id
	 * @return id 为 null 或空白时返回 [localPrefix], 否则返回 [localPrefix.id]
	 */
	public String domIdWithPrefix(String id) {
		return domIdWithPrefix(id, ".");
	}
	
	/**
	 * 获得区域本地前缀Key, 并且返回 ${localPrefix}DOM标记ID 
	 * @param id
	 * @param connector 前缀与 id 之间的连接字符
	 * @return id 为 null 或空白时返回 localPrefix, 否则返回 localPrefix + connector + id
	 */
	public String domIdWithPrefix(String id, String connector) {
		if (null == id || id.trim().length() == 0 ) {
			return getLocalPrefix();
		}
		return getLocalPrefix()+connector+id;
	}
	
	/**
	 * 投递开始<br /> 
	 */
	public void onDeliveryStart(Page.Delivery delivery) {
		this.delivery = delivery;
	}
	
	/**
	 * 投递结束
	 */
	public void onDeliveryFinish() {
		this.delivery = null;
	}
	
	/**
	 * 配置块开始<br />
	 * <p> 
	 * 将当前投递参数(求值后)以及带本地前缀的 web 属性合并到本地属性中
	 * 
	 * <p>
	 * 详见 {@link #getVar(String)}
	 */
	public void onBlockStart(Block block) {
		this.block = block;
		Map<String, Object> runtimeCache = this.getWebAttrsCache();
		// 投递参数, 以 "=" 开头的按表达式求值
		for (Map.Entry<String, String> e : delivery.getParameters().entrySet()) {
			String key = e.getKey();
			String value = e.getValue();
			Object attrVal = tryEval(value, "Delivery Parameter ["+e.getKey()+"]: "+value);
			localAttrs.put(key, attrVal);
		}
		String localPrefix = getLocalPrefix() + ".";
		// 带本地前缀的 web 属性, 去掉前缀后覆盖同名的投递参数
		for (Map.Entry<String, Object> e : runtimeCache.entrySet()) {
			String key = e.getKey();
			if (key.startsWith(localPrefix)) {
				key = key.substring(localPrefix.length());
				localAttrs.put(key, e.getValue());
			}
		}
	}

	public void onBlockFinish() {
		this.localAttrs.clear();
		this.block = null;
	}
	
	@Override
	protected Map<String, Object> getLocalAttrs() {
		return new HashMap<String, Object>(localAttrs);
	}
	
	@Override
	protected String[] getRestArgsImpl() {
		return rfah.getRestArgs();
	}	

	@Override
	protected Map<String, String[]> getRestArgsMapImpl() {
		return rfah.getRestArgsMap();
	}	
	
	/**
	 * 尝试从本地属性中获得属性值.
	 * @param name
	 * @return 可能为 null
	 */
	public Object getLocalAttr(String name) {
		return localAttrs.get(name);
	}
	
	/**
	 * 设置本地属性,该属性在当前配置块结束时清除.
	 * @param name 属性名
	 * @param value 属性值
	 */
	public void setLocalAttr(String name, Object value) {
		localAttrs.put(name, value);
	}
	
	/** 模板相关 */
	/**
	 * 分组样式
	 */
	public String getGroupClass() {
		String groupName = currentDelivery().getGroupName();
		if (StringUtils.isBlank(groupName)) {
			groupName = "null";
		}
		String className = "group-"+groupName;
		return StringHelper.normalizeCSSIdAndClass(className);
	}
	
	public String getDeliveryHeadId() {
		return StringHelper.normalizeCSSIdAndClass("tabtitle-" + this.getLocalPrefix_delivery());
	}
	public String getDeliveryHeadClass() {
		String className = "tabtitle-delivery-"+currentDelivery().getBlock().getCode();
		return StringHelper.normalizeCSSIdAndClass(className);
	}
	public String getDeliveryBodyId() {
		return StringHelper.normalizeCSSIdAndClass(this.getLocalPrefix_delivery());
	}
	public String getDeliveryBodyClass() {
		String className = "delivery-"+currentDelivery().getBlock().getCode();
		return StringHelper.normalizeCSSIdAndClass(className);
	}
	public String getBlockClass() {
		String className = "block-" + currentBlock().getCode();
		return StringHelper.normalizeCSSIdAndClass(className);
	}
	
	public String getBlockId() {
		return StringHelper.normalizeCSSIdAndClass(this.getLocalPrefix_block());
	}
}
