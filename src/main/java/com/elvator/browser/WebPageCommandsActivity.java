/*
 * Shows a spoken list menu of web page commands. Each chosen command either acts here or hands a
 * numeric code back to the activity that started this one. The list is rebuilt from the current
 * WebView, the loading flag, the focused link and the block selection state, and the click handler
 * finds its command in that same list by position. Copy, share and read-clipboard commands keep
 * the menu open; all other commands finish it.
 */
package com.elvator.browser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.elvator.browser.kc.R;
import com.elvator.common.ClipboardHelper;
import com.elvator.common.CommandListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;

public class WebPageCommandsActivity extends ListTouchFormActivity {

    /**
     * Built with the activity before onCreate; the helper opens the database only on first use, so
     * nothing is read here yet.
     */
    private BookmarkManager bookmarks = new BookmarkManager(this);

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // May be null. The back and forward items are only listed when it is not null; refresh
            // and addBookmark check it themselves.
            WebView webView = SpeechManager.getInstance().getCurrentWebView();
            // The position indexes the list filled by itemListBuilder; cmdStrId, not the visible
            // text, picks the case below.
            CommandListItem item = (CommandListItem) mItemList.get(position);
            Intent data = new Intent();
            // RESULT_OK cases put a WebPageCommand code for the caller, for example 2 for
            // backfromwebview; RESULT_CANCELED cases have already acted here and carry no code.
            switch (item.cmdStrId) {
                case R.string.backfromwebview:
                    data.putExtra("WebPageCommand", 2);
                    setResult(RESULT_OK, data);
                    break;
                case R.string.browserhidequit:
                    // Brings the home screen forward without finishing other activities; no result
                    // is set, so finish() below returns the default canceled result.
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.addCategory(Intent.CATEGORY_HOME);
                    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(home);
                    break;
                case R.string.stopload:
                    data.putExtra("WebPageCommand", 8);
                    setResult(RESULT_OK, data);
                    break;
                case R.string.gobackwardpage:
                    webView.goBack();
                    setResult(RESULT_CANCELED, data);
                    break;
                case R.string.goforwardpage:
                    webView.goForward();
                    setResult(RESULT_CANCELED, data);
                    break;
                case R.string.refresh:
                    if (webView != null) {
                        webView.reload();
                    }
                    setResult(RESULT_CANCELED, data);
                    break;
                case R.string.readcontent:
                    data.putExtra("WebPageCommand", 1);
                    setResult(RESULT_OK, data);
                    break;
                case R.string.copytoclipboard:
                    ClipboardHelper.copyToClipboard(WebSessionState.getInstance().getLinkText(), WebPageCommandsActivity.this);
                    SpeechManager.getInstance().prompt(getString(R.string.copied));
                    // Returning skips finish(), so the menu stays open after the spoken
                    // confirmation; the other return cases work the same way.
                    return;
                case R.string.copypagelink:
                    ClipboardHelper.copyToClipboard(WebReaderActivity.currentUrl, WebPageCommandsActivity.this);
                    SpeechManager.getInstance().prompt(getString(R.string.copied_1));
                    return;
                case R.string.sharepagelink:
                    // Falls back to the stored page URL alone; with a WebView the text is its
                    // title and URL on two lines.
                    String link = WebReaderActivity.currentUrl;
                    if (webView != null) {
                        link = webView.getTitle() + "\n" + webView.getUrl();
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.i_found_an_interest));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
                    return;
                case R.string.copylink:
                    ClipboardHelper.copyToClipboard(WebReaderActivity.pendingLinkUrl, WebPageCommandsActivity.this);
                    SpeechManager.getInstance().prompt(getString(R.string.copied_1));
                    return;

                case R.string.setstartpoint:
                    // Starts a fresh block that already holds the current link text; the menu then
                    // closes with no result set.
                    WebSessionState.getInstance().setBlockSelecting(true);
                    SpeechManager.getInstance().prompt(getString(R.string.set));
                    break;

                case R.string.copyblocktoclipboard:
                    // Selecting is turned off first, but the gathered text is kept, so
                    // getBlockText still returns it.
                    WebSessionState.getInstance().setBlockSelecting(false);
                    ClipboardHelper.copyToClipboard(WebSessionState.getInstance().getBlockText(), WebPageCommandsActivity.this);
                    SpeechManager.getInstance().prompt(getString(R.string.copied));
                    return;

                case R.string.reportclipboardcontent:
                    String contentStr = ClipboardHelper.getClipboardText(WebPageCommandsActivity.this);
                    // Null and empty clipboard text both lead to the spoken notice instead.
                    if (contentStr != null && contentStr.length() > 0) {
                        SpeechManager.getInstance().speak(contentStr);
                    } else {
                        SpeechManager.getInstance().prompt(getString(R.string.clipboard_content_i));
                    }
                    return;

                case R.string.addbookmark:
                    // The result is canceled whether or not a bookmark was written; addBookmark
                    // gives its own spoken feedback.
                    addBookmark(webView);
                    setResult(RESULT_CANCELED, data);
                    break;

