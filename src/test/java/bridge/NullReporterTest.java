/*
 * Expects NullReporter.instance.report to throw NullPointerException rather than return.
 */
package bridge;

import org.junit.Test;

import reporting.Report;

public class NullReporterTest {
    @Test(expected = NullPointerException.class)
    public void reportNeverReturns() {
        NullReporter.instance.report(new Report());
    }
}
