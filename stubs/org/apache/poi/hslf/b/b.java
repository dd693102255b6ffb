/*
 * Stand-in for the .ppt reader's PowerPoint-format exception: the slide reader
 * (org.apache.poi.hslf.c.c) throws it for an old (PowerPoint 95) or an OOXML file;
 * PPTDocument.load maps it to ErrorCode.FORMAT_ERROR.
 */
package org.apache.poi.hslf.b;

public class b extends RuntimeException {
    public b(String message, Throwable cause) {
        super(message, cause);
    }
}
