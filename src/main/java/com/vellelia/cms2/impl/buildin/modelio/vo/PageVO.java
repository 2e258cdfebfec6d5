/*
 * Page shape used for JSON reading and writing of pages. fastjson skips the deliveries and tmpl
 * properties, and the template and blocks are carried as codes instead. Deliveries are carried as
 * nested VO lists.
 */
package com.vellelia.cms2.impl.buildin.modelio.vo;

import com.alibaba.fastjson.annotation.JSONType;
import com.vellelia.cms2.model.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * The ignored object properties are replaced by tmplCode and deliveryVOs, so the JSON holds codes
 * rather than nested objects.
 */
@JSONType(ignores = { "deliveries", "tmpl" })
public class PageVO extends Page {

    private static final long serialVersionUID = 20160221L;

    private String tmplCode;

    private List<DeliveryVO> deliveryVOs;

    private List<UnbindedDeliveryVO> unbindedDeliveries;

    public String getTmplCode() {
        return tmplCode;
    }

    public void setTmplCode(String tmplCode) {
        this.tmplCode = tmplCode;
    }

    // Created on first read, so callers can add to it directly and never get null.
    public List<DeliveryVO> getDeliveryVOs() {
        if (null == this.deliveryVOs) {
            this.deliveryVOs = new ArrayList<DeliveryVO>();
        }
        return deliveryVOs;
    }

    public void setDeliveryVOs(List<DeliveryVO> deliveryVOs) {
        this.deliveryVOs = deliveryVOs;
    }

    // Not created lazily like deliveryVOs; null until set.
    public List<UnbindedDeliveryVO> getUnbindedDeliveries() {
        return unbindedDeliveries;
    }

    public void setUnbindedDeliveries(List<UnbindedDeliveryVO> unbindedDeliveries) {
        this.unbindedDeliveries = unbindedDeliveries;
    }

    // Delivery whose block is written as blockCode instead of the ignored block object.
    @JSONType(ignores = { "block" })
    public static class DeliveryVO extends Delivery {

        private static final long serialVersionUID = 20160221L;

        private String blockCode;

        public String getBlockCode() {
            return blockCode;
        }

        public void setBlockCode(String blockCode) {
            this.blockCode = blockCode;
        }
    }

    // Inherits blockCode and also records orignalAreaCode.
    @JSONType(ignores = { "block" })
    public static class UnbindedDeliveryVO extends DeliveryVO {

        private static final long serialVersionUID = 20160523L;

        private String orignalAreaCode;

        public String getOrignalAreaCode() {
            return orignalAreaCode;
        }

        public void setOrignalAreaCode(String orignalAreaCode) {
            this.orignalAreaCode = orignalAreaCode;
        }
    }
}
