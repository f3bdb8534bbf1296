// Stand-in for the app stores' price catalogue (Google Play, Huawei AppGallery): prices come from "storePrices" in the stand-in backend data file backend.json.
package com.mirotro.sdk.pay;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * backend.json: {"storePrices":{"Google":{"<store product id>":{"currency":"HKD","price":59.0}},"Huawei":{…}}}.
 */
public final class StorePrices {

    /** The store's entry for a product id, or null when the store does not sell it. */
    public static JSONObject find(String store, String productId) {
        try (InputStream in = StorePrices.class.getResourceAsStream("/backend.json")) {
            if (in == null) {
                return null;
            }
            JSONObject root = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject prices = root.optJSONObject("storePrices");
            JSONObject storeJo = prices == null ? null : prices.optJSONObject(store);
            return storeJo == null ? null : storeJo.optJSONObject(productId);
        } catch (Exception e) {
            return null;
        }
    }

    /** The store's listing for the ids it sells: [{"productId","formattedPrice","priceCurrencyCode","priceAmountMicros"}]. */
    public static JSONArray list(String store, JSONArray ids) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.getString(i);
            JSONObject entry = find(store, id);
            if (entry == null) {
                continue;
            }
            double price = entry.getDouble("price");
            String currency = entry.getString("currency");
            JSONObject item = new JSONObject();
            item.put("productId", id);
            item.put("formattedPrice", currency + " " + String.format(java.util.Locale.ROOT, "%.2f", price));
            item.put("priceCurrencyCode", currency);
            item.put("priceAmountMicros", Math.round(price * 1000000));
            result.put(item);
        }
        return result;
    }
}
