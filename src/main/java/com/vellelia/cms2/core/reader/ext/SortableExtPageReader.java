package com.vellelia.cms2.core.reader.ext;

/**
 * 响应优先级排序的页面处理Reader
 */
public interface SortableExtPageReader extends ExtendedPageReader {
    /** 默认优先级 */
    int DEFAULT_PRIORITY = 0;

    /**
     * 优先级
     * 
     * @return
     */
    int getPriority();
}
