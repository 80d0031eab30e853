/*
 * Holds five public push fields with no logic; push_flag is numeric, the rest text.
 */
package com.selnotec.bacsi24.patient.notify;

/**
 * The fields of an FCM push's data that the app reads, filled by Gson.
 */
public class ObjectNotify {
    public int push_flag;
    public String type;
    public String call_id;
    public String body;
    public String doctor_id;
}
