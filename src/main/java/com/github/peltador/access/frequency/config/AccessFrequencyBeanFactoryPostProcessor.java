/*
 * Runs at startup while the bean factory is post-processed and scans the beans annotated
 * @Controller or @RestController. For each handler method carrying both a mapping annotation and
 * @AccessFrequency, it puts one UrlRate per served URL into the static AccessFrequencyMap that
 * AccessFrequencyFilter reads. A URL is built from the context path, a class-level @RequestMapping
 * path and a method path, followed by a space and an HTTP method name, the same form the filter
 * builds from a request. Parameters marked @JoinToAccessFrequencyKey are stored on each UrlRate as
 * name and source pairs.
 */
package com.github.peltador.access.frequency.config;

import com.github.peltador.access.frequency.annotations.AccessFrequency;
import com.github.peltador.access.frequency.annotations.JoinToAccessFrequencyKey;
import com.github.peltador.access.frequency.entity.AccessFrequencyMap;
import com.github.peltador.access.frequency.entity.UrlParameter;
import com.github.peltador.access.frequency.entity.UrlRate;
import com.github.peltador.access.frequency.utils.MethodParameterUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Controller;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

public class AccessFrequencyBeanFactoryPostProcessor implements BeanFactoryPostProcessor {
    private static final Logger logger = Logger.getLogger(AccessFrequencyBeanFactoryPostProcessor.class);

