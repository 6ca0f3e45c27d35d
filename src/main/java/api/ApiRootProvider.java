/*
 * Keeps the SDK server root URL in a static field that is read once from a system property at
 * class load, with a fixed fallback.
 */
package api;

/**
 * The SDK's server root. A setting: the system property "sdk.api.root" points runs and tests at
 * another server; M2Sdk.setApiRoot replaces it at run time.
 */
public class ApiRootProvider {
    public static String apiRoot = System.getProperty("sdk.api.root", "https://api.example/sdk/");

    public static String getApiRoot() {
        return apiRoot;
    }
}
