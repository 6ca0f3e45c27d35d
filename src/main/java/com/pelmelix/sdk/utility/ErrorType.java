package com.pelmelix.sdk.utility;

public class ErrorType {
}
