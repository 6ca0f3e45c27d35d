/*
 * Final class with no members, so it carries no state or behaviour.
 */
package com.pelmelix.sdk.utility;

public final class EmptyUtilsF {
}
