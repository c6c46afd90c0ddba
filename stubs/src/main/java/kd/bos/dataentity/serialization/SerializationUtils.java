// Stands in for the host's kd.bos.dataentity.serialization.SerializationUtils: JSON to objects.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static <T> T fromJsonString(String s, Class<T> c) {
        return JSON.parseObject(s, c);
    }
}
