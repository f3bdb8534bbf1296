/*
 * Exercises MirotroPayV2 end to end against fake backends. The user center must first be started
 * with an app id, whose profile picks the pay channel: Google, Huawei or the Mirotro web pay.
 * After that the product list is fetched, and Buy creates, pays or cancels orders. Every callback
 * is written to heard as a short string so a test can compare the whole sequence, and idle drives
 * the main looper where results arrive.
 */
package com.mirotro.sdk.android.MirotroPayV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.SdkTestReset;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserCallback;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserConfig;
import com.mirotro.sdk.pay.google.MirotroPayGoogle;
import com.mirotro.sdk.pay.huawei.MirotroPayHuawei;
import com.mirotro.sdk.pay.mirotro.MirotroPayMirotro;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import dart.Backend;
import dart.MirotroSdkProgram;
import dart.PayBackend;

/** Pay from MirotroPayV2 through MirotroPayLogic, the channel factory, SQLite and the SDK channel. */
@RunWith(RobolectricTestRunner.class)
public class MirotroPayTest {

    private final List<String> heard = new ArrayList<>();
    /**
     * Replaced by each list callback; param looks products up here.
     */
    private List<MirotroPayV2Product> products = new ArrayList<>();
    private Activity game;

    /**
     * Formats each callback as a line: init code and message, list code, or buy code, order id and
     * ext. An empty order id leaves two spaces.
     */
    private final MirotroPayV2Listener listener = new MirotroPayV2Listener() {
        @Override
        public void InitCallback(int code, String message) {
            heard.add("init " + code + " " + message);
        }

        @Override
        public void GetProductListCallback(int code, String message, List<MirotroPayV2Product> productList) {
            heard.add("list " + code);
            products = productList;
        }

        @Override
        public void BuyProductCallback(MirotroPayV2BuyResult result) {
            heard.add("buy " + result.code + " " + result.orderId + " " + result.ext);
        }
    };

