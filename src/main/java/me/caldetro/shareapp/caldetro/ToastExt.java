package me.caldetro.shareapp.caldetro;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages to the user.
 */
public class ToastExt {
    private final Context context;

    public ToastExt(Context context) {
        this.context = context;
    }

    public void show(String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
