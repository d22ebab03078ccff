/*
 * Keeps one static registry from URL to UrlRate, storing templates with "{...}" segments as
 * regexes that are also listed in pathVars. Lookups try the exact key first, then test the key
 * against each stored pattern in insertion order, and the first pattern that matches decides the
 * result.
 */
package com.github.peltador.access.frequency.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AccessFrequencyMap {
    static final String regex = "\\{[^/]+\\}";
    static final String replacement = "[^/]+";

    public static void put(String url, UrlRate urlRate) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            // Example: "/user/{id}/info" becomes "/user/[^/]+/info", so a later lookup of
            // "/user/42/info" finds its UrlRate through pathVars.
            url = matcher.replaceAll(replacement);
            pathVars.add(url);
        }
        urlRates.put(url, urlRate);
    }

    public static boolean containsKey(String key) {
        if (urlRates.containsKey(key)) {
            return true;
        } else {
            for (int i = 0; i < pathVars.size(); i++) {
                if (key.matches(pathVars.get(i))) {
                    // Only the first matching pattern is checked; later patterns are not tried.
                    return urlRates.containsKey(pathVars.get(i));
                }
            }
            return false;
        }
    }

    public static UrlRate get(String key) {
        UrlRate urlRate = urlRates.get(key);
        if (null == urlRate) {
            for (int i = 0; i < pathVars.size(); i++) {
                if (key.matches(pathVars.get(i))) {
                    urlRate = urlRates.get(pathVars.get(i));
                    break;
                }
            }
        }
        return urlRate;
    }

    private static final Map<String, UrlRate> urlRates = new HashMap<>();
    private static final List<String> pathVars = new ArrayList<>(100);

    public static void clear() {
        urlRates.clear();
    }
}
