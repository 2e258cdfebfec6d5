package com.vellelia.cms2.core.ctx;

import com.vellelia.cms2.adapter.BackendWorker;
import com.vellelia.cms2.adapter.boot.CmsBootConfigurer;
import com.vellelia.cms2.basetools.util.Misc;
import com.vellelia.cms2.core.acl.ErrorHandlerManager;
import com.vellelia.cms2.core.acl.FieldValidationException;
import com.vellelia.cms2.core.reader.SchemaReader;
import com.vellelia.cms2.core.spring.SpringSystemCacheHelper;
import com.vellelia.cms2.model.Schema;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ResourceLoader;

/**
 * 站点配置节点上下文
 * <p>
 * 线程绑定 + 多层次继承的设计.
 * <p>
 * 通过线程资源的绑定,实现站点分析全过程的资源跟踪与管控<br />
 * <b>注意:</b>子类的创建必须是基于现成上下文的创建,详见
 * {@link #CmsRequestContext(CmsRequestContext)},请勿在 Spring中注册子类实例.
 * <p>
 * 父子类之间分化的整体思想是:<i>只让父类托管且仅托管与线程资源相关的属性</i>.
 * <p>
 *  <table border="1">
 * 	<tr><td>CmsRequestContext</td><td>父类：绑定线程资源,负责提供表达式求值的请求上下文环境：属性取值,表达式解析求值</td></tr>
 * 	<tr><td>CmsPageContext</td><td>子类：绑定页面分析的线程资源,负责提供整体页面进度跟踪与管控,提供动态配置能力.</td></tr>
 * </table>
 * <p>
 * <table border=1>
 *  <tr><td>可读写</td><td>含义</td></tr>
 * 	<tr><td>R</td><td>可能修改了原数据,可读方式访问</td></tr>
 * 	<tr><td>r</td><td>未修改原数据,未修改线程资源,只读方式访问</td></tr>
 * 	</table>
 * 
 */
public class CmsRequestContext {
	
	/**
	 * 存放校验错误信息的属性名称.
	 */
	private static final String KEY_ATTR_VALIDATE_MESSAGES = CmsRequestContext.class.getName() + ".VALIDATE_MESSAGES";
	
	/**
	 * 不属于特定字段的校验错误信息的 key
	 */
	public static final String NONAME_FIELD_KEY = CmsRequestContext.class.getName() + ".NONAME_FIELD_KEY";
	
	/** 当前线程的处理页面上下文 */
	private static final ThreadLocal<CmsRequestContext> threadContextStore = new ThreadLocal<CmsRequestContext>();
	/** 绑定到线程之前,线程中原有的上下文*/
	private CmsRequestContext prevThreadLocalContext = null;
	
	/** 是否已存储对象引用*/
	private boolean hasStored2Thread = false;

	/**
	 * 后台端对象
	 */
	private BackendWorker backend;
	/**
	 * 页面或 Freemarker顾问上下文设置的属性值 R
	 */
	private Map<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * 页面请求对象,只读
	 */
	private HttpServletRequest request;
	private HttpServletResponse response;
	/**
	 * Spring 系统参数提供对象
	 */
	private SpringSystemCacheHelper ssch = null;
	/**
	 * web环境属性求值缓存
	 */
	private Map<String, Object> webAttrsCache = null;
	/**
	 * 系统属性求值缓存
	 */
	private Map<String, Object> sysAttrsCache = null;
	/**
	 * 请求URL.
	 */
	private String requestUrl = null;
	/**
	 * 是否开发模式.
	 */
	private boolean devMode = false;
	
	/**
	 * 创建站点节点解析上下文对象.
	 * @param backend 后台端对象
	 * @param request 请求对象
	 * @param response 响应对象
	 */
	public CmsRequestContext(ApplicationContext springCtx, BackendWorker backend, HttpServletRequest request, HttpServletResponse response, String requestUrl) {
		this.backend = backend;
		this.request = request;
		this.response = response;
		this.requestUrl = requestUrl;
		this.ssch = new SpringSystemCacheHelper(springCtx);
		this.devMode = ssch.getBootConfigurer().isDevelopMode();
		store2Thread();
		ErrorHandlerManager.ctxEnter(request);
	}
	
