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
	 * Entry in the option list. idx and o are accepted but not stored, so an item keeps only its
	 * selected flag and its label.
	 */
	class ComboItem extends ListItem {
		boolean selected;
		String label;
		
		ComboItem(int idx, boolean s, String o, String l) {
			selected = s;
			label = l;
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
			return label+getDescription();
		}
	};

	boolean multiSelect = false;
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// position indexes mItemList directly, so the list order must match the order in which
			// items were parsed from the combo data.
			ComboItem ci = (ComboItem)mItemList.get(position);
			
			if(multiSelect)
				ci.selected = !ci.selected;
			else {
				// Single-select: picking an unselected item clears the first selected item found
				// and then selects this one. Picking a selected item clears it, so it is possible
				// to end with nothing selected.
				if(!ci.selected) {
					//unselect the other selected.
					for(int i=0; i<mItemList.size(); ++i) {
						ComboItem ci2 = (ComboItem)mItemList.get(i); 
						if(ci2.selected) {
							ci2.selected = false;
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
			String id = WebSessionState.getInstance().getCurrentTitle();
			if(id!=null) {
				// First character '1' means multi-select. The first five characters are skipped
				// and the rest is split on "_DM_" into pairs: each even entry is a flag character
				// followed by a value, and each odd entry is a label. For example, a remainder of
				// "1v1_DM_Red_DM_0v2_DM_Blue" gives Red selected and Blue not. A trailing flag
				// entry with no label adds no item.
				multiSelect = id.charAt(0)=='1';
				String[] s = id.substring(5).split("_DM_");
				boolean ibool = false;
				String ivalue = null;
				for(int i=0; i<s.length; ++i) {
					if(i%2==1) {
						ComboItem ci = new ComboItem(i/2, ibool, ivalue, s[i]);
						mItemList.add(ci);
					} else {
						ibool = s[i].charAt(0)=='1';
						ivalue = s[i].substring(1);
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
		ListTouchFormActivity.LevelInfo unit = new ListTouchFormActivity.LevelInfo(null, itemClickListener, itemLoader, itemLoader);
		unit.setStrings(this.getString(R.string.comboboxinput_w), this.getString(R.string.comboboxinput_w));
		this.notifyNewLevelEnter(this, unit);
		// Gesture 4 confirms the current selection and returns it.
		mListView.setGestureActionListener(4, new TouchGestureHandler.OnTouchActionListener() {			
			@Override
			public void onTouchActionPerformed(MotionEvent arg0, GestureRecognizer.Gesture arg1) {
				Intent intent = new Intent();
				StringBuilder selections = new StringBuilder();
				// Single-select returns the index of the first selected item, or an empty string
				// if none is selected. Multi-select returns one "1" or "0" per item,
				// comma-separated, for example "0,1,1".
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
