/*
 * Holds app-wide state for the rest of the app (search text, network and ad flags, launch count,
 * music service) and sets up the process: onCreate stores the singleton, starts analytics and
 * push, registers a connectivity receiver and starts a thread that checks the cache every ten
 * seconds. The stored "locale" property is applied to every base context and again after each
 * configuration change. Onboarding hints are queued in showcaseQueue and shown one at a time: each
 * hint's hide callback removes it and starts the next. When none remain, it unlocks orientation
 * and brings the banner back.
 */
package britera.free_dowloads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import androidx.multidex.MultiDex;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.metrica.push.YandexMetricaPush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import britera.free_dowloads.receivers.NetworkChangeReceiver;
import britera.free_dowloads.utils.AdHelper;
import britera.free_dowloads.utils.CacheHelper;
import britera.free_dowloads.utils.PersistantStorage;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

public class MyApplication extends Application {

	public String searchText;
	public boolean networkStatus = false;
	public boolean adDisabled = false;
	public int launchCount = 0;
	public static boolean needRecreate = false;
	public MusicService musicSrv;
	public enum ShowcaseType {
		DONATE(R.string.showcase_donate_title, R.string.showcase_donate_message),
		DOWNLOAD(R.string.showcase_download_title, R.string.showcase_download_message),
		FAVORITE(R.string.showcase_favorite_title, R.string.showcase_favorite_message);

		public int titleId;
		public int msgId;

		ShowcaseType(int titleId, int msgId) {
			this.titleId = titleId;
			this.msgId = msgId;
		}
	}
	/**
	 * Passed to the analytics config builder in onCreate.
	 */
	private static final String API_KEY = "YOUR_APPMETRICA_API_KEY";
	/**
	 * Set to the Android-created instance in onCreate; getInstance only builds one itself if
	 * called before that.
	 */
	private static MyApplication INSTANCE;

	/**
	 * Keys are the hint types waiting or on screen; a non-empty map means a hint is active, as
	 * showcaseIsActive reports.
	 */
	private HashMap<ShowcaseType, View> showcaseQueue = new HashMap<>();

	/**
	 * The application that Android created, which onCreate keeps; a plain instance only when
	 * nothing has started it.
	 */
	public static MyApplication getInstance(){
		if (INSTANCE == null)
			INSTANCE = new MyApplication();
		return INSTANCE;
	}
	// This method change cuurent locale in app
	public static Context setLocale(Context context) {
		// Initialised here because attachBaseContext calls this before onCreate has run
		// PersistantStorage.init.
		PersistantStorage.init(context);
		String defaultLang = PersistantStorage.getPropertyString("locale");
		String lang;
		if (defaultLang == null)
			lang = Locale.getDefault().getLanguage();
		else
			lang = defaultLang;
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		// On API 17 and up the locale reaches callers through the returned configuration context;
		// below that only the mutated resources carry it. Both paths still update the existing
		// resources.
		if (Build.VERSION.SDK_INT >= 17) {
			config.setLocale(locale);
			context = context.createConfigurationContext(config);
		} else {
			config.locale = locale;
		}
		res.updateConfiguration(config, res.getDisplayMetrics());
		return context;
	}
	public static String getLanguage() {
		// Unlike setLocale this does not init PersistantStorage, so it relies on setLocale or
		// onCreate having done so; with no stored value it falls back to the system language.
		String defaultLang = PersistantStorage.getPropertyString("locale");
		String lang = null;
		if (defaultLang == null)
			lang = Locale.getDefault().getLanguage();
		else
			lang = defaultLang;
		return lang;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplied because a system configuration change would otherwise restore the device
		// locale over the stored one.
		setLocale(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		INSTANCE = this;
		PersistantStorage.init(this);
		YandexMetricaConfig.Builder configBuilder = YandexMetricaConfig.newConfigBuilder(API_KEY);
		YandexMetrica.activate(getApplicationContext(), configBuilder.build());
		YandexMetrica.enableActivityAutoTracking(this);
		YandexMetricaPush.init(getApplicationContext());

		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(new NetworkChangeReceiver(), filter);

		Thread cacheClearThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Loops until interrupted; an interrupt during the sleep ends the thread instead
				// of continuing.
				while (true) {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
					CacheHelper.checkCache(getApplicationContext());
				}
			}
		});
		cacheClearThread.start();

	}

	public void createShowcase(Activity activity, View target, final ShowcaseType type) {
		// launchCount only grows when a FAVORITE hint hides, so from 0, after two such hides
		// DOWNLOAD and FAVORITE hints stop appearing.
		if (launchCount > 1 && (type.equals(ShowcaseType.DOWNLOAD) || type.equals(ShowcaseType.FAVORITE)))
			return;
		// DONATE is always rejected here, so this method never shows it.
		if (type.equals(ShowcaseType.DONATE))
			return;
		// The queue is keyed by type, so a repeated type replaces the earlier target instead of
		// adding a second entry, and is not shown a second time.
		if (showcaseQueue.put(type, target) != null || showcaseQueue.size() > 1)
			return;
		new ShowcaseView.Builder(activity)
				.withMaterialShowcase()
				.setStyle(R.style.MaterialShowcaseTheme)
				.setTarget(new ViewTarget(target))
				.setContentTitle(type.titleId)
				.setContentText(type.msgId)
				.hideOnTouchOutside()
				.setShowcaseEventListener(new OnShowcaseEventListener() {
					@Override
					public void onShowcaseViewHide(ShowcaseView showcaseView) {
						showcaseQueue.remove(type);
						showcaseView.removeAllViews();
						if (!type.equals(ShowcaseType.DONATE) && type.equals(ShowcaseType.FAVORITE))
							launchCount++;
						if (!showcaseQueue.isEmpty()) {
							// HashMap order is unspecified, so the next hint shown is whichever
							// key iteration returns first; it leaves the queue here, so that
							// createShowcase queues it again and shows it.
							List<ShowcaseType> list = new ArrayList<>(showcaseQueue.keySet());
							createShowcase(activity, showcaseQueue.remove(list.get(0)), list.get(0));
						}
						else {
							// Undoes the portrait lock from onShowcaseViewShow once the last
							// queued hint is gone.
							activity.setRequestedOrientation(SCREEN_ORIENTATION_UNSPECIFIED);
							if (!adDisabled)
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AdHelper.getInstance().showBanner();
									}
								});
						}
					}

					@Override
					public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

					}

					@Override
					@SuppressLint("SourceLockedOrientationActivity")
					public void onShowcaseViewShow(ShowcaseView showcaseView) {
						// Locks the activity to portrait while a hint is on screen, and hides the
						// banner so it does not cover the target.
						if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
							activity.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
						else
							activity.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AdHelper.getInstance().hideBanner();
							}
						});
					}

					@Override
					public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

					}
				})
				.build();
	}

	public boolean showcaseIsActive() {
		return showcaseQueue.size() > 0;
	}

	@Override
	protected void attachBaseContext(Context base) {
		// The base context is localised before attaching so every resource lookup in the app uses
		// the stored language; MultiDex needs the attached base context.
		super.attachBaseContext(setLocale(base));
		MultiDex.install(this);
	}
}
