package com.zalneren.callsautoresponder.utils;

import android.content.Context;
import app.res.StringRes;

/**
 * Maps a language code to one of parallel per-language string resources. The two methods list the
 * same prefixes in the same order, so a language added to one should be added to the other, or the
 * two lookups will resolve different languages for the same code.
 */
public class LocaleStrings {

    /**
     * Returns the notification reply prompt for the given language code,
     * falling back to the default prompt for unlisted languages.
     *
     * @param context context used to resolve the string resource
     * @param lang language code, matched by its prefix
     * @return the localized prompt
     */
    public static String getNotificationReplyPrompt(Context context, String lang) {
        // Starts from the default resource, so any code that matches no branch below, including an
        // empty string, keeps the default prompt. A null code throws on the first startsWith call
        // instead of falling back.
        int stringId = StringRes.notification_reply_prompt;
        // Matching is by prefix and case sensitive: "en_US" and "en-GB" both hit this branch,
        // while "EN" matches nothing and falls back to the default. This branch assigns the same
        // value as the initial default; it only stops the chain for English codes.
        if (lang.startsWith("en")) {
            stringId = StringRes.notification_reply_prompt;
        } else if (lang.startsWith("af")) {
            // Each branch tests a two-letter prefix, and no listed prefix starts with another, so
            // the order of the branches does not change the result. Adding a longer or overlapping
            // prefix would make order matter, because the first match wins.
            stringId = StringRes.notification_reply_prompt_af;
        } else if (lang.startsWith("am")) {
            stringId = StringRes.notification_reply_prompt_am;
        } else if (lang.startsWith("ar")) {
            stringId = StringRes.notification_reply_prompt_ar;
        } else if (lang.startsWith("az")) {
            stringId = StringRes.notification_reply_prompt_az;
        } else if (lang.startsWith("bg")) {
            stringId = StringRes.notification_reply_prompt_bg;
        } else if (lang.startsWith("bn")) {
            stringId = StringRes.notification_reply_prompt_bn;
        } else if (lang.startsWith("ca")) {
            stringId = StringRes.notification_reply_prompt_ca;
        } else if (lang.startsWith("cs")) {
            stringId = StringRes.notification_reply_prompt_cs;
        } else if (lang.startsWith("da")) {
            stringId = StringRes.notification_reply_prompt_da;
        } else if (lang.startsWith("de")) {
            stringId = StringRes.notification_reply_prompt_de;
        } else if (lang.startsWith("el")) {
            stringId = StringRes.notification_reply_prompt_el;
        } else if (lang.startsWith("es")) {
            stringId = StringRes.notification_reply_prompt_es;
        } else if (lang.startsWith("et")) {
            stringId = StringRes.notification_reply_prompt_et;
        } else if (lang.startsWith("eu")) {
            stringId = StringRes.notification_reply_prompt_eu;
        } else if (lang.startsWith("fa")) {
            stringId = StringRes.notification_reply_prompt_fa;
        } else if (lang.startsWith("fi")) {
            stringId = StringRes.notification_reply_prompt_fi;
        } else if (lang.startsWith("fr")) {
            stringId = StringRes.notification_reply_prompt_fr;
        } else if (lang.startsWith("gl")) {
            stringId = StringRes.notification_reply_prompt_gl;
        } else if (lang.startsWith("gu")) {
            stringId = StringRes.notification_reply_prompt_gu;
        } else if (lang.startsWith("hi")) {
            stringId = StringRes.notification_reply_prompt_hi;
        } else if (lang.startsWith("hr")) {
            stringId = StringRes.notification_reply_prompt_hr;
        } else if (lang.startsWith("hu")) {
            stringId = StringRes.notification_reply_prompt_hu;
        } else if (lang.startsWith("hy")) {
            stringId = StringRes.notification_reply_prompt_hy;
        } else if (lang.startsWith("in")) {
            stringId = StringRes.notification_reply_prompt_in;
        } else if (lang.startsWith("is")) {
            stringId = StringRes.notification_reply_prompt_is;
        } else if (lang.startsWith("it")) {
            stringId = StringRes.notification_reply_prompt_it;
        } else if (lang.startsWith("iw")) {
            stringId = StringRes.notification_reply_prompt_iw;
        } else if (lang.startsWith("ja")) {
            stringId = StringRes.notification_reply_prompt_ja;
        } else if (lang.startsWith("ka")) {
            stringId = StringRes.notification_reply_prompt_ka;
        } else if (lang.startsWith("kk")) {
            stringId = StringRes.notification_reply_prompt_kk;
        } else if (lang.startsWith("km")) {
            stringId = StringRes.notification_reply_prompt_km;
        } else if (lang.startsWith("kn")) {
            stringId = StringRes.notification_reply_prompt_kn;
        } else if (lang.startsWith("ko")) {
            stringId = StringRes.notification_reply_prompt_ko;
        } else if (lang.startsWith("ky")) {
            stringId = StringRes.notification_reply_prompt_ky;
        } else if (lang.startsWith("lo")) {
            stringId = StringRes.notification_reply_prompt_lo;
        } else if (lang.startsWith("lt")) {
            stringId = StringRes.notification_reply_prompt_lt;
        } else if (lang.startsWith("lv")) {
            stringId = StringRes.notification_reply_prompt_lv;
        } else if (lang.startsWith("mk")) {
            stringId = StringRes.notification_reply_prompt_mk;
        } else if (lang.startsWith("ml")) {
            stringId = StringRes.notification_reply_prompt_ml;
        } else if (lang.startsWith("mn")) {
            stringId = StringRes.notification_reply_prompt_mn;
        } else if (lang.startsWith("mr")) {
            stringId = StringRes.notification_reply_prompt_mr;
        } else if (lang.startsWith("ms")) {
            stringId = StringRes.notification_reply_prompt_ms;
        } else if (lang.startsWith("my")) {
            stringId = StringRes.notification_reply_prompt_my;
        } else if (lang.startsWith("nb")) {
            stringId = StringRes.notification_reply_prompt_nb;
        } else if (lang.startsWith("ne")) {
            stringId = StringRes.notification_reply_prompt_ne;
        } else if (lang.startsWith("nl")) {
            stringId = StringRes.notification_reply_prompt_nl;
        } else if (lang.startsWith("pa")) {
            stringId = StringRes.notification_reply_prompt_pa;
        } else if (lang.startsWith("pl")) {
            stringId = StringRes.notification_reply_prompt_pl;
        } else if (lang.startsWith("pt")) {
            stringId = StringRes.notification_reply_prompt_pt;
        } else if (lang.startsWith("ro")) {
            stringId = StringRes.notification_reply_prompt_ro;
        } else if (lang.startsWith("ru")) {
            stringId = StringRes.notification_reply_prompt_ru;
        } else if (lang.startsWith("si")) {
            stringId = StringRes.notification_reply_prompt_si;
        } else if (lang.startsWith("sk")) {
            stringId = StringRes.notification_reply_prompt_sk;
        } else if (lang.startsWith("sl")) {
            stringId = StringRes.notification_reply_prompt_sl;
        } else if (lang.startsWith("sq")) {
            stringId = StringRes.notification_reply_prompt_sq;
        } else if (lang.startsWith("sr")) {
            stringId = StringRes.notification_reply_prompt_sr;
        } else if (lang.startsWith("sv")) {
            stringId = StringRes.notification_reply_prompt_sv;
        } else if (lang.startsWith("sw")) {
            stringId = StringRes.notification_reply_prompt_sw;
        } else if (lang.startsWith("ta")) {
            stringId = StringRes.notification_reply_prompt_ta;
        } else if (lang.startsWith("te")) {
            stringId = StringRes.notification_reply_prompt_te;
        } else if (lang.startsWith("th")) {
            stringId = StringRes.notification_reply_prompt_th;
        } else if (lang.startsWith("tl")) {
            stringId = StringRes.notification_reply_prompt_tl;
        } else if (lang.startsWith("tr")) {
            stringId = StringRes.notification_reply_prompt_tr;
        } else if (lang.startsWith("uk")) {
            stringId = StringRes.notification_reply_prompt_uk;
        } else if (lang.startsWith("ur")) {
            stringId = StringRes.notification_reply_prompt_ur;
        } else if (lang.startsWith("uz")) {
            stringId = StringRes.notification_reply_prompt_uz;
        } else if (lang.startsWith("vi")) {
            stringId = StringRes.notification_reply_prompt_vi;
        } else if (lang.startsWith("zh")) {
            stringId = StringRes.notification_reply_prompt_zh;
        } else if (lang.startsWith("zu")) {
            stringId = StringRes.notification_reply_prompt_zu;
        }
        // getString resolves the chosen id against the context's resources. Which text the id
        // yields therefore depends on the resources themselves, not only on the code picked here.
        return context.getString(stringId);
    }

