/*
 * Binds the access.frequency prefix of the Spring configuration to a single on/off switch.
 */
package com.github.peltador.access.frequency.autoconfigure;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 配置项: access.frequency.enable=true 开启访问频率限制
 */
@ConfigurationProperties(prefix = "access.frequency")
public class AccessFrequencyProperties {

    /**
     * This is a primitive, so it is false whenever the property is not set.
     */
    private boolean enable;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
