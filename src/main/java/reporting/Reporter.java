/*
 * A single method, so a lambda can serve as a Reporter.
 */
package reporting;

/**
 * Takes reports; NullReporter is the one that accepts none.
 */
public interface Reporter {
    void report(Report report);
}
