/*
 * Puts the SDK's process-wide state back to how a new process would have it, all by reflection.
 * resetAll first rebuilds the instance fields of four singletons with resetToFresh. It then
 * empties the Flutter engine cache and injector, clears the preferences and backend statics, and
 * cancels the float ball's timers before nulling its views and flags. resetPay ends the run for
 * the pay side. Any reflective failure, such as a renamed field, surfaces as
 * IllegalStateException, so a broken reset fails the test instead of leaking state into the next
 * one.
 */
package com.mirotro.sdk.android;

import com.mirotro.sdk.android.MirotroPayV2.MirotroPayLogic;
import com.mirotro.sdk.android.MirotroPayV2.MirotroPaySQLTools;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserFloatBall;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserTools;
import com.mirotro.sdk.android.MirotroUserV2.UserManager;
import com.mirotro.sdk.android.xinyoushe.XinyousheManager;
import com.mirotro.sdk.login.google.MirotroLoginGoogle;
import com.mirotro.sdk.pay.google.MirotroPayGoogle;
import com.mirotro.sdk.pay.huawei.MirotroPayHuawei;
import com.mirotro.sdk.pay.mirotro.MirotroPayMirotro;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import dart.Backend;
import dart.PayBackend;
import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngineCache;

/**
 * Test-only: puts the SDK's process-wide singletons back to their first state, so tests in one JVM
 * do not see each other's engines, users, preferences or float ball. Call it in @Before.
 */
public final class SdkTestReset {

    private SdkTestReset() {
    }

    public static void resetAll() {
        try {
            // The singleton objects stay in place and only their fields are replaced, so
            // references taken from getInstance before the reset, for example in a test's field
            // initializers, still point at the live instance.
            resetToFresh(UserManager.getInstance());
            resetToFresh(MirotroLogic.getInstance());
            resetToFresh(FlutterManager.getInstance());
            resetToFresh(XinyousheManager.getInstance());
            ((Map<?, ?>) field(FlutterEngineCache.class, "cachedEngines").get(FlutterEngineCache.getInstance())).clear();
            // The engine cache's map has just been emptied by reflection, which drops its engines
            // without destroying them; setInstance(null) also discards the injector this test
            // used.
            FlutterInjector.setInstance(null);
            setStatic(MirotroUserTools.class, "mSharedPreferences", null);
            setStatic(Backend.class, "instance", null);
            MirotroLoginGoogle.lifecycle.clear();
            Object ball = field(MirotroUserFloatBall.class, "mFloatBall").get(null);
            for (String timerField : new String[]{"mCheckLayoutTimer", "mAnimationTimer"}) {
                // Timers are read from the current ball before mFloatBall is set to null below;
                // reading them later would lose them and leave them running. With no ball there is
                // nothing to cancel.
                Object timer = ball == null ? null : field(MirotroUserFloatBall.class, timerField).get(ball);
                if (timer != null) ((java.util.Timer) timer).cancel();
            }
            for (String name : new String[]{"mFloatBall", "mBallImage", "mBarRed", "mBallHideImage",
                    "mBubbleImage", "mBubbleTextView", "mBubbleCloseButton", "mContext"}) {
                setStatic(MirotroUserFloatBall.class, name, null);
            }
            for (String name : new String[]{"IS_SHOW_BUBBLE", "WAS_MANUALLY_SHOWN", "IS_SHOW_BALL", "IS_INIT_ADD", "isInit"}) {
                // Field.set unboxes the boxed value when the field is primitive, as it does for
                // the -1 and 0 below.
                setStatic(MirotroUserFloatBall.class, name, false);
            }
            setStatic(MirotroUserFloatBall.class, "direction", -1);
            setStatic(MirotroUserFloatBall.class, "onHidePop", 0);
            resetPay();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot reset the SDK singletons", e);
        }
    }

    /** The pay singletons, the local order database, the pay backend's orders and the billing stand-ins' flags. */
    private static void resetPay() throws ReflectiveOperationException {
        setStatic(MirotroPayLogic.class, "mInstance", null);
        Object sql = field(MirotroPaySQLTools.class, "mSQLTools").get(null);
        // The open helper is closed before its static reference is dropped, so no database handle
        // from this test stays open.
        if (sql != null) ((MirotroPaySQLTools) sql).close();
        setStatic(MirotroPaySQLTools.class, "mSQLTools", null);
        PayBackend.clear();
        for (Class<?> c : new Class<?>[]{MirotroPayGoogle.class, MirotroPayHuawei.class, MirotroPayMirotro.class}) {
            setStatic(c, "payNext", false);
        }
        MirotroPayGoogle.consumedTokens().clear();
        MirotroPayHuawei.consumedTokens().clear();
    }

    /** Copies every non-final, non-static field of a freshly constructed instance onto the singleton. */
    public static void resetToFresh(Object singleton) throws ReflectiveOperationException {
        // Needs a no-argument constructor, private is fine, else NoSuchMethodException; building
        // the fresh copy runs that constructor with its side effects. The loop walks up to Object
        // so inherited fields are reset too, while static and final fields keep their current
        // values, so a final collection is not emptied here.
        Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        for (Class<?> c = singleton.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
                f.setAccessible(true);
                f.set(singleton, f.get(fresh));
            }
        }
    }

    /**
     * The null target makes this work only for static fields.
     */
    public static void setStatic(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        field(c, name).set(null, value);
    }

    /**
     * getDeclaredField sees only fields declared on c itself, so naming a field inherited from a
     * superclass gives NoSuchFieldException.
     */
    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
