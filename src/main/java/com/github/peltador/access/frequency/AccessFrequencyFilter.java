/*
 * Enforces the per-URL limits that startup scanning put into AccessFrequencyMap, keeping one
 * counter per cache key in Redis. A request is looked up by its URI and HTTP method. A NORMAL
 * limit raises the counter before the request runs. An ERROR limit is only checked then, and is
 * raised or deleted after the chain returns, according to the status reported for the request.
 * Over-limit requests get a JSON message and never reach the chain, while unlisted URLs pass
 * straight through.
 */
package com.github.peltador.access.frequency;

import com.github.peltador.access.frequency.annotations.TriggerWith;
import com.github.peltador.access.frequency.entity.AccessFrequencyMap;
import com.github.peltador.access.frequency.entity.FilterStatusReporter;
import com.github.peltador.access.frequency.entity.OverLimitResponse;
import com.github.peltador.access.frequency.entity.UrlRate;
import com.github.peltador.access.frequency.utils.JsonUtils;
import com.github.peltador.access.frequency.utils.PropertiesUtils;
import com.github.peltador.access.frequency.utils.RedisUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 请求状态, 为true, 说明请求正常, 根据配置进行访问计数; false, 说明请求失败, 根据配置进行访问计数(或清零)操作
 */
public class AccessFrequencyFilter implements Filter {

    @Autowired
    private PropertiesUtils propertiesUtils;
    @Autowired
    private RedisUtils redisUtils;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Each call starts with no reported failure: a pooled thread still holds the last status it saw.
        FilterStatusReporter.remove();
        String requestUri = this.getRequestUri(request);
        // 如果进行正常访问进行访问计数, 判断计数大小, 如果超出设置的临界值, 直接返回错误信息
        if (AccessFrequencyMap.containsKey(requestUri)) {
            UrlRate urlRate = AccessFrequencyMap.get(requestUri);
            String key = urlRate.getCacheKey(requestUri, request);
            // NORMAL counts every request, including the one about to be rejected. With times = 10
            // ten requests in a window pass and the eleventh gets the over-limit response, because
            // the check is count > times after incrementing.
            if (urlRate.getTriggerWith().equals(TriggerWith.NORMAL)) {
                // 如果不存在就创建, 设置超时时间
                redisUtils.setnx(key, urlRate.getTimeout());
                Long count = redisUtils.incr(key);
                if (count > urlRate.getTimes()) {
                    this.internalResponseWrite(response, urlRate);
                    return;
                }
            } else if (urlRate.getTriggerWith().equals(TriggerWith.ERROR)) {
                // An ERROR limit is only read here. With times = 3, three recorded failures give
                // count 3, 3 >= 3 holds, and the fourth request is rejected without running. A
                // missing key means no failures are recorded.
                String countStr = redisUtils.get(key);
                if (null != countStr) {
                    int count = Integer.parseInt(countStr);
                    if (count >= urlRate.getTimes()) {
                        this.internalResponseWrite(response, urlRate);
                        return;
                    }
                }
            }
        }
        this.internalDoFilter(servletRequest, servletResponse, filterChain);
    }

    private String getRequestUri(HttpServletRequest request) {
        // Builds the key in the same "path METHOD" form the scanner registers, so "/api//users"
        // with GET becomes "/api/users GET".
        return request.getRequestURI().replaceAll("//", "/") + " " + request.getMethod();
    }

    private void internalDoFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String requestUri = this.getRequestUri(request);
        // The chain runs first so the status reported while handling the request can be read
        // afterwards; if the chain throws, none of the counting below happens.
        chain.doFilter(servletRequest, servletResponse);
        if (AccessFrequencyMap.containsKey(requestUri)) {
            UrlRate urlRate = AccessFrequencyMap.get(requestUri);
            String key = urlRate.getCacheKey(requestUri, request);
            // Under an ERROR limit a failure creates the counter with its timeout if absent and
            // adds one, and a success deletes it, so only failures with no success between them
            // add up.
            if (!FilterStatusReporter.get()) {
                // 不成功
                if (urlRate.getTriggerWith().equals(TriggerWith.ERROR)) {
                    // 访问次数累加
                    // 如果不存在就创建, 设置超时时间
                    this.redisUtils.setnx(key, urlRate.getTimeout());
                    this.redisUtils.incr(key);
                }
            } else {
                // 成功时候, 如果配置的触发条件是错误才进行计数, 直接清零, 其他不进行任何操作
                if (urlRate.getTriggerWith().equals(TriggerWith.ERROR)) {
                    this.redisUtils.del(key);
                }
            }
        }
    }

    private void internalResponseWrite(HttpServletResponse response, UrlRate urlRate) throws IOException {
        response.setCharacterEncoding("UTF-8");
        // Only the encoding and body are set; the status code and content type are left unchanged.
        response.getWriter().write(JsonUtils.toJson(new OverLimitResponse(urlRate.getMessage())));
    }

    @Override
    public void destroy() {
        // Empties the static registry the bean factory post processor filled at startup.
        AccessFrequencyMap.clear();
    }

}
