/*
 * Hosts the app's web content in a WebView and layers a circular menu and an inactivity logout on
 * top. startWeb builds page URLs from the app URL plus a Username/ProgramCode/LanguageID query and
 * routes link clicks: phone, mail and map links go to other apps, links to other hosts load bare,
 * and app-host links get the query again. Menu items are rebuilt from the login state whenever the
 * menu animates. While logged in, touches, key presses and menu actions restart BroadcastService
 * and re-register broadcastReceiver. A COUNTDOWN_BR broadcast, or more than 19 minutes since the
 * stored login time at resume, relaunches this activity on the logout URL.
 */
package org.evladex.abacusromania;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.renderscript.RenderScript;
import android.text.TextUtils;
import android.util.Log;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Date;

import org.evladex.abacusromania.customMenu.BlurProcessor;
import org.evladex.abacusromania.customMenu.CustomMenu;
import org.evladex.abacusromania.customMenu.MenuList;
import org.evladex.abacusromania.utils.Config;
import org.evladex.abacusromania.utils.Utility;

/**
 * Implements CircularMenuInterface so circularMenu calls back into menuOpen, menuClose and
 * menuItemClicked.
 */
public class MainActivity extends AppCompatActivity implements CircularMenu.CircularMenuInterface {
	private final static String TAG = "PRT: MainActivity";

	private Context mContext;
	private String urlFa;
	private MenuList menuList;
	private ImageView background_view;
	private Bitmap bmap;
	private CircularMenu circularMenu;
	private ArrayList<CustomMenu> customMenus = new ArrayList<>();
	private WebView webView;
	/**
	 * Set only from the "isLoggedout" extra, which broadcastReceiver adds when the countdown ends;
	 * it triggers the session time-out dialog.
	 */
	private boolean isLogout;
	/**
	 * Cached login state, reloaded from Utility.isUserLogged in onCreate, initUPL and onResume,
	 * and set by updateMenu after a menu animation.
	 */
	private boolean isLoggedIn;
	/**
	 * Filled by initUPL together with programCode and languageID; startWeb appends all three to
	 * app-host URLs.
	 */
	private String username;
	private String programCode;
	private String languageID;

	/**
	 * Extras of the launching intent; set to null once a notification's message_id has been
	 * handled.
	 */
	Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onPause, onStop and onDestroy set this false, so onResume skips the login-age check on
		// the first resume after creation and runs it on later resumes.
		Config.isFirstime = true;


		bundle = getIntent().getExtras();
		if (bundle != null){
			for(String key: bundle.keySet()){
				Object value = bundle.get(key);
				Log.d(TAG, "Key: "+key + ", Value: " + value);
			}
		}

		setContentView(R.layout.activity_main);
		mContext = MainActivity.this;

		// Present only when broadcastReceiver relaunched the activity after the countdown; the
		// non-cancelable dialog then tells the user the session ended.
		if (bundle != null && bundle.containsKey("isLoggedout")){
		isLogout = bundle.getBoolean("isLoggedout");
	}

		if(isLogout) {
			new AlertDialog.Builder(MainActivity.this)
					.setTitle("Alert")
					.setMessage("Session time out, please login again.")
					.setCancelable(false)
					// Specifying a listener allows you to take an action before dismissing the dialog.
					// The dialog is automatically dismissed when a dialog button is clicked.
					.setPositiveButton("ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}


		// unregisterReceiver throws when the receiver is not registered, so the exception is
		// swallowed; unregistering first keeps the receiver from being registered twice.
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Exception e){}
		registerReceiver(broadcastReceiver, new IntentFilter(BroadcastService.COUNTDOWN_BR));


		// Must be read before initCustomMenus, because the menu items depend on the login state.
		isLoggedIn = Utility.isUserLogged(mContext);

		// Custom Menus
		// ============
		initCustomMenus(isLoggedIn);

		// Uses the list that initCustomMenus just filled, so the order of these calls matters.
		circularMenu = new CircularMenu(mContext, customMenus);
		circularMenu.setOnMenuListener(this);
		initUPL();

		if (bundle != null && bundle.containsKey("dataLink")) {
			urlFa = bundle.getString("dataLink");
		}

		// With no "dataLink" extra, or an empty one, the page path falls back to "AboutUs"
		// relative to the app URL.
		if (TextUtils.isEmpty(urlFa))
			urlFa = "AboutUs";

		Log.i(TAG, "username: " + username + ";  urlFa: " + urlFa);

		// A launch from a notification with a non-empty message_id opens the notifications page
		// instead of dataLink. Bundle is then nulled so later code cannot handle the same message
		// again.
		if (bundle != null && bundle.containsKey("message_id") && !TextUtils.isEmpty(bundle.getString("message_id"))) {
			Log.e("Notification : ", "==========");
			startWeb(getResources().getString(R.string.url_notifications));
			Utility.afterGettingMessageId(this, bundle);
			bundle = null;
		} else {
			Log.e("Notification : ", "==========+++++");
			startWeb(urlFa);
		}

		// Shows the blurred snapshot only while the menu is open, so it starts hidden.
		background_view = findViewById(R.id.background_view);
		background_view.setVisibility(View.GONE);
	}

