/*
 * Runs a speech-driven browser home screen as a stack of menu levels on CommonListActivity, where
 * each LevelInfo pairs a click listener with an ItemListProvider that refills the shared mItemList
 * before notifyNewLevelEnter shows it. onCreate sets up configuration, speech, a background
 * service and an AppSession, then addSiteGroups posts the main menu level, whose rows lead to the
 * search-mode, bookmark, history, site-group and settings levels. Bookmark and history rows store
 * the chosen row in selectedItem and open a per-item command menu. Commands that need a
 * confirmation or new text start another activity with a request code, and onActivityResult
 * applies the change through BookmarkManager and steps back. Settings toggles write a
 * ConfigManager flag, save it and rebuild the settings list in place, while a static SoundPool is
 * shared through initSounds and playSound.
 */
package com.elvator.browser;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.browser.bean.BookmarkItem;
import com.elvator.browser.download.FileExplorer;
import com.elvator.browser.download.InputActivity;
import com.elvator.browser.downloadmanager.DownloadMainActivity;
import com.elvator.browser.kc.R;
import com.elvator.common.AppSession;
import com.elvator.common.CallHelper;
import com.elvator.common.CommandListItem;
import com.elvator.common.ConfigManager;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;
import com.elvator.support.tts.InVoiceEngineSettingsFragment;
import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BrowserActivity extends CommonListActivity {
    /**
     * Created in the constructor with this activity as context and closed in onDestroy; it
     * supplies the bookmark and history rows, their counts and every delete or rename.
     */
    private BookmarkManager dbHelper;
    /**
     * Null until the runnable posted by addSiteGroups runs, after which it rebuilds the main menu
     * whenever that level is shown.
     */
    private ListTouchFormActivity.ItemListProvider webMenuLoader = null;
    /**
     * Created and started in onCreate; its onConfirmed is called only when request 1000 returns
     * RESULT_OK.
     */
    private AppSession speechSession;

    /**
     * One title and address in a site group; siteListLoader turns it into a BookmarkItem whose id
     * is its position in the group.
     */
    class SiteItem {
      public String title;
      public String url;
    }
    /**
     * A named list of sites; each group becomes one main-menu row with strId 0 and its index in
     * siteGroups.
     */
    class SiteGroup {
      public String name;
      public ArrayList<SiteItem> items;
    }

    /**
     * Built on the thread that constructs the activity, so the runnables posted in addSiteGroups
     * and onCreate run on that thread once onCreate has returned.
     */
    private Handler handler = new Handler();
    /**
     * Only grows, through addSiteGroups; currentGroupIndex indexes into it.
     */
    private ArrayList<SiteGroup> siteGroups = new ArrayList<SiteGroup>();

    
    /**
     * Static, so one pool is shared by every instance and by other classes; playSound does nothing
     * until initSounds has created it.
     */
    private static SoundPool soundPool;
    /**
     * Stays -1 until initSounds loads the page-turn sound.
     */
    public static int pageTurnSoundId = -1;

    /**
     * Stays 0 until initSounds assigns the id of the load sound.
     */
    public static int loadSoundId;

    
    /**
     * Passed as both providers of the bookmark list level, so the list is read from the database
     * again each time that level is filled.
     */
    ListTouchFormActivity.ItemListProvider bookmarkLoader = new ListTouchFormActivity.ItemListProvider() {
        @Override
        public void doSomethingWithItemList() {
            loadBookmarks();
        }
    };
    
    ListTouchFormActivity.ItemListProvider historyLoader = new ListTouchFormActivity.ItemListProvider() {
        @Override
        public void doSomethingWithItemList() {
            loadHistory();
        }
    };
    
    /**
     * Handles the per-item command menu built from bookmarkMenuIds or historyMenuIds, so its rows
     * must be CommandListItems. Visit commands open the page at once; the others only choose an
     * intent, the activity and a request code, and the single startActivityForResult below sends
     * them: 10 rename, 1 delete bookmark, 2 delete one history entry, 3 delete all history, each
     * matched in onActivityResult.
     */
    AdapterView.OnItemClickListener itemMenuListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            Intent intent = null;
            Activity activity = null;
            int requestCode = 0;
            switch (((CommandListItem) mItemList.get(arg2)).cmdStrId) {
            case R.string.visitbookmark:
            case R.string.visithistory:
                intent = new Intent(getApplication(), WebReaderActivity.class);
                // selectedItem was set by bookmarkClickListener or historyClickListener just
                // before this command level was entered.
                intent.putExtra("WebAddress", selectedItem.url);
                startActivity(intent);
                return;
            case R.string.renamebookmark:
                intent = new Intent(getApplication(), InputActivity.class);
                intent.putExtra("oldCollection", selectedItem.title);
                activity = BrowserActivity.this;
                requestCode = 10;
                break;
            case R.string.deletebookmark:
                intent = new Intent(getApplication(), DialogActivity.class);
                intent.putExtra("PromptString", getString(R.string.are_you_sure_you_wa_3));
                activity = BrowserActivity.this;
                requestCode = 1;
                break;
            case R.string.deletehistory:
                intent = new Intent(getApplication(), DialogActivity.class);
                intent.putExtra("PromptString", getString(R.string.are_you_sure_you_wa_2));
                activity = BrowserActivity.this;
                requestCode = 2;
                break;
            case R.string.deleteallhistory:
                intent = new Intent(getApplication(), DialogActivity.class);
                intent.putExtra("PromptString", getString(R.string.are_you_sure_you_wa));
                activity = BrowserActivity.this;
                requestCode = 3;
                break;
            default:
                break;
            }
            // The default case leaves intent null, so nothing starts; every case that sets an
            // intent also sets activity, so it is never null here.
            if (intent != null) {
                activity.startActivityForResult(intent, requestCode);
            }
        }
    };

    /**
     * Shared by the row listeners, itemMenuListener and onActivityResult: it holds the row picked
     * last, and its url is the key passed to the delete and rename calls after the dialog returns.
     */
    BookmarkItem selectedItem = null;
    
    /**
     * These string ids are also the command ids that itemMenuListener switches on, so adding a
     * command means adding both the id here and a case there.
     */
    private int[] bookmarkMenuIds = {
            R.string.visitbookmark,
            R.string.renamebookmark,
            R.string.deletebookmark
    };
    
    private int[] historyMenuIds = {
            R.string.visithistory,
            R.string.deletehistory,
            R.string.deleteallhistory,
    };
    
    /**
     * Remembers the tapped bookmark and pushes its command menu; the menu ids are given instead of
     * providers, and the same string is used for both level texts.
     */
    AdapterView.OnItemClickListener bookmarkClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            selectedItem = (BookmarkItem) mItemList.get(arg2);
            LevelInfo entry = new LevelInfo(bookmarkMenuIds, itemMenuListener, null, null);
            entry.setStrings(getString(R.string.webbookmarklistmenu_w), getString(R.string.webbookmarklistmenu_w));
            notifyNewLevelEnter(BrowserActivity.this, entry);
        }
        
    };
    
    /**
     * Same as bookmarkClickListener but pushes the history command menu.
     */
    AdapterView.OnItemClickListener historyClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            selectedItem = (BookmarkItem) mItemList.get(arg2);
            LevelInfo entry = new LevelInfo(historyMenuIds, itemMenuListener, null, null);
            entry.setStrings(getString(R.string.webhistorylistmenu_w), getString(R.string.webhistorylistmenu_w));
            notifyNewLevelEnter(BrowserActivity.this, entry);
        }
        
    };
    
    /**
     * Site rows have no command menu, so the page opens directly from the list.
     */
    AdapterView.OnItemClickListener siteClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
          selectedItem = (BookmarkItem) mItemList.get(arg2);
          Intent intent = new Intent(getApplication(), WebReaderActivity.class);
          intent.putExtra("WebAddress", selectedItem.url);
          startActivity(intent);
        }
        
    };

    /**
     * A main-menu row: strId 0 marks a site group whose index is its position in siteGroups, while
     * fixed commands carry their string id and index 0.
     */
    private class MenuEntry extends ListItem {
        String title;
        int index;
        int strId;
        MenuEntry(int strId, String title, int index) {
            this.strId = strId;
            this.title = title;
            this.index = index;
        }
        @Override
        protected String getDescription() {
            // Main-menu rows have no description; only the title is shown and spoken.
            return "";
        }
        @Override
        protected String getItem() {
            return title;
        }
        @Override
        protected String getSpeakString() {
            return title;
        }
    }
    
    /**
     * Set by mainMenuListener before the site level is pushed, and read by siteListLoader each
     * time that level is filled.
     */
    int currentGroupIndex = 0;
    
    /**
     * Rebuilds the list from the selected group, giving each site its position as id; for example,
     * the third site in a group becomes BookmarkItem(2, title, url).
     */
    ListTouchFormActivity.ItemListProvider siteListLoader = new ListTouchFormActivity.ItemListProvider() {
      @Override
      public void doSomethingWithItemList() {
          mItemList.clear();
          SiteGroup sg = siteGroups.get(currentGroupIndex);
          for (int i = 0; i < sg.items.size(); i++) {
            SiteItem si = sg.items.get(i);
            mItemList.add(new BookmarkItem(i, si.title, si.url));
          }
      }
    };
    
    /**
     * Opens the address composer with searchmode 1 for typed addresses or 2 for search; a row with
     * another id starts the composer with no searchmode extra.
     */
    AdapterView.OnItemClickListener searchModeListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            CommandListItem item = (CommandListItem) mItemList.get(arg2);
            SpeechManager.getInstance().speak(getString(com.elvator.support.R.string.enter));
            Intent intent = new Intent(getApplication(), WebAddressCompose.class);
            // Both rows put in by searchModeLoader match a case, so the extra is always set for
            // its list.
            switch (item.cmdStrId) {
                case R.string.inputadress: {
                    intent.putExtra("searchmode", 1);
                    break;
                }
                case R.string.google: {
                    intent.putExtra("searchmode", 2);
                    break;
                }
            }
            startActivity(intent);
        }
    };

    ListTouchFormActivity.ItemListProvider searchModeLoader = new ListTouchFormActivity.ItemListProvider() {
        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();
            mItemList.add(new CommandListItem(R.string.inputadress, getString(R.string.inputadress)));
            mItemList.add(new CommandListItem(R.string.google, getString(R.string.google)));
        }
    };
    

    /**
     * Dispatches main-menu rows: strId 0 enters the chosen site group, the others enter their own
     * level, start the download manager, or return at once.
     */
    AdapterView.OnItemClickListener mainMenuListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            int strId = ((MenuEntry) mItemList.get(arg2)).strId;
            LevelInfo entry = null;
            if (strId == 0) {
                // The group index must be stored before the level is pushed, because
                // siteListLoader reads it when filling the new level.
                currentGroupIndex = ((MenuEntry) mItemList.get(arg2)).index;
                entry = new LevelInfo(null, siteClickListener, siteListLoader, siteListLoader);
                // The level text is the group name followed by the site-list suffix.
                String s = ((MenuEntry) mItemList.get(arg2)).title + getString(R.string.site_list_interface);
                entry.setStrings(s, s);
            } else {
                switch (strId) {
                    case R.string.inputwebaddress:
                        entry = new LevelInfo(null, searchModeListener, searchModeLoader, searchModeLoader);
                        entry.setStrings(getString(R.string.search_mode_selecti), getString(R.string.search_mode_selecti));
                        break;
                    case R.string.webhistory:
                        // An empty history is announced and no level is pushed, so an empty list
                        // is never entered; the bookmark case below does the same.
                        if (dbHelper.countHistory() <= 0) {
                            SpeechManager.getInstance().speak(getString(R.string.access_history_is_e));
                            return;
                        } else {
                            SpeechManager.getInstance().speak(getString(com.elvator.support.R.string.enter));
                            entry = new LevelInfo(null, historyClickListener, historyLoader, historyLoader);
                            entry.setStrings(getString(R.string.webhistorylist_w), getString(R.string.webhistorylist_w));
                        }
                        break;
                    case R.string.webbookmark:
                        if (dbHelper.countBookmarks() <= 0) {
                            SpeechManager.getInstance().speak(getString(R.string.collection_list_is));
                            return;
                        } else {
                            SpeechManager.getInstance().speak(getString(com.elvator.support.R.string.enter));
                            entry = new LevelInfo(null, bookmarkClickListener, bookmarkLoader, bookmarkLoader);
                            entry.setStrings(getString(R.string.webbookmarklist_w), getString(R.string.webbookmarklist_w));
                        }
                        break;
                    // The download manager runs as its own activity with these flags, and the
                    // method returns without pushing a level.
                    case R.string.downloadmanager: {
                        Intent intent = new Intent(BrowserActivity.this, DownloadMainActivity.class);
                        intent.putExtra("PackageName", getPackageName());
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        BrowserActivity.this.startActivity(intent);
                        return;
                    }
                    case R.string.browsersetting:
                        entry = new LevelInfo(null, settingsListener, settingsLoader, settingsLoader);
                        entry.setStrings(getString(R.string.browsersettings), getString(R.string.browsersettings));
                        break;
                    // Every path that reaches notifyNewLevelEnter has set entry, because unknown
                    // ids return here.
                    default:
                        return;
                }
            }
            notifyNewLevelEnter(BrowserActivity.this, entry);
        }
        
    };
    
    
    /**
     * Handles settings rows; toggles change a ConfigManager flag, save it at once and rebuild the
     * list so the open or closed status shown beside each row follows the new value.
     */
    private AdapterView.OnItemClickListener settingsListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            switch (((CommandListItem) mItemList.get(arg2)).cmdStrId) {
                case R.string.voicesettings: {
                    // Voice settings open in place as a fragment built from the stored TTS
                    // preference, instead of as a new level.
                    enter(new InVoiceEngineSettingsFragment(BrowserActivity.this, TtsSettings
                                      .getPreference(BrowserActivity.this)));
                    return;
                }
                case R.string.imgset: {
                    // The flag defaults to true when unset, so the first press on a fresh
                    // configuration turns image loading off.
                    if (ConfigManager.getInstance().getBoolean("BrowserLoadImage", true)) {
                        ConfigManager.getInstance().putBoolean("BrowserLoadImage", false);
                        SpeechManager.getInstance().speak(getString(R.string.has_close));
                    } else {
                        ConfigManager.getInstance().putBoolean("BrowserLoadImage", true);
                        SpeechManager.getInstance().speak(getString(R.string.has_open));
                    }
                    ConfigManager.getInstance().save();
                    // Rebuilding mItemList and then telling the adapter is what refreshes the
                    // status text; without notifyDataSetChanged the list would still show the old
                    // value.
                    settingsLoader.doSomethingWithItemList();
                    mListAdapter.notifyDataSetChanged();
                    return;
                }
                case R.string.googlejsset: {
                  // Opens the system accessibility settings screen.
                  Intent intent = new Intent();
                  intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                  startActivity(intent);
                  return;
                }
                case R.string.wideview: {
                    // Same toggle pattern as image loading; the wide view flag also defaults to
                    // true.
                    if (ConfigManager.getInstance().getBoolean("wideview", true)) {
                        ConfigManager.getInstance().putBoolean("wideview", false);
                        SpeechManager.getInstance().speak(getString(R.string.has_close));
                    } else {
                        ConfigManager.getInstance().putBoolean("wideview", true);
                        SpeechManager.getInstance().speak(getString(R.string.has_open));
                    }
                    ConfigManager.getInstance().save();
                    settingsLoader.doSomethingWithItemList();
                    mListAdapter.notifyDataSetChanged();
                    return;
                }
                case R.string.clearcache: {
                    // Passing the current time makes every file last modified before now count as
                    // old, so the whole cache is removed where it can be; the spoken text includes
                    // the number deleted, or uses a plain message when nothing was deleted.
                    int deleted = deleteOldFiles(getCacheDir(), System.currentTimeMillis());
                    if (deleted > 0) {
                        SpeechManager.getInstance().speak(getString(R.string.cache_file_s_cleared, deleted));
                    }  else {
                        SpeechManager.getInstance().speak(getString(R.string.cache_cleared));
                    }
                    return;
                }
                case R.string.defaultdownloadpath: {
                    // The chosen folder comes back as request 8, which onActivityResult stores
                    // under "filePath".
                    Intent intent = new Intent(getApplication(), FileExplorer.class);
                    startActivityForResult(intent, 8);
                    return;
                }
                default: {
                    return;
                }
            }
        }
        
    };

    /**
     * Builds five rows in a fixed order: voice engine with the engine name as status, wide view,
     * image loading, accessibility settings, and clear cache.
     */
    private ListTouchFormActivity.ItemListProvider settingsLoader = new ListTouchFormActivity.ItemListProvider() {

        @Override
        public void doSomethingWithItemList() {
            mItemList.clear();
            boolean b_img = ConfigManager.getInstance().getBoolean("BrowserLoadImage", true);
            String ok_close_img;
            if (b_img) {
                ok_close_img = getString(R.string.open_setting);
            } else {
                ok_close_img = getString(R.string.close_setting);
            }
            boolean b_wideview = ConfigManager.getInstance().getBoolean("wideview", true);
            String ok_close_wideview;
            if (b_wideview) {
              ok_close_wideview = getString(R.string.open_setting);
            } else {
              ok_close_wideview = getString(R.string.close_setting);
            }
            mItemList.add(new CommandListItem(R.string.voicesettings, getString(R.string.voicesettings), 
            		TtsSettings.getPreference(BrowserActivity.this).getInVoiceEngine().getName(BrowserActivity.this)));
            mItemList.add(new CommandListItem(R.string.wideview, getString(R.string.wideview), ok_close_wideview));
            CommandListItem mi = new CommandListItem(R.string.imgset, getString(R.string.imgset), ok_close_img);
            // The detailed help for the image row describes the effect of switching it, so it is
            // chosen from the current state.
            if (b_img) {
                mi.detailedIntro = getString(R.string.when_off_do_not_loadimage);
            } else {
                mi.detailedIntro = getString(R.string.when_enabled_image);
            }
            mItemList.add(mi);
            mItemList.add(new CommandListItem(R.string.googlejsset, getString(R.string.googlejsset)));
            mItemList.add(new CommandListItem(R.string.clearcache, getString(R.string.clearcache)));
        }
        
    };

    /**
     * dbHelper is created here, before onCreate, with the activity as its context.
     */
    public BrowserActivity() {
        // This listener is built but never used.
        new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                switch (((CommandListItem) mItemList.get(arg2)).cmdStrId) {
                    case R.string.setfirstaddr:
                    case R.string.sethomepage:
                    case R.string.setsecondaddr:
                    case R.string.setthirdaddr:
                        SpeechManager.getInstance().speak(getString(com.elvator.support.R.string.enter));
                        break;
                    default:
                        break;
                }
            }
        };
        dbHelper = new BookmarkManager(this);
    }
    
    // Deletes files older than the given time below the directory and returns how many were removed.
    private int deleteOldFiles(File f, long time){
        int rv = 0;
        if (null != f) {
            // A null argument or a plain file gives 0; only directories are walked.
            if (f.isDirectory()) {
                try {
                    // If listFiles returns null, the exception from reading its length is caught
                    // and printed, and the count collected so far is returned.
                    File[] sub = f.listFiles();
                    for (int i = 0; i < sub.length; ++i) {
                        // Subdirectories are emptied first because File.delete removes a directory
                        // only when it is empty; a folder holding two old files thus adds 2 and
                        // then 1 more for itself, giving 3.
                        if (sub[i].isDirectory()) rv += deleteOldFiles(sub[i], time);
                        // Both deleted files and deleted directories are counted, and a failed
                        // delete is skipped silently.
                        if (sub[i].lastModified() < time) if (sub[i].delete()) ++rv;
                    }
                } catch (Exception e) { e.printStackTrace();}
            }
        }
        return rv;
    }
    /**
     * Copies every cursor row into a BookmarkItem by column name; the count check makes sure
     * moveToFirst lands on a row before the do-while reads it, and the cursor is closed whether or
     * not it had rows.
     */
    private void loadBookmarks() {
        mItemList.clear();
        Cursor cs = dbHelper.queryBookmarks();
        if (cs != null && cs.getCount() > 0) {
            cs.moveToFirst();
            do {
                long id = cs.getLong(cs.getColumnIndex("url_id"));
                String title = cs.getString(cs.getColumnIndex("url_title"));
                String urlString = cs.getString(cs.getColumnIndex("url_urlStr"));
                mItemList.add(new BookmarkItem(id, title, urlString));
                cs.moveToNext();
            } while (!cs.isAfterLast());
        }
        if (cs != null) cs.close();
    }
    /**
     * Plays at full left and right volume, priority 1, no loop and normal rate; ids from
     * initSounds are the expected input.
     */
    public static void playSound(int id) {
        if (soundPool == null) return;
        soundPool.play(id, 1, 1, 1, 0, 1f);
    }
    /**
     * Appends the groups, then posts the main-menu level to the handler so it is pushed after the
     * caller returns. Row order is address input, bookmarks, one row per group, history, download
     * manager, settings; with two groups, rows 2 and 3 are the groups with index 0 and 1, and with
     * none the menu has five rows.
     */
    private void addSiteGroups(ArrayList<SiteGroup> groups) {
        siteGroups.addAll(groups);
        handler.post(new Runnable() {
          @Override
          public void run() {
            webMenuLoader = new ListTouchFormActivity.ItemListProvider() {

              @Override
              public void doSomethingWithItemList() {
                mItemList.clear();
                mItemList.add(new MenuEntry(R.string.inputwebaddress, getString(R.string.inputwebaddress), 0));
                mItemList.add(new MenuEntry(R.string.webbookmark, getString(R.string.webbookmark), 0));
                for (int i = 0; i < siteGroups.size(); i++) {
                  mItemList.add(new MenuEntry(0, siteGroups.get(i).name, i));
                }
                mItemList.add(new MenuEntry(R.string.webhistory, getString(R.string.webhistory), 0));
                mItemList.add(new MenuEntry(R.string.downloadmanager, getString(R.string.downloadmanager), 0));
                mItemList.add(new MenuEntry(R.string.browsersetting, getString(R.string.browsersetting), 0));
              }
              
            };
            // The same provider is passed twice, so the main menu is rebuilt from siteGroups
            // whenever the level is filled.
            LevelInfo entry = new LevelInfo(null, mainMenuListener, webMenuLoader, webMenuLoader);
            notifyNewLevelEnter(BrowserActivity.this, entry);
          }
        });
    }


    /**
     * Reads history rows with the same column names and cursor handling as loadBookmarks.
     */
    private void loadHistory() {
        mItemList.clear();
        Cursor cs = dbHelper.queryHistory();
        if (cs != null && cs.getCount() > 0) {
            cs.moveToFirst();
            do {
                long id = cs.getLong(cs.getColumnIndex("url_id"));
                String title = cs.getString(cs.getColumnIndex("url_title"));
                String urlString = cs.getString(cs.getColumnIndex("url_urlStr"));
                mItemList.add(new BookmarkItem(id, title, urlString));
                cs.moveToNext();
            } while (!cs.isAfterLast());
        }
        if (cs != null) cs.close();
    }
    
    /**
     * Asks the user through DialogActivity only on a WAP mobile connection; the prompt text
     * differs on KitKat, and an OK answer comes back as request 9.
     */
    private void promptApnIfWap(Context context){
        if (isWapNetwork(context)){
            Intent apnintent=new Intent(this.getApplication(),DialogActivity.class);
            apnintent.putExtra("PromptString",this.getString((Build.VERSION.SDK_INT==Build.VERSION_CODES.KITKAT)?R.string.it_is_detected_that: R.string.apn_detected_w));
            this.startActivityForResult(apnintent, 9);
        }
    }

    /**
     * Releases any earlier pool before creating a new one, so calling this again replaces the pool
     * and reassigns both sound ids.
     */
    public static void initSounds(Context context) {
        if (soundPool != null) {
            soundPool.release();
        }
        // At most two streams of the music stream type play at the same time.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
        pageTurnSoundId = soundPool.load(context, R.raw.se_page_turning, 1);
        loadSoundId = soundPool.load(context, R.raw.load, 1);
    }

    /**
     * Dispatches on the request code set when each activity was started, and always hands the
     * result to the superclass at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
      case 1: {
          if (resultCode == RESULT_OK) {
              if (selectedItem != null) {
                  // The bookmark is deleted by its url; a return value of zero or less is spoken
                  // as a failure and the level is left unchanged.
                  int ret = dbHelper.deleteBookmark(selectedItem.url);
                  if (ret <= 0) {
                      SpeechManager.getInstance().speak(getString(R.string.delete_failed));
                  } else {
                      SpeechManager.getInstance().speak(getString(R.string.deleted_successfull));
                      // Once the last bookmark is gone the back call gets 2, as in the history
                      // case below, instead of the no-argument form used when rows remain.
                      if(dbHelper.countBookmarks()<=0) {
                          notifyBackToPreviousLevel(this,2);
                      }else{
                          notifyBackToPreviousLevel(this);
                      }
                  }
              }
          }
      } break;
      case 2: {
          if (resultCode == RESULT_OK) {
              if (selectedItem != null) {
                  int ret = dbHelper.deleteHistoryItem(selectedItem.url);
                  if (ret <= 0) {
                      SpeechManager.getInstance().speak(getString(R.string.delete_failed));
                  } else {
                      if(dbHelper.countHistory()<=0){
                          // 历史列表为空时跳回到主界面
                          SpeechManager.getInstance().speak(getString(R.string.deleted_successfull));
                          notifyBackToPreviousLevel(this, 2);
                      }else{
                          SpeechManager.getInstance().speak(getString(R.string.deleted_successfull));
                          notifyBackToPreviousLevel(this);
                      }
                  }
              }
          }
      } break;
      // Clearing all history always speaks success and calls back with 2, since the history list
      // is now empty.
      case 3: {
          if (resultCode == RESULT_OK) {
              dbHelper.deleteHistory();
              SpeechManager.getInstance().speak(getString(R.string.deleted_successfull));
              notifyBackToPreviousLevel(this, 2);
          }
      } break;
      case 8: {
          if (resultCode == RESULT_OK) {
              // The chosen folder path comes back in the "changePath" extra and is saved at once.
              String path = data.getStringExtra("changePath");
              ConfigManager.getInstance().putString("filePath", path);
              ConfigManager.getInstance().save();
              settingsLoader.doSomethingWithItemList();
              mListAdapter.notifyDataSetChanged();
          }
      } break;
      case 10:{
          if (resultCode == RESULT_OK) {
                  // The new name comes from the "changeName" extra and is stored against the
                  // bookmark with the selected url.
                  dbHelper.updateBookmark(selectedItem.url,data.getStringExtra("changeName"));            
                  SpeechManager.getInstance().speak(getString(R.string.modified_successful));
                  notifyBackToPreviousLevel(this);
          }
      } break;
      case 9:{
          if (resultCode == RESULT_OK) {
              // Opens the system APN settings screen by explicit component; its result comes back
              // as request 0, which no case handles.
              Intent intent1=new Intent("/");
              intent1.setComponent(new ComponentName("com.android.settings","com.android.settings.ApnSettings"));
              intent1.setAction("android.intent.action.VIEW");
              this.startActivityForResult(intent1, 0);
          }
      } break;
      // No activity is started with request 1000 in this class; an OK result for it confirms
      // speechSession.
      case 1000:
          if (resultCode == RESULT_OK) {
            speechSession.onConfirmed();
          }
          break;
      }
      super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Returns true only when the active network is available, is mobile, and its extra info
     * contains "wap"; Wi-Fi, other types, no network and any exception, such as a null extra info
     * string, all give false.
     */
    public boolean isWapNetwork(Context context){
        try{  
            ConnectivityManager cm=(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info=cm.getActiveNetworkInfo();
            if (info!=null&&info.isAvailable()){
                int type=info.getType();
               if (type==ConnectivityManager.TYPE_WIFI) return false;
                if (type==ConnectivityManager.TYPE_MOBILE){
                    String extraInfo=info.getExtraInfo();
                    if (extraInfo.indexOf("wap")>=0) return true;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Above level 1, back is spoken and steps to the previous level; at level 1 the default
     * behaviour runs.
     */
    @Override
    public void onBackPressed() {
        if (mCurrentLevel > 1) {
            SpeechManager.getInstance().speak(getString(R.string.back));
            notifyBackToPreviousLevel(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        CallHelper.attach(this);
        CallHelper.prepare(this);
        // ConfigManager is initialised from a file in app storage before anything reads it, since
        // the loaders and toggles all call getInstance.
        ConfigManager.init(this.getFilesDir().getAbsolutePath()+"/config.data");
        // Speech must be initialised before binding, and the binding uses WebSessionState's shared
        // connection, which onDestroy unbinds.
        SpeechManager.getInstance().init(this);
        SpeechManager.getInstance().bind(this, WebSessionState.serviceConnection);
        WebSessionState.getInstance().setCopyLinkEnabled(true);
        Intent intent = new Intent(mContext, UnkillService.class);
        mContext.startService(intent);

        try {
            getResources().openRawResource(R.raw.links).close();
        } catch (IOException ignored) {
        }
        // An empty list still posts the main menu, which then shows only its five fixed rows.
        addSiteGroups(new ArrayList<SiteGroup>());

        mEnterString = getString(R.string.browser_w);
        mContextHelpString = getString(R.string.browser_w);
        
        speechSession = new AppSession(getString(com.elvator.support.R.string.app_name), "browser", this);
        speechSession.start();
        
        // The WAP check waits one second, so its dialog comes after the main menu level posted
        // above.
        handler.postDelayed(new Runnable () {
            @Override
            public void run() {
                promptApnIfWap(mContext);
            }
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        // The database helper is closed first; unbinding is wrapped because unbindService throws
        // when the connection is not bound, and that must not stop shutDown or super.onDestroy.
        dbHelper.close();
        try {
          unbindService(WebSessionState.serviceConnection);
        } catch (Exception e) {
        }
        UnkillService.getInstance().shutDown();
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are passed on to the session tracker so it can measure visible time.
        lib.stats.session.SessionTracker.onPause(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        lib.stats.session.SessionTracker.onResume(this);
    }
}
