package monitor.service;

public class CollectLocationTask {
}
