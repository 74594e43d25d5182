/*
 * Registers the device with the server and applies the configuration it returns. requestDeviceCert
 * starts a DeviceCertThread and posts one message with what 3. On that thread, doDeviceCert checks
 * the customer id, UUID and push token, posts buildDeviceParams to deviceCert.m, and returns a
 * message with what 5 so the looper quits. When the server answers "000", the callback records
 * completion and runs applyConfig. applyConfig stores the returned flags, stops or restarts
 * MqttService, resends pending read and click lists, and may upload earlier logs through
 * LogRequest.
 */
package com.valtarel.sdk.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.AssetProperties;
import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.DateUtils;
import com.valtarel.sdk.util2.DeviceUtil;
import com.valtarel.sdk.util2.Logger;
import com.valtarel.sdk.util2.PrefManager;
import com.valtarel.sdk.util2.StringUtils;
import com.valtarel.sdk.model.CustomerDateRecord;
import com.valtarel.sdk.network.ApiClient.ApiCallback;
import com.valtarel.sdk.push.GetFCMInstanceID;
import com.valtarel.sdk.push.mqtt.MqttService;
import com.valtarel.sdk.push.mqtt.RestartReceiver;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCertRequest extends RequestBase {

    public DeviceCertRequest(Context context) {
        super(context);
    }

    private void uploadPreviousLogs(){
        // If the stored date cannot be compared, for example when it is empty, the swallowed
        // exception leaves moreDaysToLog false.
        String oneDayLog = DataKeyUtil.readDbKey(context, "yesterday"); //이전까지 로그 수집한 날짜!!!
        String newDay = DateUtils.currentDate();
        boolean moreDaysToLog = false;

        try {
            moreDaysToLog = DateUtils.isAfter(oneDayLog, newDay);
        }catch(Exception e){}

        if(moreDaysToLog) DataKeyUtil.writeDbKey(context, "oneday_log", "Y");

        // Anything other than exactly "N", including an empty value, sends logs. When no date is
        // stored, today is used and saved as the start.
        if(!"N".equals(DataKeyUtil.readDbKey(context, "oneday_log"))){
            if(oneDayLog.equals("")){
                oneDayLog = DateUtils.currentDate();
                DataKeyUtil.writeDbKey(context, "yesterday", oneDayLog);
            }
            LogRequest logReq = new LogRequest(context);
            logReq.sendLogs(oneDayLog, null);
        }
    }

    /**
     * deviceCert.m 의 리턴값을 처리한다
     */
    @SuppressLint("DefaultLocale")
    private boolean applyConfig(JSONObject response) {

        // Every key read with getString is required: appUserId, encKey, etqStart, etqEnd, both
        // collect flags, msgFlag, notiFlag and mktFlag. A missing key throws, skips every later
        // step and makes the method return false, while values already saved stay saved.
        try {
            AppInfoUtil.setAppUserId(context, response.getString("appUserId"));
            AppInfoUtil.setEncKey(context, response.getString("encKey"));

            // The appDeny value is stored whatever it is, but only "Y" also stops MqttService.
            if (response.has("appDeny")) {
                AppInfoUtil.setAppDenyFlag(this.context, response.getString("appDeny"));
                if ("Y".equals(response.getString("appDeny"))) {
                    context.stopService(new Intent(context, MqttService.class));
                }

            }
            // The license value is stored and then read back. "E" and "P" stop MqttService, "A"
            // clears license_yesterday, and any other value is only stored.
            if (response.has("license")) {
                AppInfoUtil.setLicenseFlag(context, response.getString("license"));
                if ("E".equals(AppInfoUtil.getLicenseFlag(context))) {
                    context.stopService(new Intent(context, MqttService.class));
                } else if ("P".equals(AppInfoUtil.getLicenseFlag(context))) {
                    context.stopService(new Intent(context, MqttService.class));
                } else if ("A".equals(AppInfoUtil.getLicenseFlag(context))) {
                    DataKeyUtil.writeDbKey(context, "license_yesterday", "");
                }
            }
            if (response.has("sdkHalt")) {
                AppInfoUtil.setSdkLockFlag(this.context, response.getString("sdkHalt"));
                if ("Y".equals(AppInfoUtil.getSdkLockFlag(context))) {
                    context.stopService(new Intent(context, MqttService.class));
                }

            }
            if(response.has("trackable")){
                AppInfoUtil.setAppTrackFlag(this.context, response.getString("trackable"));
            }

            // These two values are saved and also passed below as the last two arguments of
            // requestSetConfig.
            String etqStart = response.getString("etqStart");
            String etqEnd = response.getString("etqEnd");
            DataKeyUtil.writeDbKey(context, "etq_start", etqStart);
            DataKeyUtil.writeDbKey(context, "etq_end", etqEnd);


            DataKeyUtil.writeDbKey(context, "api_log_flag", response.getString("collectApiLogFlag"));
            DataKeyUtil.writeDbKey(context, "private_log_flag", response.getString("collectPrivateLogFlag"));

            // doDeviceCert compares the current customer id with this saved value on its next run
            // to decide whether to call database.release(). The value is updated only here, on a
            // "000" answer with a non-empty customer id.
            if (!StringUtils.isEmpty(AppInfoUtil.getCustId(context))) {
                DataKeyUtil.writeDbKey(context, "logined_cust_id", AppInfoUtil.getCustId(context));

            }


            String msgFlag = response.getString("msgFlag");
            String notiFlag = response.getString("notiFlag");
            String mktFlag = response.getString("mktFlag");

            // The server value seeds each flag only when the local flag is empty, so a value
            // already set on the device wins. If any local flag then differs from the server's
            // value, all three local flags are pushed back. For example, a local msg_flag of "N"
            // against a server "Y" keeps "N" and sends it.
            if (StringUtils.isEmpty(DataKeyUtil.readDbKey(context, "msg_flag"))) {
                DataKeyUtil.writeDbKey(context, "msg_flag", msgFlag);
            }
            if (StringUtils.isEmpty(DataKeyUtil.readDbKey(context, "noti_flag"))) {
                DataKeyUtil.writeDbKey(context, "noti_flag", notiFlag);
            }
            if (StringUtils.isEmpty(DataKeyUtil.readDbKey(context, "mkt_flag"))) {
                DataKeyUtil.writeDbKey(context, "mkt_flag", mktFlag);
            }

            //저장된 값과 다르면 서버로 전송
            if (!DataKeyUtil.readDbKey(context, "msg_flag").equals(msgFlag) ||
                    !DataKeyUtil.readDbKey(context, "noti_flag").equals(notiFlag) ||
                    !DataKeyUtil.readDbKey(context, "mkt_flag").equals(mktFlag)) {

                // No callback is given, so the outcome of this push is not seen here.
                ConfigRequest config = new ConfigRequest(context);
                config.requestSetConfig(DataKeyUtil.readDbKey(context, "msg_flag"), DataKeyUtil.readDbKey(context, "noti_flag"),
                        DataKeyUtil.readDbKey(context, "mkt_flag"), etqStart, etqEnd, null);
            }


            //읽음, 클릭 정보 전송

            JSONArray readArray = AppInfoUtil.getJsonArrayPref(context, "read_list");
            // The stored read list is cleared only on "000". On "104" it is repaired and resent
            // once, and on the retry only "000" clears it; any other status leaves the list for
            // the next cert.
            if (readArray.length() > 0) {
                ReadMsgRequest read = new ReadMsgRequest(context);
                read.requestReadMsg(readArray, new ApiCallback() {
                    @Override
                    public void onResult(String result, JSONObject response) {
                        if ("000".equals(result)) {
                            //읽음 처리 완료되면, preferences에 있는 readMsg 값 삭제
                            PrefManager pref = new PrefManager(context);
                            pref.putString("read_list", "");
                        }
                        if("104".equals(result)){
                            //문자열 항목은 JSONObject 로 변환 후 재전송
                            for(int j = 0; j < readArray.length(); j++){
                                try {
                                    // readArray is changed in place, so the retry sends the same
                                    // positions with string entries converted and object entries
                                    // unchanged. An element whose conversion throws is logged and
                                    // sent as it was.
                                    Object elem = readArray.get(j);
                                    if (!(elem instanceof JSONObject))
                                        readArray.put(j, AppInfoUtil.buildMsgJson(readArray.getString(j)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            ReadMsgRequest retryRead = new ReadMsgRequest(context);
                            retryRead.requestReadMsg(readArray, new ApiCallback() {
                                @Override
                                public void onResult(String resultCode, JSONObject response) {
                                    if ("000".equals(resultCode)) {
                                        //읽음 처리 완료되면, preferences에 있는 readMsg 값 삭제
                                        PrefManager pref = new PrefManager(context);
                                        pref.putString("read_list", "");
                                    }
                                }
                            });
                        }
                    }
                });
            } else Logger.logInfo("readArray is null");

            JSONArray clickArray = AppInfoUtil.getJsonArrayPref(context, "click_list");
            // The stored click list is cleared only on "000"; there is no retry, so on other
            // statuses it waits for the next cert.
            if (clickArray.length() > 0) {
                ClickRequest click = new ClickRequest(context);
                click.sendClicks(clickArray, new ApiCallback() {
                    @Override
                    public void onResult(String resultCode, JSONObject response) {
                        if ("000".equals(resultCode)) {
                            //클릭 전송완료되면, preferences에 있는 ClickArray 값 삭제
                            PrefManager pref = new PrefManager(context);
                            pref.putString("click_list", "");
                        }
                    }
                });
            } else Logger.logInfo("clickArray is null");


            //Private 처리
            if ("Y".equals(AppInfoUtil.getConfigValueOrEmpty(context))) {

                // privateFlag and privateProtocol are read only inside this branch, so they are
                // required only when the config value is "Y"; without them the method returns
                // false here.
                String privateFlag = response.getString("privateFlag");
                DataKeyUtil.writeDbKey(context, "private_flag", privateFlag);

                if ("Y".equals(privateFlag)) {
                    String newSvc = response.getString("privateProtocol");
                    //변경된 private 설정값이 현재 구동되는 private 설정값과 다르면 private 서비스 재시작
                    String curSvc = "";
                    try {
                        URI mqttUrl = new URI(AppInfoUtil.getMqttServerUrl(context));

                        // "T" produces "tcp" and "S" produces "ssl". Any other letter leaves
                        // curSvc empty, which never matches the current scheme, so the service is
                        // stopped.
                        if(newSvc.equals("T")) curSvc = newSvc.toLowerCase()+"cp";
                        else if(newSvc.equals("S")) curSvc = newSvc.toLowerCase()+"sl";

                        // A relative URL has a null scheme, and a null URL makes the URI
                        // constructor throw. Both NullPointerExceptions are caught below, where
                        // the protocol is still stored. A malformed URL throws URISyntaxException
                        // instead, which reaches the outer catch, skips the broadcast and makes
                        // the method return false.
                        if(mqttUrl.getScheme().equals(curSvc)) {
                            DataKeyUtil.writeDbKey(context, "private_protocol", newSvc);
                        } else {
                            DataKeyUtil.writeDbKey(context, "private_protocol", newSvc);

                            context.stopService(new Intent(context, MqttService.class));
                        }
                    }catch(NullPointerException e){
                        DataKeyUtil.writeDbKey(context, "private_protocol", newSvc);
                    }

                    // The MQTT.START broadcast is sent whether or not the service was just
                    // stopped, so RestartReceiver is asked to start it with the stored protocol.
                    Intent intent = new Intent(context, RestartReceiver.class);
                    intent.setAction("MQTT.START");
                    context.sendBroadcast(intent);

                } else {
                    context.stopService(new Intent(context, MqttService.class));
                }
            }

            // Both flags were written from this response above. Logs are uploaded unless both are
            // "N"; for example, api "Y" and private "N" still uploads.
            boolean noLogsSet = (
                    "N".equals(DataKeyUtil.readDbKey(context, "api_log_flag")) &&
                            "N".equals(DataKeyUtil.readDbKey(context, "private_log_flag")));

            if(!noLogsSet){
                uploadPreviousLogs();
            }
            return true;


        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 디바이스 인증/사용자 식별처리를 위한 JSONObject 를 만든다
     *
     * @param userData JSONObject - 커스텀 필드에 설정되어야 할 값
     */
    public JSONObject buildDeviceParams(JSONObject userData) {
        JSONObject params = new JSONObject();
        String pushToken = "";
        try {
            params.put("appKey", AppInfoUtil.getAppKey(context));
            params.put("uuid", AppInfoUtil.getUniqueId(context));

            // An empty id or the "noToken" marker triggers a fresh fetch. If the fetch also comes
            // back empty, "noToken" is stored again, so the next build retries the fetch.
            pushToken = AppInfoUtil.getRegistrationId(context);

            if (StringUtils.isEmpty(pushToken) || "noToken".equals(pushToken)) {
                pushToken = GetFCMInstanceID.getToken();
                if (StringUtils.isEmpty(pushToken)) pushToken = "noToken";
                AppInfoUtil.setRegistrationId(context, pushToken);
            }

            params.put("pushToken", AppInfoUtil.getRegistrationId(context));

            params.put("custId", AppInfoUtil.getCustId(context));
            params.put("appVer", DeviceUtil.getAppVersion(context));
            params.put("sdkVer", "2.1.2");
            params.put("os", "A");

            params.put("osVer", DeviceUtil.getOsVersion());
            params.put("device", DeviceUtil.getModel());

            params.put("sessCnt", "1");

            // Each build that takes this branch also inserts a login-check row stamped with the
            // current time.
            if (!StringUtils.isEmpty(AppInfoUtil.getCustId(context)) && database.checkLogin(AppInfoUtil.getCustId(context))) {
                //로그인 체크 로직
                params.put("loginCheck", "Y");

                CustomerDateRecord info = new CustomerDateRecord();
                info.custId = AppInfoUtil.getCustId(context);
                info.date = DateUtils.currentDateTime();

                database.insertLoginCheck(info);
            } else {
                params.put("loginCheck", "N");
            }

            if (userData != null) {
                params.put("userData", userData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return params;
    }

    /**
     * Runs the cert on its own looper, handling its own messages. The constructor starts the
     * thread, and initHandler must run before postCert, otherwise handler is still null. getLooper
     * blocks until the started thread's looper exists. Each handled message yields a follow-up
     * message that is either sent back to this handler or, when its what is 5, ends the looper.
     */
    private class DeviceCertThread extends HandlerThread implements
            Handler.Callback {

        private Handler handler;
        private final ApiCallback callback;

        public DeviceCertThread(String threadName, ApiCallback callback) {
            super(threadName);
            this.callback = callback;
            start();
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Trace for case 3: doDeviceCert returns what 5, which quits. Trace for case 1: unless
            // interrupted, the polling returns a blank message with what 0. That message is sent
            // back, falls into the default branch, becomes what 5 and quits.
            Message next = new Message();

            switch (msg.what) {
                case 1:
                    next = awaitPushToken((JSONObject) msg.obj, 1);
                    break;
                case 3:
                    next = doDeviceCert((JSONObject) msg.obj);
                    break;
                default:
                    if (next.obj != null) {
                        Logger.logError(next.obj.toString());
                    }
                    next.what = 5;
                    break;
            }

            // next is never null here; the null check comes after reading next.what and could not guard
            // it anyway.
            if (next.what == 5 || next == null) {
                quitThread();
            } else {
                handler.sendMessage(next);
            }
            return false;
        }

        /**
         * Polls at most 15 times with a 2 second sleep each, about 30 seconds in total, and stops
         * early once a real token is stored. An interrupt sets what to 5, and that value survives
         * the remaining iterations.
         */
        private Message awaitPushToken(JSONObject userData, int call) {
            Message message = new Message();
            int count = 0;
            while (count < 15
                    && (StringUtils.isEmpty(AppInfoUtil.getRegistrationId(context)) ||
                    "noToken".equals(AppInfoUtil.getRegistrationId(context)))) {
                message = waitForToken(message);
                count++;
            }
            return message;
        }

        private Message waitForToken(Message message) {
            try {
                Logger.logDebug("Token null");
                Thread.sleep(2000);

            } catch (InterruptedException e) {
                message.obj = e.getMessage();
                message.what = 5;
            }
            return message;
        }

        private Message doDeviceCert(JSONObject userData) {
            Message message = new Message();
            // Presetting what to 5 makes the thread quit after this step, whether the post
            // succeeds or throws.
            message.what = 5;

            if (!AppInfoUtil.getCustId(context).equals(DataKeyUtil.readDbKey(context, "logined_cust_id"))) {
                Logger.logInfo("DeviceCert:new user");

                database.release();
            }

            boolean updated = DeviceUtil.updateUuidIfNeeded(context);
            Logger.logInfo("Device Cert request get UUID : " + (updated ? "Created" : "Exists"));


            // Unlike buildDeviceParams, this path writes the "noToken" marker directly under
            // registration_id. buildDeviceParams treats that marker the same as an empty value and
            // tries the fetch again.
            if (StringUtils.isEmpty(AppInfoUtil.getRegistrationId(context))) {
                Logger.logInfo("DeviceCert:no push token");

                String token = GetFCMInstanceID.getToken();
                if (!StringUtils.isEmpty(token)) {
                    AppInfoUtil.setRegistrationId(context, token);
                } else {
                    //noToken으로 고정값 저장
                    DataKeyUtil.writeDbKey(context, "registration_id", "noToken");
                }


            }

            try {
                network.postRequest("deviceCert.m", buildDeviceParams(userData), new ApiCallback() {
                    @Override
                    public void onResult(String resultCode, JSONObject response) {
                        // The completion status is saved before applyConfig runs, so it stays set
                        // even if applyConfig fails partway. The caller's callback runs for every
                        // status.
                        if ("000".equals(resultCode)) {
                            AppInfoUtil.setDeviceCertStatus(context, "devicecert_complete");
                            applyConfig(response);
                        }
                        if (callback != null) {
                            callback.onResult(resultCode, response);
                        }
                    }
                });
            } catch (Exception e) {
                // If postRequest throws, the caller's callback is never invoked; the message still
                // carries what 5, so the thread quits.
                message.obj = e.getMessage();
                return message;
            }

            return message;
        }

        private void quitThread() {
            handler.removeCallbacks(this);
            // Looper.quit discards any messages still queued, and the HandlerThread then ends.
            handler.getLooper().quit();
        }

        public void initHandler() {
            handler = new Handler(getLooper(), this);
        }

        public void postCert(JSONObject userData) {
            // What 3 is the entry point; handleMessage routes it to doDeviceCert.
            Message message = handler.obtainMessage(3);
            message.obj = userData;
            message.sendToTarget();
        }
    }

    /**
     * Returns at once. Each call creates its own thread and handler, so overlapping calls run
     * separate certs in parallel. The location request, when the use_location asset is "Y", is
     * issued before the thread starts.
     */
    public void requestDeviceCert(JSONObject userData, final ApiCallback callback) {
        final String TAG = "DeviceCert:request";
        Logger.logInfo("lat " + TAG);

        if ("Y".equals(AssetProperties.getAssetValue(context, "use_location"))) {
            new LocationHelper(context).requestLocation();
        }

        DeviceCertThread workerThread = new DeviceCertThread(TAG, callback);
        workerThread.initHandler();
        workerThread.postCert(userData);
    }
}
