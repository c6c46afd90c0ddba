package kd.ai.chatbi.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 流水号
 */
public class SNUtil {

    private SNUtil() {
    }

    /**
     * 新流水号：毫秒时间戳加 6 位随机数，如 20240101120000000123456
     */
    public static String getSN() {
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        return time + String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
    }
}
