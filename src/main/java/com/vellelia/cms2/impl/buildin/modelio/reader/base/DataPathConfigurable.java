/*
 * Keeps the configured data paths as URL strings plus a matching File list that subclasses read;
 * setDataPaths stores null as an empty array.
 */
package com.vellelia.cms2.impl.buildin.modelio.reader.base;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public abstract class DataPathConfigurable {

    private String[] dataPaths = null;
    protected List<File> dataPathList = new ArrayList<File>();

    public String[] getDataPaths() {
        return this.dataPaths;
    }

    public void setDataPaths(String[] dataPaths) throws IOException, URISyntaxException {

        if (null == dataPaths) {
            dataPaths = new String[0];
        }
        this.dataPaths = dataPaths;

        // Each string must be a URL, or new URL throws MalformedURLException (an IOException); the
        // File is built from the URL's path part, and each call appends, so earlier entries stay.
        for (int i = 0; i < dataPaths.length; i++) {
            URL url = new URL(dataPaths[i]);
            File file = new File(url.getFile());
            this.dataPathList.add(file);
        }
    }

}
