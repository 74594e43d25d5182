/*
 * Collects stored API ("A") and private ("P") log rows day by day, from a given start date up to
 * today, and posts them to collectLog.m. On a "000" answer, markLogsCollected deletes those days'
 * rows and saves today as the last collection date. buildLogParams makes one pass per log type. It
 * groups private rows into pages keyed by the first two characters of their time and keeps only
 * the last ten characters of each page's text. An "S" entry lists, per page, the name with the
 * largest time gap. When no row is read, it returns null and sendLogs posts nothing.
 */
package com.valtarel.sdk.api;

import android.content.Context;
import android.database.Cursor;

import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.DateUtils;
import com.valtarel.sdk.model.LogRecord;
import com.valtarel.sdk.network.ApiClient.ApiCallback;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogRequest extends RequestBase {

    public LogRequest(Context context) {
        super(context);
    }

    /**
     * Returns the key with the largest value, or "" for an empty map. With <=, a tie goes to
     * whichever tied key the HashMap iterates last, and that order is not defined. Example: {a=5,
     * b=9} gives "b".
     */
    private String findLatestKey(HashMap<String, Long> pageTimes){
        String latestKey = "";
        long maxTime = 0l;
        for(String key : pageTimes.keySet()){
            long deltaTime = Long.valueOf(pageTimes.get(key));
            if(maxTime <= deltaTime) {
                maxTime = deltaTime;
                latestKey = key;
            }
        }
        return latestKey;
    }

    /**
     * Keeps the largest delta seen for a page. With a stored 40, a delta of 25 leaves 40, while 60
     * replaces it.
     */
    private void updateMaxValue(HashMap<String, Long> pageTimes, long deltaTime, String prevPage){
        long prevTime = 0l;
        if(pageTimes.containsKey(prevPage)){
            prevTime = Long.valueOf(pageTimes.get(prevPage));
            if(deltaTime < prevTime) deltaTime = prevTime;
        }
        pageTimes.put(prevPage, deltaTime);
    }

    private boolean markLogsCollected(JSONObject response){
        try {
            String lastCollectionDate = DataKeyUtil.readDbKey(context, "yesterday");
            String current = DateUtils.currentDate();

            // The loop uses the same daysBetween count as buildLogParams. If the stored date has
            // not changed since the build, exactly the days that were sent are deleted. For
            // example, a date three days back deletes that day and the two after it, and today's
            // rows stay.
            long daysBetween = DateUtils.daysBetween(lastCollectionDate, current);

            if(daysBetween > 0){
                for(int i = 0; i < daysBetween; i++){
                    database.deleteLogsByDate(lastCollectionDate);
                    lastCollectionDate = DateUtils.nextDay(lastCollectionDate);
                }
            }
            DataKeyUtil.writeDbKey(context, "yesterday", DateUtils.currentDate());
            DataKeyUtil.writeDbKey(context, "oneday_log", "Y");

            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    // 날짜별 api/private 로그 전송 파라미터를 만든다. 로그가 하나도 없으면 null 을 반환
    public JSONObject buildLogParams(String oneDayLog) {
        try {
            HashMap<String, Long> pageTimes = new HashMap<>();
            JSONObject params = new JSONObject();
            JSONObject logJsonObj = null;
            JSONArray jsonArray = null;

            String startDate = oneDayLog;
            String endDate = DateUtils.currentDate();
            // When daysBetween is zero or negative, no day is queried, hasAnyData stays false and
            // the method returns null.
            long daysBetween = DateUtils.daysBetween(startDate, endDate);
            String firstKey = "";
            Boolean hasAnyData = false;

            for(int logType = 0; logType < 2; logType ++){
                JSONObject jsonObj = new JSONObject();
                logJsonObj = new JSONObject();
                jsonArray = new JSONArray();

                StringBuilder pageLogs = new StringBuilder(1024);
                StringBuilder pageNames = new StringBuilder(1024);
                // These starting values stand for "no previous row". They are set once per pass
                // and are not reset per day, so page state carries across days within the private
                // pass.
                String oldLogDate = "000000";
                String oldPage = "00";
                String oldPageName = "-1";
                int cursorIter = 0;
                Cursor logCursor = null;

                for (int i = 0; i < daysBetween; i++) {
                    // 날짜별로 각각 쿼리를 날려야 한다!!!
                    if(logType == 0){
                        logCursor = database.queryLogs("A", startDate);
                        firstKey = "apiLogs";
                    }else if(logType == 1){
                        logCursor = database.queryLogs("P", startDate);
                        firstKey = "privateLogs";
                    }

                    while (logCursor.moveToNext()) {
                        // This is set for every row read, even one the checks below skip. If both
                        // collect flags are off but rows exist, the params are returned with empty
                        // day entries.
                        hasAnyData = true;
                        LogRecord log = new LogRecord(logCursor);

                        if ("A".equals(log.logType) && "Y".equals(DataKeyUtil.readDbKey(context, "api_log_flag"))) {
                            logJsonObj.put("time", log.time);
                            logJsonObj.put("api", log.api);
                            logJsonObj.put("param", log.param);
                            logJsonObj.put("result", log.result);
                            jsonArray.put(logJsonObj);
                            logJsonObj = new JSONObject();
                        } else if ("P".equals(log.logType) && "Y".equals(DataKeyUtil.readDbKey(context, "private_log_flag"))) {
                            String currLogDate = log.time;
                            // The page key is the first two characters of the row's time.
                            // deltaTime is the seconds between the previous row's time and this
                            // one, computed with the day being read.
                            String currPageStr = currLogDate.substring(0, 2);
                            long deltaTime = DateUtils.secondsBetween(oldLogDate, currLogDate, startDate);

                            if (currPageStr.equals(oldPage)) {
                                pageLogs.append(log.privateLog);
                                // While the page stays the same, the gap is credited to the
                                // previous row's name. This is skipped only before any row has
                                // been seen.
                                if (!oldPageName.equals("-1")) updateMaxValue(pageTimes, deltaTime, oldPageName);
                            } else {
                                String tmp = pageLogs.toString();

                                // Only the tail of a page's text is kept. For example,
                                // "abcdefghijkl" becomes "cdefghijkl".
                                if(tmp.length() >= 10) tmp = tmp.substring(tmp.length()-10, tmp.length());
                                updateMaxValue(pageTimes, deltaTime, oldPageName);
                                logJsonObj.put(oldPage, tmp);

                                pageLogs.delete(0, pageLogs.length());
                                pageLogs.append(log.privateLog);

                                String currPageVal = findLatestKey(pageTimes); //가장 최신 갱신된 key (페이지 이름) 찾기!!!
                                pageNames.append(currPageVal + "|");

                                // Clearing the map makes findLatestKey for the next page consider
                                // only names credited during that page.
                                pageTimes.clear();
                            }

                            // cursorIter counts the day's "P" rows, so this matches the day's last
                            // row.
                            if (cursorIter == logCursor.getCount() - 1) {
                                String tmp = pageLogs.toString();
                                if(tmp.length() >= 10) tmp = tmp.substring(tmp.length()-10, tmp.length());

                                String currPageVal = findLatestKey(pageTimes); //가장 최신 갱신된 key 찾기!!!
                                pageNames.append(currPageVal + "|");
                                logJsonObj.put(oldPage, tmp);
                                // The trailing "|" is dropped, so "home|cart|" becomes
                                // "home|cart".
                                logJsonObj.put("S", pageNames.toString().substring(0, pageNames.length() - 1));
                            }
                            // The current row becomes the previous row for the next gap and page
                            // comparison.
                            oldPageName = log.privateLog;
                            cursorIter ++;
                            oldLogDate = currLogDate;
                            oldPage = currPageStr;
                        }
                    }
                    logCursor.close();

                    if(logType == 0){
                        // A fresh array is started after each day, so every date key gets only its
                        // own rows.
                        jsonObj.put(startDate, jsonArray);
                        jsonArray = new JSONArray();
                    }else if(logType == 1){
                        jsonObj.put(startDate, logJsonObj);
                        // Private objects and the row count are reset per day, as API arrays are.
                        logJsonObj = new JSONObject(); //비워주기...
                        cursorIter = 0;
                    }
                    startDate = DateUtils.nextDay(startDate);
                }
                // startDate is restored so the second pass walks the same days as the first.
                startDate = oneDayLog;
                params.put(firstKey, jsonObj);
            }

            if(!hasAnyData){
                return null;
            }
            return params;
        }catch(JSONException e){
            e.printStackTrace();
            return  null;
        }
    }

    public void sendLogs(String oneDayLog, final ApiCallback callback) {
        try {
            JSONObject logParams = buildLogParams(oneDayLog);
            // With nothing to send, the method returns without posting, and the callback is not
            // called.
            if(logParams == null) return;
            network.postRequest("collectLog.m", logParams, new ApiCallback() {
                @Override
                public void onResult(String resultCode, JSONObject response) {
                    // Rows are deleted only after "000", so on any other status they are sent
                    // again next time.
                    if("000".equals(resultCode)) markLogsCollected(response);
                    if (callback != null) callback.onResult(resultCode, response);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
