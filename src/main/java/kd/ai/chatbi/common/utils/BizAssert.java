/*
 * Guard checks that log and then throw a KDException when a condition fails. Each string-message
 * overload wraps its message in a KDBizException supplier and delegates to the Supplier overload
 * that holds the actual test, so callers can pass either a text or a custom exception factory. The
 * supplier is called twice on failure, so the logged exception and the thrown one are distinct
 * instances.
 */
package kd.ai.chatbi.common.utils;

import java.util.Collection;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 业务断言类，用于处理各种业务逻辑的断言操作。
 * 该类提供了一系列的静态方法，用于断言对象、集合等不为空、相等、不相等、布尔值等条件，并在断言失败时抛出相应的异常。
 * 如果断言失败，会记录错误日志，方便排查问题。
 * 注意：该类的所有方法均为静态方法，可以直接通过类名调用。 */
public final class BizAssert {
    private static final Log log = LogFactory.getLog(BizAssert.class);

    private BizAssert() {
    }

    public static void notNull(Object object, String message) {
        notNull(object, () -> {
            return new KDBizException(message);
        });
    }

    public static void notNull(Object object, Supplier<? extends KDException> supplier) {
        if (object == null) {
            log.error("BizAssert.notNull error", supplier.get());
            throw supplier.get();
        }
    }

    public static void notEmpty(Collection<?> collection, String message) {
        notEmpty(collection, () -> {
            return new KDBizException(message);
        });
    }

    public static void notEmpty(Collection<?> collection, Supplier<? extends KDException> supplier) {
        // A null collection fails the same way as an empty one.
        if (collection == null || collection.isEmpty()) {
            log.error("BizAssert.notEmpty error", supplier.get());
            throw supplier.get();
        }
    }

    public static void notEmpty(Map<?, ?> map, String message) {
        notEmpty(map, () -> {
            return new KDBizException(message);
        });
    }

    public static void notEmpty(Map<?, ?> map, Supplier<? extends KDException> supplier) {
        // Null maps fail like empty ones.
        if (map == null || map.isEmpty()) {
            log.error("BizAssert.notEmpty error", supplier.get());
            throw supplier.get();
        }
    }

    public static void equals(Object o1, Object o2, String message) {
        equals(o1, o2, () -> {
            return new KDBizException(message);
        });
    }

    public static void equals(Object o1, Object o2, Supplier<? extends KDException> supplier) {
        // o1 must be non-null, because a null o1 raises NullPointerException before any logging,
        // while a null o2 simply fails the check.
        if (!o1.equals(o2)) {
            log.error("BizAssert.equals error", supplier.get());
            throw supplier.get();
        }
    }

    public static void notEquals(Object o1, Object o2, String message) {
        notEquals(o1, o2, () -> {
            return new KDBizException(message);
        });
    }

    public static void notEquals(Object o1, Object o2, Supplier<? extends KDException> supplier) {
        // The same null rule as equals applies here, and a null o2 passes, since equals with null
        // is false.
        if (o1.equals(o2)) {
            log.error("BizAssert.notEquals error", supplier.get());
            throw supplier.get();
        }
    }

    public static void notTrue(Boolean b, String message) {
        notTrue(b, () -> {
            return new KDBizException(message);
        });
    }

    public static void notTrue(Boolean b, Supplier<? extends KDException> supplier) {
        // Only an explicit TRUE fails and null passes, so notTrue(null, msg) returns silently.
        if (Boolean.TRUE.equals(b)) {
            log.error("BizAssert.notTrue error", supplier.get());
            throw supplier.get();
        }
    }

    public static void isTrue(Boolean b, String message) {
        isTrue(b, () -> {
            return new KDBizException(message);
        });
    }

    public static void isTrue(Boolean b, String code, String message) {
        isTrue(b, () -> {
            // The code and message travel together as an ErrorCode rather than as a plain message.
            return new KDBizException(new ErrorCode(code, message), new Object[0]);
        });
    }

    public static void isTrue(Boolean b, Supplier<? extends KDException> supplier) {
        // Only an explicit FALSE fails, so a null flag passes just like true.
        if (Boolean.FALSE.equals(b)) {
            log.error("BizAssert.isTrue error", supplier.get());
            throw supplier.get();
        }
    }

    public static void notBlank(String s, String message) {
        notBlank(s, () -> {
            return new KDBizException(message);
        });
    }

    public static void notBlank(String s, Supplier<? extends KDException> supplier) {
        // What counts as blank is decided by StringUtils.isBlank from this package, not by a check
        // here.
        if (StringUtils.isBlank(s)) {
            log.error("BizAssert.notBlank error", supplier.get());
            throw supplier.get();
        }
    }
}
