/*
 * Maps a model, or the name of a model folder, to a new processor for that model type and
 * initialises it with the data folders. Each of the two build methods checks the five known types
 * in a fixed order and throws a RuntimeException naming the input when none matches. Callers
 * therefore always get a processor that has already been through init, or an exception.
 */
package com.vellelia.cms2.designer.intf;

import com.vellelia.cms2.designer.web.proc.ActionDataProcessor;
import com.vellelia.cms2.designer.web.proc.BlockDataProcessor;
import com.vellelia.cms2.designer.web.proc.HtmlTmplDataProcessor;
import com.vellelia.cms2.designer.web.proc.PageDataProcessor;
import com.vellelia.cms2.designer.web.proc.SchemaDataProcessor;
import com.vellelia.cms2.impl.buildin.modelio.vo.BlockVO;
import com.vellelia.cms2.impl.buildin.modelio.vo.PageVO;
import com.vellelia.cms2.model.Action;
import com.vellelia.cms2.model.HtmlTmpl;
import com.vellelia.cms2.model.Schema;
import com.vellelia.cms2.model.base.BaseModel;

import java.io.File;
import java.util.List;

public class DataProcessorFactory {

	/**
	 * Picks the processor by the runtime class of the model, testing in order BlockVO, HtmlTmpl,
	 * Action, Schema, PageVO, so the first matching instanceof wins.
	 */
	public static final DataProcessor build(BaseModel model, List<File> dataPaths) {
		DataProcessor processor = null;
		if (model instanceof BlockVO) {
			processor = new BlockDataProcessor();
		} else if (model instanceof HtmlTmpl) {
			processor = new HtmlTmplDataProcessor();
		} else if (model instanceof Action) {
			processor = new ActionDataProcessor();
		} else if (model instanceof Schema) {
			processor = new SchemaDataProcessor();
		} else if (model instanceof PageVO) {
			processor = new PageDataProcessor();
		}
		if (null == processor) {
			throw new RuntimeException("无法找到 ‘" + model.getClass() + "’ 对应的数据处理程序");
		}
		// init runs before the processor is returned, so callers never see an uninitialised one.
		processor.init(dataPaths);
		return processor;
	}

	/**
	 * Folder names match case-insensitively, e.g. "Blocks" or "BLOCKS" both yield a
	 * BlockDataProcessor; a null folder matches nothing and reaches the exception.
	 */
	public static final DataProcessor build(String modelFolder, List<File> dataPaths) {
		DataProcessor processor = null;
		if ("blocks".equalsIgnoreCase(modelFolder)) {
			processor = new BlockDataProcessor();
		} else if ("htmltmpls".equalsIgnoreCase(modelFolder)) {
			processor = new HtmlTmplDataProcessor();
		} else if ("actions".equalsIgnoreCase(modelFolder)) {
			processor = new ActionDataProcessor();
		} else if ("schemas".equalsIgnoreCase(modelFolder)) {
			processor = new SchemaDataProcessor();
		} else if ("pages".equalsIgnoreCase(modelFolder)) {
			processor = new PageDataProcessor();
		}
		if (null == processor) {
			throw new RuntimeException("无法找到 ‘" + modelFolder + "’ 对应的数据处理程序");
		}
		processor.init(dataPaths);
		return processor;
	}

}
