/*
 * Checks the plain counting rule per client, that the window length comes from timeInterval and
 * timeUnit, and that a counter expires with its window.
 */
package com.github.peltador.access.frequency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NormalLimitTest extends AbstractStarterTest {

    @Test
    public void timesCallsAnswerAndTheNextIsBlockedForThatClientOnly() {
        for (int i = 0; i < 3; i++) {
            assertEquals("ok", get("/limited", "client-a"));
        }
        assertEquals(OVER_LIMIT, get("/limited", "client-a"));
        assertEquals("ok", get("/limited", "client-b"));
    }

    @Test
    public void aClientIsLetThroughAgainOnceTheWindowHasPassed() throws InterruptedException {
        assertEquals("ok", get("/second", "client-a"));
        assertEquals(OVER_LIMIT, get("/second", "client-a"));
        // This wait is longer than the one-second window of /second, so its counter has expired.
        Thread.sleep(1500);
        assertEquals("ok", get("/second", "client-a"));
    }

    @Test
    public void aWindowInDaysLastsADay() {
        get("/daily", "client-a");
        String key = redis.keys("*/daily GET client-a").iterator().next();
        long ttl = redis.getExpire(key);
        // One day is 86400 seconds; the lower bound leaves time for the call and the lookup.
        assertTrue("ttl " + ttl, ttl > 86000 && ttl <= 86400);
    }
}
