/*
 * Declares this package's C2D_MESSAGE permission name as a string constant.
 */
package brarolia.com.fbaba;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="brarolia.com.fbaba.permission.C2D_MESSAGE";
    }
}
