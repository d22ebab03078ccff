/*
 * Names one request value and reads it from a request parameter, a cookie or a path segment
 * matched against the owning UrlRate's template. UrlRate.getCacheKey calls it once for each
 * configured parameter.
 */
package com.github.peltador.access.frequency.entity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class UrlParameter {

    private String name;

    private Type type;

    public UrlParameter(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null when the parameter or cookie is absent, when the request has no cookies, or
     * when the URI does not fit the template.
     */
    public String getParameterValue(HttpServletRequest request, UrlRate urlRate, String requestUri) {
        if (type.equals(Type.REQUEST)) {
            return request.getParameter(name);
        } else if (type.equals(Type.COOKIE)) {
            Cookie [] cookies = request.getCookies();
            if (null != cookies) {
                for (Cookie cookie : cookies) {
                    if (cookie.getName().equals(name)) {
                        return cookie.getValue();
                    }
                }
            }
        } else if (type.equals(Type.PATH_VAR)) {
            String url = urlRate.getUrl();
            // Only this variable becomes a capturing group, so group(1) is its value; other
            // "{...}" segments match any one segment, as in AccessFrequencyMap.
            url = url.replaceFirst("\\{" + name + "\\}", "([^/]+)")
                    .replaceAll(AccessFrequencyMap.regex, AccessFrequencyMap.replacement);
            // Example: the template "/user/{id}/order/{no}" with name "id" becomes
            // "^/user/([^/]+)/order/[^/]+$", and "/user/7/order/9" yields "7".
            Pattern pattern = Pattern.compile("^" + url + "$");
            Matcher matcher = pattern.matcher(requestUri);
            if (matcher.matches()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    public enum Type {
        PATH_VAR, COOKIE, REQUEST
    }
}
