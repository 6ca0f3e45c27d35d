package app.text;

public final class StringObjectAppender {
    /**
     * Appends text and object before copying delegate; returns a builder holding value.
     */
    public static StringBuilder appendStringObjectAndCopy(StringBuilder delegate, String text, Object object, StringBuilder that, String value) {
        delegate.append(text);
        delegate.append(object);
        that.append(delegate.toString());
        return new StringBuilder().append(value);
    }
}
