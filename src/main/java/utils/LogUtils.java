/*
 * Thin static wrappers over android.util.Log that write each message under one fixed tag and print
 * a null object as "null". Every call is gated by the DEBUG constant, which is false, so as the
 * code stands nothing is logged.
 */
package utils;

import android.util.Log;

public class LogUtils {
    /** The Constant TAG. */
    public static final String TAG = "com.ellaza.view";
    /** The Constant DEBUG. */
    private static final boolean DEBUG = false;

    /**
     * I.
     * 
     * @param object
     *            the object
     */
    public static void i(Object object) {
        // Any exception from toString or Log is caught and dropped, so a logging call never fails
        // its caller.
        try {
            if (DEBUG) {
                Log.i(TAG, object == null ? "null" : object.toString());
            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * D.
     * 
     * @param object
     *            the object
     */
    public static void d(Object object) {
        try {
            if (DEBUG) {
                Log.d(TAG, object == null ? "null" : object.toString());
            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * E.
     * 
     * @param object
     *            the object
     */
    public static void e(Object object) {
        try {
            if (DEBUG) {
                Log.e(TAG, object == null ? "null" : object.toString());
            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * V.
     * 
     * @param object
     *            the object
     */
    public static void v(Object object) {
        try {
            if (DEBUG) {
                Log.v(TAG, object == null ? "null" : object.toString());
            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * W.
     * 
     * @param object
     *            the object
     */
    public static void w(Object object) {
        try {
            if (DEBUG) {
                Log.w(TAG, object == null ? "null" : object.toString());
            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Unlike the one-argument methods, this has no try block, so when DEBUG is on an exception
     * from toString reaches the caller. The throwable is passed on so its stack trace is logged.
     */
    public static void e(final Object object, final Throwable tr) {
        if (DEBUG) {
            Log.e(TAG, object == null ? "null" : object.toString(), tr);
        }
    }
}
