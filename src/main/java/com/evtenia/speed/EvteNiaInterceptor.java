/*
 * Sends each OkHttp request down one of three paths chosen by the state of EvteNiaClient. If the
 * client is missing or not validly started, the request passes through untouched. If there is no
 * valid session, OkHttp performs the request while a TransferRecord collects timings, status and
 * cache use; the response body is wrapped so the record is reported once the body has been read.
 * With a valid session, the request is replayed over HttpURLConnection and the answer rebuilt as
 * an OkHttp Response. reportRecord sets the flag bits and passes each record to the client once.
 */
package com.evtenia.speed;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.internal.http.RealResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Capture statistics from OkHttp library
 */
public class EvteNiaInterceptor implements Interceptor {


    @Override public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        long t1 = System.nanoTime();
        Log.log("EvteNiaInterceptor", String.format("Sending request %s on %s%n%s",
                request.url(), chain.connection(), request.headers()));

        // Requests seen before the client is validly started are neither rerouted nor recorded,
        // only logged.
        if (EvteNiaClient.instance == null || !EvteNiaClient.instance.isInitValid()) {
            // library not started, just proceed with request
            return chain.proceed(request);
        }

        if (!EvteNiaClient.isSessionValid()) {
            // no valid session: let OkHttp handle the request and record the transfer
            return proceedAndRecord(chain,request);
        }

        // chain.proceed is never called on this path, so any later interceptors and OkHttp's own
        // connection are bypassed.
        HttpURLConnection connection =(HttpURLConnection) request.url().openConnection();
        for (String key : request.headers().names()){
            String value = request.headers().get(key);
            connection.addRequestProperty(key,value);
        }

        // The method must be set before getOutputStream or getResponseCode opens the connection.
        connection.setRequestMethod(request.method());
        // The body's media type need not appear in request.headers(), so it is copied from the
        // body itself.
        if (request.body() != null) {
            MediaType contentType = request.body().contentType();
            if (contentType != null) {
                connection.addRequestProperty("Content-Type",contentType.toString());
            }
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            BufferedSink buffer =  Okio.buffer(Okio.sink(outputStream));
            request.body().writeTo(buffer);
            // Flushing before close pushes the Okio buffer's bytes into the connection stream.
            buffer.flush();
            outputStream.close();
        }

        // getResponseCode sends the request if needed and reads the status line.
        int responseCode = connection.getResponseCode();
        Map<String, List<String>> headers = connection.getHeaderFields();
        Response.Builder responseBuilder =  new Response.Builder();
        // The protocol is always reported as HTTP/1.1, whatever the connection used.
        responseBuilder.request(request).protocol(Protocol.HTTP_1_1).code(responseCode);

        // A second copy of the headers is kept for RealResponseBody, which takes the content type
        // and length from it.
        Headers.Builder headersBuilder =   new Headers.Builder();

        for (Map.Entry<String, List<String>> header :  headers.entrySet()){
            for(String value : header.getValue()) {
                // HttpURLConnection lists the status line under a null key, which is skipped here.
                if (header.getKey() != null) {
                    responseBuilder.addHeader(header.getKey(), value);
                    headersBuilder.add(header.getKey(), value);
                }
            }
        }

        // An error answer's body is in the error stream, which is null when that body is empty;
        // getInputStream would throw for it.
        InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // An empty Buffer stands in for an empty error body.
        BufferedSource bufferedSource = in == null ? new Buffer() : Okio.buffer(Okio.source(in));
        responseBuilder.body(new RealResponseBody(headersBuilder.build(), bufferedSource));

        Response response =  responseBuilder.build();
        // The body has not been read yet, so the logged time covers only sending and receiving the
        // headers.
        long t2 = System.nanoTime();
        Log.log("EvteNiaInterceptor", String.format("Received response for %s in %.1fms%n%s",
                response.request().url(), (t2 - t1) / 1e6d, response.headers()));
        return response;
    }

    private Response proceedAndRecord(Chain chain, Request request) throws IOException {
        TransferRecord record = new TransferRecord(request.urlString());
        // whiteListed later becomes flag bit 1.
        record.whiteListed = EvteNiaClient.matchesAnyWhiteList(request.urlString());

        Response response;
        try {
            record.setMethod(request.method());
            response = chain.proceed(request);

        } catch (IOException ex) {
            // The failure is reported at once because no body stream will ever complete; the
            // original exception is then rethrown to the caller.
            record.status = TransferStatus.kPZFailed;
            record.errorCode = ErrorCode.kPZErrorInputStream.ordinal();
            // report the failed transfer before passing the error on
            reportRecord(record);
            throw ex;
        }

        record.markHeadersReceived();
        record.httpStatus = response.code();

        // Any value containing CACHE, such as "CONDITIONAL_CACHE 304", marks the answer as served
        // from cache.
        String responseSource = response.header("OkHttp-Response-Source");
        if (responseSource != null) {
            record.fromCache = responseSource.contains("CACHE");
        }

        // Only a RealResponseBody can have its source swapped; any other body is reported
        // immediately without waiting for its bytes.
        RealResponseBody body = (response.body() instanceof RealResponseBody)
                ? (RealResponseBody) response.body() : null;

        if (body != null) {
            // we will report record when the stream is exhausted
            TrackingInputStream trackingStream = new TrackingInputStream( body.source().inputStream() ,
                    new StreamCompletionListener(this, record));
            Field field;

            try {
                // Reflection replaces the body's source so the caller reads through the tracking
                // stream.
                field = RealResponseBody.class.getDeclaredField("source");
                field.setAccessible(true);
                field.set(body,Okio.buffer(Okio.source(trackingStream )));
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            reportRecord(record);
        }

        return response;
    }

    /**
     * Example: b = 5 (binary 101), bit 1, value true gives 7; b = 5, bit 0, value false gives 4.
     */
    public byte setBit(byte b, int bit, boolean value) {
        if(value) {
            return (byte) (b | (1 << bit));
        }
        return (byte) (b & ~(1 << bit));
    }

    /**
     * Bit 0 is always set and bits 1 to 5 are rewritten; bits 6 and 7 keep their old values. A
     * whitelisted HTTPS transfer with the client neither initialised nor enabled, not from cache,
     * gives bits 0, 1 and 4, that is 19.
     */
    private void updateFlags(TransferRecord record) {
        // create the flags bitfield
        record.flags = setBit(record.flags,0,true);
        record.flags = setBit(record.flags,1,record.whiteListed);
        record.flags = setBit(record.flags,2,EvteNiaClient.instance.isInitOk());
        record.flags = setBit(record.flags,3,EvteNiaClient.instance.isEnabled());
        record.flags = setBit(record.flags,4,record.isHttps());
        record.flags = setBit(record.flags,5,record.fromCache);
    }

    /**
     * Reports a finished transfer to EvteNiaClient; package private so the
     * stream completion listener can call it.
     */
    final void reportRecord(TransferRecord record) {
        // The isReported check keeps a record from being sent twice, for example by both the error
        // path and the stream listener.
        if (!record.isReported()) {
            // be sure the record was finished
            record.finish();
            if (EvteNiaClient.instance != null) {
                updateFlags(record);
                // duration is narrowed to int and errorCode to byte, so values too large for those
                // types are truncated.
                EvteNiaClient.instance.reportTransfer(record.status.ordinal(), record.httpStatus,
                        record.networkType, record.flags, (int) record.duration, (byte) record.errorCode,
                        record.endpoint, record.host, record.userAgent);

            }
        }
    }
}
