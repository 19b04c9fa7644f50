/*
 * Wraps a response body so that reaching end of stream triggers the record's report through
 * StreamCompletionListener, while bytes pass through untouched.
 */
package com.evtenia.speed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a response body through and tells its listener once a read reaches the end.
 */
class TrackingInputStream extends FilterInputStream {

    private final StreamCompletionListener listener;

    TrackingInputStream(InputStream in, StreamCompletionListener listener) {
        super(in);
        this.listener = listener;
    }

    @Override public int read() throws IOException {
        return track(super.read());
    }

    /**
     * FilterInputStream.read(byte[]) delegates to this three-argument form, so these two overrides
     * cover every read; skip and close never notify.
     */
    @Override public int read(byte[] buffer, int offset, int count) throws IOException {
        return track(super.read(buffer, offset, count));
    }

    private int track(int result) {
        // Every read that returns -1 notifies again, and a body closed before its end never
        // notifies.
        if (result == -1) {
            listener.onStreamCompleted();
        }
        return result;
    }
}
