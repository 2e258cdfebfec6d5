/*
 * Returns the active Schema from the first SchemaReader delegate, in configured list order, that
 * yields a non-null one, or null if none does; the readers list must be set before use because it
 * is iterated directly.
 */
package com.vellelia.cms2.impl;

import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.reader.SchemaReader;
import com.vellelia.cms2.model.Schema;

import java.util.List;

public class CompositeSchemaReader implements SchemaReader {

    private List<SchemaReader> readers;

    public List<SchemaReader> getReaders() {
        return readers;
    }

    public void setReaders(List<SchemaReader> readers) {
        this.readers = readers;
    }

    @Override
    public Schema getActiveSchema(CmsRequestContext reqContext) {
        for(SchemaReader sr:readers){
            Schema s = sr.getActiveSchema(reqContext);
            if(null != s){
                return s;
            }
        }
        return null;
    }
}
