/*
 * Loads each action data file once into a static URL-to-Action map and a URL list that all
 * instances share. Both public lookups hold the class lock and call prepare, which in develop mode
 * clears everything first, so every call reparses the files. An action's script comes from an
 * attachment file beside its data file and replaces the action expression from the JSON when it is
 * non-empty.
 */
package com.vellelia.cms2.impl.buildin.modelio.reader;

import com.alibaba.fastjson.JSON;
import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.reader.ActionReader;
import com.vellelia.cms2.impl.buildin.modelio.ModelIOConst;
import com.vellelia.cms2.impl.buildin.modelio.reader.base.DataPathConfigurable;
import com.vellelia.cms2.impl.buildin.modelio.util.DataFileBean;
import com.vellelia.cms2.impl.buildin.modelio.util.ModelIOUtil;
import com.vellelia.cms2.model.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelIOActionReader  extends DataPathConfigurable implements ActionReader {
	
	/**
	 * Keyed by action URL. A later file with the same URL replaces the earlier map entry, while
	 * urls receives the URL a second time.
	 */
	private static Map<String, Action> actions = new HashMap<String, Action>();
	private static List<String> urls = new ArrayList<String>();
	
	private static boolean prepared = false;
	/**
	 * Also drops ModelIOUtil's cached files for the actions folder, so the next prepare reads them
	 * fresh.
	 */
	public static synchronized void reset(){
		actions.clear();
		urls.clear();
		prepared = false;
		ModelIOUtil.cleanDataFileCache(ModelIOConst.FOLDER_NAME_Action);
	}
	
	private static final String SCRIPT_File_EXT = ".script";
	
	/**
	 * Callers hold the class lock, so a develop-mode reset on another request cannot empty the
	 * collections between this loading and their reading.
	 */
	private void prepare(CmsRequestContext ctx){
		
		if( ctx.isDevelopMode() ){
			reset();
		}
		
		if( prepared ){
			return ;
		}

		synchronized (ModelIOActionReader.class) {

			if( prepared ){
				return ;
			}
			
			List<DataFileBean> dataFiles = ModelIOUtil.readAllDataFiles(ModelIOConst.FOLDER_NAME_Action, dataPathList);
			for(DataFileBean bean : dataFiles){
				String data = bean.getData();
				Action action = JSON.parseObject(data, Action.class);
				
				String scriptText = ModelIOUtil.readAttachmentFile(bean, SCRIPT_File_EXT);
				// An empty attachment string counts as no script, and the expression from the JSON
				// is kept.
				if (null != action && false == "".equals(scriptText)) {
					action.setActionExp(scriptText);
				}
				
				if( null == action ){
					continue;
				}
				String actionUrl = action.getActionUrl();
				// Actions without a URL are parsed but not stored, so no lookup can reach them.
				if( null == actionUrl || "".equals(actionUrl) ){
					continue;
				}
				actions.put(actionUrl, action);
				urls.add(actionUrl);
			}
			

			prepared = true;
		}
	}

	@Override
	public Action getActionByUrl(String url, CmsRequestContext reqContext) {
		synchronized (ModelIOActionReader.class) {
			prepare(reqContext);
			return actions.get(url);
		}
	}
	
	public List<String> findAllUrls(CmsRequestContext reqContext){
		synchronized (ModelIOActionReader.class) {
			this.prepare(reqContext);
			// Returns a copy, so callers can iterate it after the lock is released and a reset has
			// cleared the shared list.
			return new ArrayList<String>(urls);
		}
	}


}
