/*
 * Keeps tracking state (UTM fields, referrer code, flags and a uniq string) in the private
 * "finteza" SharedPreferences. The constructor opens that store and, for the MT5_PORT compat,
 * first migrates values from the "mt5" store: it reads a Base64-serialized object by reflection
 * and parses its utm query for campaign, source and affiliate site. During migration a value
 * already in the "finteza" store always wins, and the old value serves only as the default. Every
 * put commits synchronously and returns the commit result, and every getter falls back to the
 * caller's default.
 */
package net.syronix.finteza;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.UrlQuerySanitizer;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;

public class Preferences {
	public static final int OK = 0;
	public static final int SERVICE_UNAVAILABLE = 1;
	public static final int FEATURE_NOT_SUPPORTED = 2;
	public static final int DEVELOPER_ERROR = 3;
	public static final int OK_FALL_BACK = 4;
	public static final int SERVICE_DISCONNECTED = -1;

	private static final String INSTALL_FINISH_SENDED =
			"AffiliateInstallFinishSended";

	private static final String MQAPI_FIRST_SHIPPED = "MQAPI.First.Shipped";
	private static final String MQAPI_REFERRER_CODE = "Referrer.code";
	private static final String MQAPI_UTM_AFFILIATE_SITE =
			"UTM.affiliateSite";
	private static final String MQAPI_UTM_CAMPAIGN = "UTM.campaign";
	private static final String MQAPI_UTM_CLICK = "UTM.click";
	private static final String MQAPI_UTM_INSTALL = "UTM.install";
	private static final String MQAPI_UTM_SOURCE = "UTM.source";
	private static final String MQAPI_UTM_RAW = "UTM.raw";
	private static final String MQAPI_UTM_ID = "UTM.campaignId";
	private static final String MQAPI_UTM_STORAGE = "UTM.storage";
	private static final String MQAPI_UTM_NEED_HAS_GOOGLE_REFERRER = "UTM.hasGoogleReferrer";

	private static final String PREF_NAME = "finteza";
	private static final String FZ_UNIQ = "fz_uniq";

	/**
	 * Every accessor checks this for null: getters then return the caller's default, and putters
	 * return false without writing.
	 */
	private SharedPreferences _mPreference = null;

	public Preferences(Context context, Finteza.Compat compat) {
		// The application context is used so the store is not bound to the lifetime of whatever
		// context was passed in.
		context = context.getApplicationContext();
		_mPreference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Migration runs on each construction with MT5_PORT, but because each key's current value
		// is written back, rerunning it leaves stored data unchanged.
		if (compat == Finteza.Compat.MT5_PORT) {
			updateMT5(context);
		}
	}

