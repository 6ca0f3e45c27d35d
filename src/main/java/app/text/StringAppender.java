/*
 * Appends param to delegate, copies delegate's text onto that, and returns a new builder holding
 * value.
 */
package app.text;

public final class StringAppender {
    public static StringBuilder appendAndCopy(StringBuilder delegate, String param, StringBuilder that, String value) {
        delegate.append(param);
        that.append(delegate.toString());
        return new StringBuilder().append(value);
    }
}
