/*
 * Exposes the package's custom permission name as a compile-time string constant.
 */
package com.pelvizo.libs.pos2;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelvizo.libs.pos2.permission.C2D_MESSAGE";
    }
}