	private void updateMT5(Context context) {
		final SharedPreferences mt5 = context.getSharedPreferences("mt5", Context.MODE_PRIVATE);
		boolean firstShipped = mt5.getBoolean(MQAPI_FIRST_SHIPPED, false);
		// getObject yields null when the key is missing or unreadable, and the reflect helpers
		// then return their defaults: install and click become 0 and id becomes Long.MIN_VALUE.
		Object r = getObject(mt5, "Referral");
		long install = reflectL(r, "install", 0);
		long click = reflectL(r, "click", 0);
		long id = reflectL(r, "campaignId", Long.MIN_VALUE);
		String utm = reflectS(r, "utm", null);
		String source = null, camp = null, site = null;

		// Read-then-write keeps existing data: if UTM.install already holds 5 and the mt5 object
		// holds 7, 5 is written back; if the key is absent, 7 is stored.
		putBoolean(MQAPI_FIRST_SHIPPED, getBoolean(MQAPI_FIRST_SHIPPED, firstShipped));
		putLong(MQAPI_UTM_INSTALL, getLong(MQAPI_UTM_INSTALL, install));
		putLong(MQAPI_UTM_CLICK, getLong(MQAPI_UTM_CLICK, click));
		putLong(MQAPI_UTM_ID, getLong(MQAPI_UTM_ID, id));
		final UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
		// Without this the sanitizer ignores parameters that were not registered with it, and the
		// list would come back empty.
		sanitizer.setAllowUnregisteredParamaters(true);
		final List<UrlQuerySanitizer.ParameterValuePair> params;
		// A null utm is parsed as an empty query, so no pairs are found and source, campaign and
		// site stay null.
		sanitizer.parseQuery(utm == null ? "" : utm);
		params = sanitizer.getParameterList();
		// A repeated parameter keeps its last value. For example, "utm_source=a&utm_campaign=b"
		// gives source "a" and camp "b".
		for (int i = 0; i < params.size(); i++) {
			final UrlQuerySanitizer.ParameterValuePair pair = params.get(i);
			if (TextUtils.equals("utm_campaign", pair.mParameter))
				camp = pair.mValue;
			if (TextUtils.equals("utm_source", pair.mParameter))
				source = pair.mValue;
			if (TextUtils.equals("utm_affiliate_site", pair.mParameter))
				site = pair.mValue;
		}

		// SharedPreferences treats a null string as a removal, so a missing key with a null
		// fallback stays absent.
		putString(MQAPI_UTM_RAW, getString(MQAPI_UTM_RAW, utm));
		putString(MQAPI_UTM_SOURCE, getString(MQAPI_UTM_SOURCE, source));
		putString(MQAPI_UTM_CAMPAIGN, getString(MQAPI_UTM_CAMPAIGN, camp));
		putString(MQAPI_UTM_AFFILIATE_SITE, getString(MQAPI_UTM_AFFILIATE_SITE, site));
	}

	/**
	 * getField finds only public fields, including inherited ones. The default is returned when o
	 * is null or the field is missing or inaccessible.
	 */
	private static long reflectL(Object o, String name, long value) {
		if (o == null)
			return value;
		try {
			return o.getClass().getField(name).getLong(o);
		} catch (NoSuchFieldException | IllegalAccessException ignored) {
		}
		return value;
	}

	/**
	 * Uses the same lookup as reflectL, but a field whose value is not a String, including null,
	 * leaves the default in place.
	 */
	private static String reflectS(Object o, String name, String value) {
		if (o == null)
			return value;
		try {
			Object field = o.getClass().getField(name).get(o);
			value = field instanceof String ? (String) field : value;
		} catch (NoSuchFieldException | IllegalAccessException ignored) {
		}
		return value;
	}

	private boolean getBoolean(String key, boolean value) {
		if (_mPreference == null) {
			return value;
		}
		return _mPreference.getBoolean(key, value);
	}

	/**
	 * commit writes synchronously, so the boolean tells the caller whether the value reached
	 * storage.
	 */
	public boolean putBoolean(String key, boolean value) {
		if (_mPreference == null) {
			return false;
		}
		SharedPreferences.Editor editor = _mPreference.edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}

	private int getInt(String key, int value) {
		if (_mPreference == null) {
			return value;
		}
		return _mPreference.getInt(key, value);
	}

	public boolean putInt(String key, int value) {
		if (_mPreference == null) {
			return false;
		}
		SharedPreferences.Editor editor = _mPreference.edit();
		editor.putInt(key, value);
		return editor.commit();
	}

	private long getLong(String key, long value) {
		if (_mPreference == null) {
			return value;
		}
		return _mPreference.getLong(key, value);
	}

	public boolean putLong(String key, long value) {
		if (_mPreference == null) {
			return false;
		}
		SharedPreferences.Editor editor = _mPreference.edit();
		editor.putLong(key, value);
		return editor.commit();
	}

	public String getString(String key, String value) {
		if (_mPreference == null) {
			return value;
		}
		return _mPreference.getString(key, value);
	}

	public boolean putString(String key, String value) {
		if (_mPreference == null) {
			return false;
		}
		SharedPreferences.Editor editor = _mPreference.edit();
		editor.putString(key, value);
		return editor.commit();
	}

