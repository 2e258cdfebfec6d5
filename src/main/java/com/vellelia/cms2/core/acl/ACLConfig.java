/*
 * Holds access-control settings: the page URLs used for login, index and error responses, and the
 * regexes of URLs that need no login check. The error pages are exposed keyed by the status codes
 * from ErrorHandlerSupport, with 401 mapped to the login page. isPublic decides per request
 * whether a path is public. It compiles the patterns on first use and remembers each request URI
 * that has matched, so later requests for it skip the regex scan.
 */
package com.vellelia.cms2.core.acl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 权限配置
 * 
 */
public class ACLConfig
{
	/**
	 * 请求上下文中存放最后一次访问URL的KEY
	 */
	public static final String ATTR_NAME_LAST_ACCESS_URL = ACLConfig.class
			.getName() + "_ATTR_NAME_LAST_ACCESS_URL";

	/**
	 * 请求上下文中存放最后一次错误信息的KEY
	 */
	public static final String ATTR_NAME_LAST_ERROR = ACLConfig.class.getName()
			+ "_ATTR_NAME_LAST_ERROR";

	/**
	 * 请求上下文中存放最后一次错误对象的KEY
	 */
	public static final String ATTR_NAME_LAST_ERROR_OBJ = ACLConfig.class
			.getName() + "_ATTR_NAME_LAST_ERROR_OBJ";

	/**
	 * SESSION范围存放用户登录名称的KEY
	 */
	public static final String SESSION_ATTR_NAME_LOGIN_USER_NAME = ACLConfig.class
			.getName() + "_SESSION_ATTR_NAME_LOGIN_USER_NAME";

	/**
	 * Empty by default, so before any patterns are set isPublic only accepts the context root and
	 * URIs already cached.
	 */
	private String[] publicUrlPatterns = new String[]
	{};

	/**
	 * 无需登录验证的URL正则
	 */
	public String[] getPublicUrlPatterns()
	{
		return publicUrlPatterns;
	}

	public void setPublicUrlPatterns(String[] publicUrlPatterns)
	{
		// Trims the caller's array in place, so whitespace around configured entries does not
		// become part of a regex.
		for (int i = 0; i < publicUrlPatterns.length; i++)
			publicUrlPatterns[i] = publicUrlPatterns[i].trim();
		this.publicUrlPatterns = publicUrlPatterns;
	}

	/**
	 * 首页URL
	 */
	private String indexPageUrl;

	public String getIndexPageUrl()
	{
		return indexPageUrl;
	}

	public void setIndexPageUrl(String indexPageUrl)
	{
		this.indexPageUrl = indexPageUrl;
	}

	/**
	 * 登录页URL
	 */
	private String loginPageUrl;

	public String getLoginPageUrl()
	{
		return loginPageUrl;
	}

	public void setLoginPageUrl(String loginPageUrl)
	{
		this.loginPageUrl = loginPageUrl;
	}

	/**
	 * 未经过权限的错误页面URL
	 */
	private String unauthorizedPageUrl;

	public String getUnauthorizedPageUrl()
	{
		return unauthorizedPageUrl;
	}

	public void setUnauthorizedPageUrl(String unauthorizedPageUrl)
	{
		this.unauthorizedPageUrl = unauthorizedPageUrl;
	}

	/**
	 * 未找到的错误页面URL
	 */
	private String notFoundPageUrl;

	public String getNotFoundPageUrl()
	{
		return notFoundPageUrl;
	}

	public void setNotFoundPageUrl(String notFoundPageUrl)
	{
		this.notFoundPageUrl = notFoundPageUrl;
	}

	/**
	 * 内部发生错误的页面URL
	 */
	private String internalErrorPageUrl;

	public String getInternalErrorPageUrl()
	{
		return internalErrorPageUrl;
	}

	public void setInternalErrorPageUrl(String internalErrorPageUrl)
	{
		this.internalErrorPageUrl = internalErrorPageUrl;
	}

