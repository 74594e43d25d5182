/*
 * Shows a two-button screen and hands the choice back to its caller as a "kind" extra, 109 for the
 * first button and 0 for the second. Both use RESULT_OK, and the screen then closes.
 */
package kr.co.brirebex.brirebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class PermissionActivity extends Activity implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        Intent result;
        switch (view.getId()) {
            case R.id.per_button1:
                result = new Intent();
                result.putExtra("kind", 109);
                setResult(RESULT_OK, result);
                break;

            case R.id.per_button2:
                result = new Intent();
                result.putExtra("kind", 0);
                setResult(RESULT_OK, result);
                break;

            default:
                // A click from any other view does nothing and leaves the screen open.
                return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        findViewById(R.id.per_button1).setOnClickListener(this);
        findViewById(R.id.per_button2).setOnClickListener(this);
    }
}
