/*
 * Relays start and stop broadcasts to DataSenderService, using its static helpers with the
 * application context.
 */
package com.valtarel.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.Logger;

/**
 * 전송 서비스를 시작/중지 하기 위한 BroadcastReceiver
 */
public class SenderSeviceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug("onReceive() " + intent);
        // Only the stored value "N" lets a broadcast through, and any other value, null included,
        // drops it. The service itself falls back to uploadAndStop only for "Y".
        if("N".equals(DataKeyUtil.readDbKey(context, "immediately_sender")))
        {
            String action = intent.getAction();
            if (action != null)
            {
                if (action.equals("SENDER.START"))
                {
                    DataSenderService.startSender(context.getApplicationContext());
                }
                else if (action.equals("SENDER.STOP"))
                {
                    DataSenderService.stopSender(context.getApplicationContext());
                }
            }
        }
    }

}
