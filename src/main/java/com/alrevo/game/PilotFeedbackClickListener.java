package com.alrevo.game;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Dialog button handler that passes the captured name, context and flag to
 * PilotFeedback.openFeedbackForm, together with the dialog and the pressed button's index.
 */
public final class PilotFeedbackClickListener implements DialogInterface.OnClickListener {
    public final String name;
    public final Context context;
    public final boolean flag;

    public PilotFeedbackClickListener(Context context, String str, boolean z) {
        this.name = str;
        this.context = context;
        this.flag = z;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Context context = this.context;
        boolean z = this.flag;
        PilotFeedback.openFeedbackForm(this.name, context, z, dialogInterface, i);
    }
}
