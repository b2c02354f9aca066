/*
 * Shows four mucus types with descriptions and reports the tapped type to a listener as a
 * Days.MucusType. Before wiring the handlers, the constructor builds three described labels from
 * string resources and renders them as HTML so each name appears in bold. The type handlers do not
 * dismiss the dialog; only cancel does, and it reports nothing.
 */
package com.ik.ovu.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.Window;

import com.ik.ovu.PeriodTracker;
import com.ik.ovu.R;
import com.ik.ovu.objects.Days;
import com.ik.ovu.views.ProTextView;

public class ChooseDialogMucus extends Dialog {

    public interface MucusDialogListener {
        void onMucusSet(Dialog dialog, Days.MucusType mucusType);
    }

    public ChooseDialogMucus(Context context, final MucusDialogListener listener) {
        super(context, R.style.Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_choose_mucus);
        // Each label is the name wrapped in a b tag, then a dash and the info text; Html.fromHtml
        // turns the tag into bold styling. Only the dry, watery and sticky labels are built this
        // way.
        String s = "<b>"+ PeriodTracker.getInstance().getResources().getString(R.string.mucus_dry)+"</b> - " +  PeriodTracker.getInstance().getResources().getString(R.string.mucus_dry_info);
        ((ProTextView)findViewById(R.id.mucus_dry_tv)).setText(Html.fromHtml(s));
        s = "<b>"+ PeriodTracker.getInstance().getResources().getString(R.string.mucus_watery)+"</b> - " +  PeriodTracker.getInstance().getResources().getString(R.string.mucus_watery_info);
        ((ProTextView)findViewById(R.id.mucus_watery_tv)).setText(Html.fromHtml(s));
        s = "<b>"+ PeriodTracker.getInstance().getResources().getString(R.string.mucus_sticky)+"</b> - " + PeriodTracker.getInstance().getResources().getString(R.string.mucus_sticky_info);
        ((ProTextView)findViewById(R.id.mucus_sticky_tv)).setText(Html.fromHtml(s));
        // Each option view maps to exactly one MucusType; none reports NONE rather than skipping
        // the listener, so choosing it still reaches the listener.
        findViewById(R.id.mucus_none).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMucusSet(ChooseDialogMucus.this, Days.MucusType.NONE);
            }
        });
        findViewById(R.id.mucus_dry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMucusSet(ChooseDialogMucus.this, Days.MucusType.DRY);
            }
        });
        findViewById(R.id.mucus_watery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMucusSet(ChooseDialogMucus.this, Days.MucusType.WATERY);
            }
        });
        findViewById(R.id.mucus_sticky).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMucusSet(ChooseDialogMucus.this, Days.MucusType.STICLY);
            }
        });
        // Cancel dismisses without calling the listener.
        findViewById(R.id.cancel_mucus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
