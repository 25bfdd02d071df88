/*
 * Runs a speech-driven page reader on a WebView. Gestures and keys map to NavAction values, which
 * call page JavaScript through evaluateJs; the page replies through the "cpjs" bridge into
 * sendToAndroid, which handles each reply itself or passes it to processPageCommand to be spoken.
 * handleIntent builds the WebView, attaches the client, chrome client and download listener, then
 * loads a URL or raw HTML. onPageLoadProgress re-injects the script until LOAD_SCRIPT_SUCCESS sets
 * scriptLoaded, and LOADFINISHED then ends the loading state and records the page on backStack.
 * Readout requests carry a five-digit code from nextSequenceCode, and item replies are spoken only
 * while that code is still the latest. NavAction reaches the activity through the static instance,
 * which handleIntent sets and onDestroy clears.
 */
package com.elvator.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lib.service.keys.KeyTapDetector;
import lib.service.speech.TtsCallback;
import lib.stats.session.SessionTracker;

import com.elvator.browser.download.DownloadManagerActivity;
import com.elvator.browser.kc.R;
import com.elvator.common.CallHelper;
import com.elvator.common.ConfigManager;
import com.elvator.common.DialogActivity;
import com.elvator.common.IMessageCallback;
import com.elvator.common.SoundEffects;
import com.elvator.common.SpeechManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.gesture.GestureRecognizer;
import com.elvator.common.gesture.TouchGestureHandler;
import com.elvator.common.gesture.TouchGestureHandler.OnTouchActionListener;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoicePreference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.utils.URLEncodedUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint({ "HandlerLeak","SdCardPath", "SimpleDateFormat", "NewApi" })
public class WebReaderActivity extends TouchFormActivity implements KeyTapDetector.OnKeyTapListener {
	// Static so NavAction.perform can read it. It is true from onPageStarted until the
	// LOADFINISHED message and is also cleared by onReceivedError; checkPageReady and AUTO_READ
	// test it.
	static boolean loadingPage = true;
	// Chosen in onDownloadStart and read again when request code 1 returns, to name the file
	// handed to the download manager.
	public static String downloadFileName;
	private String startUrl = null;
	// Copied from startUrl in handleIntent. If a load whose failing URL contains it errors,
	// onReceivedError retries it as a search and then nulls it, so the retry happens at most once
	// per intent.
	private String searchKeyword = "";
	// Last failing URL. onPageFinished sets pageErrored when the finished URL equals it, and BACK
	// then navigates back even while auto reading.
	private String errorUrl = "";
	private boolean pageErrored = false;
	private String pageUrl;
	// Set by onPageStarted and cleared only by an accepted LOADFINISHED; while it is true,
	// progress callbacks keep injecting script and checkPageReady refuses navigation.
	private boolean initialLoad = true;
	// Script text injected until scriptLoaded turns true; handleIntent fills it with either a
	// loader snippet or the contents of the bundled user script.
	private String injectedScript = "";
	// Cleared on every onPageStarted and set by LOAD_SCRIPT_SUCCESS; it switches
	// onPageLoadProgress from injecting the script to calling GET_ALLNODES, and LOADFINISHED is
	// ignored until it is true.
	private boolean scriptLoaded = false;
	private InVoicePreference voicePreference;

	// The activity that handled an intent most recently; NavAction, the tel: dialog and static
	// callers go through it, so it is null after onDestroy.
	private static WebReaderActivity instance = null;

	private MyWebView webView = null;

	// Set by onBackPressed so the next LOADFINISHED does not push the restored URL onto backStack
	// a second time; that LOADFINISHED clears it.
	private boolean goingBack = false;
	// Created by VIRTUAL_START, filled line by line by VIRTUAL messages and published as the
	// WebView's content description on VIRTUAL_END.
	private StringBuilder virtualText = null;

	private Handler handler  = new Handler();
	// Held while the call confirmation dialog is shown; request code 3 opens it with ACTION_VIEW
	// only when the dialog returns RESULT_OK.
	private String pendingTelUrl = null;

	// Held while the login activity is open; request code 10 either proceeds with the returned
	// name and password or cancels it.
	private HttpAuthHandler httpAuthHandler = null;

	private int searchMode = 0;

	public static String currentUrl;

	// Set from GETLINK_ messages; cleared on back navigation and before each focus move, so it
	// only holds the link of the current item.
	public static String pendingLinkUrl;

	// Raw HTML passed in the intent. When it is non-null the page comes from this string,
	// onPageFinished skips history, and the shortcut menu disables quiet quit.
	private String webContent = null;
	
	// While true, onDownloadStart refuses a new download and only speaks a notice.
	private boolean downloading = false; 
	
	// URL of the download awaiting confirmation; passed on when request code 1 returns RESULT_OK.
	private String downloadUrl = null;
	
	// True from SHORTCUT_MENU until any activity result arrives; star presses are not counted
	// while it is set.
	private boolean menuOpen = false;
	
	// Continuous reading mode. While it is true, ttsCallback requests the next item each time an
	// utterance ends with task id 0, and focus moves or BACK turn it off.
	private boolean autoReading = false; 
	
	// Receives one history entry per newly finished URL from onPageFinished and is closed in
	// onDestroy.
	private final BookmarkManager historyTracker = new BookmarkManager(this);
	
	// Created only when CallHelper.hasKeyTapSupport() is true. When it is null, keys 2 and 8 turn
	// pages directly in onKeyDown; otherwise their down and up events go to the detector and
	// onKeyTap decides.
	private KeyTapDetector keyTapDetector = null;
	
	// Set when the intent's "From" extra is "News"; makes LOADFINISHED start auto reading and
	// disables quiet quit in the menu.
	private boolean newsMode = false;
	
	// Latest load percentage. A LOAD_SCRIPT_SUCCESS naming another URL is accepted only once this
	// reaches 70.
	private int progress;
	
	// Reference height for MOVE gestures in screen pixels; 0 means no reference yet, and LIFTED
	// resets it to 0.
	private float lastTouchY = 0.0f;
	
	// URLs of pages whose load finished, oldest first. onBackPressed removes the top entry and
	// reloads the new top instead of relying on WebView history.
	private List<String> backStack = new ArrayList<String>();
	
	// Posted one second after LOADFINISHED. If CLICK saved an element index for this URL, focus
	// goes back to that element once and the entry is removed, so later loads of the URL start
	// from the top.
	private Runnable currentElemUpdater = new Runnable() {
		@Override
		public void run() {
			String url = webView.getUrl();
			String index = WebSessionState.getInstance().getSavedElemIndex(url);
			if (index != null) {
				WebSessionState.getInstance().removeElemIndex(url);
				evaluateJs("IDEAL_INTERFACE_SetCurrentElem(" + index + ")");
			}
		}
	};
	
	// Opens the text editor seeded with the edit field's current text; the edited value comes back
	// under request code 4.
	private Runnable openInputRunnable = new Runnable() {
		@Override
		public void run() {
			String text = WebSessionState.getInstance().getEditInputText();
			Intent intent = new Intent(WebReaderActivity.this, BrowserWebPageInput.class);
			intent.putExtra("WebPageInputInitialStr", text);
			WebReaderActivity.this.startActivityForResult(intent, 4);
		}
	};
	