	/**
	 * A missing key hands null to Base64.decode, and the resulting NullPointerException is caught
	 * together with I/O and class errors, so each of these failures yields null. Only the first
	 * serialized object is read.
	 */
	private static Object getObject(SharedPreferences mt5, String key) {
		try {
			Object o;
			byte[] word = Base64.decode(mt5.getString(key, null), Base64.DEFAULT);
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(word));
			o = ois.readObject();
			ois.close();
			return o;
		} catch (NullPointerException | IOException | ClassNotFoundException ignore) {
		}
		return null;
	}

	public boolean isFirstShipped() {
		return getBoolean(MQAPI_FIRST_SHIPPED, false);
	}

	public boolean setFirstShipped() {
		return putBoolean(MQAPI_FIRST_SHIPPED, true);
	}

	public boolean isAffiliateInstallFinishSended() {
		return getBoolean(INSTALL_FINISH_SENDED, false);
	}

	public boolean setAffiliateInstallFinishSended() {
		return putBoolean(INSTALL_FINISH_SENDED, true);
	}

	/**
	 * Returns the code last written by storeUtm(int), or 0 if none was stored.
	 */
	public int utmStored() {
		return getInt(MQAPI_UTM_STORAGE, 0);
	}

	/**
	 * Stores a code telling where the UTM data was stored from.
	 */
	public boolean storeUtm(int utm) {
		return putInt(MQAPI_UTM_STORAGE, utm);
	}

	/**
	 * The non-short-circuit & makes all six writes run even after an earlier commit fails. The
	 * result is true only if every one of them succeeded.
	 */
	public boolean storeUtm(String source, String campaign, String site, long click, long install, int referrer) {
		return putString(MQAPI_UTM_SOURCE, source) & putString(MQAPI_UTM_CAMPAIGN, campaign)
				& putString(MQAPI_UTM_AFFILIATE_SITE, site) & putLong(MQAPI_UTM_CLICK, click)
				& putLong(MQAPI_UTM_INSTALL, install) & putInt(MQAPI_REFERRER_CODE, referrer);
	}

	/**
	 *
	 * @return valid only if hasUtmAffiliateSite() returns true
	 */
	public String getUtmAffiliateSite() {
		return getString(MQAPI_UTM_AFFILIATE_SITE, null);
	}

	public boolean hasUtmAffiliateSite() {
		String asite = getString(MQAPI_UTM_AFFILIATE_SITE, null);
		// An empty string counts as absent, the same as null.
		return !TextUtils.isEmpty(asite);
	}

	/**
	 * Marks that the Google Play install referrer has been received.
	 */
	public boolean setHasGoogleReferrer() {
		return putBoolean(MQAPI_UTM_NEED_HAS_GOOGLE_REFERRER, true);
	}

	/**
	 * @return true if setHasGoogleReferrer() was called
	 */
	public boolean hasGoogleReferrer() {
		return getBoolean(MQAPI_UTM_NEED_HAS_GOOGLE_REFERRER, false);
	}

	public String getUtmSource() {
		return getString(MQAPI_UTM_SOURCE, null);
	}

	public String getUtmCampaign() {
		return getString(MQAPI_UTM_CAMPAIGN, null);
	}

	public long getUtmClick() {
		return getLong(MQAPI_UTM_CLICK, 0L);
	}

	public long getUtmInstall() {
		return getLong(MQAPI_UTM_INSTALL, 0L);
	}

	public boolean storeRawUtm(String utm) {
		return putString(MQAPI_UTM_RAW, utm);
	}

	public String getRawUtm() {
		return getString(MQAPI_UTM_RAW, null);
	}

	/**
	 * Returns null until setUniq has stored a value.
	 */
	public String getUniq() {
		return getString(FZ_UNIQ, null);
	}

	public void setUniq(String uniq) {
		// Unlike the other setters, the commit result is dropped, so a failed write goes
		// unreported.
		putString(FZ_UNIQ, uniq);
	}
}
