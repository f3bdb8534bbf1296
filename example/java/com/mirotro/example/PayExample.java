/*
 * Plays the pay step. The player first logs in as a guest the same way as in the user-center step;
 * then MirotroPayV2 is set up with a listener, the product list is fetched and the first product
 * is bought. Results come only through the listener, so each call is followed by an idle of the
 * main looper. GetProductListCallback copies the products into listed, which is how the later
 * steps get them, and the player is logged out at the end.
 */
package com.mirotro.example;

import android.app.Activity;

import com.mirotro.sdk.android.MirotroPayV2.MirotroPayV2;
import com.mirotro.sdk.android.MirotroPayV2.MirotroPayV2BuyParam;
import com.mirotro.sdk.android.MirotroPayV2.MirotroPayV2BuyResult;
import com.mirotro.sdk.android.MirotroPayV2.MirotroPayV2Listener;
import com.mirotro.sdk.android.MirotroPayV2.MirotroPayV2Product;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;

import java.util.ArrayList;
import java.util.List;

import dart.MirotroSdkProgram;

/**
 * The pay step of the example: the logged-in player's game inits pay, lists the products and buys
 * the first one; the user leaves the store's pay sheet without paying.
 */
public final class PayExample {

    private PayExample() {
    }

    public static void run(Activity game) {
        System.out.println("== pay");
        GameActivity.print("MirotroUser.Login()");
        MirotroUser.Login();
        SystemSide.idle();
        SystemSide.openStarted(game);
        System.out.println("[user] taps guest login");
        // The guest tap goes to MirotroSdkProgram.running() only after openStarted has opened the
        // screen Login asked for.
        MirotroSdkProgram.running().guestLogin();
        SystemSide.idle();

        // Filled by GetProductListCallback; it stays effectively final so the anonymous listener
        // can use it.
        List<MirotroPayV2Product> listed = new ArrayList<>();
        GameActivity.print("MirotroPayV2.Init(listener)");
        MirotroPayV2.Init(new MirotroPayV2Listener() {
            @Override
            public void InitCallback(int code, String message) {
                GameActivity.print("InitCallback(" + code + ", " + message + ")");
            }

            @Override
            public void GetProductListCallback(int code, String message, List<MirotroPayV2Product> productList) {
                GameActivity.print("GetProductListCallback(" + code + ", " + message + ", " + productList.size() + " products)");
                for (MirotroPayV2Product product : productList) {
                    GameActivity.print("  " + product.mirotroProductId + " " + product.productName + " " + product.formattedPrice);
                }
                listed.addAll(productList);
            }

            @Override
            public void BuyProductCallback(MirotroPayV2BuyResult result) {
                GameActivity.print("BuyProductCallback(" + result.code + ", " + result.message
                        + ", orderId=" + result.orderId + ", ext=" + result.ext + ")");
            }
        });
        SystemSide.idle();

        GameActivity.print("MirotroPayV2.GetProductList()");
        MirotroPayV2.GetProductList();
        SystemSide.idle();
        // With no products listed there is nothing to buy: the step ends here, the logout below is
        // skipped and the player stays logged in.
        if (listed.isEmpty()) {
            return;
        }

        MirotroPayV2BuyParam param = new MirotroPayV2BuyParam();
        // Buys the first listed product, the one GetProductListCallback printed first.
        param.mirotroProduct = listed.get(0);
        param.ext = "role-1";
        GameActivity.print("MirotroPayV2.Buy(" + param.mirotroProduct.mirotroProductId + ", ext=role-1)");
        System.out.println("[user] closes the store's pay sheet without paying");
        MirotroPayV2.Buy(param);
        SystemSide.idle();

        GameActivity.print("MirotroUser.Logout()");
        MirotroUser.Logout();
        SystemSide.idle();
    }
}
