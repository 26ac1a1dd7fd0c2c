/*
 * Checks the storefront screens for each role against the test server. show() renders what
 * DirectStoreUi builds for a role into the workspace's content; each test clicks an action, fills
 * the dialog's fields by position and confirms. Assertions compare the server's state, the
 * repository snapshot refreshed afterwards and the rendered texts. Amounts are typed in pesos and
 * stored in hundredths, so 155.5 becomes 15550 and 185 becomes 18500.
 */
package com.tortavan.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;

public class StorefrontTest extends MallTestBase {
    MallActivity activity;

    /** Shows what build adds to a page, as the workspace shows the storefront for a role. */
    View show(Consumer<LinearLayout> build) throws Exception {
        // The workspace is started once per test and its first sync is reused. Later calls only
        // replace the content view.
        if (activity == null) activity = workspace();
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        build.accept(page);
        // Each call replaces the previous page, so views must be looked up again after every
        // show(); earlier ones are no longer shown.
        activity.setContentView(Ui.scroll(activity, page));
        return page;
    }

    View management(String role) throws Exception {
        // The callbacks are no-ops, so navigation and refresh requests from the page are ignored
        // and each test re-renders the page itself.
        return show(page -> DirectStoreUi.management(activity, page, data(), role, id -> {}, () -> {}));
    }

    /** One order's detail actions for a role. */
    View order(String role, String id) throws Exception {
        // The order is looked up in the repository snapshot, so rendering it again after a
        // confirmed step shows its updated state.
        return show(page -> DirectStoreUi.order(activity, page, Ui.find(data().optJSONArray("orders"), id), role, () -> {}));
    }

    JSONObject data() {
        return RemoteMallRepository.get(app).snapshot();
    }

    JSONObject serverOrder(String id) {
        return Ui.find(server.state().optJSONArray("orders"), id);
    }

    /** The dialog's text fields, in order. */
    static EditText input(int index) {
        // Forward focus order lists the fields in layout order. Removing every focusable that is
        // not an EditText makes the index count only text fields.
        ArrayList<View> fields = content(dialog()).getFocusables(View.FOCUS_FORWARD);
        fields.removeIf(field -> !(field instanceof EditText));
        return (EditText) fields.get(index);
    }

    @Test public void companySetsShippingRatesAndPaymentAccounts() throws Exception {
        click(management("company"), "Set nationwide shipping");
        // The first rate field is prefilled from the current storefront data.
        assertEquals("150.00", input(0).getText().toString());
        input(0).setText("155.5");
        input(3).setText("GCash 0917 000 1111");
        confirm(dialog());
        assertFalse(dialog().isShowing());
        JSONObject storefront = server.state().getJSONObject("storefront");
        assertEquals(15550, storefront.getJSONObject("shippingRates").getLong("Luzon"));
        // The save raises the storefront version from 3 to 4; 3 is the value asserted as unchanged
        // in anEmptyOrMalformedRateSendsNothing.
        assertEquals(4, storefront.getInt("version"));
        assertEquals("GCash 0917 000 1111", data().getJSONObject("storefront").getJSONObject("paymentInstructions").getString("GCash"));
    }

    @Test public void companyPricesAPendingProduct() throws Exception {
        click(management("company"), "Barako Ground Coffee 250 g · Set price and stock");
        // A price-pending product opens with an empty price field.
        assertEquals("", input(0).getText().toString());
        input(0).setText("185");
        input(1).setText("40");
        confirm(dialog());
        JSONObject product = Ui.find(data().getJSONArray("products"), "prod-coffee");
        assertEquals(18500, product.getLong("price"));
        assertEquals(40, product.getInt("stock"));
        assertFalse(product.getBoolean("pricePending"));
        assertTrue(view(management("company"), "Barako Ground Coffee 250 g · PHP 185.00") != null);
    }

    @Test public void companySeesReferralRecords() throws Exception {
        View page = management("company");
        assertTrue(view(page, "@maria.santos → ramon.irich · unverified") != null);
        // The company sees only the listed referral record, and the shopping role sees no referral
        // section at all.
        assertTrue(view(page, "@jun.reyes") == null);
        assertTrue(view(management("shopping"), "IRich referral records") == null);
    }

    @Test public void ordersListNewestFirstAndOpenTheirDetail() throws Exception {
        View page = workspace().getWindow().getDecorView();
        // A smaller top means higher on screen, so the newer order id is listed above the older
        // one.
        assertTrue(view(page, "ORD-1005").getTop() < view(page, "ORD-1001").getTop());
        click(page, "ORD-1004 · placed · submitted");
        assertTrue(view(page, "PHP 605.00") != null);
        assertTrue(view(page, "Lapu-Lapu, Cebu 6015 · Visayas") != null);
    }

