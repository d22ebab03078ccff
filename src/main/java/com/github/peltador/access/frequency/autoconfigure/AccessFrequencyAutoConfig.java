/*
 * Only when access.frequency.enable is "true" and both the servlet Filter and ServerHttpRequest
 * classes are on the classpath, registers three things: the startup scanner that fills the limit
 * registry, the filter that enforces it, and the RedisUtils and PropertiesUtils beans the filter
 * injects.
 */
package com.github.peltador.access.frequency.autoconfigure;

import com.github.peltador.access.frequency.AccessFrequencyFilter;
import com.github.peltador.access.frequency.config.AccessFrequencyBeanFactoryPostProcessor;
import com.github.peltador.access.frequency.utils.PropertiesUtils;
import com.github.peltador.access.frequency.utils.RedisUtils;

import javax.servlet.Filter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.ServerHttpRequest;

/**
 * 自动配置:
 * 1. Servlet Filter
 * 2. 单例对象实例
 */
@Configuration
@ConditionalOnClass({
        Filter.class,
        ServerHttpRequest.class
})
@EnableConfigurationProperties(AccessFrequencyProperties.class)
@ConditionalOnProperty(prefix = "access.frequency", value = "enable", havingValue = "true")
public class AccessFrequencyAutoConfig {

    /**
     * 防止反复访问相同URL
     *
     * @return bean 工厂后置处理器
     */
    @Bean
    public AccessFrequencyBeanFactoryPostProcessor accessFrequencyBeanFactoryPostProcessor() {
        return new AccessFrequencyBeanFactoryPostProcessor();
    }

    @Bean
    public FilterRegistrationBean accessFrequencyFilterRegistrationBean(Filter accessFrequencyFilter) {
        FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean();
        filterRegistrationBean.setFilter(accessFrequencyFilter);
        filterRegistrationBean.setName(AccessFrequencyFilter.class.getName());
        // Every request passes through the filter, and the filter alone decides, by registry
        // lookup, which URLs are limited.
        filterRegistrationBean.addUrlPatterns("/*");
        // The smallest possible order value sorts this filter ahead of every registered filter
        // with a higher order.
        filterRegistrationBean.setOrder(Integer.MIN_VALUE);
        return filterRegistrationBean;
    }

    @Bean
    public Filter accessFrequencyFilter() {
        return new AccessFrequencyFilter();
    }

    @Bean
    public PropertiesUtils propertiesUtils() {
        return new PropertiesUtils();
    }

    @Bean
    public RedisUtils redisUtils() {
        return new RedisUtils();
    }
}
