/*
 * Lets the user mark any combination of seven moods, starting from a given Mood, and reports the
 * result to a listener. setMood must run first in the constructor because it looks up the seven
 * CheckedTextView fields that every handler reads, then copies the incoming flags into their check
 * state. Tapping a row flips its check and, through setCheckedItem, the row image's selected state
 * and text color. Add copies the seven check states into the mood field and reports it, and clear
 * resets everything and reports an empty Mood. Neither dismisses the dialog; cancel only
 * dismisses.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.ik.ovu.R;
import com.ik.ovu.objects.Mood;

public class ChooseDialogMood extends Dialog {

    public interface MoodDialogListener{
        void onMoodSet(Dialog dialog, Mood mood);
    }

    /**
     * Views for the seven moods; assigned in setMood and read as the current selection when add is
     * pressed.
     */
    CheckedTextView angry;
    CheckedTextView bored;
    CheckedTextView depressed;
    CheckedTextView emotional;
    CheckedTextView happy;
    CheckedTextView normal;
    CheckedTextView sad;
    /**
     * Used to read the unchecked text color in setCheckedItem; the checked color comes from the
     * dialog's theme.
     */
    Context mContext;
    /**
     * The Mood reported to the listener. It starts as a new instance, not the one passed in,
     * because the constructor parameter of the same name shadows this field; the passed Mood only
     * seeds the check states.
     */
    Mood mood = new Mood();

    /**
     * mood must not be null, since setMood reads its flags directly.
     */
    public ChooseDialogMood(Context context, Mood mood, final MoodDialogListener listener) {
        super(context, R.style.Dialog);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_mood);
        setMood(mood);
        // Each row container toggles its own CheckedTextView and passes the new state on, so the
        // image and color match the check; a second tap undoes the first.
        findViewById(R.id.mood_angry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                angry.setChecked(!angry.isChecked());
                setCheckedItem(R.id.img_angry, angry, angry.isChecked());
            }
        });
        findViewById(R.id.mood_bored).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bored.setChecked(!bored.isChecked());
                setCheckedItem(R.id.img_bored, bored, bored.isChecked());
            }
        });
        findViewById(R.id.mood_depressed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                depressed.setChecked(!depressed.isChecked());
                setCheckedItem(R.id.img_depressed, depressed, depressed.isChecked());
            }
        });
        findViewById(R.id.mood_emotional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emotional.setChecked(!emotional.isChecked());
                setCheckedItem(R.id.img_emotional, emotional, emotional.isChecked());
            }
        });
        findViewById(R.id.mood_happy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                happy.setChecked(!happy.isChecked());
                setCheckedItem(R.id.img_happy, happy, happy.isChecked());
            }
        });
        findViewById(R.id.mood_normal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                normal.setChecked(!normal.isChecked());
                setCheckedItem(R.id.img_normal, normal, normal.isChecked());
            }
        });
        findViewById(R.id.mood_sad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sad.setChecked(!sad.isChecked());
                setCheckedItem(R.id.img_sad, sad, sad.isChecked());
            }
        });

        findViewById(R.id.mood_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All seven flags are overwritten from the current check states, so the reported
                // Mood reflects the views at the moment add is tapped.
                ChooseDialogMood.this.mood.angry = angry.isChecked();
                ChooseDialogMood.this.mood.bored = bored.isChecked();
                ChooseDialogMood.this.mood.depressed = depressed.isChecked();
                ChooseDialogMood.this.mood.emotional = emotional.isChecked();
                ChooseDialogMood.this.mood.happy = happy.isChecked();
                ChooseDialogMood.this.mood.normal = normal.isChecked();
                ChooseDialogMood.this.mood.sad = sad.isChecked();
                if (listener != null)
                    listener.onMoodSet(ChooseDialogMood.this, ChooseDialogMood.this.mood);
            }
        });
        findViewById(R.id.mood_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.mood_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh Mood replaces the field, and every view is unchecked and restyled, so
                // the reported value and the display are both all false before the listener is
                // told.
                ChooseDialogMood.this.mood = new Mood();
                angry.setChecked(false); setCheckedItem(R.id.img_angry, angry, angry.isChecked());
                bored.setChecked(false); setCheckedItem(R.id.img_bored, bored, bored.isChecked());
                depressed.setChecked(false); setCheckedItem(R.id.img_depressed, depressed, depressed.isChecked());
                emotional.setChecked(false); setCheckedItem(R.id.img_emotional, emotional, emotional.isChecked());
                normal.setChecked(false); setCheckedItem(R.id.img_normal, normal, normal.isChecked());
                happy.setChecked(false); setCheckedItem(R.id.img_happy, happy, happy.isChecked());
                sad.setChecked(false); setCheckedItem(R.id.img_sad, sad, sad.isChecked());
                listener.onMoodSet(ChooseDialogMood.this, ChooseDialogMood.this.mood);
            }
        });
    }

    /**
     * Looks up the seven views, pads each label with two trailing spaces, then checks and styles
     * those whose flag is true. Unset flags keep the layout's default state and are not styled
     * here. Called once, from the constructor; a second call would pad the labels again.
     */
    private void setMood(Mood mood){
        angry = (CheckedTextView) findViewById(R.id.mood_angry_v);angry.setText(angry.getText() + "  ");
        bored = (CheckedTextView) findViewById(R.id.mood_bored_v);bored.setText(bored.getText() + "  ");
        depressed = (CheckedTextView) findViewById(R.id.mood_depressed_v);depressed.setText(depressed.getText() + "  ");
        emotional = (CheckedTextView) findViewById(R.id.mood_emotional_v);emotional.setText(emotional.getText() + "  ");
        happy = (CheckedTextView) findViewById(R.id.mood_happy_v);happy.setText(happy.getText() + "  ");
        normal = (CheckedTextView) findViewById(R.id.mood_normal_v);normal.setText(normal.getText() + "  ");
        sad = (CheckedTextView) findViewById(R.id.mood_sad_v);sad.setText(sad.getText() + "  ");
        if (mood.angry) {angry.setChecked(true);setCheckedItem(R.id.img_angry, angry, angry.isChecked());};
        if (mood.bored) {bored.setChecked(true);setCheckedItem(R.id.img_bored, bored, bored.isChecked());};
        if (mood.depressed) {depressed.setChecked(true);setCheckedItem(R.id.img_depressed, depressed, depressed.isChecked());};
        if (mood.emotional) {emotional.setChecked(true);setCheckedItem(R.id.img_emotional, emotional, emotional.isChecked());};
        if (mood.happy) {happy.setChecked(true);setCheckedItem(R.id.img_happy, happy, happy.isChecked());}
        if (mood.normal) {normal.setChecked(true);setCheckedItem(R.id.img_normal, normal, normal.isChecked());};
        if (mood.sad) {sad.setChecked(true);setCheckedItem(R.id.img_sad, sad, sad.isChecked());};
    }

    /**
     * Matches one row's look to isSet: the image's selected state follows it, and the text takes
     * the theme's primaryColor when set or tut_text_color when not. Because resolveRefs is true,
     * typedValue.data holds the final color value. For example, setCheckedItem(R.id.img_happy,
     * happy, true) selects the happy image and tints its label with primaryColor.
     */
    private void setCheckedItem(int idImg, CheckedTextView tv, boolean isSet){
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.primaryColor, typedValue, true);
        ImageView img = (ImageView) findViewById(idImg);
        img.setSelected(isSet);
        tv.setTextColor(isSet?typedValue.data:mContext.getResources().getColor(R.color.tut_text_color));
    }
}
