/*
 * Serializes an object to a JSON string with Jackson, making a new ObjectMapper on each call. If
 * serialization fails, it prints the stack trace and returns null.
 */
package com.github.peltador.access.frequency.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtils {

    public static String toJson(Object javaObj) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(javaObj);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }
}
