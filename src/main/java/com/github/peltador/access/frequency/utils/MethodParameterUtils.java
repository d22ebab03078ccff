package com.github.peltador.access.frequency.utils;

import java.lang.reflect.Method;

import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.MethodParameter;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.core.annotation.SynthesizingMethodParameter;

public class MethodParameterUtils {

    private static final ParameterNameDiscoverer parameterNameDiscoverer = new DefaultParameterNameDiscoverer();

    /**
     * One parameter per method argument, with synthesized annotations (so that name and value
     * aliases read alike) and parameter name discovery initialised.
     */
    public static MethodParameter[] getMethodParameter(Method method) {
        // Sized by the declared parameter count, so a method without arguments gives an empty
        // array.
        MethodParameter[] parameters = new MethodParameter[method.getParameterTypes().length];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = new SynthesizingMethodParameter(method, i);
            // Without a discoverer, getParameterName() returns null for any parameter whose name
            // no annotation gives.
            parameters[i].initParameterNameDiscovery(parameterNameDiscoverer);
        }
        return parameters;
    }
}
