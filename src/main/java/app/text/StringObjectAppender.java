package app.text;

public final class StringObjectAppender {
    /**
     * Appends both params before copying delegate; returns a builder holding value.
     */
    public static StringBuilder appendStringObjectAndCopy(StringBuilder delegate, String param1, Object param2, StringBuilder that, String value) {
        delegate.append(param1);
        delegate.append(param2);
        that.append(delegate.toString());
        return new StringBuilder().append(value);
    }
}
