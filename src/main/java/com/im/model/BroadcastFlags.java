/*
 * Bit-mask test: IsSet is true only when every bit of mask is also set in flags, so a zero mask
 * always gives true.
 */
package com.im.model;

public class BroadcastFlags {

    private static long Flags;

    private static void Set(long mask, boolean value){
        if (value){
            Flags |= mask;
        }
        else {
            Flags &= (0xffffffffffffffffL ^ mask);
        }
    }

    public static boolean IsSet(long flags, long mask){
        return ((flags & mask) == mask);
    }
}
