/*
 * Finds model data files by scanning a named subfolder of each data path recursively for .json
 * files, wrapping each in a DataFileBean, and caching the list per folder name. Code lookups and
 * attachment reads all go through that cached list, so file changes are seen only after
 * cleanDataFileCache removes the entry. Beans keep the order of dataPaths, then canonical-path
 * order within each path, and that order decides which bean wins when several match a short code.
 */
package com.vellelia.cms2.impl.buildin.modelio.util;

import com.vellelia.cms2.basetools.util.Misc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelIOUtil {

    private static final Logger log = LoggerFactory.getLogger(ModelIOUtil.class);

    /**
     * Keyed by folder name only: a later call with other dataPaths gets the list built first,
     * until the entry is removed.
     */
    private static final Map<String, List<DataFileBean>> CACHE_DataFileBean = new HashMap<String, List<DataFileBean>>();

    public static List<DataFileBean> readAllDataFiles(String modelFolder, List<File> dataPaths) {

        if (CACHE_DataFileBean.containsKey(modelFolder)) {
            return CACHE_DataFileBean.get(modelFolder);
        }

        List<DataFileBean> result = new ArrayList<DataFileBean>();

        for (File dataPath : dataPaths) {

            // Folders missing under a data path are skipped, so a folder found nowhere yields an
            // empty list, which is cached too.
            File modelPath = FileUtils.getFile(dataPath, new String[] { modelFolder });

            if (modelPath.exists()) {
                Collection<File> files = FileUtils.listFiles(modelPath, new String[] { "json" }, true);

                List<File> fileList = new ArrayList<File>(files);

                // Sorting by canonical path makes the order stable across file systems;
                // readDataFileByCode returns the first match in this order.
                Collections.sort(fileList, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        try {
                            return o1.getCanonicalPath().compareTo(o2.getCanonicalPath());
                        } catch (IOException e) {
                            Misc.throwRuntime(e);
                            return 0;
                        }
                    }
                });

                for (File file : fileList) {

                    DataFileBean bean = new DataFileBean();

                    // The model folder, not the data path, is the root, so namespaces are relative
                    // to it.
                    bean.init(modelPath, file);

                    result.add(bean);
                }
            }
        }

        CACHE_DataFileBean.put(modelFolder, result);

        return result;
    }

    public static DataFileBean readDataFileByCode(String modelFolder, String code, List<File> dataPaths) {

        Misc.$assert(null == code, "code 参数不能为空");

        List<DataFileBean> beans = readAllDataFiles(modelFolder, dataPaths);

        // Full codes are matched first, case-insensitively; only if none match is the short code
        // tried, e.g. "home" with beans "a.home" and "b.home" returns "a.home", the first one
        // listed.
        for (DataFileBean bean : beans) {
            if (code.equalsIgnoreCase(bean.getFullCode())) {
                return bean;
            }
        }

        for (DataFileBean bean : beans) {
            if (code.equalsIgnoreCase(bean.getCodeFromFileName())) {
                return bean;
            }
        }

        return null;
    }

    /**
     * Expands a short code to its full code; an unknown code is logged and returned unchanged.
     */
    public static String normalizeShortCode(String modelFolder, String code, List<File> dataPaths) {

        DataFileBean bean = readDataFileByCode(modelFolder, code, dataPaths);

        if (null == bean) {
            log.error("找不到 code='{}' 的 [{}] 数据对象", code, modelFolder);
            return code;
        }

        return bean.getFullCode();
    }

    public static void cleanDataFileCache(String modelFolder) {
        CACHE_DataFileBean.remove(modelFolder);
    }

    public static String readAttachmentFile(DataFileBean bean, String fileExt) {

        String relativePath = bean.getFilePath();

        // Swaps the first ".json" in the relative path for fileExt, which must include its dot,
        // e.g. "/a/home.json" with ".html" gives "/a/home.html" under the model root.
        relativePath = relativePath.substring(0, relativePath.indexOf(".json")) + fileExt;

        File attachmentFile = new File(bean.getModelDataPath(), relativePath);

        String content = "";

        // A missing attachment, or a directory at that path, yields "".
        if (attachmentFile.exists() && attachmentFile.isFile()) {

            try {
                content = FileUtils.readFileToString(attachmentFile, "UTF-8");
            } catch (IOException e) {
                Misc.throwRuntime(e);
            }

        }

        return content;
    }

}
