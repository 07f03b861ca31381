/*
 * Handles keyword entitlements and decides whether incoming text matches a status's keywords.
 * Promo codes are decoded from two fixed character positions into a keyword count and a months
 * count. They are stored as a billing row plus a purchase, and appended to a settings string so
 * isPromoCodeUsed can spot repeats. Invite bonuses add fixed purchases and record their start
 * times. isKeywordMatch tests text against a keyword-type Status, either by whole-text comparison
 * or, when the status allows it, by finding the keyword as a separate word. Persisted state lives
 * only in AppDatabase and SettingsHandler.
 */
package com.zalneren.callsautoresponder.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.db.AppDatabase;
import app.logging.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeywordUtils {
    public static final String LOG_TAG = "KeywordUtils";

    /**
     * Returns {keywordCount, monthsCount} or null. Codes shorter than 8 characters are rejected
     * first, so charAt(3) and charAt(7) are always in range. Example: a code whose 4th character
     * is 'c' and 8th is 'w' yields {3, 12}, while an unrecognised character at either position
     * yields null.
     */
    private static Integer[] parsePromoCode(String encriptPromocode) {
        if (TextUtils.isEmpty(encriptPromocode) || encriptPromocode.length() < 8) {
            return null;
        }
        Integer keywordsNumber = extractKeywordNumber(encriptPromocode.charAt(3));
        if (keywordsNumber == -1) {
            if (Logger.enabled) {
                Logger.log(LOG_TAG, "encriptPromocode keyword number error");
            }
            return null;
        }
        Integer mothsCount = extractMonthsCount(encriptPromocode.charAt(7));
        if (mothsCount == -1) {
            if (Logger.enabled) {
                Logger.log(LOG_TAG, "encript Promocode months count error");
            }
            return null;
        }
        if (Logger.enabled) {
            Logger.log(LOG_TAG, "encriptPromocode keywordsNumber=" + keywordsNumber + " monthsCount="
                    + mothsCount);
        }
        return new Integer[]{keywordsNumber, mothsCount};
    }

    /**
     * Maps the 4th code character, ignoring case, to a keyword count, with 'u' giving
     * Integer.MAX_VALUE. Any other character returns -1, which parsePromoCode treats as invalid.
     * Every branch assigns result, so null is never returned.
     */
    private static Integer extractKeywordNumber(char fourSymbol) {
        Integer result = null;
        switch (fourSymbol) {
            case 'a':
            case 'A':
                result = 1;
                break;
            case 'b':
            case 'B':
                result = 2;
                break;
            case 'c':
            case 'C':
                result = 3;
                break;
            case 'd':
            case 'D':
                result = 4;
                break;
            case 'f':
            case 'F':
                result = 5;
                break;
            case 'j':
            case 'J':
                result = 10;
                break;
            case 'r':
            case 'R':
                result = 50;
                break;
            case 'u':
            case 'U':
                result = Integer.MAX_VALUE;
                break;
            default:
                result = -1;
                break;
        }
        if (Logger.enabled) {
            Logger.log(LOG_TAG, "extract Keyword Number=" + result);
        }
        return result;
    }

    /**
     * Same scheme for the 8th character, giving a months count. The same letter can mean different
     * things by position: 'r' is 3 months here but 50 keywords at position 4.
     */
    private static Integer extractMonthsCount(char eightSymbol) {
        Integer result = null;
        switch (eightSymbol) {
            case 'p':
            case 'P':
                result = 1;
                break;
            case 'r':
            case 'R':
                result = 3;
                break;
            case 'w':
            case 'W':
                result = 12;
                break;
            case 'z':
            case 'Z':
                result = Integer.MAX_VALUE;
                break;
            default:
                result = -1;
                break;
        }
        if (Logger.enabled) {
            Logger.log(LOG_TAG, "extract Months Count=" + result);
        }
        return result;
    }

    public static long getStopPeriodTime(long startTimeMs, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startTimeMs);
        cal.add(Calendar.MONTH, 1);
        if (Logger.enabled) {
            Logger.log(LOG_TAG, "getStopPeriodTime cal=" + cal.toString());
        }
        return cal.getTimeInMillis();
    }

    /**
     * Returns the parsed pair only when the billing insert yields a positive id. A malformed code
     * returns null before the database is touched, and a non-positive id returns null without
     * writing any settings.
     */
    public static Integer[] insertPromoCode(Context context, String promoCode) {
        if (Logger.enabled) {
            Logger.log(LOG_TAG, "insertPromoCode promoCode=" + promoCode);
        }

        Integer[] result = parsePromoCode(promoCode);
        if (result == null) {
            return null;
        }
        AppDatabase db = AppDatabase.getInstance(context);
        // The new billing row's id is both passed to addPurchase and stored under
        // promo_code_keywords_billing_id.
        int monthsId = (int) db.billingDao().insertBilling(result[0], result[1]);
        if (monthsId > 0) {
            db.keywordsPurchaseDao().addPurchase(monthsId);
            SettingsHandler settings = SettingsHandler.getInstance(context);
            settings.saveLong("promo_code_keywords_start_time", System.currentTimeMillis(),
                    false);
            settings.saveInt("promo_code_keywords_billing_id", monthsId, false);
            // Used codes are kept as one comma-joined string that always starts with a comma: ""
            // becomes ",CODE1" and then ",CODE1,CODE2". isPromoCodeUsed skips the resulting empty
            // first element.
            String promocodeUsed = settings.getString("promo_code_used", "");
            promocodeUsed += "," + promoCode;
            settings.saveString("promo_code_used", promocodeUsed, true);
            if (Logger.enabled) {
                Logger.log(LOG_TAG, "save PROMOCODE_KEYWORDS_START_TIME="
                        + System.currentTimeMillis());
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Adds a purchase with the fixed argument 4 and stores the bonus start time. Nothing is
     * checked first, so each call calls addPurchase again and overwrites the start time.
     */
    public static void insertReceiveInviteBonus(Context context) {
        if (Logger.enabled) {
            Logger.log(LOG_TAG, "insertReceiveInviteBonusKeywords");
        }
        AppDatabase db = AppDatabase.getInstance(context);
        db.keywordsPurchaseDao().addPurchase(4);
        SettingsHandler settings = SettingsHandler.getInstance(context);
        settings.saveLong("invite_receive_bonus_keywords_start_time",
                System.currentTimeMillis(), true);
        if (Logger.enabled) {
            Logger
                    .log(LOG_TAG, "save INVITE_RECEIVE_BONUS_KEYWORDS_START_TIME="
                            + (new Date(System.currentTimeMillis())).toString());
        }
    }

    /**
     * Counterpart of insertReceiveInviteBonus for the sending side, using argument 3 and its own
     * start-time key.
     */
    public static void insertSentInviteBonus(Context context) {
        if (Logger.enabled) {
            Logger.log(LOG_TAG, "insertSentInviteBonusKeywords");
        }
        AppDatabase db = AppDatabase.getInstance(context);
        db.keywordsPurchaseDao()
                .addPurchase(3);
        SettingsHandler settings = SettingsHandler.getInstance(context);
        settings.saveLong("invite_send_bonus_keywords_start_time",
                System.currentTimeMillis(), true);
        if (Logger.enabled) {
            Logger
                    .log(LOG_TAG, "save INVITE_SENT_BONUS_KEYWORDS_START_TIME="
                            + (new Date(System.currentTimeMillis())).toString());
        }
    }

    /**
     * Only statuses of type 3 with a non-empty keyword list take part, and empty text returns
     * false. Keywords are split on commas and each is trimmed before comparison. The first rule
     * that matches any key returns true.
     */
    public static boolean isKeywordMatch(Status status, String text) {
        if (status != null && status.getType() == 3
                && !TextUtils.isEmpty(status.getKeywords()) && !TextUtils.isEmpty(text)) {
            String[] keys = status.getKeywords().split(",");
            for (String key : keys) {
                if (Logger.enabled) {
                    Logger.log(LOG_TAG, "isKeywordStatusMatch key=" + key
                            + " text=" + text + " isKeywordCanBePart=" + status.isKeywordCanBePart());
                }
                // Whole-text match, trimmed and case-insensitive: key " Hello" matches text "hello
                // ". This rule applies even when partial matches are off.
                if (key.trim().equalsIgnoreCase(text.trim())) {
                    if (Logger.enabled) {
                        Logger.log(LOG_TAG, "isKeywordStatusMatch TRUE. text exactly match.");
                    }
                    return true;
                }
                // A partial match needs the key to stand as its own word: between spaces, at the
                // start before a space, at the end after a space, or followed by optional
                // whitespace and punctuation. Example: key "price" matches "what is the price?"
                // through the first regex, but not "prices" or "overpriced".
                if (status.isKeywordCanBePart()) {
                    //try to find key in text (middle)
                    String middleKeyword = " " + key.trim() + " ";
                    int i = text.toLowerCase().indexOf(middleKeyword.toLowerCase());
                    if (i >= 0) {
                        if (Logger.enabled) {
                            Logger.log(LOG_TAG, "isKeywordStatusMatch TRUE. keyword in the middle of text");
                        }
                        return true;
                    }
                    // try to find key in start of text
                    String keyInStart = key.trim().toLowerCase() + " ";
                    boolean startWith = text.toLowerCase().startsWith(keyInStart);
                    if (startWith) {
                        if (Logger.enabled) {
                            Logger.log(LOG_TAG, "isKeywordStatusMatch TRUE. keyword in the start of text");
                        }
                        return true;
                    }
                    // try to find key in end of text
                    String keyInEnd = " " + key.trim().toLowerCase();
                    boolean endWith = text.toLowerCase().endsWith(keyInEnd);
                    if (endWith) {
                        if (Logger.enabled) {
                            Logger.log(LOG_TAG, "isKeywordStatusMatch TRUE. keyword in the end of text");
                        }
                        return true;
                    }

                    // key followed by punctuation after whitespace
                    String regex = ".*[\\s\\n]+" + Pattern.quote(key.trim().toLowerCase()) + "[\\s\\n]*[\\p{Punct}].*";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(text.toLowerCase());
                    if (matcher.find()) {
                        if (Logger.enabled) {
                            Logger.log(LOG_TAG, "isKeywordStatusMatch TRUE. keyword in the regex not in the start");
                        }
                        return true;
                    }
                    // key followed by punctuation at the start of text
                    String regexInStart = Pattern.quote(key.trim().toLowerCase()) + "[\\s\\n]*[\\p{Punct}].*";
                    pattern = Pattern.compile(regexInStart);
                    matcher = pattern.matcher(text.toLowerCase());
                    if (matcher.matches()) {
                        if (Logger.enabled) {
                            Logger.log(LOG_TAG, "isKeywordStatusMatch TRUE. keyword in the regex in the start");
                        }
                        return true;
                    }
                }
            }
            if (Logger.enabled) {
                Logger.log(LOG_TAG, "isKeywordStatusMatch FALSE. Not found.");
            }
            return false;
        } else {
            if (Logger.enabled) {
                Logger.log(LOG_TAG, "isKeywordStatusMatch FALSE.");
            }
            return false;
        }
    }

    /**
     * Compares exactly and case-sensitively against each stored code. The empty element from the
     * leading comma is skipped, so an empty promoCode is never reported as used.
     */
    public static boolean isPromoCodeUsed(Context context, String promoCode) {
        String promocodesUsed = SettingsHandler.getInstance(context).getString("promo_code_used",
                "");
        String[] parts = promocodesUsed.split(",");
        for (String part : parts) {
            if (!part.isEmpty() && part.equals(promoCode)) {
                return true;
            }
        }
        return false;
    }


}
