/*
 * Serves action URLs by finding the matching action definition and evaluating its expression
 * inside a backend worker. dispatchAction passes doDispatch to BackendFacade.runWithBackend.
 * doDispatch builds a request context and maps the URL to a defined action URL with
 * RESTfulArgsHelper. It then loads the Action, calls each listener's enter in list order,
 * evaluates the expression, runs validation, calls exit in reverse order and returns the view
 * name. The listener list is fetched from Spring on the first request and shared by all later
 * ones; failures go to ErrorHandlerManager, and both contexts are closed in finally.
 */
package com.vellelia.cms2.web;

import com.vellelia.cms2.adapter.BackendWorker;
import com.vellelia.cms2.adapter.BackendWorkerProvider;
import com.vellelia.cms2.adapter.exception.BackendException;
import com.vellelia.cms2.adapter.util.BackendFacade;
import com.vellelia.cms2.adapter.util.BackendFacadeTask;
import com.vellelia.cms2.basetools.util.Misc;
import com.vellelia.cms2.core.acl.ErrorHandlerManager;
import com.vellelia.cms2.core.ctx.CmsActionContext;
import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.ctx.helper.RESTfulArgsHelper;
import com.vellelia.cms2.core.reader.ActionReader;
import com.vellelia.cms2.exception.ResourceNotFoundException;
import com.vellelia.cms2.extension.listener.ExtendedActionAccessListener;
import com.vellelia.cms2.model.Action;
import com.vellelia.cms2.web.support.WebUtils;
import com.vellelia.oss.spring.context.SpringContextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class ActionController implements ApplicationContextAware {
	private static Logger logger = Logger.getLogger(ActionController.class);

	private ApplicationContext springCtx;

	@Autowired
	@Qualifier("actionReader")
	private ActionReader actionReader;

	@Autowired
	@Qualifier("backendWorkerProvider")
	private BackendWorkerProvider backendWorkerProvider;

	/**
	 * Stays null until the first request fills it in getListeners; afterwards the same list is
	 * reused for every request.
	 */
	private List<ExtendedActionAccessListener> listeners = null;

	/**
	 * Synchronized so that two concurrent first requests cannot both build the list. Only the bean
	 * map's values are kept, so listener order is the map's iteration order.
	 */
	private synchronized List<ExtendedActionAccessListener> getListeners(ServletRequest req) {
		if (null == listeners) {
			listeners = new ArrayList<ExtendedActionAccessListener>();
			Map<String, ExtendedActionAccessListener> lnrMap = SpringContextUtil.getSpringBeans(req,
					ExtendedActionAccessListener.class);
			listeners.addAll(lnrMap.values());
		}
		return listeners;
	}

	@RequestMapping(value = { "/**/*.action", "/a/**" })
	public String dispatchAction(final HttpServletRequest request, final HttpServletResponse response)
			throws BackendException {
		return BackendFacade.runWithBackend(request, response, backendWorkerProvider,
				new BackendFacadeTask<String>() {
					public void run(BackendWorker worker) throws BackendException {
						try {
							String vn = doDispatch(request, response, worker);

							// 只有当vn不为空，才回写结果
							if (null != vn) {
								setResult(vn);
							}
						} catch (Throwable e) {
							// run can only declare BackendException, so any other throwable from
							// doDispatch is handed to Misc.throwRuntime.
							Misc.throwRuntime(e);
						}
					}
				});
	}

	private String doDispatch(final HttpServletRequest request, final HttpServletResponse response,
			final BackendWorker backend) throws Throwable {

		String actionUrl = WebUtils.extractModelUrl(request);

		// 数据访问过滤器监听器
		List<ExtendedActionAccessListener> listeners = getListeners(request);
		int listenerCount = listeners.size();

		CmsRequestContext reqCtx = null;
		CmsActionContext actCtx = null;

		try {
			reqCtx = new CmsRequestContext(springCtx, backend, request, response, actionUrl);

			// 通过Reader获得所有Action的URL
			List<String> readerUrls = actionReader.findAllUrls(reqCtx);

			// "/a" and ".action" match the two URL forms in the request mapping. The helper picks
			// the defined URL that corresponds to actionUrl, which may differ from it. A null
			// result means no definition matched.
			RESTfulArgsHelper rfah = new RESTfulArgsHelper(actionUrl, readerUrls, "/a", ".action");
			String url4Reader = rfah.getUrl4Reader();
			if (null == url4Reader) {
				throw new ResourceNotFoundException("Action 定义 [" + actionUrl + "]");
			} else {
				if (!url4Reader.equals(actionUrl)) {
					logger.info("访问 Action [" + actionUrl + "]: 对应的定义为 [" + url4Reader + "] ...");
				}
			}

			Action action = actionReader.getActionByUrl(url4Reader, reqCtx);
			if (null == action) {
				throw new ResourceNotFoundException(actionUrl);
			}

			// Created only once the action was found, so the finally block has an action context
			// to close only from this point on.
			actCtx = new CmsActionContext(action, reqCtx, rfah);

			// 数据访问过滤器监听器 - before
			for (int i = 0; i < listenerCount; i++) {
				ExtendedActionAccessListener listener = listeners.get(i);
				listener.enter(actCtx);
			}

			String formula = action.getActionExp();
			if (StringUtils.isEmpty(formula)) {
				throw new RuntimeException(actionUrl + ": 未指定公式");
			} else {
				// A leading "=" is removed after trimming, so " =a+b" is evaluated as "a+b".
				// Without the "=", the untrimmed formula is evaluated as it is.
				if (formula.trim().startsWith("=")) {
					formula = formula.trim().substring(1);
				}
			}

			// 通过上下文环境执行公式
			actCtx.eval(formula, actionUrl);

			// 验证检查
			actCtx.validationCheck();

			// 获取视图模型
			CmsActionContext.ViewModelData viewModelData = CmsActionContext.getViewModelData(request);

			// 数据访问过滤器监听器 - after 倒序
			for (int i = listenerCount - 1; i >= 0; i--) {
				// Reverse order nests the listeners, so the first one entered exits last. Exit is
				// skipped for every listener if any earlier step threw.
				ExtendedActionAccessListener listener = listeners.get(i);
				listener.exit(actCtx, viewModelData);
			}

			return viewModelData.getViewName();
		} catch (Throwable e) {
			// Every failure, including a missing definition, ends here with a null result, so
			// dispatchAction sets no result.
			ErrorHandlerManager.wrapWithCtxHandlers(request, e);
			return null;
		} finally {
			// The action context is closed before the request context. Close errors are swallowed
			// so that one failing close neither stops the other nor replaces the method's result.
			if (null != actCtx)
				try {
					actCtx.close();
				} catch (Exception e) {
				}
			if (null != reqCtx)
				try {
					reqCtx.close();
				} catch (Exception e) {
				}
		}

	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.springCtx = applicationContext;
	}

}
