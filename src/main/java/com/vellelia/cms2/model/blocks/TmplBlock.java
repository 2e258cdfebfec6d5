/*
 * Block whose constructor fixes its type to "TMPL" and which adds a template text and a formula
 * text, both null until set. setType can still change the type afterwards.
 */
package com.vellelia.cms2.model.blocks;

import com.vellelia.cms2.model.Block;

/**
 * 模板区块: Velocity 模板文本, 以及渲染前求值的公式
 */
public class TmplBlock extends Block {

    private static final long serialVersionUID = 20150518L;

    private String tmplText;

    private String formulaText;

    public TmplBlock() {
        setType("TMPL");
    }

    public String getTmplText() {
        return tmplText;
    }

    public void setTmplText(String tmplText) {
        this.tmplText = tmplText;
    }

    public String getFormulaText() {
        return formulaText;
    }

    public void setFormulaText(String formulaText) {
        this.formulaText = formulaText;
    }
}
