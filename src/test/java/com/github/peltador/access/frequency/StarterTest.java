package com.github.peltador.access.frequency;

import static org.junit.Assert.assertEquals;

import com.github.peltador.access.frequency.testapp.TestApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "access.frequency.enable=true")
public class StarterTest {

    static final String OVER_LIMIT = "{\"message\":\"Visits over limit\"}";

    @Autowired
    TestRestTemplate rest;
    @Autowired
    StringRedisTemplate redis;

    @Before
    public void emptyRedis() {
        emptyRedis(redis);
    }

    static void emptyRedis(StringRedisTemplate redis) {
        redis.execute((RedisCallback<Object>) connection -> {
            connection.flushDb();
            return null;
        });
    }

    @Test
    public void overLimitCallGetsTheMessage() {
        String last = null;
        for (int i = 0; i < 4; i++) {
            last = rest.getForObject("/limited", String.class);
        }
        assertEquals(OVER_LIMIT, last);
    }
}
