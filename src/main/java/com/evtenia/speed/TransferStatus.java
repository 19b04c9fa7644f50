/*
 * Ordinals run 0 to 3 in this order; the reports carry 2 for completed and 3 for failed.
 */
package com.evtenia.speed;

/**
 * The stage a transfer has reached; its ordinal is reported.
 */
enum TransferStatus {
    kPZStarted, kPZHeadersReceived, kPZCompleted, kPZFailed
}
