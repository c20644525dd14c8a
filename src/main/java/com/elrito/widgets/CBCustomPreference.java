/*
 * Binds a preference row showing a sector-style circular progress and a coloured title.
 * setProgress and setMainTitle only store values, which onBindView reads each time the row's view
 * is bound.
 */
package com.elrito.widgets;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import com.elrito.util.CBFont;
import com.fenbetec.CommonUtils;
import com.fenbetec.R;

public class CBCustomPreference extends Preference {
    private int progressValue = 0;
    private String mainText = null;
    private int color = 0;

    public CBCustomPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The bound layout needs a CBCircleProgress with id progress and a TextView with id
        // mainTitle, or these casts and the calls below fail.
        CBCircleProgress progress = (CBCircleProgress) view.findViewById(R.id.progress);
        TextView mainTitle = (TextView) view.findViewById(R.id.mainTitle);

        progress.setType(CBCircleProgress.SECTOR);

        // The circle is hidden at 0 and at exactly 100; any other value, including a negative one
        // or one above 100, is shown.
        if(progressValue != 0 && progressValue != 100) {
            progress.setmSubCurProgress(progressValue);
            progress.setVisibility(View.VISIBLE);
        }else{
            progress.setVisibility(View.GONE);
        }

        if (!CommonUtils.isEmpty(mainText)) {
            mainTitle.setText(CBFont.getMuseo300Font(mainText));
            mainTitle.setVisibility(View.VISIBLE);

            // Codes 1 to 3 pick a fixed title colour; any other code leaves the TextView's current
            // colour.
            if(color == 1){
                mainTitle.setTextColor(Color.parseColor("#21AEB9"));
            }else if(color == 2){
                mainTitle.setTextColor(Color.parseColor("#F3A537"));
            }else if(color == 3){
                mainTitle.setTextColor(Color.parseColor("#acacac"));
            }

        }else{
            mainTitle.setVisibility(View.GONE);
        }

    }

    public void setProgress(int progressValue) {
        this.progressValue = progressValue;
    }

    public void setMainTitle(String title, int color) {
        this.mainText = title;
        this.color = color;
    }
}
