/*
 * Stand-in for the .ppt reader's encrypted-file exception: the slide reader
 * (org.apache.poi.hslf.c.c) throws it for Apache POI's EncryptedDocumentException (no or a wrong
 * password); PPTDocument.load maps it to ErrorCode.ENCRYPTED.
 */
package org.apache.poi.hslf.b;

public class a extends RuntimeException {
    public a(String message, Throwable cause) {
        super(message, cause);
    }
}
