package util;

public class IntentBuilder {
}
