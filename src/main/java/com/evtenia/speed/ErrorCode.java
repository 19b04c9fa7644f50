/*
 * Its ordinal fills the error field of each transfer report line.
 */
package com.evtenia.speed;

/**
 * Why a transfer failed; its ordinal is reported, 0 meaning none.
 */
enum ErrorCode {
    kPZErrorNone, kPZErrorInputStream
}
