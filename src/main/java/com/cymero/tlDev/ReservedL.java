/*
 * Empty abstract class with no fields or methods; holds nothing.
 */
package com.cymero.tlDev;

public abstract class ReservedL {}
