/*
 * Summarises a data file found when searching for references: its file path, its full path under
 * the model data folder, and the name and type label of the model it holds. The constructor fills
 * every field from a DataFileBean. When the bean has no model, name and type stay null. The type
 * label is one of five fixed names or, for any other model class, the class's simple name.
 */
package com.vellelia.cms2.designer.util.data;

import com.vellelia.cms2.basetools.str.StringHelper;
import com.vellelia.cms2.impl.buildin.modelio.util.DataFileBean;
import com.vellelia.cms2.impl.buildin.modelio.vo.BlockVO;
import com.vellelia.cms2.model.Action;
import com.vellelia.cms2.model.HtmlTmpl;
import com.vellelia.cms2.model.Page;
import com.vellelia.cms2.model.Schema;
import com.vellelia.cms2.model.base.BaseModel;

import java.io.File;

public class ReferencedInfo {

	private String filePath;
	private String name;
	private String fullPath;
	private String type;

	public ReferencedInfo(DataFileBean dataFileBean) {
		this.filePath = dataFileBean.getFilePath();
		// Full path joins the model data folder and the file path with the platform separator via
		// StringHelper.smartJoin.
		this.fullPath = StringHelper.smartJoin(File.separator, dataFileBean.getModelDataPath().toString(), dataFileBean.getFilePath());
		BaseModel model = dataFileBean.getModel();
		if (null != model) {
			this.name = model.getName();
			this.type = getDisplayNameOfModelType(model);
		}
	}

	/**
	 * Tests run in order Action, BlockVO, HtmlTmpl, Page, Schema, and the first match wins; any
	 * other class falls back to its simple name.
	 */
	private static String getDisplayNameOfModelType(BaseModel model) {
		if (model instanceof Action) {
			return "Action";
		} else if (model instanceof BlockVO) {
			return "Block";
		} else if (model instanceof HtmlTmpl) {
			return "HtmlTmpl";
		} else if (model instanceof Page) {
			return "Page";
		} else if (model instanceof Schema) {
			return "Schema";
		}
		return model.getClass().getSimpleName();
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
}
