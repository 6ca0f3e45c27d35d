package com.pelmelix.sdk.utility;

public class PermissionUtil {
}
