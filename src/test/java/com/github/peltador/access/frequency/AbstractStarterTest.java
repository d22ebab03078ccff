/*
 * Base of the integration tests: it starts the test application with limiting switched on and
 * empties Redis before every test, so counters left by earlier tests cannot block calls. It also
 * sends requests as a named client and returns the response body as text.
 */
package com.github.peltador.access.frequency;

import com.github.peltador.access.frequency.testapp.TestApplication;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The test application with the starter enabled, on a random port, against Redis on localhost.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "access.frequency.enable=true")
public abstract class AbstractStarterTest {

    /**
     * Whole body of a blocked call; the tests compare it as text, so field order and spacing
     * matter.
     */
    static final String OVER_LIMIT = "{\"message\":\"Visits over limit\"}";

    @Autowired
    TestRestTemplate rest;
    @Autowired
    StringRedisTemplate redis;

    @Before
    public void emptyRedis() {
        redis.execute((RedisCallback<Object>) connection -> {
            // Clears the entire selected Redis database, not only the limiter's keys.
            connection.flushDb();
            return null;
        });
    }

    /**
     * Calls the URL as the client that X-Forwarded-For names, with the given cookie header if any.
     */
    String call(HttpMethod method, String url, String client, String cookie) {
        HttpHeaders headers = new HttpHeaders();
        // DeviceInfoUtils takes the client address from this header first, so one test can act as
        // several clients.
        headers.add("X-Forwarded-For", client);
        if (null != cookie) {
            headers.add(HttpHeaders.COOKIE, cookie);
        }
        return rest.exchange(url, method, new HttpEntity<>(headers), String.class).getBody();
    }

    String get(String url, String client) {
        return call(HttpMethod.GET, url, client, null);
    }
}
