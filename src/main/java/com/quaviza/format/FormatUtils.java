/*
 * Maps the integer document-type codes to short lowercase names; any code other than the two
 * constants gives "unknown".
 */
package com.quaviza.format;

/**
 * Names of the document types that the readers report as "realtype".
 */
public class FormatUtils {
    public static final int TYPE_PPT = 1;
    public static final int TYPE_PPTX = 2;

    public static String getTypeName(int type) {
        switch (type) {
            case TYPE_PPT:
                return "ppt";
            case TYPE_PPTX:
                return "pptx";
            default:
                return "unknown";
        }
    }
}
