/*
 * Checks that a parameter marked to join the key splits the counter, whether it comes from the
 * query, the path or a cookie.
 */
package com.github.peltador.access.frequency;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.http.HttpMethod;

public class KeyParameterTest extends AbstractStarterTest {

    /**
     * Every method here allows one call: the second with one value is blocked, while the first
     * with another value still answers.
     */
    void assertCountedApart(String urlA, String cookieA, String urlB, String cookieB) {
        assertEquals("ok", call(HttpMethod.GET, urlA, "client-a", cookieA));
        assertEquals(OVER_LIMIT, call(HttpMethod.GET, urlA, "client-a", cookieA));
        assertEquals("ok", call(HttpMethod.GET, urlB, "client-a", cookieB));
    }

    @Test
    public void requestParameter() {
        assertCountedApart("/key/param?name=ann", null, "/key/param?name=bob", null);
    }

    @Test
    public void pathVariableInAUrlWithTwoVariables() {
        assertCountedApart("/key/acme/7", null, "/key/acme/8", null);
        // The key ends in id=7 alone because org is not marked; the parts are path, method,
        // client, then the joined name=value.
        assertEquals(1, redis.keys("*/key/acme/7 GET client-a id=7").size());
    }

    @Test
    public void cookie() {
        assertCountedApart("/key/cookie", "session=s1", "/key/cookie", "session=s2");
    }
}
