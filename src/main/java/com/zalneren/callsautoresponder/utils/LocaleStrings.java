/*
 * Maps a language code to one of a family of Android string resources and returns the resolved
 * text, once for a notification reply prompt and once for a comma-separated list of self
 * participant names. Both static methods walk an if-else chain of two-letter prefixes, listed
 * identically and in the same order, to pick a resource id, then resolve that id through the given
 * Context; the second method also splits the text on commas. No state is kept between calls, so
 * the methods may be called in any order and from any caller holding a Context. A language added
 * to one chain has to be added to the other to keep the two lookups aligned.
 */
package com.zalneren.callsautoresponder.utils;

import android.content.Context;
import com.zalneren.callsautoresponder.R;

/**
 * Has no fields and no instance methods, so an instance carries nothing; callers use the two
 * static lookups directly. Every id it picks is a constant from the generated R class, so each
 * branch names a resource that exists at build time.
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
        // The default id is set before any test so that a code matching no prefix still resolves
        // to a real resource; for example lang "xx", or an empty string, skips every branch and
        // returns the default prompt.
        int stringId = R.string.notification_reply_prompt;
        // Matching is a case-sensitive prefix test, so "en", "en-US" and "en_GB" all take this
        // branch while "EN" does not and falls to the default; a null lang throws
        // NullPointerException on this first call. This branch keeps the default id, so English
        // and unlisted codes give the same text. Each prefix in the chain is two letters and no
        // two are equal, so at most one branch can match any string, and reordering the branches
        // would not change the result.
        if (lang.startsWith("en")) {
            stringId = R.string.notification_reply_prompt;
        } else if (lang.startsWith("af")) {
            stringId = R.string.notification_reply_prompt_af;
        } else if (lang.startsWith("am")) {
            stringId = R.string.notification_reply_prompt_am;
        } else if (lang.startsWith("ar")) {
            stringId = R.string.notification_reply_prompt_ar;
        } else if (lang.startsWith("az")) {
            stringId = R.string.notification_reply_prompt_az;
        } else if (lang.startsWith("bg")) {
            stringId = R.string.notification_reply_prompt_bg;
        } else if (lang.startsWith("bn")) {
            stringId = R.string.notification_reply_prompt_bn;
        } else if (lang.startsWith("ca")) {
            stringId = R.string.notification_reply_prompt_ca;
        } else if (lang.startsWith("cs")) {
            stringId = R.string.notification_reply_prompt_cs;
        } else if (lang.startsWith("da")) {
            stringId = R.string.notification_reply_prompt_da;
        } else if (lang.startsWith("de")) {
            stringId = R.string.notification_reply_prompt_de;
        } else if (lang.startsWith("el")) {
            stringId = R.string.notification_reply_prompt_el;
        } else if (lang.startsWith("es")) {
            stringId = R.string.notification_reply_prompt_es;
        } else if (lang.startsWith("et")) {
            stringId = R.string.notification_reply_prompt_et;
        } else if (lang.startsWith("eu")) {
            stringId = R.string.notification_reply_prompt_eu;
        } else if (lang.startsWith("fa")) {
            stringId = R.string.notification_reply_prompt_fa;
        } else if (lang.startsWith("fi")) {
            stringId = R.string.notification_reply_prompt_fi;
        } else if (lang.startsWith("fr")) {
            stringId = R.string.notification_reply_prompt_fr;
        } else if (lang.startsWith("gl")) {
            stringId = R.string.notification_reply_prompt_gl;
        } else if (lang.startsWith("gu")) {
            stringId = R.string.notification_reply_prompt_gu;
        } else if (lang.startsWith("hi")) {
            stringId = R.string.notification_reply_prompt_hi;
        } else if (lang.startsWith("hr")) {
            stringId = R.string.notification_reply_prompt_hr;
        } else if (lang.startsWith("hu")) {
            stringId = R.string.notification_reply_prompt_hu;
        } else if (lang.startsWith("hy")) {
            stringId = R.string.notification_reply_prompt_hy;
        } else if (lang.startsWith("in")) {
            // The chain matches in and, further on, iw; a code given as id or he matches none of
            // the prefixes and yields the default text instead.
            stringId = R.string.notification_reply_prompt_in;
        } else if (lang.startsWith("is")) {
            stringId = R.string.notification_reply_prompt_is;
        } else if (lang.startsWith("it")) {
            stringId = R.string.notification_reply_prompt_it;
        } else if (lang.startsWith("iw")) {
            stringId = R.string.notification_reply_prompt_iw;
        } else if (lang.startsWith("ja")) {
            stringId = R.string.notification_reply_prompt_ja;
        } else if (lang.startsWith("ka")) {
            stringId = R.string.notification_reply_prompt_ka;
        } else if (lang.startsWith("kk")) {
            stringId = R.string.notification_reply_prompt_kk;
        } else if (lang.startsWith("km")) {
            stringId = R.string.notification_reply_prompt_km;
        } else if (lang.startsWith("kn")) {
            stringId = R.string.notification_reply_prompt_kn;
        } else if (lang.startsWith("ko")) {
            stringId = R.string.notification_reply_prompt_ko;
        } else if (lang.startsWith("ky")) {
            stringId = R.string.notification_reply_prompt_ky;
        } else if (lang.startsWith("lo")) {
            stringId = R.string.notification_reply_prompt_lo;
        } else if (lang.startsWith("lt")) {
            stringId = R.string.notification_reply_prompt_lt;
        } else if (lang.startsWith("lv")) {
            stringId = R.string.notification_reply_prompt_lv;
        } else if (lang.startsWith("mk")) {
            stringId = R.string.notification_reply_prompt_mk;
        } else if (lang.startsWith("ml")) {
            stringId = R.string.notification_reply_prompt_ml;
        } else if (lang.startsWith("mn")) {
            stringId = R.string.notification_reply_prompt_mn;
        } else if (lang.startsWith("mr")) {
            stringId = R.string.notification_reply_prompt_mr;
        } else if (lang.startsWith("ms")) {
            stringId = R.string.notification_reply_prompt_ms;
        } else if (lang.startsWith("my")) {
            stringId = R.string.notification_reply_prompt_my;
        } else if (lang.startsWith("nb")) {
            stringId = R.string.notification_reply_prompt_nb;
        } else if (lang.startsWith("ne")) {
            stringId = R.string.notification_reply_prompt_ne;
        } else if (lang.startsWith("nl")) {
            stringId = R.string.notification_reply_prompt_nl;
        } else if (lang.startsWith("pa")) {
            stringId = R.string.notification_reply_prompt_pa;
        } else if (lang.startsWith("pl")) {
            stringId = R.string.notification_reply_prompt_pl;
        } else if (lang.startsWith("pt")) {
            // Regional variants share one resource here: "pt-BR" and "pt-PT" both start with pt
            // and resolve to the same prompt.
            stringId = R.string.notification_reply_prompt_pt;
        } else if (lang.startsWith("ro")) {
            stringId = R.string.notification_reply_prompt_ro;
        } else if (lang.startsWith("ru")) {
            stringId = R.string.notification_reply_prompt_ru;
        } else if (lang.startsWith("si")) {
            stringId = R.string.notification_reply_prompt_si;
        } else if (lang.startsWith("sk")) {
            stringId = R.string.notification_reply_prompt_sk;
        } else if (lang.startsWith("sl")) {
            stringId = R.string.notification_reply_prompt_sl;
        } else if (lang.startsWith("sq")) {
            stringId = R.string.notification_reply_prompt_sq;
        } else if (lang.startsWith("sr")) {
            stringId = R.string.notification_reply_prompt_sr;
        } else if (lang.startsWith("sv")) {
            stringId = R.string.notification_reply_prompt_sv;
        } else if (lang.startsWith("sw")) {
            stringId = R.string.notification_reply_prompt_sw;
        } else if (lang.startsWith("ta")) {
            stringId = R.string.notification_reply_prompt_ta;
        } else if (lang.startsWith("te")) {
            stringId = R.string.notification_reply_prompt_te;
        } else if (lang.startsWith("th")) {
            stringId = R.string.notification_reply_prompt_th;
        } else if (lang.startsWith("tl")) {
            stringId = R.string.notification_reply_prompt_tl;
        } else if (lang.startsWith("tr")) {
            stringId = R.string.notification_reply_prompt_tr;
        } else if (lang.startsWith("uk")) {
            stringId = R.string.notification_reply_prompt_uk;
        } else if (lang.startsWith("ur")) {
            stringId = R.string.notification_reply_prompt_ur;
        } else if (lang.startsWith("uz")) {
            stringId = R.string.notification_reply_prompt_uz;
        } else if (lang.startsWith("vi")) {
            stringId = R.string.notification_reply_prompt_vi;
        } else if (lang.startsWith("zh")) {
            // Likewise every zh code, whatever script or region suffix follows, resolves to the
            // single zh prompt.
            stringId = R.string.notification_reply_prompt_zh;
        } else if (lang.startsWith("zu")) {
            // The chain ends without an else, so a code that fails this last test keeps the id
            // assigned before the chain began.
            stringId = R.string.notification_reply_prompt_zu;
        }
        // The id is chosen from lang alone; the context only turns it into text, and getString
        // with no extra arguments returns the stored string without applying any format arguments.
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
        // As in the prompt lookup, the default id serves English and any code, such as an empty
        // string, that matches no prefix, so there is always a resource to read and split.
        int stringId = R.string.self_participant;
        // These branches repeat the prompt method's prefixes in the same order, so one lang
        // selects the same suffix in both lookups; for example "sv-SE" picks the sv prompt there
        // and the sv participant list here. Matching is case-sensitive, and a null lang throws
        // NullPointerException at this call.
        if (lang.startsWith("en")) {
            stringId = R.string.self_participant;
        } else if (lang.startsWith("af")) {
            stringId = R.string.self_participant_af;
        } else if (lang.startsWith("am")) {
            stringId = R.string.self_participant_am;
        } else if (lang.startsWith("ar")) {
            stringId = R.string.self_participant_ar;
        } else if (lang.startsWith("az")) {
            stringId = R.string.self_participant_az;
        } else if (lang.startsWith("bg")) {
            stringId = R.string.self_participant_bg;
        } else if (lang.startsWith("bn")) {
            stringId = R.string.self_participant_bn;
        } else if (lang.startsWith("ca")) {
            stringId = R.string.self_participant_ca;
        } else if (lang.startsWith("cs")) {
            stringId = R.string.self_participant_cs;
        } else if (lang.startsWith("da")) {
            stringId = R.string.self_participant_da;
        } else if (lang.startsWith("de")) {
            stringId = R.string.self_participant_de;
        } else if (lang.startsWith("el")) {
            stringId = R.string.self_participant_el;
        } else if (lang.startsWith("es")) {
            stringId = R.string.self_participant_es;
        } else if (lang.startsWith("et")) {
            stringId = R.string.self_participant_et;
        } else if (lang.startsWith("eu")) {
            stringId = R.string.self_participant_eu;
        } else if (lang.startsWith("fa")) {
            stringId = R.string.self_participant_fa;
        } else if (lang.startsWith("fi")) {
            stringId = R.string.self_participant_fi;
        } else if (lang.startsWith("fr")) {
            stringId = R.string.self_participant_fr;
        } else if (lang.startsWith("gl")) {
            stringId = R.string.self_participant_gl;
        } else if (lang.startsWith("gu")) {
            stringId = R.string.self_participant_gu;
        } else if (lang.startsWith("hi")) {
            stringId = R.string.self_participant_hi;
        } else if (lang.startsWith("hr")) {
            stringId = R.string.self_participant_hr;
        } else if (lang.startsWith("hu")) {
            stringId = R.string.self_participant_hu;
        } else if (lang.startsWith("hy")) {
            stringId = R.string.self_participant_hy;
        } else if (lang.startsWith("in")) {
            // Each branch assigns its own resource id, so one language's participant list can
            // differ from another's without touching the prompt lookup, even though both chains
            // are keyed the same way.
            stringId = R.string.self_participant_in;
        } else if (lang.startsWith("is")) {
            stringId = R.string.self_participant_is;
        } else if (lang.startsWith("it")) {
            stringId = R.string.self_participant_it;
        } else if (lang.startsWith("iw")) {
            stringId = R.string.self_participant_iw;
        } else if (lang.startsWith("ja")) {
            stringId = R.string.self_participant_ja;
        } else if (lang.startsWith("ka")) {
            stringId = R.string.self_participant_ka;
        } else if (lang.startsWith("kk")) {
            stringId = R.string.self_participant_kk;
        } else if (lang.startsWith("km")) {
            stringId = R.string.self_participant_km;
        } else if (lang.startsWith("kn")) {
            stringId = R.string.self_participant_kn;
        } else if (lang.startsWith("ko")) {
            stringId = R.string.self_participant_ko;
        } else if (lang.startsWith("ky")) {
            stringId = R.string.self_participant_ky;
        } else if (lang.startsWith("lo")) {
            stringId = R.string.self_participant_lo;
        } else if (lang.startsWith("lt")) {
            stringId = R.string.self_participant_lt;
        } else if (lang.startsWith("lv")) {
            stringId = R.string.self_participant_lv;
        } else if (lang.startsWith("mk")) {
            stringId = R.string.self_participant_mk;
        } else if (lang.startsWith("ml")) {
            stringId = R.string.self_participant_ml;
        } else if (lang.startsWith("mn")) {
            stringId = R.string.self_participant_mn;
        } else if (lang.startsWith("mr")) {
            stringId = R.string.self_participant_mr;
        } else if (lang.startsWith("ms")) {
            stringId = R.string.self_participant_ms;
        } else if (lang.startsWith("my")) {
            stringId = R.string.self_participant_my;
        } else if (lang.startsWith("nb")) {
            stringId = R.string.self_participant_nb;
        } else if (lang.startsWith("ne")) {
            stringId = R.string.self_participant_ne;
        } else if (lang.startsWith("nl")) {
            stringId = R.string.self_participant_nl;
        } else if (lang.startsWith("pa")) {
            stringId = R.string.self_participant_pa;
        } else if (lang.startsWith("pl")) {
            stringId = R.string.self_participant_pl;
        } else if (lang.startsWith("pt")) {
            stringId = R.string.self_participant_pt;
        } else if (lang.startsWith("ro")) {
            stringId = R.string.self_participant_ro;
        } else if (lang.startsWith("ru")) {
            stringId = R.string.self_participant_ru;
        } else if (lang.startsWith("si")) {
            stringId = R.string.self_participant_si;
        } else if (lang.startsWith("sk")) {
            stringId = R.string.self_participant_sk;
        } else if (lang.startsWith("sl")) {
            stringId = R.string.self_participant_sl;
        } else if (lang.startsWith("sq")) {
            stringId = R.string.self_participant_sq;
        } else if (lang.startsWith("sr")) {
            stringId = R.string.self_participant_sr;
        } else if (lang.startsWith("sv")) {
            stringId = R.string.self_participant_sv;
        } else if (lang.startsWith("sw")) {
            stringId = R.string.self_participant_sw;
        } else if (lang.startsWith("ta")) {
            stringId = R.string.self_participant_ta;
        } else if (lang.startsWith("te")) {
            stringId = R.string.self_participant_te;
        } else if (lang.startsWith("th")) {
            stringId = R.string.self_participant_th;
        } else if (lang.startsWith("tl")) {
            stringId = R.string.self_participant_tl;
        } else if (lang.startsWith("tr")) {
            stringId = R.string.self_participant_tr;
        } else if (lang.startsWith("uk")) {
            stringId = R.string.self_participant_uk;
        } else if (lang.startsWith("ur")) {
            stringId = R.string.self_participant_ur;
        } else if (lang.startsWith("uz")) {
            stringId = R.string.self_participant_uz;
        } else if (lang.startsWith("vi")) {
            stringId = R.string.self_participant_vi;
        } else if (lang.startsWith("zh")) {
            stringId = R.string.self_participant_zh;
        } else if (lang.startsWith("zu")) {
            // As in the prompt chain there is no else, so anything past this test keeps the
            // default id set above.
            stringId = R.string.self_participant_zu;
        }
        // String.split treats the comma as a regular expression, drops trailing empty entries but
        // keeps leading and inner ones, and trims no spaces: a resource of "a, b," gives ["a", "
        // b"], while ",a" gives ["", "a"]. An empty resource yields a one-element array holding an
        // empty string, never a zero-length array, so code comparing names against this result
        // sees each entry exactly as written in the resource, spaces included.
        return context.getString(stringId).split(",");
    }
}
