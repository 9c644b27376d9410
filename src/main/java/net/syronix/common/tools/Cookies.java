/*
 * Builds a semicolon-separated key=value string from the advertising id, a persistent device id,
 * caller-supplied tags and the stored install-referrer data. Each Cookies comes from update, which
 * rereads the referrer fields and device id from Preferences. The advertising id is fetched only
 * off the main thread, and an earlier one is reused when present. getUniq creates the device id
 * once, from a hash of the Android id or a random number plus a seconds offset, and saves it, so
 * later calls return the same value even if the Android id changes.
 */
package net.syronix.common.tools;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

import net.syronix.finteza.Finteza;
import net.syronix.finteza.Preferences;

public class Cookies {

    private static final int platformId = 34;
    private static final Object adsIdLock = new Object();

    public final String utmString;
    private final long utmClick;
    private final long utmInstal;
    private final String uniq;
    public final String advid;

    /**
     * On the main thread advid stays null, since getAdsID would block on a service binding. A
     * later update from a worker thread fills it in.
     */
    private Cookies(final Context context, final Finteza.Compat compat) {
        final Preferences preferences = new Preferences(context, compat);
        compatMode = compat;

        utmString = preferences.getRawUtm();
        utmClick = preferences.getUtmClick();
        utmInstal = preferences.getUtmInstall();

        uniq = getUniq(context, preferences);
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            advid = null;
        } else {
            advid = getAdsID(context);
        }
    }

    /**
     * Carries over the compat mode and keeps old.advid when present, so once an id is known no
     * further binding happens.
     */
    private Cookies(final Context context, final Cookies old) {
        final Preferences preferences = new Preferences(context, old.compatMode);
        compatMode = old.compatMode;

        utmString = preferences.getRawUtm();
        utmClick = preferences.getUtmClick();
        utmInstal = preferences.getUtmInstall();

        uniq = getUniq(context, preferences);

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            advid = old.advid;
        } else {
            advid = (old.advid == null) ? getAdsID(context) : old.advid;
        }
    }


    public static Cookies update(final Cookies old, final Context context) {
        /* off the main thread the gms id is fetched if old.advid is null (or in case of NO_COMPAT)
         */

        if (old == null) {  // NO_COMPAT
            return new Cookies(context, Finteza.Compat.NO_COMPAT);
        }
        return new Cookies(context, old);
    }

    private final Finteza.Compat compatMode;

    /**
     * Output order is advid, uniq, the custom tags in the map's iteration order, then the referrer
     * fields. For example, advid "a1", uniq "77" and custom {"lang":"en"} give
     * "advid=a1;uniq=77;lang=en". Custom entries with an empty key or value are dropped.
     */
    public String get(final Map<String, String> custom) {
        final StringBuilder sb = new StringBuilder(256);
        append(sb, "advid", advid);
        append(sb, "uniq", uniq);
        if (custom != null) {
            for (final Map.Entry<String, String>entity : custom.entrySet()) {
                final String tag = entity.getKey();
                final String value = entity.getValue();
                if (!(TextUtils.isEmpty(tag) || TextUtils.isEmpty(value))) {
                    append(sb, tag, value);
                }
            }
        }
        // Referrer timestamps are written only together with a non-empty raw referrer, and only
        // when positive, so the zero stamps stored by the fallback path are left out.
        if (!TextUtils.isEmpty(utmString)) {
            append(sb, "utm_android_referrer", Uri.encode(utmString));
            if (utmInstal > 0) {
                append(sb, "referrer_install", utmInstal);
            }
            if (utmClick > 0) {
                append(sb, "referrer_click", utmClick);
            }
        }
        return sb.toString();
    }

    private static void append(final StringBuilder sb, final String key, final long value) {
        append(sb, key, String.valueOf(value));
    }

    /**
     * Null or empty values are skipped, and ';' is added only before a pair that follows another,
     * so the result never starts or ends with a separator.
     */
    private static void append(final StringBuilder sb, final String k, final String v) {
        if (!TextUtils.isEmpty(v)) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(k).append('=').append(v);
        }
    }

    private static String getAdsID(final Context context) {
        // The class-wide lock serialises fetches, so concurrent callers never bind to the
        // identifier service at the same time.
        synchronized (Cookies.adsIdLock) {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                throw new RuntimeException("Only non IU thread can call this method");
            }
            String advid;

            try {
                final AdvertisingIdClient.Info adInfo;
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (adInfo == null) {
                    return null;
                }
                advid = adInfo.getId();
                if (TextUtils.isEmpty(advid)) {
                    return null;
                }
                // an id made only of zeros and dashes is treated as missing
                boolean good = false;
                // The loop stops at the first character that is neither '0' nor '-'.
                for (int i = 0 ; i < advid.length() && !good ; i++) {
                    if (advid.charAt(i) != '0' && advid.charAt(i) != '-') {
                        good = true;
                    }
                }
                if (!good) {
                    return null;
                }
            } catch (final RuntimeException exception) {
                Log.w("Finteza", "AdvertisingIdClient: unable to get advid: " + exception.getMessage());
                return null;
            }
            return advid;
        }
    }

    public static synchronized String getUniq(final Context context, final Preferences preferences) {
        /* returns device id. if this id is missing in preferences - creates
         * a new one (using hashing of vendorId or a random number when
         * there is no android id).
         * the result is saved into preferences for future use, so even if android id will be lost
         * we'll get the same uniq id as before.
         */
        if (context == null) {
            return null;
        }

        // The method is synchronized on the class, so two threads cannot both find the id missing
        // and store different ones.
        String uniq = preferences.getUniq();

        if (uniq == null) {
            final String vendorId = getVendorId(context);
            // Seconds since the epoch, which createUniq shifts by a fixed base.
            final long now = System.currentTimeMillis() / 1000;
            uniq = createUniq(vendorId, now);
            preferences.setUniq(uniq);
        }
        return uniq;
    }

    /**
     * Packs one long from three parts: the low 25 bits of the hash or random value shifted up to
     * bit 32, the seconds offset in the low bits, and a fixed marker constant. For example, a hash
     * of 0x12345678 masks to 0x0345678 and shifts to 0x0345678_00000000 before the OR. The same
     * vendorId always gives the same upper part, while the time part changes per call.
     */
    public static String createUniq(final String vendorId, final long now) {
        long id;

        final long date = now - 1420070400L; // 01/01/2015 GMT
        if (vendorId != null) {
            final CRC32 hash = new CRC32();
            // CRC32.update(int) feeds only the low byte of its argument.
            hash.update(Cookies.platformId); // platformId is hashed as a prefix
            hash.update(vendorId.getBytes());
            id = hash.getValue();
        } else {
            // Without an Android id the upper part comes from a time-seeded random value, so it
            // cannot be recreated and relies on the saved copy.
            final Random random = new Random(System.currentTimeMillis());
            id = random.nextLong();
        }
        id = (id & 0x1ffffff) << 32;
        final long mask = 0x4400000000000000L; // marker bits in the high byte
        return Long.toString(id | date | mask);
    }

    /**
     * Returns 0 for null or for a string that does not parse as a long, such as "abc".
     */
    public static long getUniqAsLong(final String s) {
        if (s == null) {
            return 0;
        }
        long id = 0;
        try {
            id = Long.parseLong(s);
        } catch (NumberFormatException ignored) {
        }
        return id;
    }

    public static long getLeadCookieId(final Context context) {
        // Uses NO_COMPAT preferences, so it reads or creates the id stored under that mode.
        return getUniqAsLong(getUniq(context, new Preferences(context, Finteza.Compat.NO_COMPAT)));
    }

    public static synchronized String getVendorId(final Context context) {
        if (context == null) {
            return null;
        }

        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return null;
        }
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(androidId.getBytes());
            final byte messageDigest[] = digest.digest();

            final StringBuilder hexString = new StringBuilder();
            for (final byte b : messageDigest) {
                // Bytes are written as hex without zero padding, so a byte 0x0A adds just "a" and
                // the result can be shorter than 32 characters.
                final String h = Integer.toHexString(0xFF & b);
                hexString.append(h);
            }
            return hexString.toString();
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
