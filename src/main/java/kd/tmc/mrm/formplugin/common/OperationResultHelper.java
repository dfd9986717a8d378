/*
 * Joins an operation result's overall message and its error and validation messages into one text,
 * one message per line.
 */
package kd.tmc.mrm.formplugin.common;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果帮助类
 */
public class OperationResultHelper {
    /**
     * Collects the operation's message and each error message, one per line.
     */
    public static StringBuilder getErrorMsg(OperationResult result) {
        StringBuilder msg = new StringBuilder();
        if (result.getMessage() != null) {
            msg.append(result.getMessage());
        }
        for (OperateErrorInfo info : result.getAllErrorOrValidateInfo()) {
            // The separator goes only between entries: message A with errors B and C gives A, B
            // and C on three lines, and a null message makes the text start at B with no blank
            // first line.
            if (msg.length() > 0) {
                msg.append('\n');
            }
            msg.append(info.getMessage());
        }
        return msg;
    }
}
