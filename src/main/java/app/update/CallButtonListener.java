/*
 * Handles a tap on the incoming-call accept or decline button. Action 0 sends the accept action
 * string to the activity and any other value sends decline. In both cases the two buttons are
 * disabled before the activity is told.
 */
package app.update;

import android.view.View;
import android.widget.ImageButton;

import com.tortedex.kac.IncomingCallActivity;

/**
 * Forwards the accept/decline button taps to the activity while disabling both
 * buttons to prevent double-taps.
 */
public final class CallButtonListener implements View.OnClickListener {
    public final int action;
    public final IncomingCallActivity activity;
    public final ImageButton acceptButton;
    public final ImageButton declineButton;

    public CallButtonListener(IncomingCallActivity activity, ImageButton acceptButton, ImageButton declineButton, int action) {
        this.action = action;
        this.activity = activity;
        this.acceptButton = acceptButton;
        this.declineButton = declineButton;
    }

    @Override
    public void onClick(View v) {
        // Any action other than 0, not only 1, is treated as decline.
        if(action==0){
            IncomingCallActivity.disableButtons(acceptButton, declineButton);
            activity.handleTapAction("com.tortedex.kac.ACTION_ACCEPT");
        }
        else{
            IncomingCallActivity.disableButtons(acceptButton, declineButton);
            activity.handleTapAction("com.tortedex.kac.ACTION_DECLINE");
        }
    }
}
