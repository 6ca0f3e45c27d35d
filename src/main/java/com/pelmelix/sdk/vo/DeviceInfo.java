package com.pelmelix.sdk.vo;

public class DeviceInfo {
}
