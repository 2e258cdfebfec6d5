/*
 * Schema model holding an active flag, page codes and two old-to-new mappings. Each getter returns
 * a new copy, or an empty one when the field is null, and setters store the given reference as is.
 */
package com.vellelia.cms2.model;

import com.vellelia.cms2.model.base.BaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Schema extends BaseModel {
    
    private static final long serialVersionUID = 20150518L;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
    
    public List<String> getPageCodes() {
        // A null list gives a new empty ArrayList, so callers need no null check, and edits to the
        // returned list never reach the stored one.
        if (null == pageCodes) {
            return new ArrayList<>();
        }
        return new ArrayList<>(pageCodes);
    }

    public void setPageCodes(List<String> pageCodes) {
        // The list is kept by reference, so changes the caller makes to it later show up in
        // getPageCodes.
        this.pageCodes = pageCodes;
    }
    
    public Map<String, String> getHtmlTmplMappings() {
        if (null == htmlTmplMappings) {
            return new HashMap<>();
        }
        return new HashMap<>(htmlTmplMappings);
    }
    
    public void setHtmlTmplMappings(Map<String, String> htmlTmplMappings) {
        this.htmlTmplMappings = htmlTmplMappings;
    }
    

    public Map<String, String> getBlockMappings() {
        if (null == blockMappings) {
            return new HashMap<>();
        }
        return new HashMap<>(blockMappings);
    }

    public void setBlockMappings(Map<String, String> blockMappings) {
        this.blockMappings = blockMappings;
    }


    private boolean active;
    
    private List<String> pageCodes;
    
    /**
     * 页面模版的映射
     * KEY oldHtmlTmpl, VALUE newHtmlTmpl
     */
    private Map<String, String> htmlTmplMappings;
    
    /**
     * 组件的映射
     * KEY oldBlock, VALUE newBlock
     */
    private Map<String, String> blockMappings;
    
}
