/*
 * Holds the JSON payload sent back for one-shot uploads: a percent progress, the server response
 * or error text, and a success flag. The fields are boxed, so unset ones stay null in the payload.
 */
package com.iflytek.plugin.upload;

import java.math.BigDecimal;

/**
 * <pre>
 *     desc   : 回调 bean
 * </pre>
 */

public class UploadResponse {

    private Float progress;

    private String result;

    private Boolean isSuccess;

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = keepTwoDecimal(progress);
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Rounds half up to two decimals, e.g. 33.3333 becomes 33.33.
     */
    private float keepTwoDecimal(float value){
        return new BigDecimal(value).setScale(2, BigDecimal .ROUND_HALF_UP).floatValue();
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

}
