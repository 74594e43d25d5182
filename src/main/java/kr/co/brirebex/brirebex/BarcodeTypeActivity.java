/*
 * Screen for typing a product barcode by hand and returning it to the caller. It opens the
 * keyboard on the input field. The complete button checks that the text is 13 digits: valid input
 * goes back in a RESULT_OK intent with "kind" set to 100 and "data" set to the barcode, while
 * invalid input shows a notice and keeps the screen open. The close and cancel buttons just finish
 * it.
 */
package kr.co.brirebex.brirebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class BarcodeTypeActivity extends Activity implements OnClickListener{

    private EditText barcodeInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_input);

        // Both faces are loaded from the app's assets: the bold one is used for the title and both
        // buttons, and the thin one for the detail text.
        Typeface thinFont = Typeface.createFromAsset(getAssets(), "NanumGothic.ttf");
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "NanumGothicBold.ttf");

        TextView barcodeInputTitle = (TextView)findViewById(R.id.barcode_input_title);
        barcodeInputTitle.setTypeface(boldFont, Typeface.BOLD);

        Button popUpCancelButton = (Button)findViewById(R.id.popup_cancel);
        popUpCancelButton.setTypeface(boldFont, Typeface.BOLD);
        Button popUpInputCompleteButton = (Button)findViewById(R.id.popup_input_complete);
        popUpInputCompleteButton.setTypeface(boldFont, Typeface.BOLD);

        TextView barcodeInputDetailText = (TextView)findViewById(R.id.barcode_input_detail_text);
        barcodeInputDetailText.setTypeface(thinFont);

        ImageButton popUpImageCloseButton = (ImageButton)findViewById(R.id.popup_close);

        popUpImageCloseButton.setOnClickListener(this);
        popUpCancelButton.setOnClickListener(this);
        popUpInputCompleteButton.setOnClickListener(this);

        barcodeInput = (EditText)findViewById(R.id.input_barcode);

        // Focus moves to the field before the keyboard is forced open, so typing goes straight
        // into it.
        barcodeInput.requestFocus();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

    }

    public void onClick(View v) {

        int viewId = v.getId();

        switch(viewId){

            // Close and cancel finish without calling setResult, so the caller gets
            // RESULT_CANCELED and no data.
            case R.id.popup_close:
            case R.id.popup_cancel:
                this.finish();
                break;
            case R.id.popup_input_complete:
                // The text is not trimmed, so a leading or trailing space fails the length and
                // digit checks.
                String barcode = barcodeInput.getText().toString();
                submitBarcode(barcode);
                break;
        }
    }



    private void submitBarcode(String barcode){

        boolean validate = false;

        String input_barcode = barcode;

        // A value is accepted only if it is exactly 13 digits, e.g. "8801234567890".
        if(input_barcode.length() == 13 && input_barcode.matches("[0-9]+")) {
            try {
                // Any 13-digit string parses, so validate becomes true for every input that passed
                // the pattern.
                double barcode_data = Double.parseDouble(input_barcode);
                validate = true;
            } catch (NumberFormatException e) {
                validate = false;
            }
        }

            if(validate) {

                Intent intent = new Intent();
                intent.putExtra("kind", 100);
                // The barcode goes back as a string, so leading zeros survive.
                intent.putExtra("data", input_barcode);
                setResult(Activity.RESULT_OK, intent);

                finish();

            } else {

                // On invalid input the activity stays open. The dialog cannot be cancelled with
                // Back, and its one button only dismisses it so the user can correct the field.
                new AlertDialog.Builder(BarcodeTypeActivity.this)
                        .setTitle("")
                        .setMessage(R.string.correct_goods_barcode)
                        .setNegativeButton(MainActivity.instance.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .setCancelable(false)
                        .create()
                        .show();

            }
    }


}
