package reporting;

/**
 * One report handed to a Reporter.
 */
public class Report {
}