    /**
     * Set at the start of postProcessBeanFactory, before any controller is read, because
     * getServerContextPath reads it while URLs are built.
     */
    private Environment environment;

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory factory) throws BeansException {
        // The environment is registered before post processing starts; the controllers are only
        // read by type, so none of them is created here, ahead of its injection and proxies.
        environment = factory.getBean(Environment.class);
        String[] controllers = factory.getBeanNamesForAnnotation(Controller.class);
        String[] restControllers = factory.getBeanNamesForAnnotation(RestController.class);
        for (String name : controllers) {
            this.readController(name, factory);
        }
        for (String name : restControllers) {
            this.readController(name, factory);
        }
    }

    private Class<?> getBeanType(String beanName, ConfigurableListableBeanFactory factory) {
        try {
            // A type that cannot be determined comes back as null, which readController skips just
            // like a failure.
            return factory.getType(beanName);
        } catch (BeansException e) {
            if (logger.isDebugEnabled()) {
                logger.debug(e.getMessage());
            }
            // A controller whose type cannot be read is skipped and gets no limits. The error is
            // only visible when debug logging is enabled.
            return null;
        }
    }

    /**
     * getAllDeclaredMethods also returns methods declared in superclasses, so inherited handler
     * methods are scanned too. The class-level paths are read once and combined with the paths of
     * every method.
     */
    private void readController(String beanName, ConfigurableListableBeanFactory factory) {
        Class<?> type = getBeanType(beanName, factory);
        if (null == type) {
            return;
        }
        // Unwraps CGLIB proxy subclasses so the class-level mapping and the class name stored in
        // codePath belong to the user-written class.
        Class<?> clazz = this.getOriginalClazz(type);
        Method[] methods = ReflectionUtils.getAllDeclaredMethods(clazz);
        RequestMapping requestMapping = AnnotationUtils.findAnnotation(clazz, RequestMapping.class);
        // Stays null when the class has no @RequestMapping, and buildUrls then uses the method
        // paths alone.
        String[] paths = null;
        if (null != requestMapping) {
            paths = requestMapping.path();
        }
        for (Method method : methods) {
            MethodMapping methodMapping = getMethodMapping(method);
            // A method with @AccessFrequency but no mapping annotation is skipped, as is a mapped
            // method without @AccessFrequency.
            if (null != methodMapping) {
                AccessFrequency accessFrequency = AnnotationUtils.findAnnotation(method, AccessFrequency.class);
                if (null != accessFrequency) {
                    List<UrlParameter> urlParameters = new ArrayList<>();
                    // Parameters are collected once per method, in declaration order, dropping
                    // those without @JoinToAccessFrequencyKey, and the list is passed to every
                    // UrlRate built for that method.
                    MethodParameter[] methodParameters = MethodParameterUtils.getMethodParameter(method);
                    for (int mp = 0; mp < methodParameters.length; mp++) {
                        UrlParameter urlParameter = this.getUrlParameter(methodParameters[mp]);
                        if (null != urlParameter) {
                            urlParameters.add(urlParameter);
                        }
                    }
                    // Example: context path "/app", class path "api" and @GetMapping("users") give
                    // the single URL "/app/api/users GET".
                    String[] urls = this.buildUrls(paths, methodMapping);
                    for (String url : urls) {
                        UrlRate urlRate = new UrlRate();
                        urlRate.setMessage(accessFrequency.message());
                        urlRate.setParameters(urlParameters);
                        // The interval and its time unit are stored apart; getTimeout() turns them
                        // into the seconds that the filter passes to setnx.
                        urlRate.setTimeout(accessFrequency.timeInterval());
                        urlRate.setTimes(accessFrequency.times());
                        urlRate.setTriggerWith(accessFrequency.triggerWith());
                        urlRate.setTimeUnit(accessFrequency.timeUnit());
                        urlRate.setCodePath(clazz.getName() + "#" + method.getName());
                        urlRate.setUrl(url);
                        // 控制访问频率
                        AccessFrequencyMap.put(url, urlRate);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Control Access Frequency " + urlRate.getUrl());
                        }
                    }
                }
            }
        }
    }

    private UrlParameter getUrlParameter(MethodParameter methodParameter) {
        JoinToAccessFrequencyKey accessFrequencyKey = methodParameter.getParameterAnnotation(JoinToAccessFrequencyKey.class);
        UrlParameter urlParameter = null;
        if (null != accessFrequencyKey) {
            UrlParameter.Type type = null;
            String key = null;
            if (!StringUtils.hasLength(key)) {
                RequestParam requestParam = methodParameter.getParameterAnnotation(RequestParam.class);
                if (null != requestParam) {
                    key = requestParam.value();
                    if (StringUtils.hasLength(key)) {
                        type = UrlParameter.Type.REQUEST;
                    }
                }
            }

            if (!StringUtils.hasLength(key)) {
                PathVariable pathVariable = methodParameter.getParameterAnnotation(PathVariable.class);
                if (null != pathVariable) {
                    key = pathVariable.value();
                    if (StringUtils.hasLength(key)) {
                        type = UrlParameter.Type.PATH_VAR;
                    }
                }
            }

            if (!StringUtils.hasLength(key)) {
                CookieValue cookieValue = methodParameter.getParameterAnnotation(CookieValue.class);
                if (null != cookieValue) {
                    key = cookieValue.value();
                    if (StringUtils.hasLength(key)) {
                        type = UrlParameter.Type.COOKIE;
                    }
                }
            }

            if (!StringUtils.hasLength(key)) {
                key = methodParameter.getParameterName();
            }

            if (null == type) {
                type = UrlParameter.Type.REQUEST;
            }
            urlParameter = new UrlParameter(key, type);
        }
        return urlParameter;
    }

    /**
     * Tries the camel-case property name, then the dashed one. A value that is missing or only
     * whitespace in both gives an empty prefix, so URLs start at the class or method path.
     */
    private String getServerContextPath() {
        String contextPath = environment.getProperty("server.contextPath");
        if (!StringUtils.hasText(contextPath)) {
            contextPath = environment.getProperty("server.context-path");
            if (!StringUtils.hasText(contextPath)) {
                contextPath = "";
            }
        }
        return contextPath;
    }

    private String[] buildUrls(String[] paths, MethodMapping methodMapping) {
        List<String> list = new ArrayList<>();
        String contextPath = this.getServerContextPath();
        String[] mpaths = methodMapping.getAllPaths();
        // A class mapping that names no path adds nothing, as with no class mapping at all.
        if (null != paths && paths.length > 0) {
            for (String cpath : paths) {
                // A class path without a leading slash gets one added. A class path ending in "/"
                // is joined with the method path's leading "/" into "//", which is collapsed here
                // as the filter collapses the request URI.
                if (!cpath.startsWith("/")) {
                    cpath = "/" + cpath;
                }
                for (String mpath : mpaths) {
                    list.add((contextPath + cpath + mpath).replaceAll("//", "/"));
                }
            }
        } else {
            for (String mpath : mpaths) {
                list.add(contextPath + mpath);
            }
        }
        return list.toArray(new String[0]);
    }

    private MethodMapping getMethodMapping(Method method) {
        GetMapping getMapping = AnnotationUtils.findAnnotation(method, GetMapping.class);
        if (null != getMapping) {
            return new MethodMapping(getMapping.path(), RequestMethod.GET);
        }
        PostMapping postMapping = AnnotationUtils.findAnnotation(method, PostMapping.class);
        if (null != postMapping) {
            return new MethodMapping(postMapping.path(), RequestMethod.POST);
        }
        PutMapping putMapping = AnnotationUtils.findAnnotation(method, PutMapping.class);
        if (null != putMapping) {
            return new MethodMapping(putMapping.path(), RequestMethod.PUT);
        }
        DeleteMapping deleteMapping = AnnotationUtils.findAnnotation(method, DeleteMapping.class);
        if (null != deleteMapping) {
            return new MethodMapping(deleteMapping.path(), RequestMethod.DELETE);
        }
        PatchMapping patchMapping = AnnotationUtils.findAnnotation(method, PatchMapping.class);
        if (null != patchMapping) {
            return new MethodMapping(patchMapping.path(), RequestMethod.PATCH);
        }
        RequestMapping methodRequestMapping = AnnotationUtils.findAnnotation(method, RequestMapping.class);
        if (null != methodRequestMapping) {
            return new MethodMapping(methodRequestMapping.path());
        }
        return null;
    }

    /**
     * Loops rather than stepping up once, so a proxy of a proxy is also unwrapped.
     */
    private Class<?> getOriginalClazz(Class<?> clazz) {
        while (ClassUtils.isCglibProxyClass(clazz)) {
            clazz = clazz.getSuperclass();
        }
        return clazz;
    }

    /**
     * Pairs a mapping's paths with the HTTP methods it serves; a null or empty method list means
     * every RequestMethod constant.
     */
    static class MethodMapping {
        private String[] paths;
        private RequestMethod[] requestMethods;

        MethodMapping(String[] paths, RequestMethod... rms) {
            this.paths = paths;
            if (null != rms && rms.length > 0) {
                this.requestMethods = rms;
            } else {
                this.requestMethods = RequestMethod.values();
            }
        }

        /**
         * Produces every method and path combination as "path METHOD", adding a missing leading
         * slash. For example, paths {"users"} with GET give "/users GET". An empty path list with
         * GET gives " GET", which buildUrls prefixes with the class path to get, e.g., "/api GET".
         */
        public String[] getAllPaths() {
            List<String> list = new ArrayList<>();
            for (RequestMethod requestMethod : this.requestMethods) {
                // A mapping with no path, or an empty one, serves the class path itself.
                for (String path : this.paths.length > 0 ? this.paths : new String[]{""}) {
                    if (StringUtils.hasLength(path) && !path.startsWith("/")) {
                        path = "/" + path;
                    }
                    list.add(path + " " + requestMethod.name());
                }
            }
            return list.toArray(new String[0]);
        }
    }
}
