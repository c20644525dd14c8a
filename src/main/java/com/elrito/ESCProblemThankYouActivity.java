/*
 * Shows a thank-you screen that returns RESULT_OK to its caller. It lets the user toggle a "don't
 * show again" checkmark, which is written to preferences on each tap, and it closes when Done is
 * pressed.
 */
package com.elrito;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elrito.util.CBFont;
import com.elrito.util.CBPreferences;
import com.fenbetec.R;

public class ESCProblemThankYouActivity extends Activity
{

    /**
     * Starts false on each launch, so the first tap on the show-again row turns the check on and
     * stores false for showing the screen.
     */
    private boolean dontShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_esc_thank_you);
        // Set before any interaction, so the caller gets RESULT_OK whether the user taps Done or
        // leaves with Back.
        setResult(RESULT_OK);
        ((TextView)findViewById(R.id.text)).setTypeface(CBFont.TYPEFACE.museoSans300());

        ((TextView)findViewById(R.id.text_show_again)).setTypeface(CBFont.TYPEFACE.museoSans500());
        findViewById(R.id.show_again).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dontShow = !dontShow;
                // The preference stores the inverse of the checkmark: a visible check means the
                // screen should not be shown again.
                CBPreferences.setEscShowThankYou(!dontShow);
                findViewById(R.id.esc_thank_you_check).setVisibility(dontShow ? View.VISIBLE : View.GONE);
            }
        });

        ((Button)findViewById(R.id.btn_done)).setTypeface(CBFont.TYPEFACE.museoSans500());
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
    }
}
