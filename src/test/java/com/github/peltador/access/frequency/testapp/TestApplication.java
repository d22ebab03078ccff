/*
 * Defines the controllers that the starter tests call. One covers plain and error counting with
 * different windows, and one covers each source of a joined key parameter. Others combine class
 * and method mappings in different ways: a template path, two methods on one path and an empty
 * method path. Handlers return fixed text, except injected, which reports whether injection
 * worked, so the tests can tell a normal answer from a refusal.
 */
package com.github.peltador.access.frequency.testapp;

import com.github.peltador.access.frequency.annotations.AccessFrequency;
import com.github.peltador.access.frequency.annotations.JoinToAccessFrequencyKey;
import com.github.peltador.access.frequency.annotations.TriggerWith;
import com.github.peltador.access.frequency.entity.FilterStatusReporter;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The application that the tests start; the starter comes in through its spring.factories.
 */
@SpringBootApplication
public class TestApplication {

    /**
     * Rules with different limits and windows; only login joins a parameter to the key.
     */
    @RestController
    public static class LimitedController {

        @AccessFrequency(times = 3)
        @GetMapping("/limited")
        public String limited() {
            return "ok";
        }

        /**
         * One call per one-second window; NormalLimitTest waits past it to see the counter expire.
         */
        @AccessFrequency(times = 1, timeInterval = 1, timeUnit = TimeUnit.SECONDS)
        @GetMapping("/second")
        public String second() {
            return "ok";
        }

        /**
         * A one-day window, whose counter TTL NormalLimitTest reads.
         */
        @AccessFrequency(times = 5, timeInterval = 1, timeUnit = TimeUnit.DAYS)
        @GetMapping("/daily")
        public String daily() {
            return "ok";
        }

        @AccessFrequency(times = 2, triggerWith = TriggerWith.ERROR)
        @PostMapping("/login")
        public String login(@JoinToAccessFrequencyKey @RequestParam("name") String name,
                            @RequestParam("password") String password) {
            if (!"secret".equals(password)) {
                // Flags the call as failed; under triggerWith ERROR only such calls count, as
                // ErrorLimitTest checks.
                FilterStatusReporter.set(false);
                return "wrong";
            }
            return "welcome";
        }
    }

    @RestController
    @RequestMapping("/key")
    public static class KeyController {

        @AccessFrequency(times = 1)
        @GetMapping("/param")
        public String param(@JoinToAccessFrequencyKey @RequestParam("name") String name) {
            return "ok";
        }

        /**
         * Two path variables, of which only id joins the key; org still appears in the key through
         * the path.
         */
        @AccessFrequency(times = 1)
        @GetMapping("/{org}/{id}")
        public String pathVariable(@PathVariable("org") String org,
                                   @JoinToAccessFrequencyKey @PathVariable("id") String id) {
            return "ok";
        }

        /**
         * The cookie named session joins the key, so each session is counted apart.
         */
        @AccessFrequency(times = 1)
        @GetMapping("/cookie")
        public String cookie(@JoinToAccessFrequencyKey @CookieValue("session") String session) {
            return "ok";
        }
    }

    @RestController
    @RequestMapping("/rules")
    public static class RuleController {

        @Autowired
        private Environment environment;

        @AccessFrequency(times = 1)
        @GetMapping("/injected")
        public String injected() {
            // Returns true only if the controller got its Environment injected, which UrlRuleTest
            // checks through the limiter.
            return String.valueOf(null != environment);
        }

        @AccessFrequency(times = 1)
        @GetMapping("/item/{id}")
        public String item(@PathVariable("id") String id) {
            return "ok";
        }

        /**
         * One handler for both GET and POST; the method is part of the key, so each method has its
         * own counter.
         */
        @AccessFrequency(times = 1)
        @RequestMapping(path = "/both", method = {RequestMethod.GET, RequestMethod.POST})
        public String both() {
            return "ok";
        }

        /**
         * There is no method path, so Spring maps this to the class path /rules.
         */
        @AccessFrequency(times = 1)
        @GetMapping
        public String root() {
            return "ok";
        }
    }

    /**
     * The class mapping has no path, so /plain stays as the method gives it.
     */
    @RestController
    @RequestMapping(produces = "text/plain")
    public static class NoClassPathController {

        @AccessFrequency(times = 1)
        @GetMapping("/plain")
        public String plain() {
            return "ok";
        }
    }

    /**
     * The class path ends in a slash and the method path starts with one, and Spring joins them as
     * /slash/list.
     */
    @RestController
    @RequestMapping("/slash/")
    public static class SlashController {

        @AccessFrequency(times = 1)
        @GetMapping("/list")
        public String list() {
            return "ok";
        }
    }
}
