/*
 * Hosts the shop's mobile site in a WebView and connects it to native features: SMS, barcode
 * scanning, a settings screen, file upload, push registration and commerce analytics. onCreate
 * builds the WebView only when a network is up, and sends any push or deep-link URL into it after
 * a host check. It then always starts the launch screen with request code 107, whose OK result
 * calls checkPermissions; that leads either to the permission screen (108) or to registerDevice.
 * onActivityResult handles each child screen's result by request code, and
 * onRequestPermissionsResult resumes the permission and camera flows.
 */
package kr.co.brirebex.brirebex;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valtarel.sdk.NotificationHandler;
import com.valtarel.sdk.SdkManager;
import com.valtarel.sdk.network.ApiClient.ApiCallback;
import com.valtarel.sdk.api.ConfigRequest;
import com.valtarel.sdk.api.DeviceCertRequest;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.PopupSettings.ClickListener;
import com.valtarel.sdk.util2.PopupSettings.TouchListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.client.android.CaptureActivity;
import com.igaworks.adbrix.IgawAdbrix;
import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductCategoryModel;
import com.igaworks.commerce.IgawCommerceProductModel;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import kr.co.brirebex.brirebex.Api.ApiCommerceOrderCancelResult;
import kr.co.brirebex.brirebex.Api.ApiCommerceOrderProductResult;
import kr.co.brirebex.brirebex.Api.ApiResponseLoginStatus;
import kr.co.brirebex.brirebex.Api.Callback;
import kr.co.brirebex.brirebex.Api.CwareUtil;
import kr.co.brirebex.brirebex.Api.NetworkUtil;
import kr.co.brirebex.brirebex.Api.VersionCheckUtil;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class MainActivity extends AppCompatActivity implements Serializable {

	/**
	 * Set in onCreate only when the WebView is built; reportOrder and reportCancel pass it to the
	 * analytics SDK, so it stays null if the activity started offline.
	 */
	public static MainActivity instance;
	private static final Handler mainHandler = new Handler();
	public static transient ApiResponseLoginStatus loginStatus = null;
	public static String latestVersion = null;
	public static String currentVersion = null;

	/**
	 * The first back press sets this and a timer clears it 1800 ms later; a second back press
	 * while it is set finishes the activity.
	 */
	private boolean backPressed = false;
	/**
	 * Stays null when the device was offline in onCreate, in which case onNewIntent returns early
	 * and the 107 result skips checkPermissions.
	 */
	private transient WebView webView = null;
	public transient ProgressBar progressBar;
	private transient Context context = null;
	private transient SdkManager pmsManager = null;
	/**
	 * Filled by setupPms; the three listener fields below read it, so they only work after
	 * setupPms has run.
	 */
	private NotificationHandler pmsPopup = null;
	/**
	 * Both the editor and the preferences refer to the "B-Shopping_Prefs" file, which holds
	 * permission_agree_flag, push_agree_flag and the stored push token.
	 */
	private transient SharedPreferences prefs;
	private transient SharedPreferences.Editor prefsEditor;

	/**
	 * These pending file-chooser callbacks are answered in onActivityResult under request codes
	 * 105 and 106, then set to null so each request gets one value, null on cancel.
	 */
	public transient ValueCallback<Uri> uploadCallback;
	public transient ValueCallback<Uri[]> uploadCallbackArray;

	private transient CookieManager cookieManager;

	/**
	 * Needs webView and context set first, because the chrome client and the user agent use
	 * context; it ends by loading the home page, so any URL loaded afterwards replaces it.
	 */
	private void setupWebView() {

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(false);

		settings.setBuiltInZoomControls(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);

		settings.setJavaScriptCanOpenWindowsAutomatically(true);

		webView.setNetworkAvailable(true);

		webView.setWebViewClient(new CustomWebViewClient());

		webView.setWebChromeClient(new BandaiChromeClient(context));

		// Keeps the default agent and appends the agent_settings string plus ";appVersion=" and
		// the current version, so the result reads
		// "<default><agent_settings>;appVersion=<version>".
		settings.setUserAgentString(settings.getUserAgentString() + getString(R.string.agent_settings) + ";appVersion=" + VersionCheckUtil.getCurrentVersion(this.context));

		// Mixed-content mode and third-party cookie control exist only from Lollipop on; older
		// versions keep the WebView defaults.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

			// This local variable shadows the cookieManager field, which only onCreate assigns.
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.setAcceptThirdPartyCookies(webView, true);

		}

		loadHomePage();

	}

	public void openHttpUrl(String params) {

		Uri url = Uri.parse("http://" +params);
		startActivity(new Intent(Intent.ACTION_VIEW, url));

	}

	/**
	 * Opens a compose screen for the sms URI with a body taken from its query; returns true when
	 * an activity started and false when none could handle the intent.
	 */
	public boolean sendSms(Context context, Uri smsUri) {

		String body = "";

		try {

			// an sms link without a query carries no body
			if (smsUri.getQuery() != null) {

				// "--" becomes a newline before URL decoding, so a query "body=Hi--there" decodes
				// to "body=Hi\nthere"; a body is only taken when the query begins with "body=", so
				// "x=1&body=Hi" leaves it empty.
				String decodedURL = URLDecoder.decode(smsUri.getQuery().replaceAll("--", "\n"), "UTF-8");

				if (decodedURL.startsWith("body=")) {
					// 5 is the length of "body=", so the text after it becomes the message.
					body = decodedURL.substring(5);
				}

			}

		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported in Java, so this is not expected to run; if it did, the
			// body would stay empty.
			e.printStackTrace();
		}

		Intent intent = new Intent();

		intent.setData(smsUri);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// The text goes under both EXTRA_TEXT and "sms_body", so an SMS app that reads either key
		// receives it.
		intent.putExtra("sms_body", body);

		// From KitKat on, SENDTO goes to the default SMS app when one is set; older versions use
		// VIEW with the mms-sms MIME type instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			intent.setAction(Intent.ACTION_SENDTO);

			String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
			if (defaultSmsPackageName != null) {
				intent.setPackage(defaultSmsPackageName);
			}

		} else {

			intent.setAction(Intent.ACTION_VIEW);
			intent.setType("vnd.android-dir/mms-sms");

		}

		try {

			context.startActivity(intent);
			return true;

		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}

		return false;

	}

	/**
	 * Fetches the order's details by number. Only an AGREE_OK result turns every line item into a
	 * purchase event for adbrix; a null result or any other code reports nothing.
	 */
	public void reportOrder(final String orderNo) {

		NetworkUtil.orderProduct(orderNo, new Callback() {

			public void callback(Object result) {

				final ApiCommerceOrderProductResult orderResult = (ApiCommerceOrderProductResult) result;

				if (orderResult != null && orderResult.returnCode == ApiCommerceOrderProductResult.AGREE_OK) {

					ArrayList<IgawCommerceProductModel> list = new ArrayList<IgawCommerceProductModel>();

					// Each line item becomes a product with a three-level category, sale price,
					// discount and quantity, all in KRW.
					for (ApiCommerceOrderProductResult.OrderGoods orderGoods : orderResult.orderGoods) {

						IgawCommerceProductCategoryModel categoryModel = IgawCommerceProductCategoryModel.create(orderGoods.l_cate_name, orderGoods.m_cate_name, orderGoods.s_cate_name);

						IgawCommerceProductModel productModel = new IgawCommerceProductModel()
							.setProductID(orderGoods.goods_code)
							.setProductName(orderGoods.goods_name)
							.setPrice(orderGoods.sale_price)
							.setDiscount(orderGoods.dc_amt)
							.setQuantity(orderGoods.order_qty)
							.setCurrency(IgawCommerce.Currency.KR_KRW)
							.setCategory(categoryModel);

						list.add(productModel);

					}

					IgawCommerce.IgawPaymentMethod paymentMethod;

					// Only the first payment method counts: "01" maps to card, "02" or "04" to
					// bank transfer, and anything else, e.g. "03", to ETC.
					switch (orderResult.payMehod[0].payMethod) {

						case "01":
							paymentMethod = IgawCommerce.IgawPaymentMethod.CreditCard;
							break;
						case "02":
						case "04":
							paymentMethod = IgawCommerce.IgawPaymentMethod.BankTransfer;
							break;

						default:
							paymentMethod = IgawCommerce.IgawPaymentMethod.ETC;
					}

					// A NullPointerException while converting the receipt amounts or sending is
					// dropped, so the purchase simply goes unreported.
					try {
						IgawAdbrix.Commerce.purchaseBulk(MainActivity.instance, orderNo, list, Double.valueOf(orderResult.orderReceipts[0].totalDcAmt), Double.valueOf(orderResult.orderReceipts[0].shipcost), paymentMethod);
					} catch (NullPointerException e) {
					}

				}
			}
		});

	}

	/**
	 * Mirrors reportOrder for a cancelled order: on AGREE_OK it sends one refund event with every
	 * cancelled line item, and only the shipping cost as its amount.
	 */
	public void reportCancel(final String orderNo) {

		NetworkUtil.orderCancel(orderNo, new Callback() {

			public void callback(Object result) {

				final ApiCommerceOrderCancelResult cancelResult = (ApiCommerceOrderCancelResult) result;

				if (cancelResult != null && cancelResult.returnCode == ApiCommerceOrderCancelResult.AGREE_OK) {

					ArrayList<IgawCommerceProductModel> list = new ArrayList<IgawCommerceProductModel>();

					for (ApiCommerceOrderCancelResult.OrderGoods orderGoods : cancelResult.orderGoods) {

						IgawCommerceProductCategoryModel categoryModel = IgawCommerceProductCategoryModel.create(orderGoods.l_cate_name, orderGoods.m_cate_name, orderGoods.s_cate_name);

						IgawCommerceProductModel productModel = new IgawCommerceProductModel()
							.setProductID(orderGoods.goods_code)
							.setProductName(orderGoods.goods_name)
							.setPrice(orderGoods.sale_price)
							.setDiscount(orderGoods.dc_amt)
							.setQuantity(orderGoods.order_qty)
							.setCurrency(IgawCommerce.Currency.KR_KRW)
							.setCategory(categoryModel);

						list.add(productModel);

					}

					IgawAdbrix.Commerce.refundBulk(MainActivity.instance, orderNo, list, Double.valueOf(cancelResult.shipcost));

				}
			}
		});

	}

	/**
	 * The scanner's result comes back as request 102, where "kind" 100 opens the search page and
	 * 101 loads the scanned path; checkCameraPermission and the 202 permission result call this
	 * once camera access is granted.
	 */
	public void startScan() {

		Intent intent = new Intent(this.context, CaptureActivity.class);
		intent.putExtra("SCAN_MODE", "ALL");
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 102);

	}

	/**
	 * Opens settings only inside the login-status callback, whatever that returns, so the status
	 * request finishes first; the screen's choice comes back as request 101.
	 */
	public void openSettings() {

		NetworkUtil.getLoginStatus(new Callback() {

			public void callback(Object result) {

				Intent intent = new Intent(context, SettingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setAction("android.intent.action.VIEW");
				startActivityForResult(intent, 101);

			}
		});

	}

	private void loadHomePage() {

		this.webView.loadUrl("https://m.shop.example/defaults/index.do");

	}

	/**
	 * Every URL taken from an intent passes through here: after trimming, it must have an http or
	 * https scheme (in any case) and one of the two listed hosts. Null, a "javascript" scheme or
	 * any other host returns false.
	 */
	private static boolean isWebUrl(String url) {

		if (url == null) {
			return false;
		}

		Uri uri = Uri.parse(url.trim());
		String scheme = uri.getScheme();
		String host = uri.getHost();
		// the shop's host, and the one a push without a link opens
		return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& ("m.shop.example".equalsIgnoreCase(host) || "m.brirebex.co.kr".equalsIgnoreCase(host));

	}

	/**
	 * setupPms failing is only logged, so the device certificate is still requested. That request
	 * runs on a new thread, and a "000" result moves on to the push-token check.
	 */
	public void registerDevice() {

		try {
			setupPms();
		} catch (Exception e) {
			Log.w("MainActivity", "pmsSetting error");
		}

		new Thread(new Runnable() {

			public void run() {

				DeviceCertRequest pmsRequest = new DeviceCertRequest(context);

				pmsRequest.requestDeviceCert(null, new ApiCallback() {
					@Override
					public void onResult(String result_code, JSONObject json) {

						if ("000".equals(result_code)) {

							Log.d("MainActivity", "device cert success");

							SharedPreferences prefs = getSharedPreferences("B-Shopping_Prefs", MODE_PRIVATE);

							final String gcmToken_old = prefs.getString("GCMToken", "");
							final String gcmToken = AppInfoUtil.getRegistrationId(MainActivity.this);

							// A stored token equal to the current registration id skips the
							// dialog, so the push question is asked on first registration and
							// again only when the token changes.
							if (gcmToken_old == "" || !gcmToken_old.equals(gcmToken)) {

								Log.d("MainActivity", "GCM token(first) : " + gcmToken);

								final SharedPreferences.Editor editor = prefs.edit();
								editor.putString("GCMToken", gcmToken);
								editor.commit();

								// The dialog cannot be cancelled, so the user must pick one of its
								// two buttons. The positive button carries the cancel label and
								// turns push off; the negative button carries the confirm label
								// and turns it on.
								new AlertDialog.Builder(context).setTitle(getString(R.string.title_push)).setMessage(getString(R.string.push_agree_question)).setPositiveButton(getString(R.string.cancel), new OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {

										Log.d("MainActivity", "set push off");

										// Sends "N" for all three flags with both times "0000" and
										// reports the decline through initDevice. It then shows a
										// toast with the app name and today's date in
										// year.month.day form, and stores push_agree_flag false.
										ConfigRequest configRequest = new ConfigRequest(MainActivity.this.context);
										configRequest.requestSetConfig("N", "N", "N", "0000", "0000", null);
										NetworkUtil.initDevice(gcmToken, false, null);

										SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd");

										String _currentDate = _dateFormat.format(new Date());

										Toast.makeText(context, String.format(getString(R.string.push_agree_no), getString(R.string.app_name), _currentDate), Toast.LENGTH_SHORT).show();

										editor.putBoolean("push_agree_flag", false);
										editor.commit();

									}
								}).setNegativeButton(getString(R.string.confirm), new OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {

										Log.d("MainActivity", "set push on");

										// Sends "Y" for all three flags with times "2200" and
										// "0800", reports consent through initDevice, shows the
										// dated toast and stores push_agree_flag true.
										ConfigRequest configRequest = new ConfigRequest(MainActivity.this.context);
										configRequest.requestSetConfig("Y", "Y", "Y", "2200", "0800", null);
										NetworkUtil.initDevice(gcmToken, true, null);

										SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd");

										String _currentDate = _dateFormat.format(new Date());

										Toast.makeText(context, String.format(getString(R.string.push_agree_yes), getString(R.string.app_name), _currentDate), Toast.LENGTH_SHORT).show();

										editor.putBoolean("push_agree_flag", true);
										editor.commit();
									}
								}).setCancelable(false).create().show();

							}

						}

						Log.d("MainActivity", "DeviceCert:" + result_code);
					}
				});

			}
		}).start();

	}

	private void setupPms() {
		// Alert, ring and vibration are turned on and push and marketing off at the SDK level,
		// before the popup layouts are set.
		pmsManager = SdkManager.getInstance(this.context);
		pmsManager.initNotificationHandler(true, this.context.getString(R.string.app_name));
		pmsManager.setAlertEnabled(true);
		pmsManager.setRingEnabled(true);
		pmsManager.setVibeEnabled(true);
		pmsManager.setPushEnabled(false);
		pmsManager.setMarketingEnabled(false);

		this.pmsPopup = SdkManager.getNotificationHandler();

		this.pmsPopup.setUseXmlLayout(true);
		this.pmsPopup.setTextLayout("pms_text_popup");
		this.pmsPopup.setTextButtonViewTypes("TextView", "TextView");
		this.pmsPopup.setTextButtonTags("button1", "button2");

		this.pmsPopup.setRichLayout("pms_rich_popup");

		this.pmsPopup.setRichButtonViewTypes(new String[]{"TextView"});

		this.pmsPopup.setRichButtonTags("button1");
		// Tags map to actions by position: the text popup's "button1" confirms and "button2"
		// dismisses, while the rich popup's single "button1" dismisses.
		this.pmsPopup.setTextButtonActions(this.confirmListener, this.dismissListener);
		this.pmsPopup.setRichButtonActions(new ClickListener[]{this.dismissListener});
		this.pmsPopup.setOpenAction(this.touchListener);

		// Called last, after every popup setting above has been applied.
		this.pmsPopup.save();
	}

	/**
	 * These listeners are field initializers, so they already exist when setupPms hands them to
	 * the popup; confirm logs the popup URL and closes the popup without marking it read.
	 */
	private final ClickListener confirmListener = new ClickListener() {

		@Override
		public void onClick() {

			Log.d("MainActivity", "btnEvent: " + pmsPopup.getUrl());
			pmsPopup.getActivity().finish();

		}
	};

	/**
	 * Dismiss dispatches the popup's receiver before closing the popup activity.
	 */
	private final ClickListener dismissListener = new ClickListener() {

		@Override
		public void onClick() {

			Log.d("MainActivity", "btnEvent1: " + pmsPopup.activityHelper.getReadList());

			pmsPopup.dispatchReceiver();
			pmsPopup.getActivity().finish();

		}
	};

	/**
	 * A touch marks the message read, then opens its URL in an external VIEW intent started from
	 * the popup's own activity.
	 */
	private final TouchListener touchListener = new TouchListener() {

		@Override
		public void onTouch() {

			Log.d("MainActivity", "touchEvent: " + pmsPopup.activityHelper.getReadList());

			pmsPopup.markRead();

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(pmsPopup.getUrl()));
			pmsPopup.getActivity().startActivity(intent);

		}
	};

	/**
	 * Removes persistent and session cookies; after logout this makes the reloaded home page
	 * signed out.
	 */
	public void clearCookies() {

		CookieSyncManager.createInstance(webView.getContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.removeAllCookie();
		cookieManager.removeSessionCookie();

	}

	/**
	 * True only when there is an active network and it reports connected; with no active network
	 * it returns false.
	 */
	private boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();

	}

	/**
	 * On a fresh Marshmallow install both permissions are missing, no rationale is due yet and the
	 * flag is false, so the permission screen opens (108). Its "kind" 0 result stores the flag and
	 * requests 201, and granting both calls registerDevice. Before Marshmallow the permissions
	 * count as granted at install, so only the stored flag decides. If permissions are missing, no
	 * rationale is due and the flag is set, nothing happens.
	 */
	public void checkPermissions() {

		prefs = getSharedPreferences("B-Shopping_Prefs",
			MODE_PRIVATE);

		prefsEditor = prefs.edit();

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 201);

			} else if (!prefs.getBoolean("permission_agree_flag", false)) {

				openPermissionScreen();

			}

		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M || prefs.getBoolean("permission_agree_flag", false)) {

			registerDevice();

		} else {

			openPermissionScreen();

		}

	}

	/**
	 * Asks for the camera under request 202 if needed; otherwise scanning starts at once.
	 */
	public void checkCameraPermission() {

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 202);
		} else {
			startScan();
		}

	}

	/**
	 * The user's choice returns as request 108, where "kind" 109 closes the app and 0 records
	 * agreement.
	 */
	private void openPermissionScreen() {

		Intent intent = new Intent(this.context, PermissionActivity.class);
		intent.setAction("android.intent.action.VIEW");

		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivityForResult(intent, 108);

	}

	/**
	 * Any result other than OK answers a pending upload callback (105 or 106) with null and
	 * returns, so a cancelled launch screen (107) never reaches checkPermissions.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d("MainActivity", "onActivityResult");

		if (resultCode != RESULT_OK) {

			if (requestCode == 105) {

				uploadCallback.onReceiveValue(null);
				uploadCallback = null;

			} else if (requestCode == 106) {

				uploadCallbackArray.onReceiveValue(null);
				uploadCallbackArray = null;

			}

			return;

		}

		switch (requestCode) {
			case 101: {

				// A missing "kind" extra reads as 0 and matches no case, so nothing happens; 101
				// opens the login page and 102 logs out, then clears cookies and reloads home.
				switch (data.getIntExtra("kind", 0)) {

					case 101:

						webView.loadUrl("https://m.shop.example/defaults/login.do");

						break;
					case 102:

						NetworkUtil.logout(new Callback() {
							public void callback(Object result) {

								clearCookies();
								loadHomePage();

							}
						});

						break;
				}

				break;
			}

			case 102: {
				// For kind 101 the "data" extra is appended to the shop's origin, so it must be a
				// path such as "/goods/1".
				switch (data.getIntExtra("kind", 0)) {
					case 100:

						webView.loadUrl("https://m.shop.example/search/web/jsp/search_page.jsp");

						break;
					case 101:

						webView.loadUrl("https://m.shop.example" + data.getStringExtra("data"));

						break;

				}

				break;
			}

			case 104: {
				// The picked file's URI goes to the ImageUploader instance bound to this WebView.
				ImageUploader.getInstance(this, webView).onFileSelected(data.getData());
				break;
			}

			case 105: {

				if (uploadCallback == null) {
					return;
				}

				Uri result = null;

				// resultCode is already OK here, so only a null data intent leaves the result
				// null.
				if (data != null && resultCode == RESULT_OK) {
					result = data.getData();
				}

				uploadCallback.onReceiveValue(result);
				uploadCallback = null;

				break;
			}

			case 106: {

				if (uploadCallbackArray == null) {
					return;
				}

				// Converts the chooser result into the URI array the page expects.
				Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);

				uploadCallbackArray.onReceiveValue(results);
				uploadCallbackArray = null;

				break;
			}

			case 107: {

				// started offline, the screen only waits for the connection dialog to close
				if (webView != null) {
					// Each online start enters the permission and push-registration flow here,
					// once the launch screen returns OK.
					checkPermissions();
				}

				break;
			}

			case 108: {

				switch (data.getIntExtra("kind", 0)) {

					case 109: {

						finish();
						break;
					}

					case 0: {

						// Stores the agreement first; on Marshmallow and later the runtime
						// permissions are then requested under 201, whose result leads to
						// registerDevice.
						prefs = getSharedPreferences("B-Shopping_Prefs", MODE_PRIVATE);

						prefsEditor = prefs.edit();
						prefsEditor.putBoolean("permission_agree_flag", true);
						prefsEditor.commit();

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

							ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 201);

						}

					}

				}

				break;
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.VISIBLE);

		// A rooted device gets a dialog whose only button finishes the activity; onCreate keeps
		// running until it is tapped.
		if(CwareUtil.checkRootPermission()) {
			new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage("루팅된 폰입니다.")
					.setPositiveButton(getString(R.string.confirm), new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setCancelable(false)
					.create()
					.show();
		}

		// When offline, only closing the dialog ends the activity; the WebView is not built below,
		// so the launch result later skips the permission flow.
		if (!this.isNetworkAvailable()) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.connection_check))
					.setMessage(getString(R.string.msg_please_check_connection_try_again))
					.setPositiveButton(getString(R.string.confirm), new OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setCancelable(false)
					.create()
					.show();
		}

		// Records a screen view for this activity with the app tracker.
		final Tracker tracker = ((ApplicationController) getApplication()).getTracker(ApplicationController.TrackerType.APP_TRACKER);

		tracker.setScreenName("MainActivity");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		if (webView == null && this.isNetworkAvailable()) {

			// Session cookies are dropped on each fresh start while persistent cookies remain.
			CookieSyncManager.createInstance(this);
			cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();

			this.context = this;
			instance = this;

			this.webView = (WebView) findViewById(R.id.webview);
			setupWebView();

			Intent intent = getIntent();

			if (intent != null) {

				Uri uri = intent.getData();

				if (uri != null && uri.isHierarchical()) {

					IgawAdbrix.Commerce.deeplinkOpen(MainActivity.this.instance, getIntent().getDataString());

				}

				// A push "pURL" extra takes priority over the data URI, and it is loaded only when
				// isWebUrl accepts it.
				String pUrl = intent.getStringExtra("pURL");

				if (pUrl != null) {

					if (isWebUrl(pUrl)) {
						this.webView.loadUrl(pUrl);
					}

				} else if (intent.getDataString() != null) {

					if (intent.getDataString().startsWith(getString(R.string.kakao_scheme))) {

						String link_head = getString(R.string.kakao_scheme) + "://";

						String link_url_encode = intent.getDataString().replace(link_head, "");

						try {

							String link_url_decode = URLDecoder.decode(link_url_encode, "UTF-8");

							final String url = link_url_decode.substring(link_url_decode.indexOf("url=") + 4);

							Log.d("MainActivity", " url = " + url);

							// Posting runs the load after onCreate returns, after setupWebView has
							// started the home page, so the link replaces it.
							webView.post(new Runnable() {
								@Override
								public void run() {

									if (isWebUrl(url)) {
										webView.loadUrl(url);
									}
								}
							});

						} catch (Exception e) {

							e.printStackTrace();

						}

					} else {

						String link_head = getString(R.string.app_scheme) + "://";
						final String url = intent.getDataString().replace(link_head, "https://");
						Log.d("MainActivity", "onStart request url => " + url);
						webView.post(new Runnable() {
							@Override
							public void run() {

								if (isWebUrl(url)) {
									webView.loadUrl(url);
								}
							}
						});

					}

				}
			}

			// Page scripts reach the bridge under the app_scheme name, e.g. calling its
			// getImageData method.
			webView.addJavascriptInterface(new ImageDataBridge(), getString(R.string.app_scheme));
		}

		// The launch screen is started on every creation, even when offline or rooted; its result
		// (107) drives what happens next.
		Intent launchIntent = new Intent(this, LaunchActivity.class);
		startActivityForResult(launchIntent, 107);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Releases the SDK singleton that setupPms obtained.
		SdkManager.clearInstance();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Every key-down event returns true here, back or not; only other actions reach the
		// default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {

			if (keyCode == KeyEvent.KEYCODE_BACK) {

				if (backPressed) {

					backPressed = false;
					finish();

				} else {

					// The WebView goes back when it has history or its URL names a 404, 500 or 503
					// page; otherwise the first press shows the exit toast.
					if (webView.getUrl() != null && (webView.canGoBack() || webView.getUrl().contains("404.html") || webView.getUrl().contains("500.html") || webView.getUrl().contains("503.html"))) {

						webView.goBack();
						return true;

					}

					Toast.makeText(this, getString(R.string.finish_message), Toast.LENGTH_SHORT).show();
					backPressed = true;

					// The timer disarms the back press after 1800 ms, so two presses 2 s apart
					// both show the toast.
					Handler timerForCheckingBackPress = new Handler();
					timerForCheckingBackPress.postDelayed(new Runnable() { public void run() { backPressed = false; }  }, 1800);

				}
			}

			return true;

		}

		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see it; routing then matches onCreate,
		// except that pURL loads are also posted and no deep-link open is reported.
		setIntent(intent);

		Log.d("MainActivity", "onNewIntent ######");

		if (webView == null) {
			return;
		}

		final String pUrl = intent.getStringExtra("pURL");

		if (pUrl != null) {

			webView.post(new Runnable() {
				@Override
				public void run() {

					if (isWebUrl(pUrl)) {
						webView.loadUrl(pUrl);
					}
				}
			});

		} else if (intent.getDataString() != null) {

			if (intent.getDataString().startsWith(getString(R.string.kakao_scheme))) {

				String link_head = getString(R.string.kakao_scheme) + "://";
				String link_url_encode = intent.getDataString().replace(link_head, "");

				try {

					String link_url_decode = URLDecoder.decode(link_url_encode, "UTF-8");
					final String url = link_url_decode.substring(link_url_decode.indexOf("url=") + 4);

					Log.d("MainActivity", " url = " + url);

					webView.post(new Runnable() {
						@Override
						public void run() {

							if (isWebUrl(url)) {
								webView.loadUrl(url);
							}

						}
					});

				} catch (Exception e) {

					e.printStackTrace();

				}

			} else {

				String link_head = getString(R.string.app_scheme) + "://";
				final String url = intent.getDataString().replace(link_head, "https://");
				Log.d("MainActivity", "onStart request url => " + url);
				webView.post(new Runnable() {
					@Override
					public void run() {

						if (isWebUrl(url)) {
							webView.loadUrl(url);
						}

					}
				});

			}
		}
	}


	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {

			case 201: {

				prefs = getSharedPreferences("B-Shopping_Prefs", MODE_PRIVATE);

				// Only when both requested permissions are granted does push registration start; a
				// denial leaves the device unregistered until the next permission check.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

					registerDevice();

				}

				break;
			}

			case 202: {

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startScan();

				}

				break;
			}
		}

	}

	@Override
	protected void onStart() {

		super.onStart();
		// Starts and stops the analytics activity tracking in step with the activity's visibility.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {

		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);

	}

	private class ImageDataBridge {

		/**
		 * Only on API 19 and 20 does this open the uploader's file chooser; other versions do
		 * nothing.
		 */
		@JavascriptInterface
		public void getImageData() {

			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {

				ImageUploader.getInstance(context, webView).openFileChooser();

			}

		}

	}

}
