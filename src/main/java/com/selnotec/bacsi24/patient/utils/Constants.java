/*
 * Holds the shared intent action names, extra keys and the notification ID used for incoming call
 * notifications.
 */
package com.selnotec.bacsi24.patient.utils;

public class Constants {
    public static String CALL_RECEIVE_ACTION = "RECEIVE_CALL";
    public static String CALL_CANCEL_ACTION = "CANCEL_CALL";
    public static String CALL_OPEN_ACTION = "OPEN_CALL";
    public static String OPEN_PENDING_INTENT = "OPEN_PENDING_INTENT";
    public static String CALL_RESPONSE_ACTION_KEY = "action_key";
    public static String CALL_DATA_KEY = "call_data_key";
    /**
     * Has the same value as CALL_CANCEL_ACTION, so these two actions cannot be told apart by their
     * string.
     */
    public static String CALL_DELETE_ACTION = "CANCEL_CALL";
    /**
     * NotifyService cancels this ID when a call ends.
     */
    public static int CALL_NOTIFICATION_ID = 181098;
}
