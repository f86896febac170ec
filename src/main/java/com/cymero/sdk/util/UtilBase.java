/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.cymero.sdk.util;

public abstract class UtilBase {
}
