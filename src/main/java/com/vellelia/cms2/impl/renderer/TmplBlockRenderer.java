/*
 * Renders blocks of type TMPL, in any letter case, through Velocity. render first evaluates the
 * template text with ctx.tryEval and uses the string form of a non-null result. It then evaluates
 * the block's formula, if there is one, and renders the template text with the configured Velocity
 * engine under a name built from the block's code and name.
 */
package com.vellelia.cms2.impl.renderer;

import com.vellelia.cms2.basetools.util.Misc;
import com.vellelia.cms2.core.ctx.CmsPageContext;
import com.vellelia.cms2.core.renderer.BlockRenderer;
import com.vellelia.cms2.core.utils.ResourceUtils;
import com.vellelia.cms2.model.Block;
import com.vellelia.cms2.model.blocks.TmplBlock;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.servlet.view.velocity.VelocityConfigurer;

/**
 * 模板区块渲染器 需要依赖于 Velocity 引擎
 * 
 *
 */
public class TmplBlockRenderer implements BlockRenderer {

    @Autowired
    @Qualifier("velocityEngineFactory")
    private VelocityConfigurer velocityEngineFactory;

    @Override
    public boolean support(Block block) {

        return "TMPL".equalsIgnoreCase(block.getType());
    }

    @Override
    public String render(Block block, CmsPageContext ctx) {
        // The cast relies on support having matched. A block of type TMPL that is not a TmplBlock
        // throws ClassCastException.
        TmplBlock tb = (TmplBlock) block;
        String formula = tb.getFormulaText();
        String tmplText = tb.getTmplText();

        if (null != tmplText) {
            // A null from tryEval keeps the raw template text.
            Object evaluated = ctx.tryEval(tmplText, "Block " + tb.getCode() + "/" + tb.getName());
            if (null != evaluated) {
                tmplText = evaluated.toString();
            }
        }

        String out = null;
        // A null template yields null output.
        if (null != tmplText) {
            try {
                Object result = null;
                if (null != formula) {
                    result = ctx.eval(formula, getClass().getCanonicalName());
                }
                out = ResourceUtils.renderVelocityTemplate(ctx, "Block " + tb.getCode() + "/" + tb.getName(),
                        tmplText, null, velocityEngineFactory);
            } catch (Throwable e) {
                // Errors from evaluation or rendering leave through Misc.throwRuntime.
                Misc.throwRuntime(e);
            }
        }
        return out;
    }
}
