package com.pelmelix.sdk.model;

// Parameter type of M2SDKModel's public constructor used by its instance holder
public final class ConstructorTag {


}
