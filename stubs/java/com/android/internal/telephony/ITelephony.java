/*
 * Stand-in for the device's hidden telephony interface, of which callIn.DialerReceiver calls endCall()
 * (the call reached through TelephonyManager's hidden getITelephony). The SDK 35 interface has no
 * endCall(), so this declaration, compiled from source, stands in its place both when the app is
 * compiled and in the Robolectric sandbox (the app's classes come before the android-all jar).
 * The object behind it is whatever binder the "phone" service returns; it declares only the member
 * the app calls.
 */
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
    /** Ends the current call, the ringing one included; true if one was ended. */
    boolean endCall() throws RemoteException;
}
