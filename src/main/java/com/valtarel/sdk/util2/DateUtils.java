/*
 * Formats and compares date and time strings in compact digit forms such as yyyyMMdd and
 * yyyyMMddkkmmss. The current-time helpers and formatDateTime pin the zone to Asia/Seoul, while
 * the parsing helpers and formatTimestamp use the device's default zone. The kk hour field runs
 * 1–24, so the private replacePrefix rewrites a leading "00" to "24" before parsing and a leading
 * "24" back to "00" after formatting. Parse failures are printed and turned into 0 or "", except
 * in isAfter, which rethrows them.
 */
package com.valtarel.sdk.util2;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    @SuppressLint("SimpleDateFormat")
    public static long daysBetween(String curdate, String regtime) {

        long ret = 0;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date d1 = sdf.parse(curdate);
            Date d2 = sdf.parse(regtime);
            long temp = d2.getTime() - d1.getTime();
            // Whole days from curdate to regtime, truncated toward zero; a later regtime gives a
            // positive count, e.g. a gap of 172,800,000 ms divided by 86,400,000 gives 2.
            ret = temp / (1000 * 3600 * 24);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    @SuppressLint("SimpleDateFormat")
    public static long secondsBetween(String start, String end, String yyyymmdd) {

        long ret = 0;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
            // Start and end are six-digit kkmmss times placed on the same yyyymmdd day, so an end
            // earlier than the start gives a negative count.
            String modStart = replacePrefix(start, "00", "24");
            String modEnd = replacePrefix(end, "00", "24");
            Date d1 = sdf.parse(yyyymmdd + modStart);
            Date d2 = sdf.parse(yyyymmdd + modEnd);
            long temp = d2.getTime() - d1.getTime();
            ret = temp;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Converts milliseconds to whole seconds, e.g. start "090000" and end "093000" give
        // 1,800,000 ms and then 1800.
        return ret / (1000);
    }



    @SuppressLint("SimpleDateFormat")
    public static String currentDateTime() {
        SimpleDateFormat format=new SimpleDateFormat();
        format.applyPattern("yyyyMMddkkmmss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return format.format(new Date().getTime());
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatTimestamp(long timestamp){
        // hh is a 12-hour clock (01–12), and with no zone set the device default applies.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        return simpleDateFormat.format(new Date(timestamp));
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDateTime(Long timestamp){
        SimpleDateFormat format=new SimpleDateFormat();
        format.applyPattern("yyyyMMddkkmmss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return format.format(new Date(timestamp));
    }

    @SuppressLint("SimpleDateFormat")
    public static String nextDay(String day){

        // Steps forward by a fixed 24 hours in milliseconds; an unparsable day returns "" instead.
        final long ONE_DAY = 86400000;
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date date = null;
        try {
            date = format.parse(day);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        long time = date.getTime();

        return format.format(new Date(time + ONE_DAY));
    }

    @SuppressLint("SimpleDateFormat")
    public static String currentDate(){

        SimpleDateFormat format = new SimpleDateFormat();
        format.applyPattern("yyyyMMdd");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return format.format(new Date().getTime());
    }


    /**
     * String을 받아서 oldWord값의 index가 0일 경우만 newWord로 replace
     * @param str example string
     * @param oldWord 찾을 문자열
     * @param newWord 바뀔 문자열
     * @return str문자열에서 oldWord문자열을 newWord로 replace한 문자열, 단 oldWord가 0의 index에 있을 경우만 replace
     */
    private static String replacePrefix(String str, String oldWord, String newWord) {

        int idx = str.indexOf(oldWord);
        if(idx == -1 || idx != 0) {
            return str;
        } else {
            // Drops exactly two characters, so this only fits a two-character oldWord, which every
            // caller passes.
            return newWord + str.substring(2);
        }
    }


    @SuppressLint("SimpleDateFormat")
    public static boolean isAfter(String start,String finish) throws Exception{

        SimpleDateFormat startFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat finishFormat = new SimpleDateFormat("yyyyMMdd");

        try {
            Date startDate = startFormat.parse(start);
            Date finishDate = finishFormat.parse(finish);
            // Strictly later only, so equal dates return false; parse errors are rethrown wrapped
            // in a plain Exception.
            return finishDate.after(startDate);

        } catch (Exception e) {
            throw new Exception("error " + e);

        }
    }

    @SuppressLint("SimpleDateFormat")
    public static String currentTime(){
        SimpleDateFormat format=new SimpleDateFormat();
        format.applyPattern("kkmmss");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        String ret = format.format(new Date().getTime());

        // kk prints the midnight hour as "24", so "243015" becomes "003015" and the result uses
        // hours 00–23.
        return replacePrefix(ret, "24", "00");

    }

    @SuppressLint("SimpleDateFormat")
    public static String currentHourMinute(){
        SimpleDateFormat format=new SimpleDateFormat();
        format.applyPattern("kkmm");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        String ret = format.format(new Date().getTime());

        // Same midnight rewrite as currentTime, applied to a four-digit kkmm value.
        return replacePrefix(ret, "24", "00");


    }
}