	private void startWeb(String urlFa) {

		initUPL();
		String urls = Utility.getAppUrl(mContext) + urlFa;

		String URL;
		if (urlFa.contains("?"))
			URL = urls + "&";
		else
			URL = urls + "?";

		String urlQuerry = "Username=" + username +
			"&ProgramCode=" + programCode +
			"&LanguageID=" + languageID;

		webView = findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		Log.i(TAG, "loadUrl: " + URL + "&" + urlQuerry);
		// The query carrying the username is added only when the URL's host matches the app host;
		// any other host loads without it.
		if (isAppHost(urls))
			webView.loadUrl(URL + urlQuerry);
		else
			webView.loadUrl(urls);
		// Each startWeb call installs a new client whose closure captures this call's urlQuerry,
		// so later link clicks use the user and language current at that time.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true in every branch means the WebView never loads a clicked URL by
				// itself; each branch either hands it to an app or calls loadUrl.
				String host = Uri.parse(url).getHost();
				Log.i(TAG, "host: " + host);
				Log.i(TAG, "url: " + Uri.parse(url));
				// Opens the dialer; if no app can handle it, the exception is ignored and the page
				// stays as it was.
				if (url.startsWith("tel:")) {
					try {
						startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
					} catch (ActivityNotFoundException anfe) {

					}
					return true;
				} else if (url.startsWith("mailto:")) {
					try {
						startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
					} catch (ActivityNotFoundException anfe) {

					}
					return true;
				} else if (url.contains("www.google.com")) {
					try {
						Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						mapIntent.setPackage("com.google.android.apps.maps");
						if (mapIntent.resolveActivity(getPackageManager()) != null) {
							startActivity(mapIntent);
						}
					} catch (ActivityNotFoundException anfe) {

					}
					return true;
				} else if (!isAppHost(url)) {
					view.loadUrl(url);
					return true;
				} else {
					String url2;
					if (url.contains("?"))
						url2 = url + "&";
					else
						url2 = url + "?";
					Log.i(TAG, "Override url + urlQuerry: " + url2 + urlQuerry);
					view.loadUrl(url2 + urlQuerry);
					return true;
				}
			}
		});

		// The WebView session cookies and user agent are copied onto the DownloadManager request
		// so the server sees the same session. The file name is guessed from Content-Disposition
		// and the MIME type and saved under the public Downloads folder.
		webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			request.setMimeType(mimetype);
			//------------------------COOKIE!!------------------------
			String cookies = CookieManager.getInstance().getCookie(url);
			request.addRequestHeader("cookie", cookies);
			//------------------------COOKIE!!------------------------
			request.addRequestHeader("User-Agent", userAgent);
			request.setDescription("Downloading file...");
			request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
			DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			dm.enqueue(request);
			Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
		});

		webView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.e(TAG, "onClick");
			}
		});
		webView.setOnDragListener(new View.OnDragListener() {
			@Override
			public boolean onDrag(View view, DragEvent event) {
				Log.e(TAG, "onDrag");
				return false;
			}
		});
		// Returns false so the WebView still receives the touch; while logged in, each touch
		// restarts the countdown service and re-registers the receiver.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				Log.e(TAG, "onTouch");
				if (isLoggedIn) {
					stopService(new Intent(MainActivity.this, BroadcastService.class));
					startService(new Intent(MainActivity.this, BroadcastService.class));

					try {
						unregisterReceiver(broadcastReceiver);
					} catch (Exception e) {}
					registerReceiver(broadcastReceiver, new IntentFilter(BroadcastService.COUNTDOWN_BR));
				}
				return false;
			}
		});
	}


	@Override
	protected void onPause() {
		super.onPause();
		Config.isFirstime = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		Config.isFirstime = false;
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver so it does not outlive the activity.
		super.onDestroy();
		Config.isFirstime = false;
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Exception e){}
	}

	@Override
	public void onResume() {
		super.onResume();
		isLoggedIn = Utility.isUserLogged(mContext);
		Log.i(TAG, "onResume() isLoggedIn: " + isLoggedIn);

		if (!Config.isFirstime) {
			SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
			// A missing logInTime reads as 0, which gives a huge difference and takes the logout
			// branch if the user is logged in.
			long timeinmilisec = preferences.getLong("logInTime", 0);
			Date oldDate = new Date(timeinmilisec);
			Date currentDate = new Date();
			long timeDiff = currentDate.getTime() - oldDate.getTime();
			long timeDiffInSeconds = timeDiff / (1000);
			// Integer division rounds down: 19 min 59 s gives 19 and restarts the timer, while 20
			// min 0 s gives 20 and logs out.
			long timeDiffInMinute = timeDiffInSeconds / 60;
			long timeDiffInHour = timeDiffInMinute / 60;
			long timeDiffInDay = timeDiffInHour / 24;
			Log.e(TAG, "diff : " + timeDiffInSeconds);
			Log.e(TAG, "diff : " + timeDiffInMinute);
			Log.e(TAG, "diff : " + timeDiffInHour);
			Log.e(TAG, "diff : " + timeDiffInDay);

			// For a logged-in user the two conditions cover every minute value; when logged out,
			// neither branch runs.
			if (isLoggedIn && timeDiffInMinute < 20) {
				// reinitialize Timer
				stopService(new Intent(this, BroadcastService.class));
				startService(new Intent(this, BroadcastService.class));

				try {
					unregisterReceiver(broadcastReceiver);
				} catch (Exception e) {}
				registerReceiver(broadcastReceiver, new IntentFilter(BroadcastService.COUNTDOWN_BR));
			} else if (isLoggedIn && timeDiffInMinute > 19) {
				//Log out
				Utility.putBoolean(MainActivity.this, "logIn", false);
				// Relaunches on the logout URL with CLEAR_TOP and finishes this instance; without
				// the "isLoggedout" extra no dialog appears.
				Intent intent = new Intent(mContext, MainActivity.class);

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle b = new Bundle();
				b.putString("dataLink", getResources().getString(R.string.url_logout));
				intent.putExtras(b);
				startActivity(intent);
				finish();

			}
		}

		// Only queues a menu rebuild for the next menu animation; see refreshMenu.
		refreshMenu(isLoggedIn);
		Log.i(TAG, "registerReceiver : " + isLoggedIn);

	}


	private void initCustomMenus(boolean isLoggedIn) {
		// MenuList is created once and reused; customMenus is replaced by a new list built for the
		// given login state.
		if (menuList == null) menuList = new MenuList();
		customMenus = menuList.getCustomMenus(isLoggedIn, mContext);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key first closes an open menu. Back then steps through WebView history, and
		// otherwise falls to default handling, which restarts the timer first when logged in.
		if (circularMenu.isMenuOpen()) {
			circularMenu.closeMenu();
			return true;
		}
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		if (isLoggedIn) {
			stopService(new Intent(MainActivity.this, BroadcastService.class));
			startService(new Intent(MainActivity.this, BroadcastService.class));
			try {
				unregisterReceiver(broadcastReceiver);
			} catch (Exception e){}

			registerReceiver(broadcastReceiver, new IntentFilter(BroadcastService.COUNTDOWN_BR));
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void menuOpen() {

		// Snapshots the WebView, blurs it with RenderScript, shows it behind the menu and hides
		// the WebView. The RenderScript context is destroyed right after the blur.
		bmap = Utility.getViewBitmap(webView);
		RenderScript mRenderScript = RenderScript.create(mContext);
		BlurProcessor blurProcessor = new BlurProcessor(mRenderScript);
		blurProcessor.blur(bmap, 500.0f, 5);
		mRenderScript.destroy();
		background_view.setImageBitmap(bmap);
		background_view.setVisibility(View.VISIBLE);
		webView.setVisibility(View.GONE);

		// Reads the login state fresh rather than from the cached field, so a login made elsewhere
		// is reflected in the next rebuild.
		refreshMenu(Utility.isUserLogged(mContext));
		if (isLoggedIn) {

			stopService(new Intent(MainActivity.this, BroadcastService.class));
			startService(new Intent(MainActivity.this, BroadcastService.class));

			try {
				unregisterReceiver(broadcastReceiver);
			} catch (Exception e){}
			registerReceiver(broadcastReceiver, new IntentFilter(BroadcastService.COUNTDOWN_BR));
		}
		Log.i(TAG, "menuOpen()");
	}

	@Override
	public void menuClose() {
		background_view.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
		refreshMenu(Utility.isUserLogged(mContext));
		if (isLoggedIn) {
			stopService(new Intent(MainActivity.this, BroadcastService.class));
			startService(new Intent(MainActivity.this, BroadcastService.class));

			try {
				unregisterReceiver(broadcastReceiver);
			} catch (Exception e){}
			registerReceiver(broadcastReceiver, new IntentFilter(BroadcastService.COUNTDOWN_BR));
		}

		Log.i(TAG, "menuClose()");
	}

	@Override
	public void menuItemClicked(int index) {
		// The clicked item's id picks a page or an action. Page items reload the WebView, login
		// and settings open separate activities, and unknown ids only show the item's text as a
		// toast.
		CustomMenu customMenu = circularMenu.getCustomMenu(index);

		if (isLoggedIn) {
			stopService(new Intent(MainActivity.this, BroadcastService.class));
			startService(new Intent(MainActivity.this, BroadcastService.class));

			try {
				unregisterReceiver(broadcastReceiver);
			} catch (Exception e){}
			registerReceiver(broadcastReceiver, new IntentFilter(BroadcastService.COUNTDOWN_BR));
		}

		switch (customMenu.getId()) {
			case R.id.action_about_us: {
				startWeb(getResources().getString(R.string.url_about_us));
				break;
			}
			case R.id.action_contact_us: {
				startWeb(getResources().getString(R.string.url_contact_us));
				break;
			}
			case R.id.action_my_data: {
				startWeb(getResources().getString(R.string.url_my_data));
				break;
			}
			case R.id.action_my_loans: {
				startWeb(getResources().getString(R.string.url_my_loans));
				break;
			}
			case R.id.action_notifications: {
				startWeb(getResources().getString(R.string.url_notifications));
				break;
			}
			case R.id.action_our_services: {
				startWeb(getResources().getString(R.string.url_our_services));
				break;
			}
			case R.id.action_login: {
				Intent intent = new Intent(mContext, LoginActivity.class);
				mContext.startActivity(intent);
			}
			break;
			case R.id.action_logout: {
				logoutMenu();
			}
			break;
			case R.id.action_settings: {
				Intent intent = new Intent(mContext, SettingsActivity.class);
				mContext.startActivity(intent);
			}
			break;
			default:
				Utility.showToast(this, customMenu.getText(), Toast.LENGTH_SHORT);
		}

	}

	// Refresh Menu Items
	// ==================
	private void refreshMenu(boolean isLoggedIn) {
		// Rebuilds nothing right now; it registers a listener, so updateMenu runs, and the
		// isLoggedIn field updates, when circularMenu fires its animation callback.
		circularMenu.setMenuAnimationListener(() -> updateMenu(isLoggedIn));
	}

	private void updateMenu(boolean isLoggedIn) {
		initCustomMenus(isLoggedIn);
		circularMenu.refreshMenuItems(customMenus);
		this.isLoggedIn = isLoggedIn;
	}

	/**
	 * Hosts are compared case-insensitively; if getAppUrl has no host, or the URL has none, the
	 * result is false.
	 */
	private boolean isAppHost(String url) {
		String appHost = Uri.parse(Utility.getAppUrl(mContext)).getHost();
		String host = Uri.parse(url).getHost();
		return appHost != null && appHost.equalsIgnoreCase(host);
	}

	/**
	 * Both branches use the same program code and the "_AR" default language; only the username
	 * differs, empty when logged out.
	 */
	private void initUPL() {
		SharedPreferences preferences = mContext.getSharedPreferences("preferences", MODE_PRIVATE);
		isLoggedIn = Utility.isUserLogged(mContext);
		if (!isLoggedIn) {
			username = "";
			programCode = "AbacusPalestineACP";
			languageID = preferences.getString("language", "_AR");
		} else {
			username = preferences.getString("userName", "");
			programCode = "AbacusPalestineACP";
			languageID = preferences.getString("language", "_AR");
		}
	}
	/**
	 * Clears the "logIn" flag and starts a new MainActivity on the logout URL. It also loads that
	 * URL in this WebView, stops the countdown service and finishes this instance, which has no
	 * CLEAR_TOP.
	 */
	private void logoutMenu() {

		Utility.putBoolean(MainActivity.this, "logIn", false);
		Intent intent = new Intent(mContext, MainActivity.class);
		Bundle b = new Bundle();
		b.putString("dataLink", getResources().getString(R.string.url_logout));
		intent.putExtras(b);
		MainActivity.this.startActivity(intent);
		String urlFa = getResources().getString(R.string.url_logout);
		startWeb(urlFa);

		stopService(new Intent(MainActivity.this, BroadcastService.class));

		finish();
	}

	/**
	 * When BroadcastService sends COUNTDOWN_BR, this relaunches the activity with CLEAR_TOP on the
	 * logout URL and with "isLoggedout" true, so the new instance shows the time-out dialog, then
	 * finishes this one.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BroadcastService.COUNTDOWN_BR)) {
				Log.e("Log.e", "BroadcastReceiver : ");
				Intent it = new Intent(mContext, MainActivity.class);

				it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle b = new Bundle();

				b.putString("dataLink", getResources().getString(R.string.url_logout));
				b.putBoolean("isLoggedout",true);
				it.putExtras(b);
				startActivity(it);
				finish();
			}
		}
	};
}
