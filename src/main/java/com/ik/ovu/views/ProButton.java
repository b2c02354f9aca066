/*
 * A Button that can apply one of four asset fonts, blur its text, force its text to upper case and
 * pass its clicks on to a sibling view. All four options are read from the ProTextView styleable
 * attributes. The fonts are loaded once per class in a static block from the application
 * instance's assets, so that instance must exist before the class is first touched. init runs
 * after the superclass constructor: it reads the attributes, picks the font, upper-cases the
 * current text and builds the mask filter that onDraw puts on the text paint.
 */
package com.ik.ovu.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.rey.material.widget.Button;

import java.util.Locale;

public class ProButton extends Button {
    private boolean isBlurred;
    private float blurRadius;
    private BlurMaskFilter maskFilter;
    private static final int BLUR_COEFF = 5;
    private static Typeface tfDefault;
    private static Typeface tfLight;
    private static Typeface tfRMedium;
    private static Typeface tfRegular;
    private boolean isTextAllCapsStyle;
    /**
     * Resource id of a sibling view whose click this button passes on; -1 means no forwarding.
     */
    private int duplicateClickId = -1;

    static {
        // These four Typeface objects are shared by every instance and created when the class is
        // loaded.
        tfDefault = Typeface.createFromAsset(PeriodTracker.getInstance().getAssets(),"fonts/OpenSans-Regular.ttf");
        tfLight = Typeface.createFromAsset(PeriodTracker.getInstance().getAssets(),"fonts/OpenSans-Light.ttf");
        tfRMedium = Typeface.createFromAsset(PeriodTracker.getInstance().getAssets(),"fonts/Roboto-Medium.ttf");
        tfRegular = Typeface.createFromAsset(PeriodTracker.getInstance().getAssets(),"fonts/Roboto-Regular.ttf");
    }

    public ProButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ProButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProButton(Context context) {
        super(context);
        init(null);
    }

    /**
     * Maps the typeface attribute: 3 is OpenSans Light, 2 Roboto Regular, 1 Roboto Medium, and any
     * other value OpenSans Regular.
     */
    public void setTypeface(int type){
        switch (type){
            case 3:
                super.setTypeface(tfLight);
                break;
            case 2:
                super.setTypeface(tfRegular);
                break;
            case 1:
                super.setTypeface(tfRMedium);
                break;
            default:
                super.setTypeface(tfDefault);
                break;
        }
    }

    private void textAllCapsStyle(boolean enable){
        if (enable && this.getText() != null){
            this.setText(this.getText().toString().toUpperCase(Locale.getDefault()));
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Upper-cases with the default locale; the flag is still false while the superclass
        // constructor sets the initial text, so that text is not converted here.
        if (isTextAllCapsStyle){
            super.setText(text.toString().toUpperCase(Locale.getDefault()), type);
        }else{
            super.setText(text, type);
        }
    }

    private void init(AttributeSet attrs){
        // The default radius is a fifth of the text size, for example 9 for 45 px text; the
        // blur_radius attribute replaces it.
        blurRadius = super.getTextSize() / BLUR_COEFF;
        if (attrs != null){
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ProTextView, 0, 0);
            isBlurred = a.getBoolean(R.styleable.ProTextView_blurred, false);
            blurRadius = a.getFloat(R.styleable.ProTextView_blur_radius, blurRadius);
            isTextAllCapsStyle = a.getBoolean(R.styleable.ProTextView_textIsAllCapsStyle, false);
            duplicateClickId = a.getResourceId(R.styleable.ProTextView_duplicate_click_id, -1);
            setTypeface(a.getInt(R.styleable.ProTextView_typeface, 0));
            // Applies the current text again now that the flag is set, since text from XML went
            // through setText before init ran.
            textAllCapsStyle(isTextAllCapsStyle);
            a.recycle();
            if (duplicateClickId != -1){
                setDuplicateClickListener();
            }
        }else{
            setTypeface(0);
        }
        maskFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
    }

    private void setDuplicateClickListener(){
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searches the parent's subtree for the id and clicks the match; nothing happens
                // when the button is detached or the id is not found.
                if (getParent() != null){
                    ViewGroup parent = (ViewGroup) getParent();
                    View clickableView = parent.findViewById(duplicateClickId);
                    if (clickableView != null){
                        clickableView.performClick();
                    }
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Once set, the filter stays on the shared text paint; this method never removes it.
        if (isBlurred)
            super.getPaint().setMaskFilter(maskFilter);
        super.onDraw(canvas);
    }
}
