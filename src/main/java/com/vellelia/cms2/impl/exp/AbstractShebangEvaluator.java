/*
 * Routes an expression to an evaluator by a leading "#!name" header and removes that header before
 * evaluation. support trims the text, takes the first line up to the earliest newline, carriage
 * return or colon, and compares the name between "#!" and that terminator, ignoring case, with
 * getShebangs(). eval trims the text, drops everything through the terminator and passes only the
 * body to doEval. Text without the "#!" prefix is never supported, and eval passes it on whole.
 */
package com.vellelia.cms2.impl.exp;

import com.vellelia.cms2.core.exp.ExpressionEvaluator;
import com.vellelia.cms2.core.exp.ExpressionException;

/**
 * 带有 shebang 特性的表达式
 * 
 *
 */
public abstract class AbstractShebangEvaluator implements ExpressionEvaluator {

    private static final String SHEBANG_HEAD = "#!";
    private static final char[] SHEBANG_ENDs = new char[] { '\n', '\r', ':' };

    /**
     * Returns the index just past the earliest terminator, or the length when there is none.
     * Example: for "#!spring:1+1" the colon is at 8, so it returns 9. Text without "#!" returns 0.
     */
    private static int getSourceStart(String exp) {
        if (exp.startsWith(SHEBANG_HEAD)) {
            int idx = -1;
            for (char toFind : SHEBANG_ENDs) {
                int find = exp.indexOf(toFind);
                if (find >= 0 && (idx < 0 || find < idx)) {
                    idx = find;
                }
            }
            if (idx < 0) {
                return exp.length();
            } else {
                return idx + 1;
            }
        }

        return 0;
    }

    protected static boolean supportShebang(String exp, String[] shebangs) {
        if (null == exp) {
            return false;
        }

        exp = exp.trim();

        int idx = getSourceStart(exp);
        String firstLine = exp.substring(0, idx);

        if (firstLine.startsWith(SHEBANG_HEAD)) {
            String shebang = firstLine.substring(SHEBANG_HEAD.length());
            for (int i = 0; i < SHEBANG_ENDs.length; i++) {
                char end = SHEBANG_ENDs[i];
                // firstLine ends in at most one terminator, so at most one character is removed
                // here. Example: "#! Spring :" becomes " Spring ", which is then trimmed to
                // "Spring" and matches "spring".
                if (shebang.length() > 0 && end == shebang.charAt(shebang.length() - 1)) {
                    shebang = shebang.substring(0, shebang.length() - 1);
                }
            }
            shebang = shebang.trim();

            for (int i = 0; i < shebangs.length; i++) {
                String s = shebangs[i].trim();
                if (shebang.equalsIgnoreCase(s)) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    protected static String getSource(String exp) {
        if (null == exp) {
            return null;
        }

        exp = exp.trim();

        int idx = getSourceStart(exp);
        // Without a header, idx is 0 and the whole trimmed text is returned.
        return exp.substring(idx);
    }

    @Override
    public boolean support(String exp) {
        return supportShebang(exp, getShebangs());
    }

    @Override
    public Object eval(Object context, String exp, String comment) throws ExpressionException {
        // The header is removed whether or not this evaluator's names match it.
        String src = getSource(exp);
        if (null == src) {
            return null;
        }

        return doEval(context, src, comment);
    }

    /**
     * 获取此实例所支持的 shebang
     * 
     * @return
     */
    protected abstract String[] getShebangs();

    protected abstract Object doEval(Object context, String exp, String comment) throws ExpressionException;
}
