/*
 * Debounces clicks with one static timestamp shared by all callers: isClickEvent returns true and
 * records the current time only when at least one second has passed since the last accepted call.
 */
package com.velbebex.prd.printer.starmicronics;

/**
 * This prevents double clicking.
 *
 */

public class checkClick {
    private static final long CLICK_DELAY = 1000;
    private static long mOldClickTime = 0;
    public static boolean isClickEvent(){
        long currentTime = System.currentTimeMillis();
        boolean hasPassed = false;
        // The first call passes because mOldClickTime starts at 0, and a rejected call leaves the
        // stored time unchanged.
        if(currentTime - mOldClickTime < CLICK_DELAY){
            hasPassed = false;
        }else{
            hasPassed = true;
            mOldClickTime = currentTime;
            }
        return hasPassed;
    }
}
