package com.vellelia.cms2.designer.cms.acl;

import com.vellelia.cms2.core.ctx.CmsActionContext;
import com.vellelia.cms2.designer.cms.BuildinDesignerActionReader;
import com.vellelia.cms2.designer.web.exp.DesignerExp;
import com.vellelia.cms2.extension.listener.ExtendedActionAccessListener;
import com.vellelia.cms2.model.Action;

/**
 * <p>
 * Related permission control is done within {@link #checkPermission(String, boolean,
 * CmsActionContext)}. You are able to override it to implement your own strategy.
 * </p>
 * 
 */
public abstract class AbstractDesignerActionAccessListener implements ExtendedActionAccessListener {

	/**
	 * Only DesignerAction instances are checked; every other action passes untouched.
	 */
	@Override
	public void enter(CmsActionContext ctx) {

		Action action = ctx.getAction();
		if (!(action instanceof BuildinDesignerActionReader.DesignerAction)) return;

		String exp = action.getActionExp();
		String folderName = (String) ctx.getVar("model");
		// An upload is always checked against the "upload" folder, whatever the "model" variable
		// holds.
		if (DesignerExp.EXP_UPLOAD.equals(exp)) folderName = "upload";

		// View-upload returns before checkPermission, so it is never refused here.
		if (DesignerExp.EXP_VIEW_UPLOAD.equals(exp)) return; // always pass

		if (DesignerExp.EXP_LIST.equals(exp) || DesignerExp.EXP_LOAD.equals(exp) || DesignerExp.EXP_FIND_REF.equals(exp) || DesignerExp.EXP_TMPLTEXTCHANGE_ACTION.equals(exp) || DesignerExp.EXP_BLOCKCHANGE_ACTION.equals(exp)) {
			// readable

			checkPermission(folderName, false, ctx);
			return;
		}

		// Upload appears only in this write branch, not in the read list above.
		if (DesignerExp.EXP_ACTION.equals(exp) || DesignerExp.EXP_UPLOAD.equals(exp)) {
			// including changing

			checkPermission(folderName, true, ctx);
			return;
		}

		// A designer expression in neither list is rejected. A URL added to the action reader's
		// table therefore needs a branch here as well.
		throw new RuntimeException("非正常的 Designer action 表达式: '" + exp + "'");
	}

	/**
	 * Checks permissions of the given operation.
	 */
	protected abstract void checkPermission(String folderName, boolean writable, CmsActionContext ctx);

	@Override
	public void exit(CmsActionContext ctx, CmsActionContext.ViewModelData data) {
	}

}
