package com.github.peltador.access.frequency.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Only methods are targeted. The post processor also requires a Get, Post, Put, Delete, Patch or
 * Request mapping on the same method, otherwise this annotation has no effect.
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AccessFrequency {
    /**
     * 访问次数限制
     *
     * @return int times
     */
    int times() default 10;

    /**
     * 相邻两次访问时间时间间隔
     *
     * @return int time interval
     */
    int timeInterval() default 1;

    /**
     * 相邻两次访问时间时间间隔时间单位
     *
     * @return TimeUnit time unit
     */
    TimeUnit timeUnit() default TimeUnit.MINUTES;

    /**
     * 触发访问计数时机
     *
     * @return 暴露的方法执行结果, 如果执行成功(程序未抛出异常, 认为执行成功, 前提是要结合解决统一异常处理)
     * 可根据业务需求来决定访问计数时机
     */
    TriggerWith triggerWith() default TriggerWith.NORMAL;

    /**
     * 如果达到限制次数, 阻止访问的提示信息
     *
     * @return 提示信息
     */
    String message() default "Visits over limit";
}