	private final WebViewClient webViewClient = new WebViewClient() {
		// Lets history skip a repeated onPageFinished for the same URL; a different URL in between
		// allows the first one to be recorded again.
		private String lastFinishedUrl;

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public void onPageFinished(WebView view, String url) {
			// about:blank1 is ignored here and in onPageStarted, so loading it leaves the reader's
			// state untouched.
			if (url != null && !url.equals("about:blank1")) {
				if (WebReaderActivity.this.webView != null) {
					// Turns JavaScript back on in case onPageStarted switched it off for an
					// unparsable URL.
					WebReaderActivity.this.webView.getSettings().setJavaScriptEnabled(true);
				}
				WebReaderActivity.this.pageErrored = false;
				if (WebReaderActivity.this.errorUrl != null && WebReaderActivity.this.errorUrl.equals(url)) {
					WebReaderActivity.this.pageErrored = true;
				}
				// Passing 100 here runs the finish-time script even if onProgressChanged never
				// reported 100 for this page.
				onPageLoadProgress(view, url, 100);
				if (!url.equals(lastFinishedUrl)) {
					lastFinishedUrl = url;
					// Falls back to the URL, so history entries never carry an empty title.
					String title = view.getTitle();
					if (TextUtils.isEmpty(title)) {
						title = url;
					}
					if (WebReaderActivity.this.webContent == null) // 非源码模式
						WebReaderActivity.this.historyTracker.insertHistory(url, title);
				}
			}
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
			// These three resets happen before the about:blank1 check, so even that page clears
			// scriptLoaded and progress.
			pageUrl = url;
			scriptLoaded = false;
			progress = 0;
			if (url.equals("about:blank1"))
				return;
			// Clearing it lets the first readout on the new page be spoken even when it repeats
			// the last text of the previous page.
			lastSpokenText = null;
			loadingPage = true;
			initialLoad = true;
			if (webView != null) {
				// Drops the description that VIRTUAL messages built for the previous page.
				webView.setContentDescription(null);
			}
			SpeechManager.getInstance().speak(getString(R.string.loading_please_wai_1));
			currentUrl = url;
			boolean urlInvalid = false;
			// The parse only detects URLs that URI or the query parser reject. On API 16 such a
			// page starts with JavaScript off, and onPageFinished turns it back on.
			try {
				URLEncodedUtils.parse(new URI(url), (String) null);
			} catch (Exception ex) {
				urlInvalid = true;
			}
			if (urlInvalid && WebReaderActivity.this.webView != null
					&& Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
				webView.getSettings().setJavaScriptEnabled(false);
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Clearing loadingPage lets navigation commands run on the error page instead of
			// repeating the loading notice.
			loadingPage = false;
			errorUrl = failingUrl;
			// Only http or https failures whose URL does not contain "192.168" lead to the spoken
			// network hint or the search retry.
			if (failingUrl != null
					&& failingUrl.indexOf("192.168") < 0
					&& (failingUrl.startsWith("http://") || failingUrl.startsWith("https://"))) {
				if (!CallHelper.isNetworkAvailable(WebReaderActivity.this)) {
					SpeechManager.getInstance().speakNow(getString(R.string.network_settings_ar));
				} else {
					if (searchKeyword != null && failingUrl.contains(searchKeyword)) {
						searchBaidu(searchKeyword.replace("http://", ""));
						searchKeyword = null;
					}
				}
			}
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// The WebView waits on this handler until request code 10 returns.
			httpAuthHandler = handler;
			Intent intent = new Intent(WebReaderActivity.this, WebLoginActivity.class);
			startActivityForResult(intent, 10);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Every certificate error cancels the load, so such pages do not open.
			handler.cancel();
		}

		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Any request whose URL ends in ideal-all.js, whatever its host, is served from the
			// copy extractWebJs unpacked; this is how the loader snippet built in handleIntent
			// gets the bundled script.
			if (url.endsWith("ideal-all.js")) {
	            String path = getFilesDir().getPath() + "/webjs/ideal-all.js";
	            File file = new File(path);
	            FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
	            return new WebResourceResponse("application/x-javascript", "UTF-8", fis);
	         }
			// Anything other than http, https or about:blank is offered to other apps through
			// ACTION_VIEW. Returning null leaves the WebView's own handling in place, and super is
			// used when no app accepts the intent.
			if (url.startsWith("http") || url.startsWith("https") || "about:blank".equals(url)) {
				return super.shouldInterceptRequest(view, url);
			} else {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					WebReaderActivity.this.startActivity(intent);
					return null;
				} catch (Exception ex) {
					return super.shouldInterceptRequest(view, url);
				}
			}
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			// Returning true keeps every key from the WebView, so all keys reach this activity's
			// onKeyDown and onKeyUp.
			return true;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Calls need spoken confirmation: the URL waits in pendingTelUrl and request code 3
			// dials only on RESULT_OK.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(WebReaderActivity.getInstance(), DialogActivity.class);
				intent.putExtra("PromptString", getString(R.string.are_you_sure_you_wa_13));
				pendingTelUrl = url;
				startActivityForResult(intent, 3);
				return true;
			}
			// Returning true for these two schemes means the WebView neither loads them nor hands
			// them to another app.
			if (url.startsWith("intent:") || url.startsWith("qqnews:")) {
				return true;
			}
			return false;
		}
	};
	
	private WebChromeClient webChromeClient = new WebChromeClient() {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// When the page's console announces that script starting, its API stop call runs
			// inside a try block that only logs failures; returning true keeps every console
			// message out of the default log.
			if ("Starting ChromeVox.".equals(consoleMessage.message())) {
				evaluateJs("console.log('begin to stop');try{cvox.Api.stop ();}catch(e){console.log('got exception:' + e);}");
			}
			
			return true;
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// The URL comes from view.getUrl(), so progress ticks use the WebView's current URL.
			WebReaderActivity.this.onPageLoadProgress(view, view.getUrl(), newProgress);
		}
		
		@Override
		public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
			// Alerts, before-unload prompts and confirms all use request code 8 and one
			// pendingJsResult field; the page stays blocked until onActivityResult confirms or
			// cancels it.
			Intent intent = new Intent(WebReaderActivity.this.getApplication(),
					DialogActivity.class);
			intent.putExtra("PromptString", getString(R.string.dialog) + message);
			startActivityForResult(intent, 8);
			pendingJsResult = result;
			return true;
		}

		@Override
		public boolean onJsBeforeUnload(WebView webView, String url, String message, JsResult result) {
			Intent intent = new Intent(WebReaderActivity.this.getApplication(),
					DialogActivity.class);
			intent.putExtra("PromptString", getString(R.string.dialog) + message);
			startActivityForResult(intent, 8);
			pendingJsResult = result;
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
			Intent intent = new Intent(WebReaderActivity.this.getApplication(),
					DialogActivity.class);
			intent.putExtra("PromptString", getString(R.string.dialog) + message);
			startActivityForResult(intent, 8);
			pendingJsResult = result;
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
			// Prompts go to the input activity with the message and default text; request code 9
			// confirms with the entered text or cancels.
			Intent intent = new Intent(WebReaderActivity.this.getApplication(),
					BrowserWebPageInput.class);
			intent.putExtra("jsprompt", message);
			intent.putExtra("defaultprompt", defaultValue);
			startActivityForResult(intent, 9);
			pendingPromptResult = result;
			return true;
		}
	};

	@SuppressLint("Recycle")
	private void simulateTap(int x, int y, int width, int height) {
		int x2 = -1, y2 = -1;
		if (width > 0) {
			x2 = SpeechManager.getInstance().getScreenWidth() * x / width;
			y2 = SpeechManager.getInstance().getScreenWidth() * y / width;
		}
		if (x2 < 0 || y2 < 0 || x2 > SpeechManager.getInstance().getScreenWidth() || y2 > SpeechManager.getInstance().getScreenHeight()) {
			x2 = SpeechManager.getInstance().getScreenHeight() * x / height;
			y2 = SpeechManager.getInstance().getScreenHeight() * y / height;
		}
		if (x2 >= 0 && y2 >= 0 && x2 < SpeechManager.getInstance().getScreenWidth() && y2 < SpeechManager.getInstance().getScreenHeight()) {
			long time = SystemClock.uptimeMillis();
			// Down and up share one timestamp, giving a zero-length tap; both events come from the
			// MotionEvent pool, so they are recycled after dispatch.
			MotionEvent evDown = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x2, y2, 0);
			MotionEvent evUp = MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x2, y2, 0);
			WebReaderActivity.this.webView.dispatchTouchEvent(evDown);
			WebReaderActivity.this.webView.dispatchTouchEvent(evUp);
			evDown.recycle();
			evUp.recycle();
		}
	}

	// Built once from a raw XML resource chosen by the first locale's language: Korean and English
	// have their own files, any other language uses the default one.
	private HashMap<String, String> ttsTexts = null;
	// Last text spoken by a speak-type message; an identical next message is dropped so repeated
	// page events do not say the same thing twice.
	private String lastSpokenText;
	// Parses a raw bridge message at fixed offsets: the character at index 35 is the type, index
	// 51 starts a five-digit sequence number and index 56 starts the payload. Example: if
	// characters 51 to 55 are "00042", sequence becomes 42 and ext keeps the rest.
	private void processPageCommand(Context context, String command) {
		if (ttsTexts == null) {
			ttsTexts = new HashMap<String, String>();
			Resources res = context.getResources();
			String language = getResources().getConfiguration().getLocales().get(0).getLanguage();
			int resId = R.raw.ttstext;
			if (TextUtils.equals(language, "ko")) {
				resId = R.raw.ttstext_ko;
			} else if (TextUtils.equals(language, "en")) {
				resId = R.raw.ttstext_en;
			}
			InputStream inputStream = res.openRawResource(resId);
			loadTtsTexts(inputStream, ttsTexts);
		}

		String ext = command.substring(51);
		
		String key = null; // non-null means query TTS text from the mapping
		int sequence = -1;
		// With fewer than five characters, ext becomes null and sequence stays -1, which never
		// matches sequenceCounter because the counter stays in 0..99999.
		if (ext.length() >= 5) {
			sequence = Integer.parseInt(ext.substring(0, 5));
			ext = ext.substring(5);
		} else {
			ext = null;
		}

		int type = parseMessageType(command);
		// Speak-type messages skip the sequence check. In auto reading they go through ttsCallback
		// so the end of the utterance requests the next item; otherwise they are spoken plainly.
		if (type == typeSpeak) {
			if (command.length() > 56) {
				String text = command.substring(56);
				if (text.equals(lastSpokenText)) {
					return;
				}
				lastSpokenText = text;
				if (autoReading) {
					speakText(text, 3, ttsCallback);
				} else {
					speak(text, 0);
				}
			}
		} else if (type == typeCommand) {
			// "NTS:" records the last element index, and an empty value after the prefix clears
			// it.
			if (ext.startsWith("NTS:")) {
				if (ext.length() > 4) {
					WebSessionState.getInstance().setLastElemIndex(ext.substring(4));
				} else {
					WebSessionState.getInstance().setLastElemIndex(null);
				}
			} else if (ext.startsWith("POS")) {
				ext = ext.substring(3);
				int firstComma = ext.indexOf('_');
				int secondComma = -1;
				int thirdComma = -1;
				if (firstComma >= 0) {
					secondComma = ext.indexOf('_', firstComma + 1);
					if (secondComma >= 0) {
						thirdComma = ext.indexOf('_', secondComma + 1);
					}
				}
				// Each separator must be found after index 0, so missing fields skip the tap.
				if (firstComma > 0 && secondComma > 0 && thirdComma > 0) {
					try {
						final int left = (int)Float.parseFloat(ext.substring(0, firstComma));
						final int top = (int)Float.parseFloat(ext.substring(firstComma + 1, secondComma));
						final int w = Integer.parseInt(ext.substring(secondComma + 1, thirdComma));
						final int h = Integer.parseInt(ext.substring(thirdComma + 1));
						runOnUiThread(new Runnable() { 
							public void run() { 
								simulateTap(left, top, w, h);
							} 
						});
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			} else {
				// Any other command resets the current element state, then records an edit field's
				// text or a combo box's value; CLICK checks these two values to pick its action.
				WebSessionState.getInstance().clearCurrent();
				if (ext.startsWith("EditTextInput:")) {
					String text = ext.substring("EditTextInput:".length());
					WebSessionState.getInstance().setEditInputText(text);
				} else if (ext.startsWith("ComboBoxValue:")) {
					String value = ext.substring("ComboBoxValue:".length());
					WebSessionState.getInstance().setComboBoxValue(value);
				}
			}
		} else {
			// An item may start with META, a key and "_": the key's phrase from ttsTexts is
			// appended after the item's text. Example: "METAPageEnd_" gives an empty text, speaks
			// only the PageEnd phrase and ends auto reading.
			if (ext.startsWith("META")) {
				int pos = ext.indexOf("_", 4);
				if (pos != -1) {
					key = ext.substring(4, pos);
					ext = ext.substring(pos + 1);
				}
			}
			String meta = "";
			if (key != null) {
				if (ttsTexts.containsKey(key)) {
					meta = ttsTexts.get(key);
				}
				if (key.equals("PageEnd")) { // 页的末尾自动终止朗读
					autoReading = false;
				}
			}
			// Stored even when empty, so REPORT_CURRENT can repeat it and falls back to its own
			// notice when it is empty.
			WebSessionState.getInstance().setLinkText(ext);
			
			if (ext.length() > 0) {
				if (WebSessionState.getInstance().isBlockSelecting()) {
					WebSessionState.getInstance().appendBlockText(ext);
				}
			}
			StringBuilder strb = new StringBuilder();
			if (ext != null && ext.length() > 0) {
				strb.append(ext);
			}
			if (meta != null && meta.length() > 0) {
				strb.append(meta);
			}
			String readText = strb.toString();
			// Only the reply to the latest request is spoken; replies to requests made before a
			// newer one stay silent.
			if (WebReaderActivity.isCurrentSequence(sequence)) {
				if (readText != null && readText.length() > 0) {
					if (autoReading) {
						speakText(readText, 3, ttsCallback);
					} else {
						speak(readText, 0);
					}
				}
			}
		}
	}
	
	// Focused element's bounds in screen pixels; shown by the overlay and sent for
	// verification-code recognition by menu command 9.
	private Rect focusRect = new Rect();
	// Pushes focusRect to the overlay; callers set MyGestureOverlayView.hidden first and post this
	// with a 10 ms delay.
	private Runnable rectRunnable = new Runnable() {
		@Override
		public void run() {
			gestureView.setHighlightRect(focusRect);
		}
	};
	
	private MyGestureOverlayView gestureView;

	private final DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			if (downloading) {
				SpeechManager.getInstance().speakNow(getString(R.string.downloading_files));
				return;
			}
			downloadFileName = null;
			if (contentDisposition != null) {
				// A "name=" value is read as pairs of hex digits up to the first dot, one byte per
				// pair, decoded as GB2312, with the rest from the dot on appended. Otherwise a
				// "filename=" value is taken up to the next semicolon, quotes removed. Example: ";
				// name=" with four hex digits then ".txt" yields two bytes plus ".txt".
				int index = contentDisposition.indexOf("; name=");
				int filenameIndex = -1;
				if (index >= 0) {
					index += 7;
				} else {
					index = contentDisposition.indexOf(";name=");
					if (index >= 0) {
						index += 6;
					} else {
						filenameIndex = contentDisposition.indexOf("; filename=");
						if (filenameIndex >= 0) {
							filenameIndex += 11;
						}
					}
				}
				if (index > 0) {
					// The buffer holds at most 128 decoded bytes, that is 256 hex digits.
					byte[] bytes = new byte[128];
					int j = 0;
					String numberHex;
					while (index < contentDisposition.length() && contentDisposition.charAt(index) != '.') {
						numberHex = contentDisposition.substring(index, index + 2);
						int numberInt = Integer.parseInt(numberHex, 16);
						bytes[j++] = (byte)numberInt;
						index += 2;
					}
					try {
						downloadFileName = new String(bytes, 0, j, "GB2312") + contentDisposition.substring(index);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else if (filenameIndex > 0) {
					int filenameEnd = contentDisposition.indexOf(";", filenameIndex);
					// With no later semicolon indexOf returns -1, so the name runs to the end of
					// the header.
					if (filenameEnd < filenameIndex) {
						filenameEnd = contentDisposition.length();
					}
					try {
						downloadFileName = contentDisposition.substring(filenameIndex, filenameEnd).replace("\"", "");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Used when the header is missing or neither form matched.
			if (downloadFileName == null) {
				downloadFileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
			}
			downloadUrl = url;
			// 1. 无存储卡
			if (!CallHelper.hasSdCard(WebReaderActivity.this)) {
				SpeechManager.getInstance().speakNow(getString(R.string.no_sd_memory_card_d));
				return;
			}
			// 2. 确认下载
			{
				Intent intent = new Intent(WebReaderActivity.this.getApplication(),
						DialogActivity.class);
				// A known length adds a formatted size to the prompt; otherwise only the name is
				// shown. The answer arrives under request code 1.
				if (contentLength > 0) {
					String contentSize = CallHelper.formatFileSize(WebReaderActivity.this, contentLength);
					intent.putExtra("PromptString", getString(R.string.download_size_w, downloadFileName, contentSize));
				} else {
					intent.putExtra("PromptString", getString(R.string.download_w, downloadFileName));
				}
				startActivityForResult(intent, 1);
			}
		}
	};

	// Advances the shared counter modulo 100000 and returns it as five digits in single quotes,
	// ready to be pasted as a JavaScript string argument. Example: counter 41 gives '00042'; after
	// 99999 it wraps to '00000'.
	private String nextSequenceCode() {
		WebReaderActivity.sequenceCounter = (WebReaderActivity.sequenceCounter + 1) % 100000;
		String seq = String.format(Locale.ENGLISH, "000000%d", WebReaderActivity.sequenceCounter);
		return "'" + seq.substring(seq.length() - 5) + "'";
	}

	private static void speak(String content, int msgtype) {
		speakText(content, msgtype, null);
	}
	
	// Speech goes to the engine selected in TtsSettings. The Off engine gets the callback
	// directly; the other engines get a wrapper that forwards results and only logs a
	// RemoteException. Any other engine value speaks nothing.
	private static void speakText(String text, int msgtype, final TtsCallback callback) {
		IMessageCallback messageCallback = new IMessageCallback() {
			@Override
			public void onResult(int execId, int taskId) {
				if (callback != null) {
					try {
						callback.onResult(execId, taskId);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		};
		switch (TtsSettings.engine) {
		case Off:
			SpeechManager.getInstance().speakWithCallback(0, text, msgtype, callback);
			break;
		case IflytekVoice:
			SpeechManager.getInstance().speakWithIflytek(TtsSettings.iflytekPrefix, text, msgtype, messageCallback);
			break;
		case FollowDMVoice:
			SpeechManager.getInstance().speakWithDmVoice(null, null, text, msgtype, messageCallback);
			break;
		case ThirdVoice:
			String thirdTtsContent = TtsSettings.getPreference(null).getThirdTtsPrefix() + text;
			SpeechManager.getInstance().speakWithThirdTts(TtsSettings.thirdTtsName, thirdTtsContent, msgtype, messageCallback);
			break;
		default:
			break;
		}
	}

	// Loads a search results page for the URL-encoded text.
	private void searchBaidu(String text) {
		webView.loadUrl("http://m.baidu.com/s?word=" + Uri.encode(text));
	}

	// Returns the digit at index 35, or -1 when the message is shorter than 36 characters.
	private int parseMessageType(String content) {
		String typeChar = null;
		try {
			typeChar = content.substring(35, 36);
		} catch (Exception ignored) {
		}
		if (typeChar == null) {
			return -1;
		}
		return Integer.valueOf(typeChar);
	}

	public static boolean isCurrentSequence(int sequence) {
		return WebReaderActivity.sequenceCounter == sequence;
	}

	// Both the static load flag and initialLoad must be clear; otherwise a loading notice is
	// spoken and the caller does nothing.
	private boolean checkPageReady() {
		if (WebReaderActivity.loadingPage || initialLoad) {
			SpeechManager.getInstance().speak(getString(R.string.loading_please_wai));
			return false;
		}
		return true;
	}
	
	// Every action works through the static instance, so it acts on whichever activity handled an
	// intent last.
	private enum NavAction {
		FOCUS_UP, FOCUS_DOWN, PAGE_UP, PAGE_DOWN, SHORTCUT_MENU, REFRESH_NODES, 
		AUTO_READ, REPORT_CURRENT, CLICK, BACK, VIRTUAL;
		void perform() {
			Context context = CallHelper.context;
			switch (this) {
			case FOCUS_UP:
			case FOCUS_DOWN:
				if (instance.checkPageReady()) {
					instance.moveReading(this == FOCUS_DOWN);
				}
				break;
			case BACK:
				// BACK navigates unless auto reading is active on a normal page; in that case it
				// only stops reading and says so.
				if (instance.pageErrored || !instance.autoReading) {
					instance.onBackPressed();
				} else {
					instance.autoReading = false;
					SpeechManager.getInstance().stopSpeaking(1, 1);
					SpeechManager.getInstance().speakNow(context.getString(R.string.stop_reading));
				}
				break;
			case PAGE_UP:
			case PAGE_DOWN:
				if (instance.checkPageReady()) {
					// The page script announces the result through NextPage_, PrevPage_,
					// PageisEnd_ or PageisStart_ messages handled in sendToAndroid.
					String script = this == PAGE_UP ? "IDEAL_DOM_GET_PREVPAGE();"
							: "IDEAL_DOM_GET_NEXTPAGE();";
					instance.evaluateJs(script);
					BrowserActivity.playSound(BrowserActivity.pageTurnSoundId);
					// 暂时隐藏高亮矩形
					MyGestureOverlayView.hidden = true; 
					instance.handler.postDelayed(instance.rectRunnable, 10);
				}
				break;
			case SHORTCUT_MENU:
				// menuOpen stays true until any activity result arrives; the chosen command comes
				// back under request code 2.
				instance.menuOpen = true;
				CallHelper.prepareAction(instance);
				Intent intent = new Intent(instance,
						WebPageCommandsActivity.class);
				// 源码模式不能退出到桌面
				if (instance.webContent != null || instance.newsMode) {
					intent.putExtra("EnabledQuietQuit", false);
				}
				instance.startActivityForResult(intent, 2);
				break;
			case REFRESH_NODES:
				instance.evaluateJs("INIT_GLOBAL_ALLNODES()");
				break;
			case AUTO_READ:
				// While loading, it only sets the flag with a notice. Otherwise the flag and the
				// first ReadNext wait until the start announcement has been spoken, so the first
				// item does not cut into it.
				if (!instance.autoReading) {
					if (loadingPage) {
						SpeechManager.getInstance().speakNow(context.getString(R.string.loading_automatica));
						instance.autoReading = true;
					} else {
						SpeechManager.getInstance().speakThen(context.getString(R.string.start_reading),
							new Runnable() {
								@Override
								public void run() {
									instance.autoReading = true;
									instance.evaluateJs("IDEAL_INTERFACE_ReadNext("
										+ instance.nextSequenceCode() + ");");
								}
							});
					}
				}
				break;
			case REPORT_CURRENT:
				// Ignored during auto reading so it does not interrupt continuous speech.
				if (!instance.autoReading) {
					String linkText = WebSessionState.getInstance().getLinkText();
					if (TextUtils.isEmpty(linkText)) {
						linkText = context.getString(R.string.no_text_message_in);
					}
					WebReaderActivity.speak(linkText, 0);
				}
				break;
			case CLICK:
				// Plain elements hide the highlight, save their index so currentElemUpdater can
				// refocus them after a resulting reload, and are acted on. Edit fields are acted
				// on and then open the editor after 100 ms. Combo boxes open the selection list
				// under request code 5.
				if (instance.checkPageReady() && !instance.autoReading) {
					SpeechManager.getInstance().stopSpeaking(1, 1);
					SpeechManager.getInstance().speakNow(context.getString(com.elvator.support.R.string.click));
					String editText = WebSessionState.getInstance().getEditInputText();
					String comboValue = WebSessionState.getInstance().getComboBoxValue();
					if (editText == null && comboValue == null) {
						MyGestureOverlayView.hidden = true; 
						instance.handler.postDelayed(instance.rectRunnable, 10);
						WebSessionState.getInstance().saveElemIndex(instance.webView.getUrl());
						instance.evaluateJs("IDEAL_INTERFACE_ActOnCurrentElem(" 
								+ instance.nextSequenceCode() + ");");
					} else {
						if (editText != null) {
							instance.evaluateJs("IDEAL_INTERFACE_ActOnCurrentElem(" 
									+ instance.nextSequenceCode() + ");");
							instance.handler.postDelayed(instance.openInputRunnable, 100);
						}
						if (comboValue != null) {
							Intent intent2 = new Intent(instance,
									BrowserWebPageComboSelect.class);
							instance.startActivityForResult(intent2, 5);
						}
					}
				}
				break;
			case VIRTUAL:
				// Asks the page for its text as VIRTUAL messages, which sendToAndroid collects
				// into the WebView's content description.
				instance.evaluateJs("IDEAL_INTERFACE_GET_VIRTUAL()");
				TouchGestureHandler.notifyGesture(instance, GestureRecognizer.TWO_FINGER_SIDEWAYS);
				break;
			}
		}
	}

	// Binds each gesture of the overlay to one NavAction; long press and two-finger tap both open
	// the shortcut menu.
	private void setupGestures() {
		TouchGestureHandler samsungGestureLibraryHandler = new TouchGestureHandler(this,
				gestureView);
		samsungGestureLibraryHandler
				.setEnabled(true);
		samsungGestureLibraryHandler.registerAction(
				GestureRecognizer.SWIPE_UP, new OnTouchActionListener() {
					@Override
					public void onTouchActionPerformed(MotionEvent e,
							GestureRecognizer.Gesture gesture) {
						NavAction.FOCUS_UP.perform();
					}
				});

		samsungGestureLibraryHandler.registerAction(
				GestureRecognizer.SWIPE_DOWN,
				new OnTouchActionListener() {
					@Override
					public void onTouchActionPerformed(MotionEvent e,
							GestureRecognizer.Gesture gesture) {
						NavAction.FOCUS_DOWN.perform();
					}
				});

		samsungGestureLibraryHandler.registerAction(
				GestureRecognizer.TWO_FINGER_UP,
				new OnTouchActionListener() {
					@Override
					public void onTouchActionPerformed(MotionEvent e,
							GestureRecognizer.Gesture gesture) {
						NavAction.PAGE_UP.perform();
					}
				});

		samsungGestureLibraryHandler.registerAction(
				GestureRecognizer.TWO_FINGER_DOWN,
				new OnTouchActionListener() {
					@Override
					public void onTouchActionPerformed(MotionEvent e,
							GestureRecognizer.Gesture gesture) {
						NavAction.PAGE_DOWN.perform();
					}
				});

		// 单指移动手势
		samsungGestureLibraryHandler
				.registerAction(GestureRecognizer.MOVE,
						new OnTouchActionListener() {
							@Override
							public void onTouchActionPerformed(MotionEvent e,
									GestureRecognizer.Gesture gesture) {
								// Each 80 pixels of vertical drift from the reference moves focus
								// one item, and the reference then jumps to the current point.
								// Example: a reference of 300 and a point at 390 move focus down
								// once and make 390 the new reference.
								if (lastTouchY == 0) {
									lastTouchY = e.getY();
								}
								if (Math.abs(e.getY() - lastTouchY) >= 80) {
									if (e.getY() > lastTouchY) {
										NavAction.FOCUS_DOWN.perform();
									} else {
										NavAction.FOCUS_UP.perform();
									}
									lastTouchY = e.getY();
								}
							}
						});

		// 抬起手指刷新节点
		samsungGestureLibraryHandler
				.registerAction(GestureRecognizer.LIFTED,
						new OnTouchActionListener() {
							@Override
							public void onTouchActionPerformed(MotionEvent e,
									GestureRecognizer.Gesture gesture) {
								// Resetting to 0 makes the next drag start a new reference, and
								// every lift asks the page to rebuild its node list.
								lastTouchY = 0;
								NavAction.REFRESH_NODES.perform();
							}
						});

		samsungGestureLibraryHandler.registerAction(
				GestureRecognizer.TWO_FINGER_TAP,
				new OnTouchActionListener() {
					@Override
					public void onTouchActionPerformed(MotionEvent e,
							GestureRecognizer.Gesture gesture) {
						NavAction.SHORTCUT_MENU.perform();
					}
				});
		samsungGestureLibraryHandler.registerAction(
				GestureRecognizer.LONG_PRESS,
				new OnTouchActionListener() {
					@Override
					public void onTouchActionPerformed(MotionEvent e,
							GestureRecognizer.Gesture gesture) {
						NavAction.SHORTCUT_MENU.perform();
					}
				});
		samsungGestureLibraryHandler.registerAction(
				GestureRecognizer.SWIPE_RIGHT,
				new OnTouchActionListener() {
					@Override
					public void onTouchActionPerformed(MotionEvent e,
							GestureRecognizer.Gesture gesture) {
						NavAction.AUTO_READ.perform();
					}
				});
		samsungGestureLibraryHandler.registerAction(
				GestureRecognizer.SINGLE_TAP,
				new OnTouchActionListener() {
					@Override
					public void onTouchActionPerformed(MotionEvent e,
							GestureRecognizer.Gesture gesture) {
						NavAction.REPORT_CURRENT.perform();
					}
				});
		samsungGestureLibraryHandler.registerAction(
				GestureRecognizer.DOUBLE_TAP,
				new OnTouchActionListener() {
					@Override
					public void onTouchActionPerformed(MotionEvent e,
							GestureRecognizer.Gesture gesture) {
						NavAction.CLICK.perform();
					}
				});
		samsungGestureLibraryHandler.registerAction(
				GestureRecognizer.SWIPE_LEFT,
				new OnTouchActionListener() {
					@Override
					public void onTouchActionPerformed(MotionEvent e,
							GestureRecognizer.Gesture gesture) {
						NavAction.BACK.perform();
					}
				});
		samsungGestureLibraryHandler.registerAction(
				GestureRecognizer.TWO_FINGER_SIDEWAYS,
				new OnTouchActionListener() {
					@Override
					public void onTouchActionPerformed(MotionEvent e,
							GestureRecognizer.Gesture gesture) {
						NavAction.VIRTUAL.perform();
					}
				});
	}
	
	// Starts the external speech service when this activity is left or destroyed; onResume stops
	// it again with the same intent and another command.
	private void startTtsService() {
		Intent speakService = new Intent(
				"com.elvator.phoneapp.SpeakServiceForApp");
		speakService.setPackage("com.elvator.phoneapp");
		speakService.putExtra("ExtraCommand", "startTTS");
		startService(speakService);
	}

	private void stopTtsService() {
		Intent speakService = new Intent(
				"com.elvator.phoneapp.SpeakServiceForApp");
		speakService.setPackage("com.elvator.phoneapp");
		speakService.putExtra("ExtraCommand", "stopTTS");
		startService(speakService);
	}
	
	// Expects RECT, then left, top, right, bottom, page width and page height joined by
	// underscores, scaled like simulateTap. Example: RECT10_20_110_70_360_640 on a 1080-wide
	// screen gives (30, 60, 330, 210).
	public void updateFocusRect(String command) {
		if (command.startsWith("RECT")) {
			String ext = command.substring(4);
			int firstComma, secondComma, thirdComma, fourthComma, fifthComma;
			int left, top, right, bottom, screenWidth, screenHeight;
			int leftDM, topDM, rightDM, bottomDM;
			
			firstComma = ext.indexOf('_');
			secondComma = ext.indexOf('_', firstComma + 1);
			thirdComma = ext.indexOf('_', secondComma + 1);
			fourthComma = ext.indexOf('_', thirdComma + 1);
			fifthComma = ext.indexOf('_', fourthComma + 1);
			
			String leftStr = ext.substring(0, firstComma);
			String topStr = ext.substring(firstComma + 1, secondComma);
			String rightStr = ext.substring(secondComma + 1, thirdComma);
			String bottomStr = ext.substring(thirdComma + 1, fourthComma);
			String screenWidthStr = ext.substring(fourthComma + 1, fifthComma);
			String screenHeightStr = ext.substring(fifthComma + 1);
			
			left = Integer.parseInt(leftStr);
			top = Integer.parseInt(topStr);
			right = Integer.parseInt(rightStr);
			bottom = Integer.parseInt(bottomStr);
			screenWidth = Integer.parseInt(screenWidthStr);
			screenHeight = Integer.parseInt(screenHeightStr);
			if (screenWidth > 0) {
				leftDM = SpeechManager.getInstance().getScreenWidth() * left / screenWidth;
				topDM = SpeechManager.getInstance().getScreenWidth() * top / screenWidth;
				rightDM = SpeechManager.getInstance().getScreenWidth() * right / screenWidth;
				bottomDM = SpeechManager.getInstance().getScreenWidth() * bottom / screenWidth;
			} else {
				// Without a page width, -1 forces the height-based scaling below.
				leftDM = topDM = rightDM = bottomDM = -1;
			}
			if (leftDM < 0 || topDM < 0 || leftDM > SpeechManager.getInstance().getScreenWidth() || topDM > SpeechManager.getInstance().getScreenHeight()) {
				leftDM = SpeechManager.getInstance().getScreenHeight() * left / screenHeight;
				topDM = SpeechManager.getInstance().getScreenHeight() * top / screenHeight;
				rightDM = SpeechManager.getInstance().getScreenHeight() * right / screenHeight;
				bottomDM = SpeechManager.getInstance().getScreenHeight() * bottom / screenHeight;
			}
			// Only left and top are checked against the screen; right and bottom are kept as
			// scaled.
			if (leftDM < 0 || topDM < 0 || leftDM >= SpeechManager.getInstance().getScreenWidth() || topDM >= SpeechManager.getInstance().getScreenHeight()) {
				return;
			}
			focusRect.set(leftDM, topDM, rightDM, bottomDM);
			MyGestureOverlayView.hidden = false; 
			handler.postDelayed(rectRunnable, 10);
		}
	}
	
	// Wraps the code in a function and loads it as a javascript: URL, so it runs in the current
	// page; no value comes back, and replies arrive through the cpjs bridge.
	public void evaluateJs(String js) {
		if (webView != null && js != null) {
			webView.loadUrl(String.format("javascript:(function() { %s })();", js));
		}
	}

	public static WebReaderActivity getInstance() {
		return instance;
	}

	private JsResult pendingJsResult = null;
	private JsPromptResult pendingPromptResult = null;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for every request code, so any returning dialog reopens star counting.
		menuOpen = false;
		switch (requestCode) {
		case 1: // download
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent(this.getApplication(),
						DownloadManagerActivity.class);
				intent.putExtra("DownloadUri", downloadUrl);
				intent.putExtra("mDownloadFileName", downloadFileName);
				startActivity(intent);
			}
			break;
		case 2: // Web page commands
			if (resultCode == Activity.RESULT_OK && data != null) {
				// A missing command extra counts as 1 and starts auto reading.
				int command = data.getIntExtra("WebPageCommand", 1);
				switch (command) {
				case 1:
					autoReading = true;
					evaluateJs("IDEAL_INTERFACE_ReadNext(" + nextSequenceCode() + ");");
					break;
				case 2: // quit
					finish();
					break;
				case 3:
					evaluateJs("debugDumpDOMTree();");
					break;
				case 4:
					evaluateJs("debugDumpDOMTreeFull();");
					break;
				case 8:
					if (webView != null) {
						webView.stopLoading();
					}
					break;
				case 9:
					// Recognition needs a non-empty focus rectangle; a failed launch is reported
					// as a missing app.
					if (focusRect.height() > 0 && focusRect.width() > 0) {
						try {
							// 请求截图识别验证码
							Intent intent = new Intent();
							intent.setComponent(new ComponentName(
								"com.elvator.phoneapp",
								"com.elvator.screenshott.RequestScreenShotPermissionActivity"));
							intent.putExtra("recognize_verification_code", focusRect);
							mContext.startActivity(intent);
						} catch (Exception ex) {
							SpeechManager.getInstance().speak(getString(R.string.please_install_the));
						}
					} else {
						SpeechManager.getInstance().speak(getString(R.string.the_focus_position));
					}
				}
			}
			break;
		case 3: // tel
			if (resultCode == Activity.RESULT_OK && pendingTelUrl != null) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pendingTelUrl)));
			}
			break;
		case 4: // WebPageInput
			if (resultCode == Activity.RESULT_OK && data != null) {
				String result = data.getStringExtra("WebPageInputResult");
				if (result != null) {
					// Backslashes are escaped first, then quotes and newlines, so the value fits
					// in a single-quoted literal; escaping backslashes last would double the
					// escapes just added. Example: it's becomes it\'s.
					result = result.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
					evaluateJs("IDEAL_INTERFACE_SetCurrentElemValue('" + result + "')");
					
					int version = 0;
					PackageManager pm = getPackageManager();
					try {
						version = pm.getPackageInfo("com.elvator.inputmethod", 0).versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// The IME action is sent only when the input method package reports version
					// 3067 or above; a missing package leaves version at 0.
					if (version >= 3067) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								webView.performImeAction();
							}
						}, 300);
					}
				}
			}
			break;
		case 5: // WebPageComboSelect
			if (resultCode == Activity.RESULT_OK && data != null) {
				String selection = data
						.getStringExtra("WebPageComboSelection");
				if (selection != null) {
					String js = "IDEAL_INTERFACE_SetCurrentElemValue('"
							+ selection.replace("\\", "\\\\").replace("'", "\\'") + "')";
					evaluateJs(js);
				}
			}
			break;
		case 10: // 登录框
			if (resultCode == Activity.RESULT_OK && data != null) {
				String name = data.getExtras().getString("passname");
				String password = data.getExtras().getString("password");
				if (httpAuthHandler != null) {
					httpAuthHandler.proceed(name, password);
				}
			} else if (httpAuthHandler != null) {
				httpAuthHandler.cancel();
			}
			break;
		case 8:
			// Answers the dialog parked by onJsAlert, onJsBeforeUnload or onJsConfirm: RESULT_OK
			// confirms, anything else cancels, and the field is then released.
			JsResult result = pendingJsResult;
			if (resultCode == Activity.RESULT_OK) {
				result.confirm();
            } else {
				result.cancel();
            }
			pendingJsResult = null;
			break;
		case 9:
			if (resultCode == Activity.RESULT_OK && data != null) {
				// Confirms the prompt with the entered text on RESULT_OK, otherwise cancels it.
				pendingPromptResult.confirm(data.getStringExtra("WebPageInputResult"));
			} else {
				pendingPromptResult.cancel();
			}
			pendingPromptResult = null;
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		pendingLinkUrl = null;
		if (webView != null) {
			if (backStack.size() > 1) {
				goingBack = true;
				MyGestureOverlayView.hidden = true;
				handler.postDelayed(rectRunnable, 10);
				SpeechManager.getInstance().speak(getString(R.string.back_to_previous_pa));
				backStack.remove(backStack.size() - 1);
				String url = backStack.get(backStack.size() - 1);
				this.webView.loadUrl(url);
				return;
			}
			SpeechManager.getInstance().speakNow(getString(R.string.back));
		}
		super.onBackPressed();
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		voicePreference = TtsSettings.getPreference(this);
		TtsSettings.applyPreference(voicePreference);
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elvator.mmqq.callstatechanged");
		registerReceiver(callReceiver, filter);
		BrowserActivity.initSounds(this);
		// Unpacks the page scripts before handleIntent, which may read the user script file from
		// the same folder.
		extractWebJs();
		Intent intent = getIntent();
		if (intent != null) {
			handleIntent(intent);
		}
		if (CallHelper.hasKeyTapSupport()) {
			keyTapDetector = new KeyTapDetector();
			keyTapDetector.setListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		// Undoes onCreate's registrations, stops speech and clears instance, then restarts the
		// external speech service.
		unregisterReceiver(callReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (autoReading) {
			autoReading = false;
		}
		historyTracker.close();
		SpeechManager.getInstance().stopSpeaking(1, 1);
		try {
			// Unbinding throws when nothing is bound; that case is ignored.
			unbindService(WebSessionState.serviceConnection);
		} catch(Exception ex) {}
		instance = null;
		startTtsService();
		if (this.webView != null) {
			this.webView.onPause();
			this.webView.destroy();
		}
		super.onDestroy();
	}

	private int starPressCount = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any other key resets the count, so the ten star presses must be consecutive.
		if (keyCode != KeyEvent.KEYCODE_STAR) {
			starPressCount = 0;
		}
		
		if (keyCode == getUpKeyCode()) {
			NavAction.FOCUS_UP.perform();
			return true;
		}
		
		if (keyCode == getDownKeyCode()) {
			NavAction.FOCUS_DOWN.perform();
			return true;
		}

		// The tenth consecutive star press opens the shortcut menu and resets the count.
		if (keyCode == KeyEvent.KEYCODE_STAR && !menuOpen) {
			starPressCount++;
			if (starPressCount >= 10) {
				this.starPressCount = 0;
				NavAction.SHORTCUT_MENU.perform();
				return true;
			}
		} else if ((CallHelper.getDeviceModel().startsWith("samsung_GT-B5510_GT-B5510") && keyCode == KeyEvent.KEYCODE_R)
				|| keyCode == KeyEvent.KEYCODE_2) {
			if (keyTapDetector == null) {
				NavAction.PAGE_UP.perform();
			} else {
				keyTapDetector.onKeyDown(keyCode, event);
			}
		} else if ((CallHelper.getDeviceModel().startsWith("samsung_GT-B5510_GT-B5510") && keyCode == KeyEvent.KEYCODE_C)
				|| keyCode == KeyEvent.KEYCODE_8) {
			if (keyTapDetector == null) {
				NavAction.PAGE_DOWN.perform();
			} else {
				keyTapDetector.onKeyDown(keyCode, event);
			}
		}
		
        switch (keyCode) {
        // D-pad keys are consumed here so they do not reach the WebView.
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        	return true;
        default:
        }
		
		return super.onKeyDown(keyCode, event);		
	}
	
	@Override
	public boolean onKeyTap(int keyCode) {
		// Called by the detector for the 2 and 8 keys, which turn pages up and down.
		if (keyCode == KeyEvent.KEYCODE_2 || keyCode == KeyEvent.KEYCODE_8) {
			NavAction action = (keyCode == KeyEvent.KEYCODE_2) ? NavAction.PAGE_UP : NavAction.PAGE_DOWN;
			action.perform();
			return true;
		}
		return false;
	}

	// Previous key released; Alt followed by Space opens the shortcut menu.
	int lastKeyCode = 0;
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// 处理按键点击检测
		if (keyTapDetector != null) {
			if (keyCode == KeyEvent.KEYCODE_8 || keyCode == KeyEvent.KEYCODE_2) {
				keyTapDetector.onKeyUp(keyCode, event);
			}
		}
		
		// The finally block asks the page to rebuild its node list after every key release,
		// including the early returns.
		try {
			if ((lastKeyCode == KeyEvent.KEYCODE_ALT_LEFT || lastKeyCode == KeyEvent.KEYCODE_ALT_RIGHT) && keyCode == KeyEvent.KEYCODE_SPACE) {
				NavAction.SHORTCUT_MENU.perform();
				lastKeyCode = keyCode;
				return true;
			}
			lastKeyCode = keyCode;
			if( keyCode == KeyEvent.KEYCODE_SOFT_RIGHT ) {
				evaluateJs("IDEAL_INTERFACE_ReadNext(" + nextSequenceCode() + ");");
				return true;
			} else if( keyCode == getUpKeyCode() || keyCode == getDownKeyCode()  ) {
				return true;
			} else if( keyCode == getLeftKeyCode() ) {
				if(autoReading){
					NavAction.BACK.perform();
					return true;
				}else {
					return true;
				}
			} else if( keyCode == getRightKeyCode() ) {
				NavAction.AUTO_READ.perform();
				// Returns false without calling super, unlike the other handled keys.
				return false;
			} else if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
				NavAction.CLICK.perform();
				return true;
			}		
		} finally {
			NavAction.REFRESH_NODES.perform();
		}
	
		return super.onKeyUp(keyCode, event);	
	}

	// Any focus move cancels auto reading and current speech, then asks the page for the next or
	// previous item under a new sequence code, so replies to earlier requests stay silent.
	private void moveReading(boolean forward) {
		pendingLinkUrl = null;
		CallHelper.prepareAction(this);
		SoundEffects.play(SoundEffects.EffectType.EFFECT_TYPE_LINE_SWITCH);
		if (autoReading) {
			autoReading = false;
			SpeechManager.getInstance().stopSpeaking(1, 1);
		}
		String js;
		String seq = nextSequenceCode();
		if (forward) {
			js = "IDEAL_INTERFACE_ReadNext(" + seq + ");";
		} else {
			js = "IDEAL_INTERFACE_ReadPrevious(" + seq + ");";
		}
		evaluateJs(js);
	}

	// Shared by every instance and by isCurrentSequence; only nextSequenceCode changes it.
	public static int sequenceCounter = 0;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			handleIntent(intent);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SessionTracker.onPause(this);
		// Only with the engine set to Off does leaving pause reading and speech; other engines
		// keep speaking.
		if (TtsSettings.engine == InVoiceEngine.Off) {
			autoReading = false;
			SpeechManager.getInstance().stop();
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Stops the external speech service that startTtsService started when this activity was
		// left.
		stopTtsService();
		SpeechManager.getInstance().speakNow(getString(R.string.webpagebrowser_w));
		if (this.webView != null) {
			this.webView.onResume();
		}
		SessionTracker.onResume(this);
	}

	private PhoneStateListener phoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Any ringing or active call stops speech. On one device model, ringing also opens
			// EmptyActivity and every other state finishes it.
			if (state != TelephonyManager.CALL_STATE_IDLE) {
				SpeechManager.getInstance().stopSpeaking(1, 1);
			}
			if ("HUAWEI_SCL-TL00H_SCL-TL00H".equals(CallHelper.getDeviceModel())) {
				if (state == TelephonyManager.CALL_STATE_RINGING) {
					Intent intent = new Intent(WebReaderActivity.this,
							EmptyActivity.class);
					startActivity(intent);
				} else {
					EmptyActivity.finishActive();
				}
			}
		}
	};

	private BroadcastReceiver callReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast carrying incall=true stops speech; false or a missing extra does
			// nothing.
			boolean incall = intent.getBooleanExtra("incall", false);
			if (incall) {
				SpeechManager.getInstance().stopSpeaking(1, 1);
			}
		}
	};

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		startTtsService();
	}
	
	// Runs for the first intent and every new one, rebuilding the layout and WebView each time.
	// One-time setup of helpers, config and speech runs only while the session flag is unset.
	private void handleIntent(Intent intent) {
		SpeechManager.getInstance().bind(this, WebSessionState.serviceConnection);
		
		if (!WebSessionState.getInstance().isCopyLinkEnabled()) {
			CallHelper.attach(this);
			CallHelper.prepare(this);
			ConfigManager.init(getFilesDir().getAbsolutePath()+"/config.data");
			SpeechManager.getInstance().init(this);
			WebSessionState.getInstance().setCopyLinkEnabled(true);
		}
		
		mContextHelpString = getString(R.string.webpagebrowser_w);
		instance = this;
		this.startUrl = intent.getStringExtra("WebAddress");
		searchMode = intent.getIntExtra("searchmode", 0);
		String data = intent.getDataString();
		// A data URI starting with "http" is used when no WebAddress extra is given.
		if (this.startUrl == null && data != null && data.startsWith("http")) {
			this.startUrl = data;
		}
		webContent = intent.getStringExtra("WebContent");
		this.searchKeyword = this.startUrl;
		newsMode = false;
		String from = intent.getStringExtra("From");
		if (from != null && from.equals("News")) {
			newsMode = true;
		}
		// From KitKat on, a small loader adds the script tag after the page loads;
		// onPageLoadProgress replaces its fixed host with the page URL. Older versions inject the
		// user script text from files/webjs, left empty when the file is missing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			injectedScript = "function load(){var a=document.createElement(\"script\");a.src=\"https://res.wx.qq.com/data/data/com.elvator.browser/files/webjs/ideal-all.js\";a.onload=function(){GET_ALLNODES();};document.body.appendChild(a);}window.setTimeout(load,100);";
		} else {
			try {
		        String path = getFilesDir().getPath() + "/webjs/ideal-webaccess.user.js";
		        File file = new File(path);
		        if (file.exists()) {
					injectedScript = CallHelper.readFile(file);
		        }
			} catch (Exception ignored) { }
		}
		// The previous WebView is destroyed before setContentView inflates a new one.
		if (this.webView != null) {
			this.webView.destroy();
		}
		setContentView(R.layout.newbrowser);
		gestureView = (MyGestureOverlayView) findViewById(R.id.gestureoverlayview);
		setupGestures();
		this.webView = ((MyWebView) findViewById(R.id.webview));
		this.webView.setFocusable(true);
		this.webView.setFocusableInTouchMode(true);
		// Exposes this activity to page scripts as "cpjs"; on API 17 and above only methods marked
		// @JavascriptInterface are callable.
		this.webView.addJavascriptInterface(this, "cpjs");
		gestureView.setFocusable(true);
		gestureView.setFocusableInTouchMode(true);
		gestureView.setGestureVisible(false);
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setSupportMultipleWindows(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(true);
		webSettings.setSavePassword(false);

		webSettings.setSupportZoom(true);
	
		webSettings.setAppCacheEnabled(true);//启用缓存
		webSettings.setDatabaseEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//缓存模式
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowContentAccess(true);//启用内容访问
		webSettings.setAllowFileAccess(true);//启用文件访问
		webSettings.setAllowFileAccessFromFileURLs(false);//FileAccessFromFileURLs
		webSettings.setAllowUniversalAccessFromFileURLs(false);//UniversalAccessFromFileURLs
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
		// Both settings read from the config file and default to true.
		if (ConfigManager.getInstance().getBoolean("wideview", true)) {
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setUseWideViewPort(true);
		} else {
			webSettings.setLoadWithOverviewMode(false);
			webSettings.setUseWideViewPort(false);
		}
		if (ConfigManager.getInstance().getBoolean("BrowserLoadImage", true)) {
			webSettings.setLoadsImagesAutomatically(true);
			webSettings.setBlockNetworkImage(false);
		} else {
			webSettings.setLoadsImagesAutomatically(false);
			webSettings.setBlockNetworkImage(true);
		}
		this.webView.setWebViewClient(webViewClient);
		this.webView.setWebChromeClient(webChromeClient);
		this.webView.setDownloadListener(downloadListener);
		SpeechManager.getInstance().setWebView(webView);
		if (this.startUrl != null) {
			loadingPage = true;
			if (searchMode == 1) {
				if (startUrl.startsWith("http://") || startUrl.startsWith("https://") || startUrl.startsWith("file://")) {
					webView.loadUrl(startUrl);
				} else if ((startUrl.charAt(0) >= 'a' && startUrl.charAt(0) <= 'z') ||
					(startUrl.charAt(0) >= 'A' && startUrl.charAt(0) <= 'Z') ||
					(startUrl.charAt(0) >= '0' && startUrl.charAt(0) <= '9')) {
					webView.loadUrl("http://" + startUrl);
				} else {
					webView.loadUrl(startUrl);
				}
			} else {
				if (searchMode == 2) {
					// The text is URL-encoded into a search query before loading.
					startUrl = "https://www.google.com/search?q=" + Uri.encode(startUrl);
				}
				webView.loadUrl(this.startUrl);
			}
		} else if (this.webContent != null) {
			loadingPage = true;
			// HTML from the intent loads without a base URL.
			this.webView.loadDataWithBaseURL(null, this.webContent, "text/html", "utf-8", null);
		}
	}
	    
	// While loading, each progress tick injects the script until it is loaded and GET_ALLNODES
	// after. From KitKat on, the loader's fixed host is replaced by the page URL, so the script
	// request ends in ideal-all.js and shouldInterceptRequest serves it.
	private void onPageLoadProgress(WebView view, String url, int newProgress) {
		progress = newProgress;
		if (loadingPage || initialLoad) {
			String script = scriptLoaded ? "GET_ALLNODES()" : injectedScript;
			if (!scriptLoaded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && url != null && !url.startsWith("about:blank")) {
				script = script.replace("https://res.wx.qq.com", url);
			}
			evaluateJs(script);
		}
		// Runs at 100 percent whether or not the page is still marked as loading.
		if (newProgress == 100) {
			evaluateJs("GET_ALLNODES_ON_LOAD_PAGE_FINISH()");
		}
	}
	
	@JavascriptInterface
	public void sendLog(String str){
		CallHelper.log("Util_", "---------------text:"+str);
	}
	
	@JavascriptInterface
    public void sendToAndroid(String text) {
        if (text != null) {
            String command = text.substring(56);
            if (command.startsWith("RECT")) {
            	updateFocusRect(command);
            } else if (command.startsWith("CHANGE_FOCUSE")) {
            	handler.postDelayed(openInputRunnable, 100);
			} else if (command.equals("VIRTUAL_START")) {
				virtualText = new StringBuilder();
			} else if (command.equals("VIRTUAL_END")) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (webView != null) {
							webView.setContentDescription(virtualText.toString());
						}
					}
				});
			} else if (command.startsWith("VIRTUAL")) {
				// Skips one character after the VIRTUAL prefix; blank lines are dropped.
				String line = command.substring("VIRTUAL".length() + 1).trim();
				if (!TextUtils.isEmpty(line)) {
					virtualText.append(line);
					virtualText.append("\n");
				}
			} else if (command.startsWith("GETLINK_")) {
				// Turns each "%25" back into "%" before storing the link URL.
				pendingLinkUrl = command.substring("GETLINK_".length()).replace("%25", "%");
			} else if (command.startsWith("LOADFINISHED")) {
				// Accepted only after the script has loaded and only once per page, because it
				// clears initialLoad.
				if (!scriptLoaded || !initialLoad) {
					return;
				}
				loadingPage = false;
				initialLoad = false;
				if (!goingBack) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The URL is read on the handler's thread when the post runs.
							backStack.add(webView.getUrl());
						}
					});
				} else {
					goingBack = false;
				}
				WebSessionState.getInstance().setLinkText(null);
				WebSessionState.getInstance().setBlockSelecting(false);
				if (newsMode) {
					autoReading = true;
				}
				SpeechManager.getInstance().speak(getString(R.string.load_complete));
				BrowserActivity.playSound(BrowserActivity.loadSoundId);
				handler.postDelayed(currentElemUpdater, 1000);
			} else if (command.startsWith("LOAD_SCRIPT_SUCCESS")) {
				String url = command.substring("LOAD_SCRIPT_SUCCESS".length());
				// Accepted when the reported URL equals pageUrl raw or decoded, starts with
				// about:blank, or progress is already at least 70.
				if (!(url.equals(pageUrl) || URLDecoder.decode(url).equals(pageUrl) || url.startsWith("about:blank")) &&
					progress < 70) {
					return;
				}
				scriptLoaded = true;
			} else if (command.equals("NextPage_")) {
				SpeechManager.getInstance().speak(getString(com.elvator.support.R.string.next_page));
			} else if (command.equals("PageisEnd_")) {
				SpeechManager.getInstance().speak(getString(R.string.last_page_reached));
			} else if (command.equals("PrevPage_")) {
				SpeechManager.getInstance().speak(getString(com.elvator.support.R.string.previous_page));
			} else if (command.equals("PageisStart_")) {
				SpeechManager.getInstance().speak(getString(R.string.home_page_reached));
			} else {
				// Anything unmatched goes to processPageCommand with the full message, header
				// included.
				processPageCommand(mContext, text);
			}
		}
    }
	
	// Maps each <text> element's name attribute to its tts attribute; a repeated name keeps the
	// later value. A parse error is logged and leaves the entries read so far, and the stream is
	// closed in every case.
	private void loadTtsTexts(InputStream inputStream, HashMap<String, String> ttsTexts) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(inputStream);
			Element docEle = doc.getDocumentElement();
			NodeList list = docEle.getElementsByTagName("text");
			if (list.getLength() > 0) {
				for (int i = 0; i < list.getLength(); i++) {
					Element item = (Element)list.item(i);
					String name = item.getAttribute("name");
					String texts = item.getAttribute("tts");
					ttsTexts.put(name, texts);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException ignored) {
			}
		}
	}
	
	// Unzips the raw webjs archive into the files folder; a failure is logged and the page scripts
	// are then missing.
	private  void extractWebJs() {
		try {
			ZipUtils.extract(getResources().openRawResourceFd(R.raw.webjs).createInputStream(),
					getFilesDir().getAbsolutePath() + "/");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	// With auto reading on, task id 0 posts a request for the next item to the UI handler; any
	// other task id ends auto reading and stops speech.
	private TtsCallback ttsCallback = new TtsCallback.Stub() {
		@Override
		public void onResult(int execid, int taskid) {
			if (autoReading) {
				if (taskid == 0) {
					handler.post(() -> evaluateJs("IDEAL_INTERFACE_ReadNext(" + nextSequenceCode() + ");"));
				} else {
					autoReading = false;
					SpeechManager.getInstance().stopSpeaking(1, 1);
				}
			}
		}
	};
	
	// Values the type digit from parseMessageType is compared against; any other digit takes the
	// item readout branch.
	private int typeSpeak = 1, typeCommand = 2;
	
}
