package com.fenvoro.alilib;

import java.util.Map;

/**
 * The answer of PayTask.payV2: its result status, and all that it held for the log.
 */
public class PayResult {
    private final Map<String, String> rawResult;
    private final String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        this.rawResult = rawResult;
        // Null when the map has no resultStatus key; a null map throws NullPointerException here.
        this.resultStatus = rawResult.get("resultStatus");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    @Override
    public String toString() {
        return rawResult.toString();
    }
}
