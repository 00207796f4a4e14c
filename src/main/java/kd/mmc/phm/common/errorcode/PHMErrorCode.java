/*
 * Holds shared ErrorCode constants whose messages are format templates, each filled with one
 * argument.
 */
package kd.mmc.phm.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 应用的业务异常错误码
 */
public class PHMErrorCode {

    /** 业务异常，消息即参数 */
    public static final ErrorCode bizException = new ErrorCode("phm.bizException", "%s");

    /** 序列化失败，参数为原因 */
    public static final ErrorCode serializationFailed = new ErrorCode("phm.serializationFailed",
            ResManager.loadKDString("序列化失败：%s", "PHMErrorCode_0", "mmc-phm-common"));

    /**
     * Private constructor: the class only carries constants and is never instantiated.
     */
    private PHMErrorCode() {
    }
}
