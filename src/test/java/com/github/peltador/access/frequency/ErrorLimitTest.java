/*
 * Checks the error-triggered rule on /login, where only calls that the handler flags as failed are
 * counted. Failures up to the limit pass and the next call is refused. A success clears the count,
 * and a flag set during one request must not spill into the next request on the same thread.
 */
package com.github.peltador.access.frequency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.peltador.access.frequency.entity.FilterStatusReporter;

import javax.servlet.Filter;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ErrorLimitTest extends AbstractStarterTest {

    @Autowired
    Filter accessFrequencyFilter;

    String login(String name, String password) {
        // All calls come from client-a, so only the joined name parameter tells the counters
        // apart.
        return call(HttpMethod.POST, "/login?name=" + name + "&password=" + password, "client-a", null);
    }

    @Test
    public void timesFailuresPassAndTheNextCallIsBlocked() {
        assertEquals("wrong", login("ann", "x"));
        assertEquals("wrong", login("ann", "x"));
        // The two failures use up times = 2, so even the right password is refused.
        assertEquals(OVER_LIMIT, login("ann", "secret"));
        assertEquals("welcome", login("bob", "secret"));
    }

    @Test
    public void aSuccessResetsTheFailureCount() {
        assertEquals("wrong", login("ann", "x"));
        // The two failures after this success both pass, so the earlier failure was cleared.
        assertEquals("welcome", login("ann", "secret"));
        assertEquals("wrong", login("ann", "x"));
        assertEquals("wrong", login("ann", "x"));
        assertEquals(OVER_LIMIT, login("ann", "x"));
    }

    @Test
    public void aFailureDoesNotLeakIntoTheNextCallOnTheSameThread() throws Exception {
        MockHttpServletRequest failed = new MockHttpServletRequest("POST", "/ctx/login");
        failed.setParameter("name", "other");
        accessFrequencyFilter.doFilter(failed, new MockHttpServletResponse(),
                (request, response) -> FilterStatusReporter.set(false));
        MockHttpServletRequest succeeded = new MockHttpServletRequest("POST", "/ctx/login");
        succeeded.setParameter("name", "u0");
        accessFrequencyFilter.doFilter(succeeded, new MockHttpServletResponse(), (request, response) -> { });
        // The second request never failed, so it left no counter, even though the first one
        // flagged a failure on this same thread.
        assertTrue(redis.keys("*name=u0").isEmpty());
        assertEquals(1, redis.keys("*name=other").size());
    }
}
