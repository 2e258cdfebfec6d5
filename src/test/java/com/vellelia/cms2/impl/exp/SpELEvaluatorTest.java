/*
 * Checks that SpELEvaluator accepts only formulas starting with a "#!spring" or "#!buildin"
 * header, in any case and with spaces around the word. It also checks that getSource removes that
 * header before eval runs the rest with the first argument bound as ctx.
 */
package com.vellelia.cms2.impl.exp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpELEvaluatorTest {

    private final SpELEvaluator evaluator = new SpELEvaluator();

    @Test
    public void supportsSpringAndBuildinHeaders() {
        assertTrue(evaluator.support("#!spring:ctx"));
        assertTrue(evaluator.support("  #!SPRING\nctx"));
        assertTrue(evaluator.support("#! Buildin :ctx"));
        assertTrue(evaluator.support("#!buildin"));
        // The header word must end at ':', a line break or the end, so "springx" fails. Text
        // without "#!" and null are also refused.
        assertFalse(evaluator.support("#!springx:ctx"));
        assertFalse(evaluator.support("spring:ctx"));
        assertFalse(evaluator.support(null));
    }

    @Test
    public void sourceFollowsTheHeaderAndEvaluatesOnTheContext() throws Exception {
        // Leading spaces before "#!" are ignored. The text after ':' keeps its leading space, but
        // the trailing one is trimmed.
        assertEquals(" a.b", AbstractShebangEvaluator.getSource("  #!spring: a.b "));
        // A lone '\r' ends the header, and later line breaks stay in the source.
        assertEquals("a\nb", AbstractShebangEvaluator.getSource("#!spring\ra\nb"));
        assertEquals("", AbstractShebangEvaluator.getSource("#!spring"));
        // Without a header the whole text is the source, trimmed.
        assertEquals("ctx: 1", AbstractShebangEvaluator.getSource(" ctx: 1"));
        assertEquals("ABC", evaluator.eval("abc", "#!spring: ctx.toUpperCase()", null));
        // A header with no source evaluates to null.
        assertNull(evaluator.eval("abc", "#!spring", null));
    }
}
