/*
 * A Reporter exposed as one shared static instance, whose report method first rejects a null
 * report with NullPointerException.
 */
package bridge;

import java.util.Objects;

import reporting.Report;
import reporting.Reporter;

public final class NullReporter implements Reporter {
    public static final Reporter instance = new NullReporter();

    @Override
    public final void report(Report report) {
        Objects.requireNonNull(report);
        Objects.requireNonNull(null);
        throw null;
    }
}
