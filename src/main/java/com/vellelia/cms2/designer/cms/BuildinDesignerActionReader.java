/*
 * Maps a fixed set of designer URLs to designer expressions and builds actions from them. A static
 * table, filled once when the class loads, is shared by both methods. getActionByUrl returns a new
 * DesignerAction carrying the URL and its expression, or null for an unknown URL. findAllUrls
 * lists the table's keys.
 */
package com.vellelia.cms2.designer.cms;

import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.reader.ext.ExtendedActionReader;
import com.vellelia.cms2.designer.web.exp.DesignerExp;
import com.vellelia.cms2.model.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The built-in {@link ExtendedActionReader} specialized for the Web Designer Application.
 * </p>
 */
public class BuildinDesignerActionReader implements ExtendedActionReader {

	public static final String CMS_VIEW_UPLOAD_ACTION = "/a/cms/view-upload";

	/**
	 * A distinct subclass lets access listeners use instanceof to pick out actions built here and
	 * skip all others.
	 */
	public static class DesignerAction extends Action {
		private static final long serialVersionUID = 20160704L;
	}

	/**
	 * Keys are matched exactly as given, so "/cms/list.action/" or a URL with a query string finds
	 * no entry.
	 */
	private static final Map<String, String> urlExpMap = new HashMap<String, String>();
	static {
		urlExpMap.put("/cms/list.action", DesignerExp.EXP_LIST);
		urlExpMap.put("/cms/load.action", DesignerExp.EXP_LOAD);
		urlExpMap.put("/cms/action.action", DesignerExp.EXP_ACTION);
		urlExpMap.put("/cms/upload.action", DesignerExp.EXP_UPLOAD);
		urlExpMap.put("/cms/view-upload.action", DesignerExp.EXP_VIEW_UPLOAD);
		urlExpMap.put("/cms/find-ref.action", DesignerExp.EXP_FIND_REF);
		urlExpMap.put("/cms/blockChange.action", DesignerExp.EXP_BLOCKCHANGE_ACTION);
		urlExpMap.put("/cms/tmplTextChange.action", DesignerExp.EXP_TMPLTEXTCHANGE_ACTION);
	}

	@Override
	public Action getActionByUrl(String url, CmsRequestContext reqContext) {
		String exp = urlExpMap.get(url);
		if (null == exp) return null;

		// Each call builds its own action, so callers never share a mutable instance.
		Action action = new DesignerAction();
		action.setActionUrl(url);
		action.setActionExp(exp);

		return action;
	}

  @Override
  public List<String> findAllUrls(CmsRequestContext reqContext) {
    // Returning a copy keeps callers from changing the shared table through the returned list.
    return new ArrayList<String>(urlExpMap.keySet());
  }

}
