package device;

public class DeviceInfo2 {
}
