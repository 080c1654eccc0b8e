package com.itextpdf.kernel;

/**
 * Stand-in for the host PDF library's version information. The stand-in is the commercial build
 * this module runs in.
 */
public final class Version {

    private static final Version INSTANCE = new Version();

    private Version() {
    }

    public static Version getInstance() {
        return INSTANCE;
    }

    public static boolean isAGPLVersion() {
        return false;
    }

    public String getRelease() {
        return "0.0.0-stand-in";
    }
}
