/*
 * Loads each block data file once into a static case-insensitive map, keyed both by the full code
 * derived from the file and by the code declared in the JSON, so either name finds the block.
 * getBlockByCode is synchronized on the instance and calls prepare, which loads under the class
 * lock and, in develop mode, resets first. Template blocks also take their HTML and script text
 * from attachment files beside the data file.
 */
package com.vellelia.cms2.impl.buildin.modelio.reader;

import com.alibaba.fastjson.JSON;
import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.reader.BlockReader;
import com.vellelia.cms2.impl.buildin.modelio.ModelIOConst;
import com.vellelia.cms2.impl.buildin.modelio.reader.base.DataPathConfigurable;
import com.vellelia.cms2.impl.buildin.modelio.util.DataFileBean;
import com.vellelia.cms2.impl.buildin.modelio.util.ModelIOUtil;
import com.vellelia.cms2.impl.buildin.modelio.vo.BlockVO;
import com.vellelia.cms2.model.Block;
import com.vellelia.cms2.model.blocks.TmplBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.CaseInsensitiveMap;

public class ModelIOBlockReader  extends DataPathConfigurable implements BlockReader  {
	
	/**
	 * Case-insensitive, so "Header" and "header" reach the same entry.
	 */
	private static Map<String, Block> blocks = new CaseInsensitiveMap();
	private static boolean prepared = false;
	/**
	 * Static synchronized, so it holds the class lock, the same lock prepare uses while loading.
	 */
	public static synchronized void reset(){
		blocks.clear();
		prepared = false;
		ModelIOUtil.cleanDataFileCache(ModelIOConst.FOLDER_NAME_Block);
	}
	
	
	private static final String TMPL_File_EXT = ".html";
	private static final String SCRIPT_File_EXT = ".script";
	
	private void prepare(CmsRequestContext ctx){
		
		if( ctx.isDevelopMode() ){
			reset();
		}
		
		if( prepared ){
			return ;
		}

		synchronized (ModelIOBlockReader.class) {

			if( prepared ){
				return ;
			}
			
			List<DataFileBean> dataFiles = ModelIOUtil.readAllDataFiles(ModelIOConst.FOLDER_NAME_Block, dataPathList);
			loadBlocks(dataFiles);
			prepared = true;
		}
	}
	
	/**
	 * 加载Block到内存
	 * @param dataFiles
	 */
	private void loadBlocks(List<DataFileBean> dataFiles) {
		
		for(DataFileBean bean : dataFiles){
			
			String data = bean.getData();
			
			// 提取 Json 文件中的数据到 BlockVO
			BlockVO vo = JSON.parseObject(data, BlockVO.class);
			if( null == vo ){
				continue;
			}
			
			// 处理参数说明
			List<Block.Param> parameters = new ArrayList<Block.Param>();
			// Copies the VO's params into a list of the base Block.Param type before they are
			// assigned to the block.
			for(BlockVO.BlockParam p : vo.getParams()) {
				parameters.add(p);
			}
			
			// 取得 Block
			Block block = vo.getBlock();
			String fullCode = bean.getFullCode();

			if(block instanceof TmplBlock){
				TmplBlock tmplBlock = (TmplBlock)block;
				
				String tmplText = ModelIOUtil.readAttachmentFile(bean, TMPL_File_EXT);
				// Empty attachment text counts as no file, so the values from the JSON are kept.
				if( false == "".equals(tmplText) ){
					tmplBlock.setTmplText(tmplText);
				}
				
				String scriptText = ModelIOUtil.readAttachmentFile(bean, SCRIPT_File_EXT);
				if (false == "".equals(scriptText)) {
					tmplBlock.setFormulaText(scriptText);
				}
			}
			
			// The code derived from the file path replaces whatever code the block carried in its
			// JSON.
			block.setCode(fullCode);
			block.setParameters(parameters);
			blocks.put(fullCode, block);
			
			// 添加 Block Code 与其取Hash Key
			String code = vo.getCode();
			blocks.put(code, block);	
		}
	}
	
	public synchronized Block getBlockByCode(String code, CmsRequestContext ctx){
		prepare(ctx);
		return blocks.get(code);
	}


}
