/*
 * Streaming modes, read back by constant name from preferences; STREAM is the only one.
 */
package com.cyrevik.samir_albashiri;

enum StreamingMode {
    STREAM
}
