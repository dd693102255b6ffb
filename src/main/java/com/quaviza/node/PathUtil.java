/*
 * Static helpers that turn package paths and relationship targets into part names. normalizePath
 * is the core: resolve joins a target to its source folder and then normalizes, and getRelsPath
 * and getParentPath normalize first, then split at the last '/'. Every helper passes null through
 * as null.
 */
package com.quaviza.node;

/**
 * Part names inside a package: no leading '/', '/' between folders.
 */
public class PathUtil {
    /**
     * Drops a leading '/', "." segments and each ".." with the segment before it, e.g.
     * "/ppt/slides/../media/a.png" gives "ppt/media/a.png".
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        // Backslashes become '/' first. Empty segments, from a leading '/' or from "//", are then
        // skipped like ".".
        String[] parts = path.replace('\\', '/').split("/");
        StringBuilder out = new StringBuilder();
        java.util.ArrayList<String> kept = new java.util.ArrayList<String>();
        for (String part : parts) {
            if (part.length() == 0 || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                // A ".." with nothing before it is dropped, so "../a.xml" gives "a.xml" rather
                // than leaving the root.
                if (!kept.isEmpty()) {
                    kept.remove(kept.size() - 1);
                }
            } else {
                kept.add(part);
            }
        }
        for (String part : kept) {
            if (out.length() > 0) {
                out.append('/');
            }
            out.append(part);
        }
        return out.toString();
    }

    /**
     * A relationship target against the folder of its source part: a leading '/' names a part
     * from the package root, anything else is relative to folder.
     */
    public static String resolve(String folder, String target) {
        if (target == null) {
            return null;
        }
        // A rooted target ignores folder. For example, resolve("ppt/slides",
        // "../media/image1.png") gives "ppt/media/image1.png", and resolve("ppt/slides",
        // "/ppt/x.xml") gives "ppt/x.xml".
        if (target.startsWith("/") || folder == null || folder.length() == 0) {
            return normalizePath(target);
        }
        return normalizePath(folder + "/" + target);
    }

    /**
     * "ppt/slides/slide1.xml" gives "ppt/slides/_rels/slide1.xml.rels"; null gives null.
     */
    public static String getRelsPath(String path) {
        String normal = normalizePath(path);
        if (normal == null) {
            return null;
        }
        int slash = normal.lastIndexOf('/');
        // A root part "a.xml" gives "_rels/a.xml.rels". An empty path gives "_rels/.rels", the
        // package's own relationships part in the OPC layout.
        return slash < 0 ? "_rels/" + normal + ".rels"
                : normal.substring(0, slash) + "/_rels/" + normal.substring(slash + 1) + ".rels";
    }

    /**
     * "ppt/slides/slide1.xml" gives "ppt/slides"; a part at the root gives ""; null gives null.
     */
    public static String getParentPath(String path) {
        String normal = normalizePath(path);
        if (normal == null) {
            return null;
        }
        int slash = normal.lastIndexOf('/');
        return slash < 0 ? "" : normal.substring(0, slash);
    }
}
