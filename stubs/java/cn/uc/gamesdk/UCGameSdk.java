// Stand-in for the UC game SDK's entry point: init, login, logout, exit, pay and role data, with results delivered as
// events to the registered receivers' @Subscribe(event = N) methods on the main thread.
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class UCGameSdk {
    private static final UCGameSdk sdk = new UCGameSdk();

    private final List<SDKEventReceiver> receivers = new ArrayList<>();
    private boolean inited;

    /** Role data the game submitted, oldest first. */
    public final List<SDKParams> submittedRoleData = new ArrayList<>();

    public static UCGameSdk defaultSdk() {
        return sdk;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) {
        Object game = params.get("gameParams");
        // Init here depends only on a ParamInfo with a positive game id.
        inited = game instanceof ParamInfo && ((ParamInfo) game).getGameId() > 0;
        if (inited) {
            send(1);
        } else {
            send(2, "gameParams has no game id");
        }
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException("no activity");
        }
        if (inited) {
            // Login shows no UI in this stub: once inited, it at once sends event 4 with a random
            // session id.
            send(4, UUID.randomUUID().toString());
        } else {
            send(5, "sdk not inited");
        }
    }

    public void logout(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        send(13);
    }

    public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        send(15, "exit");
    }

    /**
     * Pay opens no page here; it answers at once with events 7 and 8 only, so a paid result is
     * never sent.
     */
    public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        for (String key : new String[]{"cpOrderId", "amount", "accountId", "sign"}) {
            Object value = params.get(key);
            if (value == null || value.toString().isEmpty()) {
                throw new IllegalArgumentException(key + " is missing");
            }
        }
        OrderInfo order = new OrderInfo();
        order.setOrderId(UUID.randomUUID().toString());
        order.setCpOrderId(params.get("cpOrderId").toString());
        order.setOrderAmount(Float.parseFloat(params.get("amount").toString()));
        send(7, order);
        // The pay page stays unpaid: the user leaves it.
        send(8, order);
    }

    /** The user's "switch account" tap in the SDK's own window (for tests): event 23 with a new session. */
    public void requestAccountSwitch() {
        send(23, UUID.randomUUID().toString());
    }

    public void submitRoleData(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        check(activity);
        submittedRoleData.add(params);
    }

    private void check(Activity activity) throws AliLackActivityException, AliNotInitException {
        if (!inited) {
            throw new AliNotInitException("sdk not inited");
        }
        if (activity == null) {
            throw new AliLackActivityException("no activity");
        }
    }

    private void send(final int event, final Object... args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (SDKEventReceiver receiver : new ArrayList<>(receivers)) {
                    for (Method method : receiver.getClass().getDeclaredMethods()) {
                        Subscribe subscribe = method.getAnnotation(Subscribe.class);
                        if (subscribe == null || subscribe.event() != event) {
                            continue;
                        }
                        Log.i("UCGameSdk", "event " + event + " -> " + method.getName());
                        method.setAccessible(true);
                        try {
                            method.invoke(receiver, Arrays.copyOf(args, method.getParameterCount()));
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        } catch (InvocationTargetException e) {
                            throw new RuntimeException(e.getCause());
                        }
                    }
                }
            }
        });
    }
}
