/*
 * Stand-in for the .ppt reader's unsupported-file exception: the slide reader
 * (org.apache.poi.hslf.c.c) throws it for an empty file or one that is not an OLE2 file;
 * PPTDocument.load maps it to ErrorCode.FORMAT_ERROR.
 */
package org.apache.poi;

public class a_2 extends RuntimeException {
    public a_2(String message, Throwable cause) {
        super(message, cause);
    }
}
