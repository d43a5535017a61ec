// Stand-in for the app's native (C++) half, which is not in the project. Robolectric hands it the
// native* callbacks of AppActivity and InAppBillingNativeHelper (ShadowAppActivity,
// ShadowInAppBillingNativeHelper); it keeps each one in order, name and arguments, for a test or
// the start example to read.
package com.elmevo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeHalf {
    /** Each call as its name followed by its arguments. */
    public static final List<Object[]> calls = new ArrayList<>();

    /**
     * Records the callback name at index 0 and its arguments after it, which is the layout last
     * depends on.
     */
    static void receive(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }

    /** The arguments of the latest call of that name, or null when there was none. */
    public static Object[] last(String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i)[0].equals(name)) return Arrays.copyOfRange(calls.get(i), 1, calls.get(i).length);
        }
        return null;
    }
}
