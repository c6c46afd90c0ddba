/*
 * Passes the stored path to UrlService.getImageFullUrl and returns its result unchanged.
 */
package kd.ai.chatbi.utils;

import kd.bos.url.UrlService;

/**
 * 路径工具
 */
public class PathUtil {

    private PathUtil() {
    }

    /**
     * 存储的图片路径对应的完整访问地址
     */
    public static String getImageFullUrl(String path) {
        return UrlService.getImageFullUrl(path);
    }
}
