/*
 * Checks four appender helpers that share one target builder. Each appends its arguments to the
 * builder it is given, then appends that builder's text to the target, and returns a new builder.
 * The returned builder holds the trailing string argument, or is empty for ObjectAppender.
 */
package app.text;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppendersTest {
    @Test
    public void appendersCopyIntoTheTargetAndStartANewBuilder() {
        StringBuilder that = new StringBuilder();
        assertEquals("v", StringAppender.appendAndCopy(new StringBuilder("a"), "b", that, "v").toString());
        // A null Integer is appended as the text "null".
        assertEquals("n", IntegerAppender.appendIntegerAndCopy(new StringBuilder("c"), null, that, "n").toString());
        assertEquals("", ObjectAppender.appendObjectAndCopy(new StringBuilder("d"), 1, that, "x", 2).toString());
        assertEquals("w", StringObjectAppender.appendStringObjectAndCopy(new StringBuilder("e"), "f", 3, that, "w").toString());
        // The target collects the four results in call order: ab + cnull + d1x2 + ef3.
        assertEquals("abcnulld1x2ef3", that.toString());
    }
}
