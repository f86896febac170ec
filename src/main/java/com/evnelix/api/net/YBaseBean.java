/*
 * Minimal contract for a response bean: a success flag and a description text.
 */
package com.evnelix.api.net;

public interface YBaseBean {
    boolean isSuccess();
    String getDes();
}