    /**
     * Returns the comma-separated self participant names for the given
     * language code, falling back to the default list for unlisted languages.
     *
     * @param context context used to resolve the string resource
     * @param lang language code, matched by its prefix
     * @return the localized names, split on commas
     */
    public static String[] getSelfParticipants(Context context, String lang) {
        // Same fallback rule as the prompt lookup: unmatched or empty codes use the default list,
        // and a null code throws.
        int stringId = StringRes.self_participant;
        // Kept in step with the prompt lookup: the same prefixes, in the same order, with the same
        // case-sensitive prefix matching.
        if (lang.startsWith("en")) {
            stringId = StringRes.self_participant;
        } else if (lang.startsWith("af")) {
            stringId = StringRes.self_participant_af;
        } else if (lang.startsWith("am")) {
            stringId = StringRes.self_participant_am;
        } else if (lang.startsWith("ar")) {
            stringId = StringRes.self_participant_ar;
        } else if (lang.startsWith("az")) {
            stringId = StringRes.self_participant_az;
        } else if (lang.startsWith("bg")) {
            stringId = StringRes.self_participant_bg;
        } else if (lang.startsWith("bn")) {
            stringId = StringRes.self_participant_bn;
        } else if (lang.startsWith("ca")) {
            stringId = StringRes.self_participant_ca;
        } else if (lang.startsWith("cs")) {
            stringId = StringRes.self_participant_cs;
        } else if (lang.startsWith("da")) {
            stringId = StringRes.self_participant_da;
        } else if (lang.startsWith("de")) {
            stringId = StringRes.self_participant_de;
        } else if (lang.startsWith("el")) {
            stringId = StringRes.self_participant_el;
        } else if (lang.startsWith("es")) {
            stringId = StringRes.self_participant_es;
        } else if (lang.startsWith("et")) {
            stringId = StringRes.self_participant_et;
        } else if (lang.startsWith("eu")) {
            stringId = StringRes.self_participant_eu;
        } else if (lang.startsWith("fa")) {
            stringId = StringRes.self_participant_fa;
        } else if (lang.startsWith("fi")) {
            stringId = StringRes.self_participant_fi;
        } else if (lang.startsWith("fr")) {
            stringId = StringRes.self_participant_fr;
        } else if (lang.startsWith("gl")) {
            stringId = StringRes.self_participant_gl;
        } else if (lang.startsWith("gu")) {
            stringId = StringRes.self_participant_gu;
        } else if (lang.startsWith("hi")) {
            stringId = StringRes.self_participant_hi;
        } else if (lang.startsWith("hr")) {
            stringId = StringRes.self_participant_hr;
        } else if (lang.startsWith("hu")) {
            stringId = StringRes.self_participant_hu;
        } else if (lang.startsWith("hy")) {
            stringId = StringRes.self_participant_hy;
        } else if (lang.startsWith("in")) {
            // Legacy "in" and "iw" again; "id" and "he" fall back to the default list.
            stringId = StringRes.self_participant_in;
        } else if (lang.startsWith("is")) {
            stringId = StringRes.self_participant_is;
        } else if (lang.startsWith("it")) {
            stringId = StringRes.self_participant_it;
        } else if (lang.startsWith("iw")) {
            stringId = StringRes.self_participant_iw;
        } else if (lang.startsWith("ja")) {
            stringId = StringRes.self_participant_ja;
        } else if (lang.startsWith("ka")) {
            stringId = StringRes.self_participant_ka;
        } else if (lang.startsWith("kk")) {
            stringId = StringRes.self_participant_kk;
        } else if (lang.startsWith("km")) {
            stringId = StringRes.self_participant_km;
        } else if (lang.startsWith("kn")) {
            stringId = StringRes.self_participant_kn;
        } else if (lang.startsWith("ko")) {
            stringId = StringRes.self_participant_ko;
        } else if (lang.startsWith("ky")) {
            stringId = StringRes.self_participant_ky;
        } else if (lang.startsWith("lo")) {
            stringId = StringRes.self_participant_lo;
        } else if (lang.startsWith("lt")) {
            stringId = StringRes.self_participant_lt;
        } else if (lang.startsWith("lv")) {
            stringId = StringRes.self_participant_lv;
        } else if (lang.startsWith("mk")) {
            stringId = StringRes.self_participant_mk;
        } else if (lang.startsWith("ml")) {
            stringId = StringRes.self_participant_ml;
        } else if (lang.startsWith("mn")) {
            stringId = StringRes.self_participant_mn;
        } else if (lang.startsWith("mr")) {
            stringId = StringRes.self_participant_mr;
        } else if (lang.startsWith("ms")) {
            stringId = StringRes.self_participant_ms;
        } else if (lang.startsWith("my")) {
            stringId = StringRes.self_participant_my;
        } else if (lang.startsWith("nb")) {
            stringId = StringRes.self_participant_nb;
        } else if (lang.startsWith("ne")) {
            stringId = StringRes.self_participant_ne;
        } else if (lang.startsWith("nl")) {
            stringId = StringRes.self_participant_nl;
        } else if (lang.startsWith("pa")) {
            stringId = StringRes.self_participant_pa;
        } else if (lang.startsWith("pl")) {
            stringId = StringRes.self_participant_pl;
        } else if (lang.startsWith("pt")) {
            stringId = StringRes.self_participant_pt;
        } else if (lang.startsWith("ro")) {
            stringId = StringRes.self_participant_ro;
        } else if (lang.startsWith("ru")) {
            stringId = StringRes.self_participant_ru;
        } else if (lang.startsWith("si")) {
            stringId = StringRes.self_participant_si;
        } else if (lang.startsWith("sk")) {
            stringId = StringRes.self_participant_sk;
        } else if (lang.startsWith("sl")) {
            stringId = StringRes.self_participant_sl;
        } else if (lang.startsWith("sq")) {
            stringId = StringRes.self_participant_sq;
        } else if (lang.startsWith("sr")) {
            stringId = StringRes.self_participant_sr;
        } else if (lang.startsWith("sv")) {
            stringId = StringRes.self_participant_sv;
        } else if (lang.startsWith("sw")) {
            stringId = StringRes.self_participant_sw;
        } else if (lang.startsWith("ta")) {
            stringId = StringRes.self_participant_ta;
        } else if (lang.startsWith("te")) {
            stringId = StringRes.self_participant_te;
        } else if (lang.startsWith("th")) {
            stringId = StringRes.self_participant_th;
        } else if (lang.startsWith("tl")) {
            stringId = StringRes.self_participant_tl;
        } else if (lang.startsWith("tr")) {
            stringId = StringRes.self_participant_tr;
        } else if (lang.startsWith("uk")) {
            stringId = StringRes.self_participant_uk;
        } else if (lang.startsWith("ur")) {
            stringId = StringRes.self_participant_ur;
        } else if (lang.startsWith("uz")) {
            stringId = StringRes.self_participant_uz;
        } else if (lang.startsWith("vi")) {
            stringId = StringRes.self_participant_vi;
        } else if (lang.startsWith("zh")) {
            stringId = StringRes.self_participant_zh;
        } else if (lang.startsWith("zu")) {
            stringId = StringRes.self_participant_zu;
        }
        // The resource holds one comma-separated string. Splitting keeps any spaces around each
        // name, so "Me, You" yields "Me" and " You". Trailing empty entries are dropped, so
        // "Me,You," yields two entries, but an empty resource yields one empty string rather than
        // an empty array. A name that itself contains a comma cannot be stored in this list.
        return context.getString(stringId).split(",");
    }
}
