/*
 * A TextView whose font, blur, forced upper case and click forwarding come from the ProTextView
 * styleable attributes. A static block creates the four fonts from the application instance's
 * assets on first use of the class, and all instances share them. After the superclass
 * constructor, init reads the attributes. It then converts the text already present, because the
 * initial text was set while the upper-case flag was still false. It also builds the blur filter,
 * which onDraw installs on the paint when blurring is on.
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

import java.util.Locale;

public class ProTextView extends TextView {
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
     * Id of a view under the same parent that receives this view's clicks; -1 means none.
     */
    private int duplicateClickId = -1;

    static {
        tfDefault = Typeface.createFromAsset(PeriodTracker.getInstance().getAssets(),"fonts/OpenSans-Regular.ttf");
        tfLight = Typeface.createFromAsset(PeriodTracker.getInstance().getAssets(),"fonts/OpenSans-Light.ttf");
        tfRMedium = Typeface.createFromAsset(PeriodTracker.getInstance().getAssets(),"fonts/Roboto-Medium.ttf");
        tfRegular = Typeface.createFromAsset(PeriodTracker.getInstance().getAssets(),"fonts/Roboto-Regular.ttf");
    }

    public ProTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ProTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProTextView(Context context) {
        super(context);
        init(null);
    }

    /**
     * Attribute value 3 gives OpenSans Light, 2 Roboto Regular, 1 Roboto Medium, and everything
     * else OpenSans Regular.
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
    public void setText(CharSequence text, BufferType type) {
        // The text is converted with the default locale before it is stored, so getText returns
        // the upper-case form.
        if (isTextAllCapsStyle){
            super.setText(text.toString().toUpperCase(Locale.getDefault()), type);
        }else{
            super.setText(text, type);
        }
    }

    private void init(AttributeSet attrs){
        // The fallback radius is text size divided by 5, for example 48 px text gives 9.6.
        blurRadius = super.getTextSize() / BLUR_COEFF;
        if (attrs != null){
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ProTextView, 0, 0);
            isBlurred = a.getBoolean(R.styleable.ProTextView_blurred, false);
            blurRadius = a.getFloat(R.styleable.ProTextView_blur_radius, blurRadius);
            isTextAllCapsStyle = a.getBoolean(R.styleable.ProTextView_textIsAllCapsStyle, false);
            duplicateClickId = a.getResourceId(R.styleable.ProTextView_duplicate_click_id, -1);
            setTypeface(a.getInt(R.styleable.ProTextView_typeface, 0));
            // Needed because text from XML was stored before isTextAllCapsStyle was read.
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
                // The parent is cast to ViewGroup, and the search covers its whole subtree; if no
                // view matches, the click is dropped.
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
        // The filter remains on the paint once installed; nothing here removes it.
        if (isBlurred)
            super.getPaint().setMaskFilter(maskFilter);
        super.onDraw(canvas);
    }
}
