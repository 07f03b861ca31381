/*
 * Robolectric test of the keyword purchase screen when no billing store is reachable. It reads the
 * active products from the database, opens BuyKeywords and checks that the list has one row per
 * product. It then taps the first row's buy button. Afterwards the billing manager has no details
 * for that SKU, no product is marked purchased, the paid-keyword count is unchanged and the list
 * is still shown.
 */
package com.zalneren.callsautoresponder.outside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.billing.BillingManager;
import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.screen.BuyKeywords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.res.ViewIds;

/** The purchase screen lists the products of the database; with no store nothing is bought. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Test
    public void productsListedAndAppStaysUnpaidWithoutStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecordingJobScheduler.prepare();
        AppDatabase db = AppDatabase.getInstance(app);
        List<KeywordBillingData> products = db.getKeywordIaBillingTbl().getAllActiveBillingData();
        assertFalse(products.isEmpty());
        // Count taken before any tap; a purchase would have to raise it.
        int paidBefore = db.getKeywordBillingTable().getPaidKeywordsCount();

        BuyKeywords screen = Robolectric.buildActivity(BuyKeywords.class).setup().get();
        // Runs pending main-looper work so the adapter is filled and laid out before rows are
        // counted or view holders are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(ViewIds.keywords_billing_list);
        assertEquals(products.size(), list.getAdapter().getItemCount());

        // findViewHolderForAdapterPosition returns a holder only for a laid-out row, which the
        // idle above provides.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buy_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Null details for the SKU show that the store never answered with product data.
        assertNull(BillingManager.getInstance(app).getSkuDetails(products.get(0).getGoogleSku()));
        for (KeywordBillingData product : db.getKeywordIaBillingTbl().getAllActiveBillingData()) {
            assertFalse(product.getPurchased());
        }
        assertEquals(paidBefore, db.getKeywordBillingTable().getPaidKeywordsCount());
        assertTrue(screen.findViewById(ViewIds.keywords_billing_list).isShown());
    }
}