	/**
	 * 创建站点节点解析上下文对象.
	 * 	<p>自动添加到当前线程资源.
	 * <p>继承后,请务必在情景结束时调用 {@link #close()},以保证线程内存释放.
	 * @param tmpl 模板上下文
	 */
	protected CmsRequestContext(CmsRequestContext tmpl) {
		this.backend = tmpl.backend;
		this.attributes = tmpl.attributes;
		this.request = tmpl.request;
		this.response = tmpl.response;
		this.requestUrl = tmpl.requestUrl;
		this.ssch = tmpl.ssch;
		this.webAttrsCache = tmpl.webAttrsCache;
		this.sysAttrsCache = tmpl.sysAttrsCache;
		this.devMode = tmpl.devMode;
		store2Thread();
	}
	
	/**
	 * 返回系统启动配置器
	 */
	public CmsBootConfigurer getBootConfigurer() {
		return ssch.getBootConfigurer();
	}
	
	/**
	 * 是否开发模式
	 */
	public boolean isDevelopMode() {
		return this.devMode;
	}
	
	/**
	 * 返回资源装载器
	 */
	public ResourceLoader getResourceLoader() {
		return ssch.getResourceLoader();
	}
	
	/**
	 * 当前请求的后台端对象.
	 */
	public BackendWorker getBackend() {
		return backend;
	}

	/**
	 * 获得上下文属性
	 * @return 返回 new Map()
	 * @see #setAttributes(Map)
	 */
	public Map<String, Object> getAttributes() {
		return new HashMap<String, Object>(attributes);
	}
	
	/**
	 * 设置新的上下文属性容器.
	 */
	protected void setAttributes(Map<String, Object> attrs) {
		this.attributes = attrs;
	}
	
	/**
	 * 获得上下文属性值
	 * @param key 取值Key
	 * @return
	 */
	public Object getAttribute(String key) {
		return this.attributes.get(key);
	}

