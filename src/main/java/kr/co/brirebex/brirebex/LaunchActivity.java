/*
 * Splash screen that shows its layout for 1.5 seconds, then returns RESULT_OK with an empty intent
 * and finishes.
 */
package kr.co.brirebex.brirebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class LaunchActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // The handler is tied to the main thread's looper, so finish runs on the UI thread. The
        // message's what value is never checked.
        Handler handler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                Intent result = new Intent();
                setResult(RESULT_OK, result);
                finish();
            }
        };

        handler.sendEmptyMessageDelayed(0, 1500);
    }

}
