// Replacement for the host library's key tap detector (lib.service.keys): a key pressed and released
// within the long-press time is reported to the listener as a tap of that key.
package lib.service.keys;

import android.view.KeyEvent;
import android.view.ViewConfiguration;

public class KeyTapDetector {

    public interface OnKeyTapListener {
        boolean onKeyTap(int keyCode);
    }

    private OnKeyTapListener mListener;
    private int mDownKeyCode = -1;

    public void setListener(OnKeyTapListener listener) {
        mListener = listener;
    }

    public void onKeyDown(int keyCode, KeyEvent event) {
        mDownKeyCode = keyCode;
    }

    public void onKeyUp(int keyCode, KeyEvent event) {
        boolean tap = keyCode == mDownKeyCode
                && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout();
        mDownKeyCode = -1;
        if (tap) {
            mListener.onKeyTap(keyCode);
        }
    }
}
