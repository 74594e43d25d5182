/*
 * Handles the install broadcast by passing the same context and intent first to IgawReceiver and
 * then to CampaignTrackingReceiver, so both get the install referrer from a single registered
 * receiver.
 */
package kr.co.brirebex.brirebex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.igaworks.IgawReceiver;

/**
 * 구글플레이에서 어플리케이션 설치시 실행되는 BroadcastReceiver
 */
public class InstallReferrerReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {


        //아이지아웍스 수집
        IgawReceiver igawReceiver = new IgawReceiver();
        igawReceiver.onReceive(context, intent);

        // 구글
        CampaignTrackingReceiver campaignTrackingReceiver = new CampaignTrackingReceiver();
        campaignTrackingReceiver.onReceive(context, intent);

    }
}
