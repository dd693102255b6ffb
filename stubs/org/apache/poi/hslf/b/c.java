/*
 * Stand-in for the .ppt reader's I/O exception: the slide reader (org.apache.poi.hslf.c.c) throws
 * it for an IOException while reading the file; PPTDocument.load maps it to ErrorCode.IO_ERROR.
 */
package org.apache.poi.hslf.b;

public class c extends RuntimeException {
    public c(String message, Throwable cause) {
        super(message, cause);
    }
}
