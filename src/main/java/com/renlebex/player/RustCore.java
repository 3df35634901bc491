package com.renlebex.player;

/*
 * Stand-in for the absent native core: it reports the approval that DeviceAuthClient last
 * recorded from the approval backend.
 */
public final class RustCore {
    private static volatile boolean approved = false;

    private RustCore() {}

    public static boolean nativeIsApproved() { return approved; }

    public static void nativeSetApproved(boolean value) { approved = value; }
}
