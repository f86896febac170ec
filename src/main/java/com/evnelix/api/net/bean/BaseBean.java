/*
 * Generic response envelope with a status code, message and typed payload, serializable as a
 * whole.
 */
package com.evnelix.api.net.bean;

import com.evnelix.api.net.YBaseBean;

import java.io.Serializable;

public class BaseBean<D> implements YBaseBean, Serializable {
    private int code;
    private String message;
    private D result;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public D getResult() {
        return result;
    }

    @Override
    public boolean isSuccess() {
        // Only code 200 counts as success; any other value, including 0 for an unset field, is a
        // failure.
        return code == 200;
    }

    @Override
    public String getDes() {
        // The description is the server message field itself.
        return message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(D result) {
        this.result = result;
    }
}
