/*
 * Pairs an int with a String as one mutable value.
 */
package com.cymero.sdk.entity;

public class IntStr {

    public int i;
    public String s;

    public IntStr(int ii, String ss) {
        this.i = ii;
        this.s = ss;
    }
}
