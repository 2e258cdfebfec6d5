package com.vellelia.cms2.impl.exp;

import com.vellelia.cms2.core.exp.ExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * 使用 Spring EL 求值表达式
 *
 */
public class SpELEvaluator extends AbstractShebangEvaluator {
    private static final Logger log = LoggerFactory.getLogger(SpELEvaluator.class);
    
    /**
     * Headers this evaluator answers to, such as "#!spring:" or "#!buildin:".
     */
    private static final String[] SHEBANGS = new String[] { 
        "buildin"
        ,"spring"
    };

    @Override
    protected Object doEval(Object context, String exp, String comment) throws ExpressionException {
        log.info("Begin to eval expression: '{}', comment: '{}'", exp, comment);

        Object result;
        // A header with no body, such as "#!spring", yields null without parsing.
        if (StringUtils.isBlank(exp)) {
            result = null;
        } else {
            ExpressionParser parser = new SpelExpressionParser();
            // The standard context over the root object: besides the root's properties and methods,
            // formulas may name types with T(...), as the designer's and BlockToolkit's formulas
            // and calls of BackendDAO do.
            EvaluationContext elContext = new StandardEvaluationContext(getRootObject(context));
            Expression exObj = parser.parseExpression(exp);
            result = exObj.getValue(elContext);
        }

        if (log.isDebugEnabled()) {
            log.debug("Eval expression: '{}', return: '{}'", exp, result);
        }
        
        return result;
    }
    
    @Override
    protected String[] getShebangs() {
        return SHEBANGS;
    }

    /**
     * 提供给用户的 EL 环境，禁止放进去太多的原类没用的接口进去，只返回业务类型的值。
     * 
     * 此方法主要用于隔离 el 中的 class 类型，以禁止更多扩展目的
     * 
     * @param context
     * @return
     */
    protected Object getRootObject(Object context) {
        return new CtxOnlyRootObject(context);
    }

    /**
     * 为了阻止表达式求值过程中，依赖/使用过多的 class/method，特意创建一个 Root Object，这个 Root Object 只有一个属性
     * 
     */
    public static class CtxOnlyRootObject {
        private Object ctx;
        
        public CtxOnlyRootObject(Object ctx){
            this.ctx = ctx;
        }

        public Object getCtx() {
            return ctx;
        }
    }
}
