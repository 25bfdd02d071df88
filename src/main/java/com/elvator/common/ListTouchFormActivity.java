/*
 * Keeps a stack of LevelInfo entries whose string ids, loaders and click listener rebuild the
 * shared mItemList and adapter each time a level is shown. mPosition is the focused row, with -1
 * meaning none. It is stored in the level being left, so going back restores the focus there.
 * Gestures and keys all lead to moveBy() or activateCurrent(), and both work on mPosition.
 */
package com.elvator.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvator.common.gesture.GestureRecognizer;
import com.elvator.common.gesture.TouchGestureHandler;
import com.elvator.support.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen of nested list levels. Entering a level fills mItemList through the level's loader and
 * says its text; going back refills the level it lands on through that level's on-back loader.
 * Swipes up and down or the D-pad move through the items and say each one; double tap, swipe
 * right, centre or Enter activate the current item as a touch on it does; swipe left and Back go
 * back.
 */
public class ListTouchFormActivity extends TouchFormActivity {

    public interface ItemListProvider {
        void doSomethingWithItemList();
    }

    public static class LevelInfo {
        protected int[] mStringIds;
        protected AdapterView.OnItemClickListener mClickListener;
        protected ItemListProvider mEnterLoader;
        protected ItemListProvider mBackLoader;
        protected String mEnterText;
        protected String mHelpText;
        /**
         * The focus saved when a deeper level is entered; -1 until then, so a level shown again at
         * -1 gets no selection.
         */
        int mPosition = -1;

        public LevelInfo(int[] stringIds, AdapterView.OnItemClickListener clickListener,
                ItemListProvider onEnter, ItemListProvider onBack) {
            mStringIds = stringIds;
            mClickListener = clickListener;
            mEnterLoader = onEnter;
            mBackLoader = onBack;
        }

        public void setStrings(String enterText, String helpText) {
            mEnterText = enterText;
            mHelpText = helpText;
        }
    }

    public List<ListItem> mItemList = new ArrayList<ListItem>();
    protected TouchListView mListView;
    protected int mCurrentLevel = 0;
    /**
     * Levels entered so far, with the top one last; mCurrentLevel is kept equal to its size.
     */
    private final ArrayList<LevelInfo> mLevels = new ArrayList<LevelInfo>();
    /**
     * Focused index in mItemList, or -1 for none; moveBy treats any out-of-range value as none.
     */
    private int mPosition = -1;