	/**
	 * 取登录,未验证,未找到,内部错误 四个错误页KEY为CODE的URL列表
	 * <p>
	 * 未配置的页面其URL值为 {@code null}
	 * </p>
	 */
	public Map<String, String> getErrorUrlMap()
	{
		// A new map on each call, so callers can change it without affecting this config.
		Map<String, String> map = new HashMap<>();
		// 401 means not logged in, so its page is the login page rather than an error page.
		map.put(ErrorHandlerSupport.ERRCODE_UNAUTHORIZED, loginPageUrl);
		map.put(ErrorHandlerSupport.ERRCODE_FORBIDDEN, getUnauthorizedPageUrl());
		map.put(ErrorHandlerSupport.ERRCODE_NOT_FOUND, notFoundPageUrl);
		map.put(ErrorHandlerSupport.ERRCODE_INTERNAL_SERVER_ERROR, internalErrorPageUrl);
		return map;
	}

	/**
	 * 根据错误代码取错误页面URL
	 * 
	 * @param errCode
	 *            状态码
	 * @return 错误页面URL, 未知代码时返回 {@code null}
	 */
	public String getErrorPageUrlByCode(String errCode)
	{
		// A null or unrecognised code falls through to the final null.
		if (null != errCode)
		{
			if (ErrorHandlerSupport.ERRCODE_FORBIDDEN.equals(errCode))
				return getUnauthorizedPageUrl();
			else if (ErrorHandlerSupport.ERRCODE_NOT_FOUND.equals(errCode))
				return notFoundPageUrl;
			else if (ErrorHandlerSupport.ERRCODE_INTERNAL_SERVER_ERROR
					.equals(errCode))
				return internalErrorPageUrl;
			else if (ErrorHandlerSupport.ERRCODE_UNAUTHORIZED.equals(errCode))
				return loginPageUrl;
		}
		return null;
	}

	/**
	 * 所有的正则
	 */
	private List<Pattern> patterns = null;

	/**
	 * 取编译后的公共URL正则, 首次调用时编译并缓存
	 * 
	 * @return 正则列表
	 */
	private List<Pattern> getPatterns()
	{
		// Compiled on the first call; the same list is then reused for every later isPublic check.
		if (null != patterns)
			return patterns;

		List<Pattern> result = new ArrayList<Pattern>();
		for (int i = 0; i < publicUrlPatterns.length; i++)
		{
			Pattern p = Pattern.compile(publicUrlPatterns[i]);
			result.add(p);
		}
		this.patterns = result;
		return result;
	}

	/**
	 * A concurrent set because isPublic can run on several request threads at once; it gains one
	 * entry per distinct matching URI.
	 */
	private Set<String> publicUriCache = ConcurrentHashMap.newKeySet();

	/**
	 * 本URL请求是不是公共访问类型的URL,是时不会去检查URL
	 * 
	 * @param hreq
	 *            HttpRequest请求对象
	 * @return 是时返回 {@code true} , 否则返回 {@code false}
	 */
	public boolean isPublic(HttpServletRequest hreq)
	{
		String uri = hreq.getRequestURI();
		// The cache holds full request URIs including the context path, while the patterns are
		// matched against the path after it.
		if (publicUriCache.contains(uri))
		{
			return true;
		}

		String ctxPath = hreq.getContextPath();
		// Example: context path /cms and URI /cms/login.do give /login.do for matching.
		String url = uri.substring(ctxPath.length());
		// A blank remainder means the request hit the context root itself.
		if (StringUtils.isBlank(url))
		{
			// 本请求即为首页
			return true;
		}

		for (Pattern p : getPatterns())
		{
			Matcher matcher = p.matcher(url);
			// matches() requires the whole path to match, so a pattern like /static/.* is needed
			// rather than /static.
			boolean match = matcher.matches();
			if (match == true)
			{
				// 将匹配成功的URL放入缓存
				publicUriCache.add(uri);
				return true;
			}
		}
		return false;
	}
}
