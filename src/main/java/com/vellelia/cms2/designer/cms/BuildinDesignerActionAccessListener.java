package com.vellelia.cms2.designer.cms;

import com.vellelia.cms2.core.ctx.CmsActionContext;
import com.vellelia.cms2.designer.cms.acl.AbstractDesignerActionAccessListener;

import java.security.AccessControlException;

/**
 * <p>
 * To prevent modifying the CMS model definition in non-develop mode (check
 * <code>CmsActionContext#isDevelopMode()</code>).
 * </p>
 * <p>
 * Related permission control is done within {@link #checkPermission(String, boolean,
 * CmsActionContext)}. You are able to override it to implement your own strategy.
 * </p>
 * 
 */
public class BuildinDesignerActionAccessListener extends AbstractDesignerActionAccessListener {

	/**
	 * The folder and the writable flag are ignored. Outside develop mode every checked designer
	 * action is refused, including reads.
	 */
	@Override
	protected void checkPermission(String folderName, boolean writable, CmsActionContext ctx) {
		if (!ctx.isDevelopMode()) throw new AccessControlException("当前系统不在开发模式下, 不能修改 CMS 模型定义");
	}

}
