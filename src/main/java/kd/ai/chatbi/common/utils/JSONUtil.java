/*
 * Reads and writes JSON with Jackson, using an ObjectMapper cached per thread that formats
 * LocalDateTime as yyyy-MM-dd HH:mm:ss and LocalDate as yyyy-MM-dd. The overloads lead into a few
 * core methods. The biz flag chooses between throwing an exception and logging, then returning
 * null for reads or "" for writes. The mapper flag swaps the cached mapper for a fresh plain
 * ObjectMapper. Other overloads use a mapper the caller passes in. clearMapper drops the current
 * thread's cached mapper.
 */
package kd.ai.chatbi.common.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class JSONUtil {
    private static final Log           log           = LogFactory.getLog(JSONUtil.class);
    /**
     * Holds one mapper per thread, created on first use and kept until clearMapper is called on
     * that thread.
     */
    private static final ThreadLocal<ObjectMapper> mapperContext = new ThreadLocal<>();

    private JSONUtil() {
    }

    /**
     * 获取当前线程的 ObjectMapper, 首次调用时创建并注册日期时间格式
     *
     * @return 当前线程的 ObjectMapper
     */
    private static ObjectMapper getMapper() {
        // The first call on each thread finds no mapper and builds one.
        if (mapperContext.get() == null) {
            ObjectMapper objectMapper = new ObjectMapper();
            JavaTimeModule javaTimeModule = new JavaTimeModule();
            LocalDateTimeSerializer localDateTimeSerializer = new LocalDateTimeSerializer(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            LocalDateTimeDeserializer localDateTimeDeserializer = new LocalDateTimeDeserializer(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            LocalDateSerializer localDateSerializer = new LocalDateSerializer(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            LocalDateDeserializer localDateDeserializer = new LocalDateDeserializer(
                    DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            javaTimeModule.addSerializer(LocalDateTime.class, localDateTimeSerializer);
            javaTimeModule.addDeserializer(LocalDateTime.class, localDateTimeDeserializer);
            javaTimeModule.addSerializer(LocalDate.class, localDateSerializer);
            javaTimeModule.addDeserializer(LocalDate.class, localDateDeserializer);
            // The module is registered before the mapper is stored, so a cached mapper always
            // carries the date formats.
            objectMapper.registerModule(javaTimeModule);
            mapperContext.set(objectMapper);
            return objectMapper;
        } else {
            return mapperContext.get();
        }

    }


    /**
     * Only the calling thread is affected; its next read or write builds a new mapper.
     */
    public static void clearMapper(){
        mapperContext.remove();
    }

    /**
     * Always uses the cached mapper and throws whatever exception the supplier produces.
     */
    public static <T> T readValue(String json, TypeReference<T> typeReference,Supplier<? extends KDException> supplier){
        return readValue(json,typeReference,true,false,supplier);
    }
    public static <T> T readValue(String json, TypeReference<T> typeReference) {
        return readValue(json,typeReference,true);
    }

    public static <T> T readValue(String json, TypeReference<T> typeReference,boolean biz){
      return readValue(json,typeReference,biz,false);
    }
    public static <T> T readValue(String json, TypeReference<T> typeReference,boolean biz,boolean mapper) {
        // The default exception carries code di.readValue. Unlike the overload that takes an
        // ObjectMapper, its message does not include Jackson's parse message.
        return readValue(json,typeReference,biz,mapper,() -> new KDBizException(new ErrorCode("di.readValue", "json invalid read"), "json invalid read"));
    }

    /**
     * Catches every Exception, not only parse errors. If biz is true but the supplier is null, it
     * logs and returns null instead of throwing.
     */
    public static <T> T readValue(String json, TypeReference<T> typeReference,boolean biz,boolean mapper,Supplier<? extends KDException> exceptionSupplier) {
        try {
            ObjectMapper objectMapper;
            if (mapper){
                // The fresh mapper has no JavaTimeModule registration, so the date formats above
                // do not apply.
                objectMapper = new ObjectMapper();
            }else {
                objectMapper = getMapper();
            }
            return objectMapper.readValue(json, typeReference);
        } catch (Exception e) {
            if (biz && exceptionSupplier != null){
                throw exceptionSupplier.get();
            }else {
                log.error(e);
                return null;
            }
        }
    }

    public static <T> T readValue(String json, TypeReference<T> typeReference,ObjectMapper objectMapper) {
       return readValue(json,typeReference,true,objectMapper);
    }


    /**
     * Only JsonProcessingException is caught; other exceptions from the caller's mapper propagate
     * unchanged.
     */
    public static <T> T readValue(String json, TypeReference<T> typeReference,boolean biz,ObjectMapper objectMapper) {

        try {
            return objectMapper.readValue(json, typeReference);
        } catch (JsonProcessingException e) {
            if (biz){
                throw new KDBizException(new ErrorCode("di.readValue","json invalid read: %s"),String.format("json invalid read: %s",e.getMessage()));
            }else {
                log.error(e);
                return null;
            }
        }
    }

    public static <T> String writeAsString(T object){
	    return writeAsString(object,true);
    }

    public static <T> String writeAsString(T object,boolean biz){
        return writeAsString(object,biz,false);
    }


    /**
     * When biz is false, a write failure gives "" rather than null, so callers cannot tell a
     * failure from an empty result by checking for null.
     */
    public static <T> String writeAsString(T object,boolean biz,boolean mapper) {
        try {
            ObjectMapper objectMapper;
            if (mapper){
                objectMapper = new ObjectMapper();
            }else {
                objectMapper = getMapper();
            }
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            if (biz){
               throw new KDBizException(new ErrorCode("di.writeAsString","json invalid write: %s"),String.format("json invalid write: %s", e.getMessage()));
            }
            log.error(e);
            return "";
        }
    }

    public static <T> String writeAsString(T object,ObjectMapper objectMapper) {
       return writeAsString(object,true,objectMapper);
    }

    /**
     * Same as the flag-driven overload, but always uses the mapper supplied by the caller.
     */
    public static <T> String writeAsString(T object,boolean biz,ObjectMapper objectMapper) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            if (biz){
                throw new KDBizException(new ErrorCode("di.writeAsString","json invalid write: %s"),String.format("json invalid write: %s", e.getMessage()));
            }
            log.error(e);
            return "";
        }
    }


    /**
     * A null argument also fails the instanceof check and throws. Each element is cast with
     * clazz.cast, so a wrong element type throws ClassCastException, while null elements pass
     * through as null.
     */
    public static <T> List<T> obj2List(Object o, Class<T> clazz){
        if (!(o instanceof List)) {
            throw new KDBizException(new ErrorCode("di.obj2List","object not a List"),"object not a List" );
        }
        List<T> list = new ArrayList<>(16);

        for (Object object : (List<?>) o) {
            list.add(clazz.cast(object));
        }
        return list;
    }
}
