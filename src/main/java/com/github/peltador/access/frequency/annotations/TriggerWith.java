package com.github.peltador.access.frequency.annotations;

/**
 * 触发计数:正常 或者 只有请求异常
 *
 */
public enum TriggerWith {

    /**
     * 错误触发
     */
    ERROR,

    /**
     * 正常触发
     */
    NORMAL;
}
