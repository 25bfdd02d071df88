/*
 * Shows the options of a web page drop-down as a spoken, touch-driven list and returns the user's
 * choice to the calling activity. The item loader parses the encoded option string from
 * WebSessionState into ComboItem entries and sets multiSelect. The click listener toggles entries
 * under single- or multi-select rules and speaks the new state. A right swipe encodes the
 * selection into the result Intent, while Back returns RESULT_CANCELED, and all three work on the
 * same mItemList.
 */
package com.elvator.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.browser.kc.R;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;
import com.elvator.common.gesture.GestureRecognizer;
import com.elvator.common.gesture.TouchGestureHandler;

public class BrowserWebPageComboSelect extends ListTouchFormActivity {
	/**
	 * Entry in the option list. index and value are accepted but not stored, so an item keeps only its
	 * selected flag and its label.
	 */
	class ComboItem extends ListItem {
		boolean selected;
		String label;
		
		ComboItem(int index, boolean selected, String value, String label) {
			this.selected = selected;
			this.label = label;
		}

		@Override
		protected String getDescription() {
			return selected?getString(com.elvator.support.R.string.selected):getString(com.elvator.support.R.string.not_selected);
		}

		@Override
		protected String getItem() {
			return label;
		}

		@Override
		protected String getSpeakString() {
			// Label and state text are joined with no separator, so any spacing has to come from
			// the string resources.
			return label+getDescription();
		}
	};

	/**
	 * Set by the loader from the first character of the encoded data; it decides both the click
	 * rules and the format of the returned selection.
	 */
	boolean multiSelect = false;
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			ComboItem ci = (ComboItem)mItemList.get(position);
			
			if(multiSelect)
				ci.selected = !ci.selected;
			else {
				// Single-select: choosing an unselected item clears the first other selected item
				// found, then selects this one; tapping the selected item clears it, so the list
				// can end with nothing selected.
				if(!ci.selected) {
					//unselect the other selected.
					for(int i=0; i<mItemList.size(); ++i) {
						ComboItem other = (ComboItem)mItemList.get(i); 
						if(other.selected) {
							other.selected = false;
							break;
						}
					}
					ci.selected = true;
				} else
					ci.selected = false;
			}
			mListAdapter.notifyDataSetChanged();
			SpeechManager.getInstance().speak(ci.getSpeakString());
		}
	};
	
	ListTouchFormActivity.ItemListProvider itemLoader = new ListTouchFormActivity.ItemListProvider() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			String comboData = WebSessionState.getInstance().getComboBoxValue();
			if(comboData!=null) {
				// Character 0 is the multi-select flag ('1' means on), and the first five
				// characters are skipped before splitting, so the data must be at least five
				// characters long.
				multiSelect = comboData.charAt(0)=='1';
				String[] parts = comboData.substring(5).split("_DM_");
				boolean itemSelected = false;
				String itemValue = null;
				// Parts alternate: an even part holds a '1' or '0' selected flag followed by the
				// value, and the next odd part is the label that completes the item; for example,
				// after the first five characters, "1a_DM_Apple_DM_0b_DM_Pear" yields Apple
				// (selected) and Pear (not selected).
				for(int i=0; i<parts.length; ++i) {
					if(i%2==1) {
						mItemList.add(new ComboItem(i/2, itemSelected, itemValue, parts[i]));
					} else {
						itemSelected = parts[i].charAt(0)=='1';
						itemValue = parts[i].substring(1);
					}
				}				
			}				
		}
	};
	
	@Override
	public void onBackPressed() {
		SpeechManager.getInstance().speakNow(getString(R.string.back));
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListTouchFormActivity.LevelInfo level = new ListTouchFormActivity.LevelInfo(null, itemClickListener, itemLoader, itemLoader);
		level.setStrings(this.getString(R.string.comboboxinput_w), this.getString(R.string.comboboxinput_w));
		this.notifyNewLevelEnter(this, level);
		// A right swipe confirms the current selection and returns it.
		mListView.setGestureActionListener(GestureRecognizer.SWIPE_RIGHT, new TouchGestureHandler.OnTouchActionListener() {			
			@Override
			public void onTouchActionPerformed(MotionEvent event, GestureRecognizer.Gesture gesture) {
				Intent intent = new Intent();
				StringBuilder selections = new StringBuilder();
				// Single-select returns the index of the first selected item, or an empty string
				// when none is selected; multi-select returns one '1' or '0' per item joined by
				// commas, such as "0,1,1" for three items where the last two are selected.
				if(!multiSelect) {
					for(int i=0; i<mItemList.size(); ++i) {
						ComboItem ci = (ComboItem)mItemList.get(i);
						if(ci.selected) {
							selections.append(i);
							break;
						}
					}
				} else {
					for(int i=0; i<mItemList.size(); ++i) {
						ComboItem ci = (ComboItem)mItemList.get(i);
						if(selections.length() > 0) {
							selections.append(",");
						}
						selections.append(ci.selected?"1":"0");
					}
				}
				intent.putExtra("WebPageComboSelection", selections.toString());
				BrowserWebPageComboSelect.this.setResult(Activity.RESULT_OK, intent);
				BrowserWebPageComboSelect.this.finish();
			}
		});
	}
}
