/*
 * Ties a TrackingInputStream to its EvteNiaInterceptor: when the body hits its end, the stored
 * record is passed to reportRecord.
 */
package com.evtenia.speed;

/**
 * Reports a transfer's record once its body has been read to the end.
 */
class StreamCompletionListener {

    private final EvteNiaInterceptor interceptor;
    private final TransferRecord record;

    StreamCompletionListener(EvteNiaInterceptor interceptor, TransferRecord record) {
        this.interceptor = interceptor;
        this.record = record;
    }

    /**
     * TrackingInputStream calls this on every read that returns -1, so it can run more than once
     * for one record.
     */
    void onStreamCompleted() {
        interceptor.reportRecord(record);
    }
}
