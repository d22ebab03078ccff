/*
 * Finds the address of the client that sent a request.
 */
package com.github.peltador.access.frequency.utils;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

public class DeviceInfoUtils {

    /**
     * 客户端地址: 经过代理时取 X-Forwarded-For 的第一个地址, 否则取 remote address
     */
    public static String getIpAddr(HttpServletRequest request) {
        String forwarded = request.getHeader("X-Forwarded-For");
        if (StringUtils.hasText(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
        // This is used when the header is absent or blank.
        return request.getRemoteAddr();
    }
}
