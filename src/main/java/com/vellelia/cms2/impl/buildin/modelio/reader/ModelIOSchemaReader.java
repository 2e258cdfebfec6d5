/*
 * Finds the active publishing schema by parsing the schema data files in the order ModelIOUtil
 * returns them and keeping the first one marked active. The result, possibly null, is cached in an
 * instance field behind a static prepared flag and loaded with double-checked locking on the class
 * lock. Develop mode resets on every call, so the files are read again each time.
 */
package com.vellelia.cms2.impl.buildin.modelio.reader;

import com.alibaba.fastjson.JSON;
import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.reader.SchemaReader;
import com.vellelia.cms2.impl.buildin.modelio.ModelIOConst;
import com.vellelia.cms2.impl.buildin.modelio.reader.base.DataPathConfigurable;
import com.vellelia.cms2.impl.buildin.modelio.util.DataFileBean;
import com.vellelia.cms2.impl.buildin.modelio.util.ModelIOUtil;
import com.vellelia.cms2.model.Schema;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelIOSchemaReader extends DataPathConfigurable implements SchemaReader {
	
	private static final Logger log = LoggerFactory.getLogger(ModelIOSchemaReader.class);
	
	private static volatile boolean prepared = false;
	/**
	 * Also clears ModelIOUtil's cache for the schemas folder and logs the reset.
	 */
	public static synchronized void reset(){
		prepared = false;
		ModelIOUtil.cleanDataFileCache(ModelIOConst.FOLDER_NAME_Schema);
		log.info(ModelIOSchemaReader.class +": reset performed.");
	}
	
	// 缓存已经激活的发布组件
	private volatile Schema cachedActiveSchema = null;
	
	@Override
	public Schema getActiveSchema(CmsRequestContext ctx){
		
		if( ctx.isDevelopMode() ){
			reset();
		}
		
		if( prepared ){
			return cachedActiveSchema;
		}
		
		synchronized (ModelIOSchemaReader.class) {
			
			if( prepared ){
				return cachedActiveSchema;
			}
			
			log.info(ModelIOSchemaReader.class +": begin to rebuild active schema ...");
			
			Schema active = null;
			List<DataFileBean> dataFiles = ModelIOUtil.readAllDataFiles(ModelIOConst.FOLDER_NAME_Schema, dataPathList);
			for(DataFileBean bean : dataFiles){
				
				String data = bean.getData();
				Schema s = JSON.parseObject(data, Schema.class);
				// Only the first active schema found is used, and later active ones are ignored.
				// If none is active, null is cached and returned.
				if( null != s && s.isActive() ){
					active = s;
					break;
				}
				
			}
			
			this.cachedActiveSchema = active;
			prepared = true;
			return cachedActiveSchema;
		}
	}

}
