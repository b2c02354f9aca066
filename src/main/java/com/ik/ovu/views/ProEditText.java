/*
 * An EditText with the attribute-driven fonts, blur, forced upper case and click forwarding
 * described below, which also keeps the keyboard's action button. Fonts are created once per class
 * from the application instance's assets, so that instance must exist before the class loads. Each
 * constructor calls init after the superclass has built the view, and init reads the attributes in
 * a fixed order. The upper-case flag must be set before the existing text is applied again, and
 * the typed array is recycled before any listener is installed. onDraw puts the blur filter on the
 * text paint just before the superclass draws.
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;

import java.util.Locale;

/**
 * custom with xml attrs typeface & blurred EditText for your's typefaces
 * <li>tfDefault - OpenSans Regular (typeface = 0)</li>
 * <li>tfLight - OpenSans Light (typeface = 3)</li>
 * <li>tfRMedium - Roboto Medium (typeface = 1)</li>
 * <li>tfRegular - Roboto Regular (typeface = 2)</li>
 * typefaces files:
 * <li>OpenSans-Regular.ttf in assets/fonts/</li>
 * <li>OpenSans-Light.ttf</li>
 * <li>Roboto-Medium.ttf</li>
 * <li>Roboto-Regular.ttf</li>
 * xml namespaces:
 * <li>xmlns:app="http://schemas.android.com/apk/res-auto"</li>
 * <p/>
 * sample:
 * <code>
 * <com.ik.ovu.views.ProEditText
 * android:id="@+id/link_register"
 * android:layout_width="wrap_content"
 * android:layout_height="wrap_content"
 * android:textColor="#0000FF"
 * android:textSize="15sp"
 * android:layout_marginLeft="15dp"
 * app:typeface="3"
 * app:blur_radius="5"
 * app:blurred="true"
 * android:textAllCaps="true"
 * app:textIsAllCapsStyle="true"/>
 * </code>
 */
public class ProEditText extends EditText {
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
     * Id of the sibling view that receives this field's clicks; -1 disables forwarding.
     */
    private int duplicateClickId = -1;

    static {
        // Created when the class loads and shared by every instance of this class.
        tfDefault = Typeface.createFromAsset(PeriodTracker.getInstance().getAssets(),"fonts/OpenSans-Regular.ttf");
        tfLight = Typeface.createFromAsset(PeriodTracker.getInstance().getAssets(),"fonts/OpenSans-Light.ttf");
        tfRMedium = Typeface.createFromAsset(PeriodTracker.getInstance().getAssets(),"fonts/Roboto-Medium.ttf");
        tfRegular = Typeface.createFromAsset(PeriodTracker.getInstance().getAssets(),"fonts/Roboto-Regular.ttf");
    }

    public ProEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ProEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProEditText(Context context) {
        super(context);
        init(null);
    }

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

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        // Clearing the flag after the superclass fills editorInfo lets the keyboard show the
        // editor action, such as Done or Next, even where TextView sets no-enter-action, as it
        // does for multi-line input.
        InputConnection conn = super.onCreateInputConnection(editorInfo);
        editorInfo.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return conn;
    }

    private void textAllCapsStyle(boolean enable){
        if (enable && this.getText() != null){
            this.setText(this.getText().toString().toUpperCase(Locale.getDefault()));
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Only text set in code is converted; characters the user types edit the buffer directly
        // and never reach this method.
        if (isTextAllCapsStyle){
            super.setText(text.toString().toUpperCase(Locale.getDefault()), type);
        }else{
            super.setText(text, type);
        }
    }

    private void init(AttributeSet attrs){
        // A fifth of the text size unless blur_radius is given; for example, 30 px text gives a
        // radius of 6.
        blurRadius = super.getTextSize() / BLUR_COEFF;
        if (attrs != null){
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ProTextView, 0, 0);
            isBlurred = a.getBoolean(R.styleable.ProTextView_blurred, false);
            blurRadius = a.getFloat(R.styleable.ProTextView_blur_radius, blurRadius);
            isTextAllCapsStyle = a.getBoolean(R.styleable.ProTextView_textIsAllCapsStyle, false);
            duplicateClickId = a.getResourceId(R.styleable.ProTextView_duplicate_click_id, -1);
            setTypeface(a.getInt(R.styleable.ProTextView_typeface, 0));
            // The initial text from XML was set before the flag was read, so it is upper-cased
            // again here.
            textAllCapsStyle(isTextAllCapsStyle);
            a.recycle();
            // This click listener replaces any set earlier, and one set later replaces the
            // forwarding.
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
                // Looks up the id within the direct parent's subtree; a detached view or a missing
                // id makes the click a no-op.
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
        // Set on every blurred draw and never cleared, so the paint keeps the filter afterwards.
        if (isBlurred)
            super.getPaint().setMaskFilter(maskFilter);
        super.onDraw(canvas);
    }
}
