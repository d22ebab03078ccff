/*
 * Carries the text sent to a blocked caller; it is set once and read through its getter.
 */
package com.github.peltador.access.frequency.entity;

/**
 * 超出访问次数限制时返回的内容
 */
public class OverLimitResponse {

    private String message;

    public OverLimitResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
