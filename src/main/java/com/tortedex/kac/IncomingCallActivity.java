package com.tortedex.kac;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.dispatch2.ActionRunnable;
import app.update.AvatarLoader;
import app.update.CallButtonListener;

import kotlin.Unit;

/**
 * The full-screen call screen: shows the caller's name and avatar over the lock screen with
 * Accept and Decline buttons. A tap is handled by ActionRunnable 3.
 */
public class IncomingCallActivity extends Activity {
    /** The screen currently shown, so ending the call elsewhere can close it. */
    public static volatile IncomingCallActivity instance;

    public String callId = "";
    public String caller = "";
    public String displayName;
    public String avatarUrl;
    public String payload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.showOverLockScreen(this);
        setContentView(R.layout.activity_incoming_call);
        instance = this;

        callId = orEmpty(getIntent().getStringExtra("extra_call_id"));
        caller = orEmpty(getIntent().getStringExtra("extra_caller"));
        displayName = getIntent().getStringExtra("extra_display_name");
        avatarUrl = getIntent().getStringExtra("extra_avatar_url");
        payload = getIntent().getStringExtra("extra_payload");

        // The name shown follows the notification: display name, else caller, else a fixed text.
        String name = displayName != null && !displayName.trim().isEmpty() ? displayName
                : !caller.trim().isEmpty() ? caller : getString(R.string.incoming_call);
        ((TextView) findViewById(R.id.caller_name)).setText(name);
        ImageView avatar = findViewById(R.id.caller_avatar);
        AvatarLoader.loadAvatar(avatarUrl, bitmap -> {
            if (!isDestroyed()) avatar.setImageBitmap((Bitmap) bitmap);
            return Unit.INSTANCE;
        });

        ImageButton accept = findViewById(R.id.accept_button);
        ImageButton decline = findViewById(R.id.decline_button);
        accept.setOnClickListener(new CallButtonListener(this, accept, decline, 0));
        decline.setOnClickListener(new CallButtonListener(this, accept, decline, 1));
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** Both buttons stop taking taps once either was tapped. */
    public static void disableButtons(ImageButton acceptButton, ImageButton declineButton) {
        acceptButton.setEnabled(false);
        declineButton.setEnabled(false);
    }

    public void handleTapAction(String action) {
        new Handler(Looper.getMainLooper()).post(new ActionRunnable(3, this, action));
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
