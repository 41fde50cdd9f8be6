package com.borland.security.util;

public final class JavaVM {

    private JavaVM() {
    }

    /**
     * True on Java 1.4 and later, read from the running VM's specification version.
     */
    public static boolean isJava1_4() {
        String version = System.getProperty("java.specification.version");
        // Versions up to 8 look like "1.x", for example "1.8" gives 8 >= 4; from "9" on there is
        // no "1." prefix, so the answer is true.
        if (version.startsWith("1.")) {
            return Integer.parseInt(version.substring(2)) >= 4;
        }
        return true;
    }
}
