/*
 * Settings screen for login state, push opt-in, camera permission and app version. Login and
 * logout are not done here. The screen finishes with RESULT_OK and a "kind" extra, 101 to ask for
 * login or 102 to ask for logout, and leaves the work to the caller. The push rows send a config
 * request to the push SDK and keep a boolean in shared preferences, which onCreate reads to pick
 * which row shows. Login and version details come from static fields on MainActivity.
 */
package kr.co.brirebex.brirebex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarel.sdk.api.ConfigRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.brirebex.brirebex.Api.ApiResponseLoginStatus;
import kr.co.brirebex.brirebex.Api.Callback;
import kr.co.brirebex.brirebex.Api.VersionCheckUtil;

public class SettingActivity extends Activity implements View.OnClickListener {
    private final String tag = "SettingActivity";
    /**
     * The button's tag holds the drawable id last set by updateLoginInfo, and onClick reads it to
     * choose between login and logout.
     */
    private ImageButton loginButton;
    /**
     * Only one of the two push layouts is visible at a time, and clicking the visible one switches
     * to the other.
     */
    private RelativeLayout pushOnLayout;
    private RelativeLayout pushOffLayout;
    /**
     * Stays false when MainActivity.loginStatus is null.
     */
    private boolean loggedIn = false;

    // 로그인 요청 결과(kind 101)를 돌려주고 설정 화면을 닫는다.
    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent result = new Intent();
            result.putExtra("kind", 101);
            setResult(RESULT_OK, result);
            finish();
            resetState();
        }
    };

    private void resetState() {

    }

    private void updateLoginInfo(boolean __isLoggedIn) {
        // custName must be non-null here because replace is called on it. A null memID marks a
        // non-member and adds the non-member prefix, and every space is removed from the name.
        if (__isLoggedIn) {

            if(MainActivity.loginStatus.memID != null){
                ((TextView) findViewById(R.id.login_info_text)).setText(MainActivity.loginStatus.custName.replace(" ","")+ " 님");
            } else {
                ((TextView) findViewById(R.id.login_info_text)).setText("비회원 "+ MainActivity.loginStatus.custName.replace(" ","") + " 님");
            }

            loginButton.setBackgroundResource(R.drawable.logout);
            // The drawable id is also stored as the tag, because a background resource cannot be
            // read back from the view.
            loginButton.setTag(R.drawable.logout);

        } else {
            ((TextView) findViewById(R.id.login_info_text)).setText(getString(R.string.login_text));
            loginButton.setBackgroundResource(R.drawable.login);
            loginButton.setTag(R.drawable.login);
        }
    }

    private void loadVersionInfo() {
        Log.i(tag,"checkLatestVersion");
        VersionCheckUtil.checkLatestVersion(this, new Callback() {
            @Override
            public void callback(Object __result) {
                // The cast needs the callback result to be a Boolean; a null would throw while
                // unboxing. The text views show whatever MainActivity.latestVersion and
                // currentVersion hold when the callback runs.
                boolean versionFlg = (Boolean)__result;

                ((TextView)findViewById(R.id.latest_version_textview)).setText(MainActivity.latestVersion);
                ((TextView)findViewById(R.id.current_version_textview)).setText(MainActivity.currentVersion);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes without setting a result, so the caller gets
        // RESULT_CANCELED and no "kind" extra.
        super.onBackPressed();
        resetState();
    }

    @Override
    public void onClick(View view) {
        // Dates for the push toasts are written as year, month and day separated by dots.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        String date;

        switch (view.getId()) {
            case R.id.btn_setting_back:
                finish();
                break;

            case R.id.login_btn:
                // 로그아웃 버튼 상태면 확인 후 로그아웃 요청, 아니면 로그인 요청
                if (loginButton.getTag().equals(R.drawable.logout)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);

                    // The positive slot has the cancel label and a null listener, so it only
                    // closes the dialog. The negative slot has the confirm label and returns kind
                    // 102.
                    AlertDialog dialog = builder.setTitle("")
                            .setMessage(getString(R.string.setting_logout_message))
                            .setPositiveButton(getString(R.string.cancel), null)
                            .setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent result = new Intent();
                                    result.putExtra("kind", 102);
                                    setResult(RESULT_OK, result);
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .create();
                    dialog.show();
                } else {

                    Intent result = new Intent();
                    result.putExtra("kind", 101);
                    setResult(RESULT_OK, result);
                    finish();
                }
                break;

            case R.id.push_on:
                // A click on push_on sends this config and stores false, so the next onCreate
                // shows push_off.
                new ConfigRequest(SettingActivity.this).requestSetConfig("Y", "N", "N", "00000", "0000", null);

                SharedPreferences sharedPreferences = getSharedPreferences("B-Shopping_Prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putBoolean("push_agree_flag", false);
                // commit() writes synchronously, so the new flag is in place before the screen can
                // be reopened.
                editor.commit();

                pushOnLayout.setVisibility(View.GONE);
                pushOffLayout.setVisibility(View.VISIBLE);

                date = sdf.format(new Date());
                // The toast string is filled with the app name and today's date.
                Toast.makeText(SettingActivity.this, String.format(getString(R.string.push_agree_no), getString(R.string.app_name), date), Toast.LENGTH_SHORT).show();
                break;

            case R.id.push_off:
                // The opposite switch: it sends this config, stores true and brings push_on back.
                new ConfigRequest(SettingActivity.this).requestSetConfig("Y", "Y", "Y", "2200", "0800", null);

                sharedPreferences = getSharedPreferences("B-Shopping_Prefs", Context.MODE_PRIVATE);
                editor = sharedPreferences.edit();

                editor.putBoolean("push_agree_flag", true);
                editor.commit();

                pushOnLayout.setVisibility(View.VISIBLE);
                pushOffLayout.setVisibility(View.GONE);

                date = sdf.format(new Date());
                Toast.makeText(SettingActivity.this, String.format(getString(R.string.push_agree_yes), getString(R.string.app_name), date), Toast.LENGTH_SHORT).show();
                break;

            case R.id.camera_on:
            case R.id.camera_off:
                // Both camera rows open this app's system details page, where the permission can
                // be changed. The screen then closes, so the camera row is worked out again from
                // the permission check when it reopens.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent , 0);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // createFromAsset throws if a font file is missing from assets, and that stops onCreate.
        Typeface nanumGothic = Typeface.createFromAsset(getAssets(), "NanumGothic.ttf");
        Typeface nanumGothicBold = Typeface.createFromAsset(getAssets(), "NanumGothicBold.ttf");

        ((TextView)findViewById(R.id.setting_title)).setTypeface(nanumGothicBold, Typeface.BOLD);

        ((TextView)findViewById(R.id.login_info_text)).setTypeface(nanumGothicBold, Typeface.BOLD);

        ((TextView)findViewById(R.id.push_setting_title)).setTypeface(nanumGothicBold, Typeface.BOLD);
        ((TextView)findViewById(R.id.push_title_text)).setTypeface(nanumGothicBold, Typeface.BOLD);
        ((TextView)findViewById(R.id.push_detail_text)).setTypeface(nanumGothic);

        ((TextView)findViewById(R.id.version_title)).setTypeface(nanumGothicBold, Typeface.BOLD);
        ((TextView)findViewById(R.id.current_version_text)).setTypeface(nanumGothicBold, Typeface.BOLD);
        ((TextView)findViewById(R.id.current_version_textview)).setTypeface(nanumGothicBold, Typeface.BOLD);
        ((TextView)findViewById(R.id.lastest_version_text)).setTypeface(nanumGothic);
        ((TextView)findViewById(R.id.latest_version_textview)).setTypeface(nanumGothic);

        // loginButton must be assigned before updateLoginInfo runs, since that method sets its
        // background and tag.
        loginButton = (ImageButton) findViewById(R.id.login_btn);
        loginButton.setOnClickListener(this);

        pushOnLayout = (RelativeLayout) findViewById(R.id.push_on);
        pushOnLayout.setOnClickListener(this);

        pushOffLayout = (RelativeLayout) findViewById(R.id.push_off);
        pushOffLayout.setOnClickListener(this);

        findViewById(R.id.camera_off).setOnClickListener(this);
        findViewById(R.id.camera_on).setOnClickListener(this);

        ((ImageButton) findViewById(R.id.btn_setting_back)).setOnClickListener(this);
        // A denied camera permission shows camera_off; any other result shows camera_on.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            findViewById(R.id.camera_on).setVisibility(View.GONE);
            findViewById(R.id.camera_off).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.camera_on).setVisibility(View.VISIBLE);
            findViewById(R.id.camera_off).setVisibility(View.GONE);
        }
        SharedPreferences sharedPreferences = getSharedPreferences("B-Shopping_Prefs", Context.MODE_PRIVATE);

        // The flag defaults to false, so on first run, before either push row is tapped, push_off
        // is shown.
        if(sharedPreferences.getBoolean("push_agree_flag", false)){

            pushOnLayout.setVisibility(View.VISIBLE);
            pushOffLayout.setVisibility(View.GONE);

        } else {
            pushOnLayout.setVisibility(View.GONE);
            pushOffLayout.setVisibility(View.VISIBLE);
        }

        // Only an exact match with LOGGED_IN counts as logged in.
        if (MainActivity.loginStatus != null)
            loggedIn = (MainActivity.loginStatus.logYn == ApiResponseLoginStatus.LOGGED_IN) ? true : false;

        updateLoginInfo(loggedIn);

        // The version text views stay as the layout defines them until the check calls back.
        loadVersionInfo();
    }
}
