/*
 * Stand-in for the .ppt reader's corrupted-file exception: the slide reader
 * (org.apache.poi.hslf.c.c) throws it for any failure while parsing the records; PPTDocument.load
 * maps it to ErrorCode.CORRUPTED.
 */
package org.apache.poi.hslf.b;

public class d extends RuntimeException {
    public d(String message, Throwable cause) {
        super(message, cause);
    }
}
