/*
 * Stand-in for the .ppt reader's storage exception: the slide reader (org.apache.poi.hslf.c.c)
 * throws it for a missing stream in the OLE2 file (e.g. no "PowerPoint Document");
 * PPTDocument.load maps it to ErrorCode.STORAGE_ERROR.
 */
package org.apache.poi.d.c;

public class r extends RuntimeException {
    public r(String message, Throwable cause) {
        super(message, cause);
    }
}