                case R.string.recognize_verification_code:
                    data.putExtra("WebPageCommand", 9);
                    setResult(RESULT_OK, data);
                    break;
            }
            finish();
        }
    };

    @SuppressLint("SdCardPath")
    ListTouchFormActivity.ItemListProvider itemListBuilder = new ListTouchFormActivity.ItemListProvider() {
        @Override
        public void doSomethingWithItemList() {
            // Cleared first so that repeated builds do not stack duplicate items.
            mItemList.clear();
            mItemList.add(new CommandListItem(R.string.readcontent, getString(R.string.readcontent)));
            mItemList.add(new CommandListItem(R.string.refresh, getString(R.string.refresh)));
            // Stop loading is offered only while WebReaderActivity reports a page load in
            // progress.
            if (WebReaderActivity.loadingPage) {
                mItemList.add(new CommandListItem(R.string.stopload, getString(R.string.stopload)));
            }
            WebView webView = SpeechManager.getInstance().getCurrentWebView();
            // Without a WebView neither history item is listed, which keeps the click handler's
            // goBack and goForward from running on null.
            if (webView != null) {
                if (webView.canGoForward()) {
                    mItemList.add(new CommandListItem(R.string.goforwardpage, getString(R.string.goforwardpage)));
                }
                if (webView.canGoBack()) {
                    mItemList.add(new CommandListItem(R.string.gobackwardpage, getString(R.string.gobackwardpage)));
                }
            }
            mItemList.add(new CommandListItem(R.string.copypagelink, getString(R.string.copypagelink)));
            mItemList.add(new CommandListItem(R.string.sharepagelink, getString(R.string.sharepagelink)));
            // These items need focused link text. Copying the link also needs a pending link URL,
            // and the verification-code item needs Android 5.0 or later.
            if (WebSessionState.getInstance().getLinkText() != null) {
                if (WebReaderActivity.pendingLinkUrl != null) {
                    mItemList.add(new CommandListItem(R.string.copylink, getString(R.string.copylink)));
                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    mItemList.add(new CommandListItem(R.string.recognize_verification_code, getString(R.string.recognize_verification_code)));
                }

                mItemList.add(new CommandListItem(R.string.copytoclipboard, getString(R.string.copytoclipboard)));
                mItemList.add(new CommandListItem(R.string.setstartpoint, getString(R.string.setstartpoint)));
                // Copy block appears only after a start point was set and before the block was
                // copied.
                if (WebSessionState.getInstance().isBlockSelecting()) {
                    mItemList.add(new CommandListItem(R.string.copyblocktoclipboard, getString(R.string.copyblocktoclipboard)));
                }
            }
            mItemList.add(new CommandListItem(R.string.reportclipboardcontent, getString(R.string.reportclipboardcontent)));

            mItemList.add(new CommandListItem(R.string.addbookmark, getString(R.string.addbookmark)));
            mItemList.add(new CommandListItem(R.string.backfromwebview, getString(R.string.backfromwebview)));

            // onCreate sets this from the intent before the level is entered; it starts as true.
            if (quietQuitEnabled) {
                mItemList.add(new CommandListItem(R.string.browserhidequit, getString(R.string.browserhidequit)));
            }
        }
    };

    private boolean quietQuitEnabled = true;

    @Override
    public void onBackPressed() {
        // At level 1, Back closes the menu with a canceled result; deeper levels step back one
        // level.
        if (mCurrentLevel == 1) {
            SpeechManager.getInstance().prompt(getString(R.string.back));
            setResult(RESULT_CANCELED, new Intent());
            finish();
        } else {
            notifyBackToPreviousLevel(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A caller hides the quiet-quit item by passing EnabledQuietQuit as false; a missing extra
        // keeps it.
        quietQuitEnabled = getIntent().getBooleanExtra("EnabledQuietQuit", true);
        LevelInfo level = new LevelInfo(null, itemClickListener, itemListBuilder, itemListBuilder);
        level.setStrings(getString(R.string.webpageoperatemenu_w), getString(R.string.webpageoperatemenu_w));
        notifyNewLevelEnter(this, level);
    }

    /**
     * Stores the current page as a bookmark, or refreshes the title and time of an existing one,
     * and speaks a different prompt for each case. Returns silently when there is no WebView or
     * the URL is null or empty. An empty title is replaced by the URL.
     */
    private void addBookmark(WebView webView) {
        if (webView == null) {
            return;
        }

        String url = webView.getUrl();
        String title = webView.getTitle();

        if (url == null || url.length() < 1) {
            return;
        }

        if (title == null || title.length() < 1) {
            title = url;
        }

        // updateBookmark matches on the URL alone, so history rows for this URL get the new title
        // and time too.
        if (bookmarks.isBookmarked(url)) {
            bookmarks.updateBookmark(url, title);
            SpeechManager.getInstance().prompt(getString(R.string.link_already_exists));
        } else {
            bookmarks.insertBookmark(url, title);
            SpeechManager.getInstance().prompt(getString(R.string.favorites_successfu));
        }
    }

    @Override
    protected void onDestroy() {
        bookmarks.close();
        super.onDestroy();
    }
}
