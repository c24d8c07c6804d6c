package com.ixrilia.sylvainkirschbaum.proteccard;

public final class Manifest
{
    public static final class permission
    {
        /**
         * Permission name scoped to the app package.
         */
        public static final String C2D_MESSAGE="com.ixrilia.sylvainkirschbaum.proteccard.permission.C2D_MESSAGE";
        /**
         * Held by the app alone: only its own components may send commands to PTCService.
         */
        public static final String PTC_SERVICE="com.ixrilia.sylvainkirschbaum.proteccard.permission.PTC_SERVICE";
    }
}
