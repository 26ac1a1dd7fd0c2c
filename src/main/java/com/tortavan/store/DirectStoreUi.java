/*
 * Builds the Android screens for a storefront that the company runs directly: a shipping and
 * payment settings dialog, a price and stock dialog for each product, the company management list
 * and the delivery and payment panel of an order. Every dialog is a form body handed to form(),
 * which binds Confirm to OpsForm.submit with a named action and a JSONObject built by an Arguments
 * lambda. Field values are read only when Confirm is pressed. Which buttons appear depends on the
 * role string and on the order's status and paymentStatus values captured when the screen was
 * built.
 */
package com.tortavan.store;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared interface for company-owned storefront records. */
final class DirectStoreUi {
  /**
   * True only when the data has a "storefront" object whose "mode" is exactly "company_direct"; a
   * missing object or mode gives false.
   */
  static boolean enabled(JSONObject data) {
    JSONObject storefront = data.optJSONObject("storefront");
    return storefront != null && "company_direct".equals(storefront.optString("mode"));
  }

  /**
   * Adds a bold label and then a spinner listing values in the given order; the caller reads the
   * selection from the returned spinner.
   */
  static Spinner select(Activity activity, LinearLayout parent, String label, String[] values) {
    Ui.text(parent, label, 14, Ui.INK, true);
    Spinner spinner = new Spinner(activity);
    spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, values));
    parent.addView(spinner);
    return spinner;
  }

  static void form(
      Activity activity, LinearLayout form, String title, String action, Arguments arguments, Runnable after) {
    // One error view is created on the form before it is wrapped in a scroll view, and the same
    // view receives the message of every failed attempt.
    TextView error = OpsForm.error(form);
    MallDialog dialog = new MallDialog.Builder(activity)
      .setTitle(title)
      .setView(Ui.scroll(activity, form))
      .setNegativeButton("Cancel", null)
      .setPositiveButton("Confirm", null)
      .create();
    // The Confirm handler is attached from the show listener instead of through setPositiveButton,
    // so a click runs the code below; closing the dialog is left to OpsForm.submit, which receives
    // it.
    dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
      try {
        // arguments.get() runs before submit, so a validation or parse exception it throws skips
        // the submission entirely and its message is shown by the catch below.
        OpsForm.submit(activity, dialog, form, action, arguments.get(), error, after);
      } catch (Exception caught) {
        OpsForm.error(error, caught.getMessage());
      }
    }));
    dialog.show();
  }

  /**
   * Like a Supplier but allowed to throw checked exceptions, so argument lambdas can reject bad
   * input by throwing; the message becomes the visible error.
   */
  @FunctionalInterface interface Arguments { JSONObject get() throws Exception; }

  /**
   * Prefills the current rates and instruction texts, then submits "saveShipping" with all three
   * region rates, both instruction texts and the storefront version read when the form was built.
   */
  static void settings(Activity activity, JSONObject data, Runnable after) {
    JSONObject storefront = data.optJSONObject("storefront");
    JSONObject rates = storefront.optJSONObject("shippingRates");
    JSONObject instructions = storefront.optJSONObject("paymentInstructions");
    LinearLayout form = OpsForm.body(activity);
    Ui.text(form,
      "Shipping is charged once per order. Changes apply to new orders. Enter verified company receiving-account details.",
      14,
      Ui.MUTED,
      false);
    // Each region name is both a field label and the JSON key in shippingRates; fields[i] always
    // pairs with regions[i].
    String[] regions = {"Luzon", "Visayas", "Mindanao"};
    EditText[] fields = new EditText[regions.length];
    for (int i = 0; i < regions.length; i++) {
      // Rates are kept in cents and shown with two decimals, e.g. 15000 shows as "150.00"; a
      // missing or null rate shows an empty field.
      String value = rates != null && !rates.isNull(regions[i])
        ? String.format(Locale.US, "%.2f", rates.optLong(regions[i]) / 100.0)
        : "";
      fields[i] = Ui.field(form, regions[i] + " shipping (PHP per order)", value, InputType.TYPE_CLASS_NUMBER
        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }
    EditText gcash = Ui.field(
      form, "GCash receiving name, number and instructions", instructions == null ? "" : instructions.optString("GCash"),
      InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    EditText bank = Ui.field(
      form, "Bank name, account name, number and instructions", instructions == null ? "" : instructions.optString("Bank transfer"),
      InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    form(activity, form, "Shipping and payments", "saveShipping", () -> {
      JSONObject amounts = new JSONObject();
      for (int i = 0; i < regions.length; i++) {
        // All rates are required; the first blank field aborts with this message before any value
        // is converted or sent.
        if (Ui.val(fields[i]).isEmpty()) {
          throw new IllegalArgumentException("Enter all three shipping rates.");
        }
        amounts.put(regions[i], Ui.cents(Ui.val(fields[i])));
      }
      // expectedVersion is the version loaded with the data (1 when absent), not a value reread at
      // confirm time.
      return Ui.obj(
        "shippingRates", amounts,
        "paymentInstructions", Ui.obj("GCash", Ui.val(gcash), "Bank transfer", Ui.val(bank)),
        "expectedVersion", storefront.optInt("version", 1));
    }, after);
  }

  /**
   * Opens a price and stock dialog for one catalog record and submits "saveProduct" with the
   * record's identifying fields plus the new values.
   */
  static void product(Activity activity, JSONObject product, Runnable after) {
    LinearLayout form = OpsForm.body(activity);
    Ui.text(form, product.optString("name"), 20, Ui.INK, true);
    Ui.text(form,
      "Enter the actual selling price and available stock. A saved price makes this product orderable when stock is positive.",
      14,
      Ui.MUTED,
      false);
    // A pricePending product opens with an empty price so one must be typed; otherwise stored
    // cents are shown, e.g. 2599 as "25.99".
    EditText price = Ui.field(
      form, "Selling price (PHP)",
      product.optBoolean("pricePending") ? "" : String.format(Locale.US, "%.2f", product.optLong("price") / 100.0),
      InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    EditText stock = Ui.field(form, "Available stock", String.valueOf(product.optInt("stock")), InputType.TYPE_CLASS_NUMBER);
    form(activity, form, "Company product", "saveProduct", () -> {
      JSONObject arguments = new JSONObject();
      // Copies only these keys and only those the record has, so the request keeps the product's
      // own attributes; price, stock and expectedVersion are then set from the form and the loaded
      // record.
      for (String field : new String[] {
        "id", "locationId", "sellerId", "name", "category", "unit", "description", "art", "pointsPerUnit", "active"
      }) {
        if (product.has(field)) {
          arguments.put(field, product.get(field));
        }
      }
      // Integer.parseInt throws on an empty or non-integer stock value, which form() turns into
      // the error text; the price goes through Ui.cents.
      arguments.put("price", Ui.cents(Ui.val(price))).put("stock", Integer.parseInt(Ui.val(stock)));
      return arguments.put("expectedVersion", product.optInt("version", 1));
    }, after);
  }

  static void management(
      Activity activity,
      LinearLayout profile,
      JSONObject data,
      String role,
      Consumer<String> detail,
      Runnable after) {
    // Settings, the catalog and the referral list are shown only to the "company" role; the order
    // list below is shown for every role.
    if ("company".equals(role)) {
      Ui.button(profile, "Set nationwide shipping and payment accounts", true,
        () -> settings(activity, data, after));
      Ui.text(profile, "Company-exclusive catalog", 20, Ui.INK, true);
      JSONArray products = data.optJSONArray("products");
      if (products != null) {
        for (int i = 0; i < products.length(); i++) {
          JSONObject product = products.optJSONObject(i);
          // The label shows "Set price and stock" while the price is pending, otherwise the
          // formatted price; tapping opens product() for that record.
          Ui.button(profile,
            product.optString("name") + " · "
              + (product.optBoolean("pricePending") ? "Set price and stock" : Ui.money(product.optLong("price"))),
            false, () -> product(activity, product, after));
        }
      }
      JSONArray accounts = data.optJSONArray("accounts");
      if (accounts != null) {
        LinearLayout referrals = Ui.card(profile);
        Ui.text(referrals, "IRich referral records", 18, Ui.INK, true);
        for (int i = 0; i < accounts.length(); i++) {
          JSONObject account = accounts.optJSONObject(i);
          // Only accounts with a non-empty externalReferralUsername are listed, each shown as
          // username, arrow, referral name and "unverified".
          if (!account.optString("externalReferralUsername").isEmpty()) {
            Ui.text(referrals,
              "@" + account.optString("username") + " → " + account.optString("externalReferralUsername")
                + " · unverified",
              14, Ui.MUTED, false);
          }
        }
      }
    }
    Ui.text(profile, "Nationwide company orders", 20, Ui.INK, true);
    JSONArray orders = data.optJSONArray("orders");
    if (orders != null) {
      // Walks the array from its last element to its first, so the last order in the data is
      // listed at the top.
      for (int i = orders.length() - 1; i >= 0; i--) {
        JSONObject order = orders.optJSONObject(i);
        Ui.button(profile,
          order.optString("id") + " · " + order.optString("status") + " · " + order.optString("paymentStatus"),
          false, () -> detail.accept(order.optString("id")));
      }
    }
  }

  static void order(Activity activity, LinearLayout detail, JSONObject order, String role, Runnable after) {
    LinearLayout region = Ui.card(detail);
    Ui.text(region, "Nationwide delivery and payment", 20, Ui.INK, true);
    Ui.text(region,
      order.optString("city") + ", " + order.optString("province") + " " + order.optString("postalCode")
        + " · " + order.optString("shippingRegion"),
      14, Ui.MUTED, false);
    Ui.line(region, "Payment method", order.optString("paymentMethod"));
    Ui.line(region, "Payment status", order.optString("paymentStatus"));
    if (!order.optString("externalReferralUsername").isEmpty()) {
      Ui.line(region, "IRich referral (unverified)", order.optString("externalReferralUsername"));
    }
    if (!order.optString("carrier").isEmpty()) {
      Ui.text(region,
        order.optString("carrier") + " · Tracking: " + order.optString("trackingNumber"), 16, Ui.INK, true);
    }
    if (!order.optString("paymentReference").isEmpty()) {
      Ui.line(region, "Customer payment reference", order.optString("paymentReference"));
    }
    String payment = order.optString("paymentStatus");
    String status = order.optString("status");
    // A shopper sees payment instructions and the reference button only for a non-cancelled order
    // whose payment is awaiting_payment or submitted, so a reference can be resubmitted after one
    // was sent; the field is prefilled with the earlier reference.
    if ("shopping".equals(role) && !"cancelled".equals(status)
      && Arrays.asList("awaiting_payment", "submitted").contains(payment)) {
      Ui.text(region, order.optString("paymentInstructions"), 15, Ui.INK, false);
      Ui.text(region,
        "Transfer the exact order total using these company details. Submit your transaction reference; Company or Branch will verify receipt.",
        14, Ui.MUTED, false);
      Ui.button(region, "Submit payment reference", true, () -> {
        LinearLayout form = OpsForm.body(activity);
        EditText reference = Ui.field(form, "GCash or bank transaction reference",
          order.optString("paymentReference"), InputType.TYPE_CLASS_TEXT);
        form(activity, form, "Submit payment reference", "submitPayment",
          () -> Ui.obj("orderId", order.optString("id"), "reference", Ui.val(reference)), after);
      });
    }
    // Company and branch roles get staff actions on any order that is not cancelled.
    if (Arrays.asList("company", "branch").contains(role) && !"cancelled".equals(status)) {
      // Verification is offered for a submitted customer reference, or for cash on delivery
      // ("cod_due") only after the status is delivered.
      if ("submitted".equals(payment) || ("cod_due".equals(payment) && "delivered".equals(status))) {
        Ui.button(region, "Verify actual payment receipt", true, () -> {
          LinearLayout form = OpsForm.body(activity);
          Ui.text(form,
            "Confirm receipt of " + Ui.money(order.optLong("total"))
              + " in the company account or COD remittance. A customer reference alone does not prove receipt.",
            15, Ui.INK, false);
          EditText reference = Ui.field(form, "Verified receipt / remittance reference", "", InputType.TYPE_CLASS_TEXT);
          CheckBox acknowledged = OpsForm.acknowledgment(form, "I checked and received the full amount.");
          // The amount sent is the loaded order total, not a typed value, and acknowledged is sent
          // whether the box is checked or not.
          form(activity, form, "Approve payment", "approvePayment",
            () -> Ui.obj(
              "orderId", order.optString("id"), "amount", order.optLong("total"),
              "reference", Ui.val(reference), "acknowledged", acknowledged.isChecked()), after);
        });
      }
      if (Arrays.asList("placed", "packed", "dispatched").contains(status)) {
        // The label follows the current step: placed gives "Confirm packed", packed gives the
        // courier dispatch step and dispatched gives "Confirm delivery".
        Ui.button(region,
          "placed".equals(status) ? "Confirm packed"
            : "packed".equals(status) ? "Dispatch with courier tracking" : "Confirm delivery",
          true, () -> {
          LinearLayout form = OpsForm.body(activity);
          Ui.text(form, "Record the completed fulfillment step for " + order.optString("id") + ".",
            15, Ui.INK, false);
          // Carrier and tracking fields exist only at packed and the proof field only at
          // dispatched; null fields are skipped below, so the placed step sends just orderId and
          // expectedStatus.
          EditText carrier = "packed".equals(status) ? Ui.field(form, "Courier / carrier", "", InputType.TYPE_CLASS_TEXT) : null;
          EditText tracking = "packed".equals(status) ? Ui.field(form, "Tracking number", "", InputType.TYPE_CLASS_TEXT) : null;
          EditText proof = "dispatched".equals(status)
            ? Ui.field(form, "Delivery proof / courier confirmation reference", "", InputType.TYPE_CLASS_TEXT) : null;
          form(activity, form, "Update fulfillment", "fulfillCompanyOrder", () -> {
            // expectedStatus is the status captured when this panel was built, not one reread when
            // Confirm is pressed.
            JSONObject arguments = Ui.obj("orderId", order.optString("id"), "expectedStatus", status);
            if (carrier != null) {
              arguments.put("carrier", Ui.val(carrier)).put("trackingNumber", Ui.val(tracking));
            }
            if (proof != null) {
              arguments.put("deliveryProof", Ui.val(proof));
            }
            return arguments;
          }, after);
        });
      }
    }
  }
}
