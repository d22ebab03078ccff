package com.github.peltador.access.frequency.utils;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Counter storage in Redis, through the StringRedisTemplate that Spring Boot configures from
 * spring.redis.*. Injected by field, so it works only as a Spring-managed bean.
 */
public class RedisUtils {

    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * 如果不存在就创建, 设置超时时间(秒)
     */
    public void setnx(String key, int timeout) {
        // Only the call that creates the key sets its expiry, so the window runs from the first
        // call and later calls never extend it.
        if (redisTemplate.opsForValue().setIfAbsent(key, "0")) {
            redisTemplate.expire(key, timeout, TimeUnit.SECONDS);
        }
    }

    public Long incr(String key) {
        // Atomic in Redis. A missing key is taken as 0, so this returns 1.
        return redisTemplate.opsForValue().increment(key, 1);
    }

    public String get(String key) {
        return redisTemplate.opsForValue().get(key);
    }

    public void del(String key) {
        redisTemplate.delete(key);
    }
}