    @Before
    public void setUp() {
        SdkTestReset.resetAll();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void initWaitsForTheUserCenterThenAnswersOnce() {
        // Called before any user center exists.
        MirotroPayV2.Init(listener);
        // After a failed user init, and while the user center is still starting, pay is not ready.
        startUserCenter("no-such-app");
        idle();
        MirotroPayV2.Init(listener);
        startUserCenter("demo-app");
        MirotroPayV2.Init(listener);
        idle();
        MirotroPayV2.Init(listener);
        idle();
        MirotroPayV2.Init(listener);
        // Three refusals with code 1: before the user center, after its failed init with an
        // unknown app id, and while the second start has not yet been idled. Then success naming
        // CHANNEL_GOOGLE, and a repeated Init gets code 0 with a different message; each call
        // answers exactly once.
        assertEquals(List.of("init 1 请先初始化用户中心", "init 1 请先初始化用户中心", "init 1 请先初始化用户中心",
                "init 0 初始化成功渠道： CHANNEL_GOOGLE", "init 0 已经初始化。"), heard);
    }

    @Test
    public void theProfileChoosesTheChannelNamedInEveryStatisticsEvent() throws Exception {
        // Each case holds the app id, the channel its profile selects, and the channel name every
        // statistics event must carry.
        String[][] cases = {{"demo-app", "CHANNEL_GOOGLE", "Google"}, {"huawei-app", "CHANNEL_HUAWEI", "华为"},
                {"web-app", "CHANNEL_MIROTRO", "心悦"}};
        for (String[] c : cases) {
            // Reset per case so the channel choice and the statistics come from that app alone.
            SdkTestReset.resetAll();
            heard.clear();
            payInit(c[0]);
            MirotroPayV2.GetProductList();
            idle();
            assertEquals(List.of("init 0 初始化成功渠道： " + c[1], "list 0"), heard);
            List<String> events = new ArrayList<>();
            for (JSONObject event : PayBackend.statistics()) {
                JSONObject properties = event.getJSONObject("properties");
                assertEquals(c[2], properties.getString("channel"));
                events.add(properties.getString("status"));
            }
            // Init and one product list together emit these seven statuses in this order, all
            // tagged with the same channel.
            assertEquals(List.of("初始化开始", "初始化成功", "开始", "心悦后台配置成功", "渠道开始", "渠道成功", "结束"), events);
        }
    }

    @Test
    public void productListKeepsWhatTheStoreSellsForTenMinutes() throws Exception {
        payInit("demo-app");
        MirotroPayV2.GetProductList();
        idle();
        // Index 1, because index 0 is the init answer.
        assertEquals("list 0", heard.get(1));
        assertEquals(2, products.size());
        assertEquals("star_6", products.get(0).mirotroProductId);
        // Products carry store data: a formatted price string and the price in micros, where
        // 11800000 is 11.8.
        assertEquals("HKD 7.80", products.get(0).formattedPrice);
        assertEquals(11800000, products.get(1).priceAmountMicros);

        // Removing a product on the backend changes nothing while the cached list is younger than
        // ten minutes.
        Backend.get().app("demo-app").getJSONArray("products").remove(0);
        MirotroPayV2.GetProductList();
        idle();
        assertEquals(2, products.size());

        // Backdating mGetProductTime by ten minutes expires the cache, so the next call refetches
        // and gets the one remaining product, star_9.
        Field time = MirotroPayLogic.class.getDeclaredField("mGetProductTime");
        time.setAccessible(true);
        time.set(MirotroPayLogic.getInstance(), System.currentTimeMillis() - 10 * 60 * 1000);
        MirotroPayV2.GetProductList();
        idle();
        assertEquals("star_9", products.get(0).mirotroProductId);
        assertEquals(1, products.size());
    }

    @Test
    public void productListErrors() {
        // Each app id fails the list in a different way on the backend; the second element is the
        // expected list line.
        String[][] cases = {{"bare-app", "list 8"}, {"closed-app", "list 7"}, {"broken-app", "list 6"},
                {"unsold-app", "list -1"}};
        for (String[] c : cases) {
            SdkTestReset.resetAll();
            heard.clear();
            payInit(c[0]);
            MirotroPayV2.GetProductList();
            idle();
            // The app id is the assertion message, so a failing case names itself. Every failure
            // leaves products empty.
            assertEquals(c[0], c[1], heard.get(1));
            assertEquals(0, products.size());
        }
    }

    @Test
    public void unpaidBuyCancelsTheOrder() throws Exception {
        readyToBuy("demo-app");
        MirotroPayV2.Buy(param("star_6", "ext-1"));
        idle();
        // Without payNextPurchase no payment happens. The result is code -1 with an empty order id
        // and ext passed through, and the order is cancelled on the backend with channel google.
        assertEquals("buy -1  ext-1", heard.get(2));
        JSONObject order = PayBackend.orders().get(0);
        assertEquals("star_6 google ext-1 cancelled", order.getString("productId") + " " + order.getString("payChannel")
                + " " + order.getString("ext") + " " + order.getString("state"));
    }

    @Test
    public void paidGoogleBuyIsVerifiedConsumedAndKept() throws Exception {
        readyToBuy("demo-app");
        // Marks the next Google purchase as paid. The order then ends as paid, its token
        // "token.<orderId>" is consumed, and one row with product and ext is stored in SQLite
        // under the order id.
        MirotroPayGoogle.payNextPurchase();
        MirotroPayV2.Buy(param("star_9", "ext-2"));
        idle();
        String orderId = PayBackend.orders().get(0).getString("orderId");
        assertEquals("buy 0 " + orderId + " ext-2", heard.get(2));
        assertEquals("paid", PayBackend.orders().get(0).getString("state"));
        assertEquals(List.of("token." + orderId), MirotroPayGoogle.consumedTokens());
        List<MirotroPaySQLParam> rows = MirotroPaySQLTools.getInstance(game).queryParam(orderId);
        assertEquals(1, rows.size());
        assertEquals("star_9 ext-2", rows.get(0).mirotroProductId + " " + rows.get(0).ext);
    }

    @Test
    public void paidHuaweiBuyIsVerifiedAndConsumed() throws Exception {
        readyToBuy("huawei-app");
        MirotroPayHuawei.payNextPurchase();
        MirotroPayV2.Buy(param("star_6", "ext-3"));
        idle();
        JSONObject order = PayBackend.orders().get(0);
        assertEquals("buy 0 " + order.getString("orderId") + " ext-3", heard.get(2));
        assertEquals("huawei paid", order.getString("payChannel") + " " + order.getString("state"));
        // The Huawei token is consumed too, as "hw." plus the order id.
        assertEquals(List.of("hw." + order.getString("orderId")), MirotroPayHuawei.consumedTokens());
    }

    @Test
    public void anOpenOrderIsCancelledBeforeTheNewOne() throws Exception {
        readyToBuy("demo-app");
        // Creates an order directly over the Flutter SDK channel, leaving it open when Buy runs.
        FlutterManager.getInstance().callFlutter(FlutterManager.getInstance().getSdkChannel(),
                "pay_nativeCallFlutterMethodOrderCreate", "{\"mirotroProductId\":\"star_6\",\"channel\":\"google\",\"ext\":\"old\"}");
        idle();
        MirotroPayGoogle.payNextPurchase();
        MirotroPayV2.Buy(param("star_6", "new"));
        idle();
        List<JSONObject> orders = PayBackend.orders();
        // The open order is cancelled and a second one is created for the new buy, which ends
        // paid.
        assertEquals("old cancelled", orders.get(0).getString("ext") + " " + orders.get(0).getString("state"));
        assertEquals("new paid", orders.get(1).getString("ext") + " " + orders.get(1).getString("state"));
        assertEquals("buy 0 " + orders.get(1).getString("orderId") + " new", heard.get(2));
    }

    @Test
    public void buyRefusesAnUnlistedProductAndASecondBuy() {
        readyToBuy("demo-app");
        // star_60 is not in the fetched list, so param sends a blank product carrying only the id,
        // and Buy refuses it with code 1.
        MirotroPayV2.Buy(param("star_60", "a"));
        idle();
        // b and c are issued without idling between them. c is refused at once with code 1 while b
        // is pending, and b later ends with -1 because no purchase was marked paid.
        MirotroPayV2.Buy(param("star_6", "b"));
        MirotroPayV2.Buy(param("star_9", "c"));
        idle();
        assertEquals(List.of("buy 1  a", "buy 1  c", "buy -1  b"), heard.subList(2, 5));
        // Only b created an order.
        assertEquals(1, PayBackend.orders().size());
    }

    @Test
    public void mirotroChannelBuysWithoutAnOrder() {
        readyToBuy("web-app");
        assertEquals("gem_1", products.get(0).mirotroProductId);
        // The web channel answers with no idle needed. e1 fails unpaid with code 1; e2 succeeds
        // with an order id made of the product id, a dot and digits; no backend order is created.
        MirotroPayV2.Buy(param("gem_1", "e1"));
        MirotroPayMirotro.payNextPurchase();
        MirotroPayV2.Buy(param("gem_1", "e2"));
        assertEquals("buy 1  e1", heard.get(2));
        assertTrue(heard.get(3), heard.get(3).matches("buy 0 gem_1\\.\\d+ e2"));
        assertEquals(0, PayBackend.orders().size());

        // The web pay sells only the app's own products, paid or not.
        MirotroPayMirotro.payNextPurchase();
        MirotroPayV2.Buy(param("gem_404", "e3"));
        assertEquals("buy 1  e3", heard.get(4));
    }

    /**
     * Starts the user center with the given app id. All callbacks are ignored except GuestLogin,
     * which answers at once with "guest-1".
     */
    private void startUserCenter(String appId) {
        MirotroUserConfig config = new MirotroUserConfig();
        config.MirotroAppId = appId;
        MirotroUser.Init(game, config, new MirotroUserCallback() {
            @Override
            public void InitCallback(int code, String message) {
            }

            @Override
            public void LoginCallback(int code, String message) {
            }

            @Override
            public void LogoutCallback(int code, String message) {
            }

            @Override
            public void GameTimeOut(int code, String message) {
            }

            @Override
            public void GuestLogin() {
                MirotroUser.OnGuestLogin("guest-1");
            }
        });
    }

    private void payInit(String appId) {
        startUserCenter(appId);
        idle();
        // The idle before this call lets the user center finish starting; without it, pay Init
        // answers code 1.
        MirotroPayV2.Init(listener);
        idle();
    }

    /** Pay inited, a guest logged in and the product list fetched. */
    private void readyToBuy(String appId) {
        payInit(appId);
        // Triggers a guest login in the running SDK program before the list is fetched.
        MirotroSdkProgram.running().guestLogin();
        idle();
        MirotroPayV2.GetProductList();
        idle();
    }

    /**
     * Uses the listed product when its id matches, otherwise a blank product. Either way the id is
     * set, so an unlisted id still reaches Buy.
     */
    private MirotroPayV2BuyParam param(String productId, String ext) {
        MirotroPayV2BuyParam param = new MirotroPayV2BuyParam();
        param.mirotroProduct = new MirotroPayV2Product();
        for (MirotroPayV2Product product : products) {
            if (product.mirotroProductId.equals(productId)) param.mirotroProduct = product;
        }
        param.mirotroProduct.mirotroProductId = productId;
        param.ext = ext;
        return param;
    }

    /**
     * Runs the tasks currently due on the main looper, as UnityGame.idle does.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
