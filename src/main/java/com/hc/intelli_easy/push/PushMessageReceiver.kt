/*
 * Receives the callbacks of the JPush SDK, which calls these overrides independently, and no state
 * is shared between them. Most callbacks hand the event to the superclass and then write an
 * error-level log entry. The command-result callback only delegates. The multi-action callback
 * reads one string from the intent's extras before logging it. The notification-opened callback is
 * the only one with extra work: it first reports the open to the analytics push-tracking helper,
 * then delegates.
 */
package com.hc.intelli_easy.push

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper

class PushMessageReceiver:JPushMessageReceiver() {

    override fun onAliasOperatorResult(context: Context?, message: JPushMessage?) {
        super.onAliasOperatorResult(context, message)
        Log.e("AAAAAAAAAAAAAA","onAliasOperatorResult: ")
    }

    override fun onCheckTagOperatorResult(context: Context?, message: JPushMessage?) {
        super.onCheckTagOperatorResult(context, message)
        Log.e("AAAAAAAAAAAAAA","onCheckTagOperatorResult: ")
    }

    /**
     * Unlike the other overrides, this one adds no log entry and only delegates.
     */
    override fun onCommandResult(context: Context?, message: CmdMessage?) {
        super.onCommandResult(context, message)
    }

    override fun onConnected(context: Context?, connected: Boolean) {
        super.onConnected(context, connected)
        Log.e("AAAAAAAAAAAAAA","onConnected: qqqq")
    }

    override fun onMessage(context: Context?, message: CustomMessage?) {
        super.onMessage(context, message)
        Log.e("AAAAAAAAAAAAAA","onMessage: ========")
    }

    override fun onMobileNumberOperatorResult(context: Context?, message: JPushMessage?) {
        super.onMobileNumberOperatorResult(context, message)
        Log.e("AAAAAAAAAAAAAA","onMobileNumberOperatorResult: ")
    }

    override fun onMultiActionClicked(context: Context?, intent: Intent?) {
        super.onMultiActionClicked(context, intent)
        // The value stays null when the intent or its extras are missing, so the log then prints
        // "null".
        var nActionExtra: String? = null
        val bundle: Bundle? = intent?.extras
        if (intent != null && bundle != null) {
            // The bundle lookup matches this key exactly, and getString returns null when the key
            // is absent.
            nActionExtra = bundle.getString("cn.jpush.android.NOTIFIACATION_ACTION_EXTRA")
        }

        Log.e("AAAAAAAAAAAAAA","onMultiActionClicked=================: $nActionExtra")
    }

    override fun onNotificationSettingsCheck(context: Context?, isOn: Boolean, source: Int) {
        super.onNotificationSettingsCheck(context, isOn, source)
        Log.e("AAAAAAAAAAAAAA","onNotificationSettingsCheck: ")
    }

    override fun onNotifyMessageArrived(context: Context?, message: NotificationMessage?) {
        super.onNotifyMessageArrived(context, message)
        Log.e("AAAAAAAAAAAAAA","onNotifyMessageArrived: =====")
    }

    override fun onNotifyMessageDismiss(context: Context?, message: NotificationMessage?) {
        super.onNotifyMessageDismiss(context, message)
        Log.e("AAAAAAAAAAAAAA","onNotifyMessageDismiss: aaaa")
    }

    override fun onNotifyMessageOpened(context: Context?, message: NotificationMessage?) {
        // The open is reported only when both context and message are present, and this happens
        // before the superclass runs. The notification's extras, title and content are passed
        // through unchanged, and the last argument is null.
        if (context != null && message != null) {
            PushAutoTrackHelper.trackJPushAppOpenNotification(message.notificationExtras, message.notificationTitle, message.notificationContent, null)
        }
        super.onNotifyMessageOpened(context, message)
        // Any exception thrown while building this log line is swallowed. A null message logs
        // "null" through the safe call.
        try {
            Log.e("AAAAAAAAAAAAAA","onNotifyMessageOpened: ${message?.notificationContent}")
        }catch (e:Exception){

        }

    }

    /**
     * The registration id arrives here from the SDK and is only logged; it is not stored.
     */
    override fun onRegister(context: Context?, registrationId: String?) {
        super.onRegister(context, registrationId)
        Log.e("AAAAAAAAAAAAAA","onRegister: sss================$registrationId")
    }


    override fun onTagOperatorResult(context: Context?, message: JPushMessage?) {
        super.onTagOperatorResult(context, message)
        // The operation's action is logged, or "null" when the message is missing.
        Log.e("AAAAAAAAAAAAAA","onTagOperatorResult: ${message?.action}")
    }

}