    public BaseAdapter mListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A view is inflated only when no recycled one is given; both cases are then
                // refilled from the item below.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.touch_list_item, parent, false);
            }
            ListItem item = mItemList.get(position);
            ((TextView) convertView.findViewById(R.id.touch_list_item_text)).setText(item.getItem());
            ((TextView) convertView.findViewById(R.id.touch_list_item_description)).setText(item.getDescription());
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.touch_list);
        mListView = (TouchListView) findViewById(R.id.touch_list);
        mListView.setAdapter(mListAdapter);
        // Without key focus on the list, D-pad keys reach this activity's onKeyDown instead of
        // moving the list's own selection.
        mListView.setFocusable(false);
        mListView.setGestureActionListener(GestureRecognizer.SWIPE_UP, new TouchGestureHandler.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureRecognizer.Gesture gesture) {
                // Swipe up moves to the previous item and swipe down to the next one.
                moveBy(-1);
            }
        });
        mListView.setGestureActionListener(GestureRecognizer.SWIPE_DOWN, new TouchGestureHandler.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureRecognizer.Gesture gesture) {
                moveBy(1);
            }
        });
        TouchGestureHandler.OnTouchActionListener activate = new TouchGestureHandler.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureRecognizer.Gesture gesture) {
                activateCurrent();
            }
        };
        mListView.setGestureActionListener(GestureRecognizer.DOUBLE_TAP, activate);
        mListView.setGestureActionListener(GestureRecognizer.SWIPE_RIGHT, activate);
    }

    public void notifyNewLevelEnter(Activity a, LevelInfo level) {
        if (!mLevels.isEmpty()) {
            // Saves the focus of the level being left before the new level is pushed.
            mLevels.get(mLevels.size() - 1).mPosition = mPosition;
        }
        mLevels.add(level);
        mCurrentLevel = mLevels.size();
        // A newly entered level always starts with no item focused.
        showLevel(level, level.mEnterLoader, -1);
    }

    public void notifyBackToPreviousLevel(Activity a) {
        notifyBackToPreviousLevel(a, 1);
    }

    public void notifyBackToPreviousLevel(Activity a, int levels) {
        // Pops at most the given count but never the bottom level; with 3 levels and levels = 5,
        // only 2 are removed.
        for (int i = 0; i < levels && mLevels.size() > 1; i++) {
            mLevels.remove(mLevels.size() - 1);
        }
        mCurrentLevel = mLevels.size();
        // Throws if no level was ever entered, since the list is then empty.
        LevelInfo level = mLevels.get(mLevels.size() - 1);
        showLevel(level, level.mBackLoader, level.mPosition);
    }

    private void showLevel(LevelInfo level, ItemListProvider loader, int position) {
        // With string ids, the list is rebuilt from them. Without, mItemList is left as it is for
        // the loader to change.
        if (level.mStringIds != null) {
            mItemList.clear();
            for (int id : level.mStringIds) {
                mItemList.add(new CommandListItem(id, getString(id)));
            }
        }
        if (loader != null) {
            // Runs after the fixed items are in, so the loader can add to them or replace them.
            loader.doSomethingWithItemList();
        }
        mListView.setOnItemClickListener(level.mClickListener);
        mListAdapter.notifyDataSetChanged();
        // Clamps the saved focus to the new list: a saved 5 with 3 items gives 2, and an empty
        // list gives -1.
        mPosition = Math.min(position, mItemList.size() - 1);
        if (mPosition >= 0) {
            mListView.setSelection(mPosition);
        }
        // A level's own text wins over the screen's mEnterString and is queued, not flushed.
        String text = level.mEnterText != null ? level.mEnterText : mEnterString;
        if (text != null) {
            SpeechManager.getInstance().speak(text);
        }
    }

    private void moveBy(int step) {
        int size = mItemList.size();
        if (size == 0) {
            return;
        }
        // Starts at the first or last item, then wraps around at either end.
        if (mPosition < 0 || mPosition >= size) {
            mPosition = step > 0 ? 0 : size - 1;
        } else {
            // Adding size before the modulo keeps the result non-negative: at index 0 with step -1
            // and 4 items, (0 - 1 + 4) % 4 = 3.
            mPosition = (mPosition + step + size) % size;
        }
        mListView.setSelection(mPosition);
        // speakNow cuts off the previous item, so quick swipes do not pile up speech.
        SpeechManager.getInstance().speakNow(mItemList.get(mPosition).getSpeakString());
    }

    private void activateCurrent() {
        if (mPosition >= 0 && mPosition < mItemList.size()) {
            // getChildAt takes an index among visible rows, so the first visible position is
            // subtracted; the result is null when the row is off screen.
            View view = mListView.getChildAt(mPosition - mListView.getFirstVisiblePosition());
            // The position also serves as the row id, matching getItemId.
            mListView.performItemClick(view, mPosition, mPosition);
        }
    }

    @Override
    public void speakHelp() {
        // Says the top level's help text if it has one, else falls back to the screen's help in
        // the base class.
        LevelInfo level = mLevels.isEmpty() ? null : mLevels.get(mLevels.size() - 1);
        if (level != null && level.mHelpText != null) {
            SpeechManager.getInstance().speakNow(level.mHelpText);
        } else {
            super.speakHelp();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == getUpKeyCode() || keyCode == getDownKeyCode()) {
            moveBy(keyCode == getUpKeyCode() ? -1 : 1);
            return true;
        }
        if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
            // Centre and Enter are consumed on key down and acted on in onKeyUp, so one press
            // activates the item once.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
            activateCurrent();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back pops a level while more than one is on the stack; at the bottom level it closes the
        // screen.
        if (mCurrentLevel > 1) {
            notifyBackToPreviousLevel(this);
        } else {
            super.onBackPressed();
        }
    }
}
