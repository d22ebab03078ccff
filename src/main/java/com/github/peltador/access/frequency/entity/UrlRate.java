/*
 * Holds one rate rule for a URL template: the allowed number of times, the timeout and its unit, a
 * message, a code path, a trigger and the parameters that split the count. getCacheKey joins the
 * request URI, the client IP from DeviceInfoUtils and each parameter's name and value. Requests
 * that differ in any of these are therefore counted apart.
 */
package com.github.peltador.access.frequency.entity;

import com.github.peltador.access.frequency.annotations.TriggerWith;
import com.github.peltador.access.frequency.utils.DeviceInfoUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

public class UrlRate {

    private String url;

    private String message;

    private int times;

    private int timeout;

    private String codePath;

    private TimeUnit timeUnit;

    private TriggerWith triggerWith;

    private List<UrlParameter> parameters;

    public TriggerWith getTriggerWith() {
        return triggerWith;
    }

    public void setTriggerWith(TriggerWith triggerWith) {
        this.triggerWith = triggerWith;
    }

    public List<UrlParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<UrlParameter> parameters) {
        this.parameters = parameters;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }

    /**
     * 按时间单位转换为秒
     * @return 超时时长，单位 秒
     */
    public int getTimeout() {
        // Example: a timeout of 2 with TimeUnit.MINUTES gives 120. timeUnit must be set before
        // this is called, and the long result is narrowed to int.
        return (int) getTimeUnit().toSeconds(timeout);
    }

    public String getCacheKey(String requestUri, HttpServletRequest request) {
        StringBuffer buffer = new StringBuffer(requestUri + " " + DeviceInfoUtils.getIpAddr(request));
        // With no parameters the key is only the URI and the IP, so every request to that URI from
        // one address shares a count.
        if (null != parameters && parameters.size() > 0) {
            for (UrlParameter parameter : parameters) {
                String parameterName = parameter.getName();
                buffer.append(" " + parameterName + "=" + parameter.getParameterValue(request, this, requestUri));
            }
        }
        return buffer.toString();
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public void setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    public String getCodePath() {
        return codePath;
    }

    public void setCodePath(String codePath) {
        this.codePath = codePath;
    }
}
