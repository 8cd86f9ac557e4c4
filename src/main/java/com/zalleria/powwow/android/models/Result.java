/*
 * Carries an outcome: resultCode 0 means success and any other code means failure. The error
 * message is given directly or looked up from a string resource id. An optional result payload is
 * set separately with setResult.
 */
package com.zalleria.powwow.android.models;

import com.zalleria.powwow.android.util.Utils;

public class Result {
    private String result;
    private int resultCode;
    private String errorMsg;

    public boolean isSuccess() {
      return (resultCode == 0);
    }

    public void setResult(String result) {
    	this.result = result;
    }
    
    public int getResultCode() {
        return resultCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getResult() {
        return result;
    }
    
    public Result(int resultCode, String errorMsg) {
        this.resultCode = resultCode;
        this.errorMsg = errorMsg;
    }

    /**
     * Resolves msgId through Utils.mApps resources at construction time, so Utils.mApps must be
     * non-null when this constructor runs.
     */
    public Result(int resultCode, int msgId) {
        this.resultCode = resultCode;
        this.errorMsg = Utils.mApps.getResources().getString(msgId);
    }
}
