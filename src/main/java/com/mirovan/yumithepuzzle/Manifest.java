/*
 * Holds one permission name as a compile-time string constant.
 */
package com.mirovan.yumithepuzzle;

public final class Manifest
{
    public static final class permission
    {
        public final static java.lang.String C2D_MESSAGE="com.lico.yumicell.permission.C2D_MESSAGE";
    }
}
