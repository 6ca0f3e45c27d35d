/*
 * Appends param to delegate, copies its text and then value plus ob onto that, and returns an
 * empty builder.
 */
package app.text;

public final class ObjectAppender {
    public static StringBuilder appendObjectAndCopy(StringBuilder delegate, Object param, StringBuilder that, String value, Object ob) {
        delegate.append(param);
        that.append(delegate.toString());
        that.append(value + ob);

        return new StringBuilder();
    }
}
