/*
 * Lists the outcomes of opening a document; each constant carries an explicit number, which is
 * what hosts receive, so codes stay fixed even if constants are reordered. toBundle wraps that
 * number for callback delivery.
 */
package com.quaviza.common;

import android.os.Bundle;

/**
 * Result of opening or loading a document. Each constant carries the numeric code that the host
 * receives in its callbacks.
 */
public enum ErrorCode {
    SUCCESS(0),
    NONE(1),
    GENERAL_ERROR(2),
    RELEASED(3),
    ENCRYPTED(4),
    STORAGE_ERROR(5),
    CORRUPTED(6),
    FORMAT_ERROR(7),
    IO_ERROR(8),
    OUT_OF_MEMORY(9),
    PARSE_ERROR(10),
    READ_ERROR(11),
    INTERRUPTED(12),
    PARSE_FAILED(13),
    FILE_NOT_FOUND(14),
    OPEN_FAILED(15),
    OPEN_ERROR(16),
    FORCE_QUIT(17),
    OTHER_FORMAT(18);

    /**
     * The explicit value, not the ordinal, is what getCode and toBundle pass on.
     */
    private final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * A new bundle with "errcode", the numeric code; callers add their own keys to it.
     */
    public Bundle toBundle() {
        // A fresh bundle on each call, so keys one caller adds never reach another.
        Bundle bundle = new Bundle();
        bundle.putInt("errcode", code);
        return bundle;
    }
}
