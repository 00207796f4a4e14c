/*
 * Thin wrappers that write a message to the caller's log at the chosen level.
 */
package kd.mmc.phm.common.util;

import kd.bos.logging.Log;

/**
 * 日志：按级别写入给定的日志
 */
public class LogUtils {

    private LogUtils() {
    }

    public static void debug(Log log, String message) {
        log.debug(message);
    }

    public static void info(Log log, String message) {
        log.info(message);
    }

    public static void warn(Log log, String message) {
        log.warn(message);
    }

    /** 错误日志，有异常时带上异常 */
    public static void error(Log log, String message, Throwable error) {
        // A null exception uses the single-argument form, so only the message is logged.
        if (error == null) {
            log.error(message);
        } else {
            log.error(message, error);
        }
    }
}
