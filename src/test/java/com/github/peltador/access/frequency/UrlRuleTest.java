/*
 * Checks which path, method and client the limiter builds a rule's key from.
 */
package com.github.peltador.access.frequency;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.http.HttpMethod;

/**
 * The rules read from the controllers, under server.context-path=/ctx; each method allows one call.
 */
public class UrlRuleTest extends AbstractStarterTest {

    void assertLimited(HttpMethod method, String url, String answer) {
        assertEquals(answer, call(method, url, "client-a", null));
        assertEquals(OVER_LIMIT, call(method, url, "client-a", null));
    }

    @Test
    public void theLimitedControllerIsInjectedAndLimitedUnderTheContextPath() {
        assertLimited(HttpMethod.GET, "/rules/injected", "true");
        // The key is the full request path including the context path, then the method and the
        // client, with nothing joined, so an exact pattern finds it.
        assertEquals(1, redis.keys("/ctx/rules/injected GET client-a").size());
    }

    @Test
    public void aTemplateUrlIsLimitedForAnyValue() {
        assertLimited(HttpMethod.GET, "/rules/item/1", "ok");
        // Each concrete path under the template is counted on its own.
        assertLimited(HttpMethod.GET, "/rules/item/2", "ok");
    }

    @Test
    public void getAndPostOfOnePathAreCountedApart() {
        assertLimited(HttpMethod.GET, "/rules/both", "ok");
        assertLimited(HttpMethod.POST, "/rules/both", "ok");
    }

    @Test
    public void mappingsAreLimitedAtThePathsSpringJoinsThemTo() {
        assertLimited(HttpMethod.GET, "/rules", "ok");
        // /plain comes from a class mapping with no path, and /slash/list from a class path that
        // ends in a slash.
        assertLimited(HttpMethod.GET, "/plain", "ok");
        assertLimited(HttpMethod.GET, "/slash/list", "ok");
    }
}