    @Test public void shopperSubmitsAPaymentReference() throws Exception {
        View page = workspace().getWindow().getDecorView();
        click(page, "ORD-1005");
        click(page, "Submit payment reference");
        input(0).setText("BDO-20261216-77");
        confirm(dialog());
        // The reference reaches the server and the refreshed snapshot, and the open order detail
        // shows it.
        assertEquals("submitted", serverOrder("ORD-1005").getString("paymentStatus"));
        assertEquals("BDO-20261216-77", Ui.find(data().getJSONArray("orders"), "ORD-1005").getString("paymentReference"));
        assertTrue(view(page, "BDO-20261216-77") != null);
    }

    @Test public void companyVerifiesTheReceivedPayment() throws Exception {
        click(order("branch", "ORD-1004"), "Verify actual payment receipt");
        input(0).setText("GCASH-IN-4411");
        ((CheckBox) view(content(dialog()), "I checked")).setChecked(true);
        confirm(dialog());
        assertEquals("verified", serverOrder("ORD-1004").getString("paymentStatus"));
        assertEquals("verified", Ui.find(data().getJSONArray("orders"), "ORD-1004").getString("paymentStatus"));
    }

    @Test public void companyFulfilsAnOrderOneStepAtATime() throws Exception {
        // Each step renders the order again from the refreshed snapshot before clicking the next
        // action, in the order packed, dispatched, delivered.
        click(order("company", "ORD-1004"), "Confirm packed");
        confirm(dialog());
        click(order("company", "ORD-1004"), "Dispatch with courier tracking");
        input(0).setText("J&T Express");
        input(1).setText("JT-55120");
        confirm(dialog());
        click(order("company", "ORD-1004"), "Confirm delivery");
        input(0).setText("POD-9981");
        confirm(dialog());
        JSONObject order = serverOrder("ORD-1004");
        assertEquals("delivered", order.getString("status"));
        assertEquals("JT-55120", order.getString("trackingNumber"));
        assertEquals("POD-9981", order.getString("deliveryProof"));
        assertEquals("delivered", Ui.find(data().getJSONArray("orders"), "ORD-1004").getString("status"));
    }

    @Test public void anEmptyOrMalformedRateSendsNothing() throws Exception {
        click(management("company"), "Set nationwide shipping");
        // An empty rate, a rate with three decimals and a non-number each keep the dialog open
        // with a message.
        for (String rate : new String[] {"", "12.345", "free"}) {
            input(1).setText(rate);
            confirm(dialog());
            assertTrue(dialog().isShowing());
            assertTrue(view(content(dialog()), rate.isEmpty() ? "Enter all three shipping rates." : "Enter an amount in pesos") != null);
        }
        // The version staying at 3 shows that none of the three attempts reached the server.
        assertEquals(3, server.state().getJSONObject("storefront").getInt("version"));
    }

    @Test public void aRefusalShowsTheServersMessageAndKeepsTheForm() throws Exception {
        click(management("company"), "Set nationwide shipping");
        // Raising the server's version makes the form's version stale, so the save is refused as a
        // conflict while the typed value stays in the form.
        server.state().getJSONObject("storefront").put("version", 4);
        input(2).setText("210");
        confirm(dialog());
        assertTrue(dialog().isShowing());
        assertTrue(view(content(dialog()), "Someone else saved this first.") != null);
        assertEquals("210", input(2).getText().toString());
        dialog().dismiss();
        click(order("company", "ORD-1002"), "Dispatch with courier tracking");
        input(0).setText("LBC");
        // Only the carrier is filled, so the dispatch is rejected with a message and the order
        // stays packed on the server.
        confirm(dialog());
        assertTrue(view(content(dialog()), "Enter the carrier and its tracking number.") != null);
        assertEquals("packed", serverOrder("ORD-1002").getString("status"));
    }

    @Test public void anUnreachableServerKeepsTheLastData() throws Exception {
        View page = workspace().getWindow().getDecorView();
        server.close();
        click(page, "Refresh");
        // The refresh fails, but the snapshot keeps its five orders and the page still lists them
        // beside the error and a Retry button.
        idleUntil(() -> !data().optString("connectionError").isEmpty());
        assertEquals(5, data().getJSONArray("orders").length());
        assertTrue(view(page, "The mall server can't be reached") != null);
        assertTrue(view(page, "ORD-1005") != null);
        assertTrue(view(page, "Retry") != null);
    }
}
