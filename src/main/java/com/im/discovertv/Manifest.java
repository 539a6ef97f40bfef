/*
 * Holds the app's custom permission names as string constants under a nested permission class.
 */
package com.im.discovertv;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.im.discovertv.permission.C2D_MESSAGE";

        public static final String RECEIVE_ADM_MESSAGE = "com.im.discovertv.permission.RECEIVE_ADM_MESSAGE";

        public static final String UA_DATA = "com.im.discovertv.permission.UA_DATA";
    }
}
