/*
 * Evaluates an expression by dispatching it to the first evaluator in its list whose support
 * method accepts it. If none accepts it, the configured default evaluator runs, and without a
 * default an ExpressionException is thrown. On the first evaluation it appends every
 * ExtendedExpressionEvaluator bean from the Spring context of the thread's current
 * CmsRequestContext, so configured evaluators are tried before extension beans.
 */
package com.vellelia.cms2.impl;

import com.vellelia.cms2.core.ctx.CmsRequestContext;
import com.vellelia.cms2.core.exp.ExpressionEvaluator;
import com.vellelia.cms2.core.exp.ExpressionException;
import com.vellelia.cms2.core.exp.ext.ExtendedExpressionEvaluator;
import com.vellelia.oss.spring.context.SpringContextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ManagedExpressionEvaluator implements ExpressionEvaluator{

    private volatile boolean extended = false;

    private List<ExpressionEvaluator> expressionEvaluators;

    private ExpressionEvaluator defaultExpressionEvaluator;
    @Override
    public boolean support(String exp) {
        // This class only dispatches; callers use eval, which consults the support methods of the
        // delegates.
        throw new UnsupportedOperationException("Not support to be called as a low-level ExpressionEvaluator");
    }

    @Override
    public Object eval(Object context, String exp, String comment) throws ExpressionException {
        appendExtendedBeans();
        for(ExpressionEvaluator er:this.expressionEvaluators){
            // The first match wins, so list order decides which evaluator handles an expression
            // that several of them accept.
            if(er.support(exp)){
                return er.eval(context,exp,comment);
            }
        }

        //如果配置了默认表达式引擎，则使用默认引擎运行
        if(null != this.defaultExpressionEvaluator){
            return this.defaultExpressionEvaluator.eval(context,exp,comment);
        }

        throw new ExpressionException("No ExpressionEvaluator support: \n" + exp );
    }

    private void appendExtendedBeans(){
        if(extended){
            return;
        }

        // The context comes from the current thread rather than a parameter, so until the
        // extension has happened, eval fails with a RuntimeException when called outside a CMS
        // request.
        CmsRequestContext ctx = CmsRequestContext.getThreadInstance();
        if(null == ctx){
            throw new RuntimeException("Must be running under the CMS Context");
        }

        synchronized (this) {

            if (this.extended) {
                return;
            }

            Map<String, ExtendedExpressionEvaluator> exBeans = SpringContextUtil.getSpringBeans(ctx.getRequest(), ExtendedExpressionEvaluator.class);
            List<ExtendedExpressionEvaluator> evals = new ArrayList<>(exBeans.values());
            if (null == expressionEvaluators) {
                expressionEvaluators = new ArrayList<>();
            }
            expressionEvaluators.addAll(evals);
            this.extended = true;
        }
    }

    public void setDefaultExpressionEvaluator(ExpressionEvaluator defaultExpressionEvaluator) {
        this.defaultExpressionEvaluator = defaultExpressionEvaluator;
    }

    public void setExpressionEvaluators(List<ExpressionEvaluator> expressionEvaluators) {
        this.expressionEvaluators = expressionEvaluators;
    }
}
