/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time String constant.
 */
package com.daldavel.puzzlefamily.normal.freefull.mm.cn.android.common;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.daldavel.puzzlefamily.normal.freefull.mm.cn.android.common.permission.C2D_MESSAGE";
    }
}
