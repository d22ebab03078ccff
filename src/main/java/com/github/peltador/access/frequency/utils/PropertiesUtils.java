/*
 * Reads configuration values from the injected Spring Environment. The field is set only when
 * Spring creates the instance, and keys that are not defined return null.
 */
package com.github.peltador.access.frequency.utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

public class PropertiesUtils {

    @Autowired
    private Environment environment;

    public String getValue(String name) {
        return environment.getProperty(name);
    }
}
