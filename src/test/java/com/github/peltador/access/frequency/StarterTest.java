/*
 * Checks that the fourth call to /limited, which allows three, gets the over-limit message as its
 * body.
 */
package com.github.peltador.access.frequency;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StarterTest extends AbstractStarterTest {

    @Test
    public void overLimitCallGetsTheMessage() {
        String last = null;
        for (int i = 0; i < 4; i++) {
            last = rest.getForObject("/limited", String.class);
        }
        assertEquals(OVER_LIMIT, last);
    }
}
