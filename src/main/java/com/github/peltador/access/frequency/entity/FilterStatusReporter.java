package com.github.peltador.access.frequency.entity;

/**
 * 上报过滤器状态
 */
public class FilterStatusReporter {

    private static final ThreadLocal<Boolean> threadLocal = new ThreadLocal<>();

    public static void set(boolean status) {
        threadLocal.set(status);
    }

    /**
     * With no value set on this thread, the status counts as true.
     */
    public static Boolean get() {
        Boolean res = threadLocal.get();
        return null == res ? true : res;
    }

    /**
     * AccessFrequencyFilter calls this at the start of each request, since pooled threads would
     * otherwise carry the status into later requests.
     */
    public static void remove() {
        threadLocal.remove();
    }
}
