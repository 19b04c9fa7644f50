/*
 * Collects one transfer's fields from the moment it is created until finish, which alone sets
 * reported and duration.
 */
package com.evtenia.speed;

import android.net.Uri;

/**
 * One transfer as EvteNiaInterceptor records it, from the request until it is reported.
 */
class TransferRecord {

    boolean whiteListed;
    boolean fromCache;
    TransferStatus status = TransferStatus.kPZStarted;
    int errorCode;
    int httpStatus;
    byte flags;
    long duration;
    /**
     * Taken when the record is built, so EvteNiaClient.init must already have run.
     */
    int networkType = EvteNiaClient.networkType();
    String endpoint;
    String host;
    /**
     * The platform's default user agent, which can be null.
     */
    String userAgent = System.getProperty("http.agent");

    private final long startTime = System.currentTimeMillis();
    private final Uri uri;
    private String method;
    private boolean reported;

    TransferRecord(String url) {
        uri = Uri.parse(url);
        endpoint = uri.getPath();
        host = uri.getHost();
    }

    void setMethod(String method) {
        this.method = method;
    }

    void markHeadersReceived() {
        status = TransferStatus.kPZHeadersReceived;
    }

    boolean isHttps() {
        return "https".equalsIgnoreCase(uri.getScheme());
    }

    boolean isReported() {
        return reported;
    }

    void finish() {
        reported = true;
        // Wall-clock milliseconds since the record was built.
        duration = System.currentTimeMillis() - startTime;
        // A failed status is kept; any other, even one still at kPZStarted, ends as completed.
        if (status != TransferStatus.kPZFailed) {
            status = TransferStatus.kPZCompleted;
        }
    }
}
