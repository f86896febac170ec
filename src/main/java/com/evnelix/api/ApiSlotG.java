/*
 * Empty abstract class with no members; it cannot be instantiated directly.
 */
package com.evnelix.api;

public abstract class ApiSlotG {
}
