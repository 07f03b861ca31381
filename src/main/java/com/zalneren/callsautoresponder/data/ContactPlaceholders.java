/*
 * Fills the first-name and last-name tokens of a message with data of the contact that matches a
 * phone number. Replacement happens only when the tags feature is on and READ_CONTACTS is granted;
 * otherwise the text comes back unchanged. If no contact matches, both tokens are removed instead.
 */
package com.zalneren.callsautoresponder.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.regex.Matcher;

import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.db.ContactHelper;

public class ContactPlaceholders {
    private static final String[] PLACEHOLDERS = { "%fn%", "%ln%" };
    /**
     * "%" is not a regex metacharacter, so both tokens work as literal patterns, joined here by
     * alternation to strip either one in a single pass.
     */
    private static final String PLACEHOLDER_PATTERN = PLACEHOLDERS[0] + "|" + PLACEHOLDERS[1];
    private static String[] cachedTags;

    public static String getPlaceholder(int placeholderN) {
        // An index outside 0..1, including a negative one, gives an empty string rather than
        // throwing.
        return placeholderN >= 0 && placeholderN < PLACEHOLDERS.length ? PLACEHOLDERS[placeholderN] : "";
    }
    public static  final String[] getTags(Context context)
    {
        // Loaded once from the first caller's resources and then reused for every later call.
        if (cachedTags == null)
            cachedTags = context.getResources().getStringArray(R.array.tags);
        return cachedTags;
    }

    public static String fillPlaceholders(Context context, String text, String phone) {
        if (UiConst.hasTags(context) && hasContactsPermission(context)) {
            String[] contactData = ContactHelper.getInstance(context).getContactDataByPhoneNumber(context, phone);
            if (contactData != null) {
                // Index 0 of the lookup result fills the first token and index 1 fills the second.
                text = replaceToken(text, PLACEHOLDERS[0], contactData[0]);
                text = replaceToken(text, PLACEHOLDERS[1], contactData[1]);

                return text;
            }

            // A contact lookup that returns null removes every token, so no raw "%fn%" or "%ln%"
            // is sent.
            return text.replaceAll(PLACEHOLDER_PATTERN, "");
        }
        return text;
    }

    private static boolean hasContactsPermission(Context context) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private static String replaceToken(String text, String token, String val) {
        // quoteReplacement keeps "$" and "\" in a name literal; a null or empty value deletes the
        // token.
        return text.replaceAll(token, TextUtils.isEmpty(val) ? "" : Matcher.quoteReplacement(val));
    }
}
