/*
 * Turns phone-state and outgoing-call broadcasts into call events and shows incoming calls on the
 * connected watch. onReceive either stores the outgoing number or maps the state extra to a
 * TelephonyManager call state. onCallStateChanged then compares that state with the previous one
 * to choose an event method. The static fields carry call state from one broadcast to the next,
 * whichever receiver instance gets it. Ringing posts watch code 0, and ending a ringing or
 * answered incoming call dismisses it; outgoing calls only update the stored state.
 */
package tw.com.telnotor.smartwatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Date;

import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;

public class PhoneCallReceiver extends BroadcastReceiver {
    /**
     * Set true at RINGING and reset only by an OFFHOOK that did not follow RINGING. IDLE reads it
     * to tell an answered incoming call from an outgoing one.
     */
    private static boolean incomingCall = false;
    /**
     * Holds the number from the RINGING broadcast or from NEW_OUTGOING_CALL. It is null until one
     * arrives, or when the broadcast has no number extra.
     */
    private static String  phoneNumber = null;
    /**
     * Time of the last RINGING or outgoing OFFHOOK, passed on as the call's start.
     */
    private static Date lastChange = null;
    /**
     * Starts at IDLE, so an IDLE broadcast received first is dropped as a repeat.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;

    private static WusaApplication getApp(Context context) {
        return (WusaApplication)context.getApplicationContext();
    }

    public void onCallStateChanged(Context context, int state, String number) {
        // A repeated broadcast of the same state is ignored; for example, RINGING sent twice posts
        // code 0 only once.
        if(lastState == state) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // IDLE right after RINGING means the call was never answered. Otherwise incomingCall
                // tells an answered incoming call (true) from an outgoing one (false).
                if(lastState == TelephonyManager.CALL_STATE_RINGING)
                    onRingingEnded(context, phoneNumber, lastChange);
                else if(incomingCall)
                    onIncomingCallEnded(context, phoneNumber, lastChange, new Date());
                else
                    onOutgoingCallEnded(context, phoneNumber, lastChange, new Date());
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                incomingCall = true;
                lastChange = new Date();
                phoneNumber = number;
                onIncomingCallStarted(context, number, lastChange);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // OFFHOOK after RINGING is an answered incoming call and keeps incomingCall true.
                // OFFHOOK from IDLE is an outgoing call, whose number came from NEW_OUTGOING_CALL.
                if(lastState != TelephonyManager.CALL_STATE_RINGING) {
                    incomingCall = false;
                    lastChange = new Date();
                    onOutgoingCallStarted(context, phoneNumber, lastChange);
                }
                break;
        }
        // Updated after the switch so that each case above still sees the previous state.
        lastState = state;
    }

    protected void onIncomingCallStarted(Context context, String number, Date start) {
        Log.d("PhoneCallReceiver", "onIncomingCallStarted(): " + number + ", date = " + start);
        // Code 0 marks a call on the watch. The cast expects the connected device to be a
        // SmartWatchDevice, and nothing is sent when no device is connected.
        SmartWatchDevice device = (SmartWatchDevice)getApp(context).getConnectionManager().getConnectedDevice();
        if(device != null) {
            device.postNotification(0);
        }
    }

    protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {
        Log.d("PhoneCallReceiver", "onIncomingCallEnded(): " + number + ", date = " + start + " ~ " + end);
        SmartWatchDevice device = (SmartWatchDevice)getApp(context).getConnectionManager().getConnectedDevice();
        if(device != null) {
            device.dismissNotification(0);
        }
    }

    protected void onOutgoingCallStarted(Context context, String number, Date start) {
    }

    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
    }

    protected void onRingingEnded(Context context, String number, Date start) {
        Log.d("PhoneCallReceiver", "onIncomingCallEnded(): " + number + ", date = " + start);
        SmartWatchDevice device = (SmartWatchDevice)getApp(context).getConnectionManager().getConnectedDevice();
        if(device != null) {
            device.dismissNotification(0);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // NEW_OUTGOING_CALL has no call state; it only stores the number for the OFFHOOK that
        // follows.
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            phoneNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
            return;
        }

        String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        if(stateStr == null)
            return;
        String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // A state string that matches none of the three constants falls back to IDLE.
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE) ) {
            state = TelephonyManager.CALL_STATE_IDLE;
        } else if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        }
        onCallStateChanged(context, state, number);
    }
}
