/*
 * Runs a small Spring Boot web app that shows the limiter on two endpoints: /hello counts every
 * call, and /login counts only the calls that the handler flags as failed. Both mark the name
 * parameter to join the limit key, so each name is counted apart for the same client.
 */
package com.github.peltador.access.frequency.example;

import com.github.peltador.access.frequency.annotations.AccessFrequency;
import com.github.peltador.access.frequency.annotations.JoinToAccessFrequencyKey;
import com.github.peltador.access.frequency.annotations.TriggerWith;
import com.github.peltador.access.frequency.entity.FilterStatusReporter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Three calls a minute for each client and name.
     */
    @AccessFrequency(times = 3)
    @GetMapping("/hello")
    public String hello(@JoinToAccessFrequencyKey @RequestParam("name") String name) {
        return "Hello " + name;
    }

    /**
     * Only failed logins count: the third failure for a name within a minute is blocked.
     */
    @AccessFrequency(times = 2, triggerWith = TriggerWith.ERROR, message = "Too many failed logins")
    @PostMapping("/login")
    public String login(@JoinToAccessFrequencyKey @RequestParam("name") String name,
                        @RequestParam("password") String password) {
        if (!"secret".equals(password)) {
            // Marks this call as failed on the current thread so that, under triggerWith ERROR, it
            // counts against the limit; a correct password leaves it unmarked.
            FilterStatusReporter.set(false);
            return "Wrong password";
        }
        return "Welcome " + name;
    }
}
