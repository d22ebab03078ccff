/*
 * Starts the same test application without access.frequency.enable, then checks that no limiting
 * filter exists and that limited handlers answer every call.
 */
package com.github.peltador.access.frequency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.peltador.access.frequency.testapp.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class StarterDisabledTest {

    @Autowired
    TestRestTemplate rest;
    @Autowired
    ApplicationContext context;

    @Test
    public void withoutThePropertyNoFilterIsRegisteredAndCallsPass() {
        // The lookup is by type, so a filter under any bean name would fail this check.
        assertTrue(context.getBeansOfType(AccessFrequencyFilter.class).isEmpty());
        for (int i = 0; i < 5; i++) {
            // Five calls exceed times = 3 on /limited, so any block would show here.
            assertEquals("ok", rest.getForObject("/limited", String.class));
        }
    }
}
