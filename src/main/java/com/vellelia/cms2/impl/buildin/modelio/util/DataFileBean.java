/*
 * Loads one JSON data file found under a model data root and derives its identity. init takes the
 * file's directory relative to the root and turns it into a dotted namespace, reads the text, and
 * parses it into a BaseModel. It also builds a code from the file name and joins it with the
 * namespace into fullCode. The getters return these values and are all null until init has run.
 */
package com.vellelia.cms2.impl.buildin.modelio.util;

import com.alibaba.fastjson.JSON;
import com.vellelia.cms2.basetools.util.Misc;
import com.vellelia.cms2.model.base.BaseModel;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class DataFileBean {

    public static final char NAMESPACE_SP = '.';

    private File modelDataPath;

    private String fileName;

    private String filePath;

    private String namespace;

    private String data;

    @SuppressWarnings("rawtypes")
    private BaseModel model;

    private String codeFromFileName;

    private String fullCode;

    public void init(File modelDataPath, File dataFile) {

        try {

            String dirPathFullName = dataFile.getParentFile().getCanonicalPath();
            String modelDataRootPath = modelDataPath.getCanonicalPath();

            // Assumes the file lies under the root; cutting the root's length off the parent path
            // leaves the middle part, e.g. root /d/page and file /d/page/a/b/home.json give
            // "/a/b", then "a/b", then namespace "a.b" and fullCode "a.b.home".
            String middlePath = dirPathFullName.substring(modelDataRootPath.length());

            if (middlePath.startsWith(File.separator)) {
                middlePath = middlePath.substring(1);
            }

            String namespace = middlePath.replace(File.separatorChar, NAMESPACE_SP);

            // Unlike the namespace, this keeps its leading separator, e.g. "/a/b/home.json", and
            // readAttachmentFile resolves it against modelDataPath.
            String filePath = dataFile.getCanonicalPath().substring(modelDataRootPath.length());

            String data = "";

            BaseModel<?> model = null;

            // A missing file leaves data as "" and model as null rather than failing.
            if (dataFile.exists()) {
                data = FileUtils.readFileToString(dataFile, "UTF-8");
                model = JSON.parseObject(data, BaseModel.class);
            }

            this.modelDataPath = modelDataPath;
            this.fileName = dataFile.getName();
            this.filePath = filePath;
            this.namespace = namespace;
            this.data = data;
            this.model = model;
            // File name without the ".json" extension
            this.codeFromFileName = this.fileName.substring(0, this.fileName.length() - ("json".length() + 1));
            // A file directly in the root has an empty namespace, so its full code is just the
            // file-name code, e.g. "home".
            if (StringUtils.isBlank(namespace)) {
                this.fullCode = this.codeFromFileName;
            } else {
                this.fullCode = namespace + NAMESPACE_SP + this.codeFromFileName;
            }
        } catch (IOException e) {
            Misc.throwRuntime(e);
        }
    }

    public File getModelDataPath() {
        return modelDataPath;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getCodeFromFileName() {
        return this.codeFromFileName;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getData() {
        return this.data;
    }

    @SuppressWarnings("rawtypes")
    public BaseModel getModel() {
        return this.model;
    }

    public String getFullCode() {
        return this.fullCode;
    }

}
