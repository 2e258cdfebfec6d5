/*
 * URI templates for the SeaJS config script and loader, rooted at the statics-root placeholder.
 */
package com.vellelia.cms2.spi.constant;

public interface Conventions {

    String URI_SEAJS_CONFIG = "${cms.statics.root}/seajs-config.js";

    String URI_SEAJS = "${cms.statics.root}/seajs/seajs/{0}/sea.js";
}