	/**
	 * 设置 EL/freemaker 可以操作属性值,只在当前上下文有效
	 * @param key 设置的Key.
	 * @param value 属性值
	 */
	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}
	
	/**
	 * Web请求对象
	 */
	public HttpServletRequest getRequest() {
		return this.request;
	}

	/**
	 * Web响应对象
	 */
	public HttpServletResponse getResponse() {
		return this.response;
	}

	/**
	 * 获得当前元数据节点
	 */
	public Schema getActiveSchema() {
		SchemaReader sr = ssch.getSchemaReader();
		if (null != sr) {
			return sr.getActiveSchema(this);
		}
		return null;
	}
	
	/**
	 * 判断当前Url是否是免登录访问
	 * @return if 是免登录访问
	 */
	public boolean isPublicRequest() {
		HttpServletRequest req = getRequest();
		return this.ssch.getACLConfig().isPublic(req);
	}
	
	/**
	 * 将自身引用加到到线程资源中
	 */
	private void store2Thread() {
		if (!hasStored2Thread) {
			prevThreadLocalContext = threadContextStore.get();
			threadContextStore.set(this);
			hasStored2Thread = true;
		} else {
			throw new IllegalStateException("Can't attach current context more then once");
		}
	}
	
	/**
	 * 关闭分析上下文对象,并且从线程资源中移除.
	 * <p>这是非常重要的操作,一定不能遗漏!
	 */
	public void close() {
		if (hasStored2Thread) {
			hasStored2Thread = false;
			threadContextStore.remove();
			threadContextStore.set(prevThreadLocalContext);
			ErrorHandlerManager.ctxExit(request);
		} else {
			throw new IllegalStateException("Can't detach current context more then once");
		}
	}
	
	/** ---- static method */
	/**
	 * 获得当前线程配置上下文对象
	 */
	public static CmsRequestContext getThreadInstance() {
		return threadContextStore.get();
	}
	
	/**
	 * 获得当前线程上下文,并且强制类型转换.
	 * @param classType 期望类型
	 * @return 当前线程上下文
	 * @throws UnsupportedOperationException 当前实例对象不是<code>classType</code>的实例
	 */
	public static <T extends CmsRequestContext> T getThreadInstance(Class<T> classType) {
		CmsRequestContext ctx = getThreadInstance();
		if (classType.isInstance(ctx)) {
			@SuppressWarnings("unchecked")
			T ctx1 = (T) ctx;
			return ctx1;
		} else {
			throw new UnsupportedOperationException("当前请求的上下文("+(null == ctx ? "null" : ctx.getClass().getName())+") 不是 ["+classType.getName() + "]");
		}
	}
	
	/**
	 * 获得WEB上下文属性
	 * <br>对于整体请求不变的属性,缓存下来加快取值速度
	 * <br>同名时后者覆盖前者: session 属性 &lt; HTTP Cookie &lt; request 属性 &lt; HTTP Param
	 * @return
	 */
	protected Map<String, Object> getWebAttrsCache() {
		if (null == this.webAttrsCache) {
			Map<String, Object> result = new HashMap<String, Object>();
			for (String name : Collections.list(request.getSession().getAttributeNames())) {
				result.put(name, request.getSession().getAttribute(name));
			}
			// 获取所有的cookie并转换成Map
			Cookie[] cookies = request.getCookies();
			if (null != cookies) {
				for (Cookie c : cookies) {
					result.put(c.getName(), c.getValue());
				}
			}
			for (String name : Collections.list(request.getAttributeNames())) {
				result.put(name, request.getAttribute(name));
			}
			Enumeration<String> names = request.getParameterNames();
			while (names.hasMoreElements()) {
				String n = names.nextElement();
				result.put(n, request.getParameter(n));
			}
			this.webAttrsCache = result;
		}
		return this.webAttrsCache;
	}
	
	/**
	 * 获得系统属性
	 * <p> 同名时后者覆盖前者: 系统环境变量 &lt; JVM 系统属性 &lt; cms应用上下文属性
	 * @return map
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected Map<String, Object> getSysAttrsCache() {
		if (null == this.sysAttrsCache) {
			Map<String, Object> result = new HashMap<String, Object>();

			result.putAll(System.getenv());
			result.putAll((Map)System.getProperties());

			// cms 应用上下文属性
			result.putAll(ssch.getCmsBaseAppContext());
			
			this.sysAttrsCache = result;
		}
		return this.sysAttrsCache;
	}

	/**
	 * 获得与父类不同的局部属性.
	 * <p>子类需要实现
	 * @return 返回 new HashMap()
	 */
	protected Map<String, Object> getLocalAttrs() {
		return new HashMap<String, Object>();
	}

	/**
	 * 尝试获得属性值
	 * <p>查找顺序:
	 * <br>局部属性{@link #getLocalAttrs()} 
	 * <br>　> 设置的属性值　> Web请求上下文属性值　> rest 参数
	 * <br>　> 全局模型属性　> 应用属性　> 系统属性
	 * @param varName 变量名
	 * @return 按上述顺序第一个不为空的属性值, 都为空时返回 null
	 */
	public Object getVar(String varName) {
		 //局部作用域
		Object o = getLocalAttrs().get(varName);
		//属性值
		if (null == o)
			o = getAttribute(varName);
		//WEB上下文属性值
		if (null == o)
			o = getWebAttrsCache().get(varName);
		//获得rest 参数
		if (null == o)
			o = getRestArg(varName);
		//全局模型属性
		if (null == o)
			o = ssch.getGlobalModelAttributes().get(varName);
		//应用属性
		if (null == o)
			o = ssch.getApplicationProperties().getProperty(varName);
		//系统属性
		if (null == o)
			o = getSysAttrsCache().get(varName);
		return o;
		
	}
	
	/**
	 * 基于当前上下文节点的表达式解析
	 * @param formula 表达式,不带 '='
	 * @return
	 */
	public Object eval(String formula, String desc) {
		if (null == formula) {
			return null;
		}
		try {
			return ssch.getExpressionEvaluator().eval(this, formula, desc);
		} catch (Throwable e) {
			Misc.throwRuntime(e);
			// throw RuntimeException
			return null;
		}
	}
	
	/**
	 * 基于当前上下文节点的表达式解析
	 * @param formula 表达式,不带 '='
	 * @return
	 */
	public Object eval(String formula) {
		return eval(formula, "");
	}
	
	/**
	 * 如果传递的文本是表达式(以 '=' 开头),则解析之.
	 * <p>通用取值接口
	 * @param text 内容,如果不需要解析,则<code>原样返回</code>, null 则返回 null
	 * @param desc 描述信息
	 * @return 解析结果; 解析出错时原样返回文本.
	 * @see #eval(String, String)
	 */
	public Object tryEval(String text, String desc) {
		if (null == text) {
			return null;
		}
		if (text.trim().startsWith("=")) { 
			String formula = text.trim().substring(1);
			try {
				return eval(formula, desc);
			} catch(Exception ex) {
				return text;
			}
		} else { 
			return text;
		}
	}
	
	/**
	 * 如果传递的文本是表达式(以 '=' 开头),则解析之.
	 * <p>通用取值接口
	 * @param text 内容,如果不需要解析,则<code>原样返回</code>
	 * @return 解析结果; 解析出错时原样返回文本.
	 * @see #eval(String, String)
	 */
	public Object tryEval(String text) {
		return tryEval(text, "");
	}
	
	/**
	 * 获得模板上下文参数.
	 */
	public Map<String, Object> getTemplateContext() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.putAll(getSysAttrsCache());
		result.putAll(ssch.getGlobalModelAttributes());
		result.putAll(getWebAttrsCache());
		result.putAll(attributes);
		result.putAll(getLocalAttrs());
		result.put("this", this);
		return result;
	}
	/**
	 * 按位置排列的 Rest 参数, 由子类提供
	 */
	protected String[] getRestArgsImpl() {
		return new String[0];
	}	
	/**
	 * 按名称索引的 Rest 参数, 由子类提供
	 */
	protected Map<String, String[]> getRestArgsMapImpl() {
		return new HashMap<String, String[]>();
	}	

	/**
	 * 获得按位置排列的 Rest 参数, 不会返回 null
	 */
	public String[] getRestArgs() {
		if (null != getRestArgsImpl()) {
			return getRestArgsImpl();
		}
		return new String[0];
	}
	/**
	 * 获得按名称索引的 Rest 参数, 不会返回 null
	 */
	public Map<String, String[]> getRestArgsMap() {
		if (null != getRestArgsMapImpl()) {
			return getRestArgsMapImpl();
		}
		return new HashMap<String, String[]>();
	}
	
	/**
	 * 获得的参数; 
	 * 
	 * <p>index 为 getRestArgsImpl() 当前结果的下标值,从 0 开始
	 */
	public String getRestArg(int index) {
		if (null != getRestArgsImpl()) {
			String[] restArgs = getRestArgsImpl();
			if (index < restArgs.length) {
				return restArgs[index];
			} 
		}
		return null;
	}
	/**
	 * 获取指定名称的 Rest 参数的第一个值;
	 */
	public String getRestArg(String key) {
		if (null != getRestArgsMapImpl()) {
			Map<String, String[]> restArgMaps = getRestArgsMapImpl();
			if (restArgMaps.containsKey(key)) {
				String[] vals = restArgMaps.get(key);
				if (vals.length > 0) {
					return vals[0];
				}
			}
		}
		return null;
	}
	/**
	 * 注册异常处理机制
	 * @param errCode 错误代码
	 * @param forwardUrl 转向URL (相对路径)
	 * @param data 异常信息载体
	 */
	public void registerErrorHandle(String errCode, String forwardUrl, Object data) {
		ErrorHandlerManager.register(request, errCode, forwardUrl, data);
	}
	/**
	 * 添加字段校验错误信息
	 * @param validateMessage
	 */
	@SuppressWarnings("unchecked")
	public void addValidateMessage(String field, String validateMessage) {
		Map<String,String> vmap = ((Map<String,String>) getAttribute(KEY_ATTR_VALIDATE_MESSAGES));
		if (null == vmap)
			vmap = new HashMap<String, String>();
		if (vmap.containsKey(field)) {
			validateMessage = vmap.get(field) + " ; " + validateMessage;
		}
		vmap.put(field, validateMessage);
		setAttribute(KEY_ATTR_VALIDATE_MESSAGES, vmap);
	}
	/**
	 * 添加一个错误的校验信息.这类错误信息不属于特别的某个字段错误
	 * <p>以 {@link #NONAME_FIELD_KEY} 作为 key 保存
	 * @param validateMessage
	 */
	public void addValidateMessage(String validateMessage) {
		@SuppressWarnings("unchecked")
		Map<String,String> vmap = ((Map<String,String>) getAttribute(KEY_ATTR_VALIDATE_MESSAGES));
		if (null == vmap)
			vmap = new HashMap<String, String>();
		if (vmap.containsKey(NONAME_FIELD_KEY)) {
			validateMessage = vmap.get(NONAME_FIELD_KEY) + " ; " + validateMessage;
		}
		vmap.put(NONAME_FIELD_KEY, validateMessage);
		setAttribute(KEY_ATTR_VALIDATE_MESSAGES, vmap);
	}

	/**
	 * 检查请求是否合法. 如果发现存在校验错误消息,则抛出异常 {@link FieldValidationException} 
	 * @throws Throwable
	 */
	@SuppressWarnings("unchecked")
	public void validationCheck() throws Throwable {
		if (null != getAttribute(KEY_ATTR_VALIDATE_MESSAGES)) {
			throw new FieldValidationException((Map<String, String>)getAttribute(KEY_ATTR_VALIDATE_MESSAGES));
		}
	}
	/** 错误信息接口 */
	/**
	 * 获得错误数据.
	 */
	public Object getErrorData() {
		return ErrorHandlerManager.getErrorData(request);
	}
	
	public String getFieldValidateErrorMsg(String field) {
		return ErrorHandlerManager.getFieldValidateErrorMsg(field, request);
	}
	
	public String getNoFieldValidateErrorMsg() {
		return ErrorHandlerManager.getNoFieldValidateErrorMsg(request);
	}
	
	public Map<String, String> getAllValidateErrorMsg() {
		return ErrorHandlerManager.getAllValidateErrorMsg(request);
	}

	
	/**
	 * 获取当前操作路径的相对路径的根路径.
	 * <p>返回的是当前请求的相对路径符合
	 * <p>直接在页面中使用即可
	 * <p>使用css及图片
	 * <p>do not cache me, or will be error in forward environment
	 * @return sample: ./..
	 */
	public String getRelContextRoot() {
		String accessUrl;
		accessUrl = (String) this.request.getAttribute("javax.servlet.forward.servlet_path");
		if ("".equals(accessUrl)) {
			return request.getContextPath();
		}
		if (null == accessUrl) {
			accessUrl = this.requestUrl;
		}
		if (accessUrl.startsWith("/")) {
			accessUrl = accessUrl.substring(1);
		}
		String segments[] = accessUrl.split("\\/");
		segments[0] = ".";
		for (int i = 1; i < segments.length; i++) {
			segments[i] = "..";
		}
		return StringUtils.join(segments, '/');
	}

}
