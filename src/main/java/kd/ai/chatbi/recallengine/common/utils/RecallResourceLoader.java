/*
 * Reads the bundled system keyword dictionary from a classpath JSON file once, on first use, and
 * hands the same parsed object to every later caller.
 */
package kd.ai.chatbi.recallengine.common.utils;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.ai.chatbi.recallengine.common.entity.SystemConfig;

import org.apache.commons.io.IOUtils;

/**
 * 加载召回引擎的打包资源：系统关键词字典
 */
public class RecallResourceLoader {

    private static final String SYSTEM_CONFIG_RESOURCE = "/recallengine/system_config.json";

    /**
     * Volatile so that the double-checked lazy load in loadSystemConfig makes a fully built object
     * visible to other threads.
     */
    private static volatile SystemConfig systemConfig;

    private RecallResourceLoader() {
    }

    /**
     * 读取并缓存系统关键词字典；资源不存在时返回 null
     */
    public static SystemConfig loadSystemConfig() {
        if (null == systemConfig) {
            synchronized (RecallResourceLoader.class) {
                if (null == systemConfig) {
                    systemConfig = readSystemConfig();
                }
            }
        }
        return systemConfig;
    }

    private static SystemConfig readSystemConfig() {
        try (InputStream in = RecallResourceLoader.class.getResourceAsStream(SYSTEM_CONFIG_RESOURCE)) {
            // A missing resource gives null, which leaves the cache empty, so every later call
            // looks on the classpath again.
            if (null == in) {
                return null;
            }
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), SystemConfig.class);
        } catch (IOException e) {
            throw new IllegalStateException("load recall system config failed", e);
        }
    }
}
