package crash;

public class CrashHandler {
}
