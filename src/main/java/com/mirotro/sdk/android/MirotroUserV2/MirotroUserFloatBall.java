/*
 * Singleton that shows a draggable floating ball over an activity as an attached window, with a
 * bottom "drop here to close" strip and a speech bubble window beside the ball. Init inflates the
 * three views and builds their layout parameters, then show waits for the activity's window token
 * through GetTokenRunnable retries before adding all three windows and starting a once-a-second
 * bounds check. Touches on the ball go through handleTouch: down shows the strip, move drags, and
 * up decides between click and close, then starts an edge-snap animation. The snap's Timer steps
 * are posted back to mHandler, and once the ball reaches an edge a delayed FloatBallHandler
 * message pushes it half past that edge. Static flags (IS_SHOW_BALL, IS_SHOW_BUBBLE,
 * WAS_MANUALLY_SHOWN) are shared by every step, and ActivityOnDestroy followed by ActivityOnCreate
 * carries the shown state from one activity to the next.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Many fields are static, so the views, the context and the flags belong to the class rather than
 * to the single instance that getInstance returns.
 */
public class MirotroUserFloatBall {

    private final String TAG = "[mirotroFloatBall]";

    private FloatingLayerListener mListener;
    private View mFloatView;
    private View mBackGroundView;
    private View mBubbleView;
    /**
     * Set by BubbleShow and cleared by BubbleHide; it decides whether the bubble is visible when
     * the windows are added and whether checkoutFloatBall repositions it.
     */
    private static boolean IS_SHOW_BUBBLE = false;
    /**
     * Set by show and cleared by close; ActivityOnDestroy restores it after closing, so
     * ActivityOnCreate knows to show the ball again.
     */
    private static boolean WAS_MANUALLY_SHOWN = false;
    /**
     * Becomes true as soon as show schedules the window add, before any window exists; background,
     * bubble and animation updates all check it.
     */
    public static boolean IS_SHOW_BALL = false;
    private static boolean IS_INIT_ADD = false;
    /**
     * Set only at the end of Init; show ignores its first branch until this is true.
     */
    protected static boolean isInit = false;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private WindowManager.LayoutParams mBackgroundLayoutParams;
    private WindowManager.LayoutParams mBubbleLayoutParams;
    private AnimationTimerTask mAnimationTask;

    private static ImageView mBallImage;
    private static ImageView mBarRed;
    private static ImageView mBallHideImage;
    private static ImageView mBubbleImage;
    private static TextView mBubbleTextView;
    private static Button mBubbleCloseButton;
    /**
     * Cast to Activity in InitView and show, so Init and ActivityOnCreate must be given an
     * Activity; ActivityOnCreate replaces it with each new activity.
     */
    private static Context mContext;

    /**
     * Start as the resource display metrics, which can be smaller than the real screen, and are
     * overwritten with real metrics by every checkoutFloatBall run.
     */
    private int mWidth, mHeight;

    private static MirotroUserFloatBall mFloatBall = null;
    /**
     * Raw finger position at the last processed event; each move adds the delta since this point
     * to the window position.
     */
    private float mPrevX;
    private float mPrevY;
    private float xInScreen;
    private float yInScreen;
    private float xDownInScreen;
    private float yDownInScreen;
    /**
     * Real display size taken once in initLayoutParams; only shouldClose reads the width.
     */
    private float mScreenWidth;
    private float mScreenHeight;
    private float stickRightWidth;

    /**
     * -1 means no edge has been chosen yet; a touch down resets it, which stops a running snap and
     * makes a pending hidePop return early.
     */
    private static int direction = -1;
    private final static int directionLeft = 0;
    private final static int directionRight = 1;
    private final static int directionTop = 2;
    private GetTokenRunnable mGetTokenRunnable;
    private Handler mHandler = new Handler();

    /**
     * Minimum gap in ms between two clicks that both clear the red dot.
     */
    private static final int CLICK_THRESHOLD = 500;
    /**
     * A press shorter than 150 ms counts as a click, however far the finger moved.
     */
    private static final int TOUCH_TIME_THRESHOLD = 150;
    private long mLastTouchDownTime;
    private long lastClickTime;
    /**
     * Delay in ms between the end of a snap and the half-hide.
     */
    private static final int HIDE_DELAY = 2500;
    private static final int MSG_HIDE_POP = 1;
    private static int onHidePop = 0;
    /**
     * About 60 snap steps per second.
     */
    private static final int ANIMATION_PERIOD_TIME = 16;

    private Timer mCheckLayoutTimer;
    private Timer mAnimationTimer;
    private int mAnimationPeriodTime = ANIMATION_PERIOD_TIME;

    private int mBubbleLine = 1;
    /**
     * Keeps the last non-empty text, so BubbleShow with null or an empty string shows the previous
     * text again.
     */
    private String mBubbleText;

    private WindowManager.LayoutParams halfPop_mLayoutParams;
    /**
     * Both handlers take the looper of the thread that constructs the instance, so every window
     * update posted through them runs on that thread.
     */
    private final Handler handler = new FloatBallHandler(this);

    /**
     * Layouts and ids are looked up by name in the app's own package at runtime, so those
     * resources must exist there.
     */
    private void InitView() {
        if (mContext == null) {
            return;
        }

        String packName = mContext.getPackageName();
        // A Context that is not an Activity fails here with a ClassCastException.
        LayoutInflater inflater = (LayoutInflater) ((Activity) mContext).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 初始化球形悬浮球的View
        mFloatView = inflater.inflate(mContext.getResources().getIdentifier("amoeba_float_ball", "layout", packName), null);
        mBallImage = mFloatView.findViewById(mContext.getResources().getIdentifier("amoeba_float_ball", "id", packName));
        mBarRed = mFloatView.findViewById(mContext.getResources().getIdentifier("barRed", "id", packName));

        // 初始化隐藏按钮的View
        mBackGroundView = inflater.inflate(mContext.getResources().getIdentifier("amoeba_float_ball_hide", "layout", packName), null);
        mBallHideImage = mBackGroundView.findViewById(mContext.getResources().getIdentifier("amoeba_hide_icon", "id", packName));

        mBubbleView = inflater.inflate(mContext.getResources().getIdentifier("mirotro_float_ball_bubble", "layout", packName), null);
        mBubbleTextView = mBubbleView.findViewById(mContext.getResources().getIdentifier("mirotro_bubble_text", "id", packName));
        mBubbleImage = mBubbleView.findViewById(mContext.getResources().getIdentifier("mirotro_bubble_image", "id", packName));

    }

    /**
     * Needs mWindowManager and mContext, so it runs after initWindowManager; it rebuilds all three
     * parameter sets, which resets the saved positions.
     */
    private void initLayoutParams() {

        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getRealMetrics(dm);
        //获取窗口尺寸
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        //获取显示区域宽高
        mWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        mHeight = mContext.getResources().getDisplayMetrics().heightPixels;

        // An attached-dialog window needs its parent's token, which GetTokenRunnable sets later;
        // NOT_FOCUSABLE leaves key input with the activity, and NO_LIMITS allows the negative
        // offsets that hidePop uses.
        mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, // 宽度
                WindowManager.LayoutParams.WRAP_CONTENT, // 高度
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG, // 窗口类型
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, // 窗口聚焦属性
                PixelFormat.TRANSLUCENT); // 背景透明属性

        // With TOP|LEFT gravity, x and y are the window's left and top edges in pixels, which is
        // what all the position math assumes.
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        mLayoutParams.x = 60;
        // Integer division comes first: a height of 1920 gives 640 * 2 = 1280.
        mLayoutParams.y = mHeight / 3 * 2;

        // Full-width strip, 360 px tall, anchored to the bottom; y then moves it down out of view
        // or back up to the bottom edge.
        mBackgroundLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, // 宽度
                360, // 高度
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG, // 窗口类型
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, // 窗口聚焦属性
                PixelFormat.TRANSLUCENT); // 背景透明属性
        mBackgroundLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        mBackgroundLayoutParams.x = 0;
        mBackgroundLayoutParams.y = 0;

        // 初始化气泡的布局参数
        mBubbleLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, // 宽度
                WindowManager.LayoutParams.WRAP_CONTENT, // 高度
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG, // 窗口类型
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, // 窗口聚焦属性
                PixelFormat.TRANSLUCENT); // 背景透明属性

        mBubbleLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mBubbleLayoutParams.x = 60; // 初始X位置
        // 220 px above the ball's start, for example 1280 - 220 = 1060.
        mBubbleLayoutParams.y = mHeight / 3 * 2 - 220; // 初始Y位置，在悬浮球上方
    }

    private void initWindowManager() {
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Installs one touch listener on the ball and one on the bubble; both return false, so the
     * views' own touch handling still runs.
     */
    private void initDrag() {
        if (mFloatView == null) {
            Log.e(TAG, "initDrag: ");
            return;
        }

        //设定拖动事件
        mFloatView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleTouch(event);
                return false;
            }
        });

        if (mBubbleView == null) {
            return;
        }

        mBubbleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_UP) {
                    // Tap position relative to the bubble window's top-left corner, because with
                    // TOP|LEFT gravity the layout x and y are that corner on screen.
                    float dx = event.getRawX() - mBubbleLayoutParams.x;
                    float dy = event.getRawY() - mBubbleLayoutParams.y;

                    // 关闭区域为气泡远离悬浮球一侧的上角
                    boolean isClose;
                    // A ball on the right half gets its bubble on its left (see updateBubble), so
                    // the far corner is the bubble's top-left; a tap within 40 px of it, for
                    // example at dx 25 and dy 30, closes.
                    if (mLayoutParams.x + mFloatView.getWidth() > mWidth / 2) {
                        isClose = dx <= 40 && dy <= 40;
                    } else {
                        isClose = dx >= mBubbleView.getWidth() - 40 && dy <= 40;
                    }
                    // Runs before either callback, so the bubble is hidden whichever one is
                    // reported.
                    BubbleHide();
                    if (isClose) {
                        if (mListener != null) {
                            mListener.onBubbleClose();
                        }
                    } else if (mListener != null) {
                        mListener.onBubbleClick(); // 调用实际业务逻辑
                    }

                }
                return false;
            }
        });


    }

    /**
     *  处理悬浮球的触摸事件
     * @param event
     */
    private void handleTouch(MotionEvent event) {
        // ACTION_CANCEL and pointer actions are ignored, so a cancelled gesture neither snaps the
        // ball nor hides the strip.
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handleActionDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleActionMove(event);
                break;
            case MotionEvent.ACTION_UP:
                handleActionUp();
                break;
        }
    }

    private void handleActionDown(MotionEvent event) {
        mLastTouchDownTime = System.currentTimeMillis();
        mPrevX = xInScreen = event.getRawX();
        mPrevY = yInScreen = event.getRawY();
        // Resetting the edge makes a running AnimationTimerTask cancel itself on its next tick, so
        // the snap does not fight the drag.
        direction = -1;
        mBallImage.setImageResource(mContext.getResources().getIdentifier("mirotro_float_ball_hight_light", "drawable", mContext.getPackageName()));
        displayBackground();
    }

    /**
     * updateViewLayout throws if the ball window is not attached yet; the exception is logged and
     * the hide target image still updates.
     */
    private void handleActionMove(MotionEvent event) {
        float dx = event.getRawX() - mPrevX;
        float dy = event.getRawY() - mPrevY;

        updateLayoutParams(dx, dy);
        try {
            mWindowManager.updateViewLayout(mFloatView, mLayoutParams);
            updateBubble();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        updateBallHideImage();
    }

    private void updateLayoutParams(float dx, float dy) {
        // Compound assignment narrows to int: x=100 with dx=2.7 becomes 102 while mPrevX advances
        // by the full 2.7, so the fraction is lost on every move.
        mLayoutParams.x += dx;
        mLayoutParams.y += dy;
        // The previous point is the finger's, so the next move adds only the finger's own delta.
        xDownInScreen = mPrevX += dx;
        yDownInScreen = mPrevY += dy;
        constrainLayoutParams();
    }

    /**
     * Keeps the whole ball inside mWidth by mHeight while it is dragged; before the first layout
     * getWidth is 0, so the limits are the full screen.
     */
    private void constrainLayoutParams() {
        if (mLayoutParams.x < 0) {
            mLayoutParams.x = 0;
        }
        if (mLayoutParams.x > mWidth - mFloatView.getWidth()) {
            mLayoutParams.x = mWidth - mFloatView.getWidth();
        }
        if (mLayoutParams.y < 0) {
            mLayoutParams.y = 0;
        }
        if (mLayoutParams.y > mHeight - mFloatView.getHeight()) {
            mLayoutParams.y = mHeight - mFloatView.getHeight();
        }
    }

    /**
     * The drop zone is the lower third with the ball's left edge within 180 px of the centre: on a
     * 1080x1920 screen, x in (360, 720) and y plus the ball's height above 1280.
     */
    private boolean shouldClose() {
        return mLayoutParams.y + mFloatView.getHeight() > mHeight / 3 * 2 &&
                mLayoutParams.x > mScreenWidth / 2 - 180 &&
                mLayoutParams.x < mScreenWidth / 2 + 180;
    }

    private void updateBallHideImage() {
        if (shouldClose()) {
            mBallHideImage.setImageResource(mContext.getResources().getIdentifier("mirotro_float_hide_button_light", "drawable", mContext.getPackageName()));
        } else {
            mBallHideImage.setImageResource(mContext.getResources().getIdentifier("mirotro_float_hide_button", "drawable", mContext.getPackageName()));
        }
    }

    /**
     * With bottom gravity, y=0 puts the strip flush with the screen bottom.
     */
    private void displayBackground() {
        if (mBackGroundView == null || !IS_SHOW_BALL) {
            return;
        }
        mBackgroundLayoutParams.y = 0;
        mWindowManager.updateViewLayout(mBackGroundView, mBackgroundLayoutParams);
        mBackGroundView.setVisibility(View.VISIBLE);
    }

    /**
     * The strip hides first, then the click test, then the close test; the snap always starts
     * last, even after close.
     */
    private void handleActionUp() {

        hideBackground();

        // Only the press duration decides a click; onClick fires for every click, while the red
        // dot clears only for clicks outside the double-click window.
        if (isOnClickEvent()) {
            if (!isFastDoubleClick()) {
                redDotViewGone();
            }
            if (mListener != null) {
                mListener.onClick();
            }
        }

        mBallImage.setImageResource(mContext.getResources().getIdentifier("mirotro_float_ball", "drawable", mContext.getPackageName()));
        if (shouldClose()) {
            close();
        }

        // After close, IS_SHOW_BALL is false, so the snap's posted steps skip updating the removed
        // ball window.
        stickToTheEdge();
    }

    private void hideBackground() {
        if (mBackGroundView == null || !IS_SHOW_BALL) {
            return;
        }
        // With bottom gravity, y equal to the screen height pushes the strip below the visible
        // area.
        mBackgroundLayoutParams.y = mHeight;
        mWindowManager.updateViewLayout(mBackGroundView, mBackgroundLayoutParams);
        mBackGroundView.setVisibility(View.INVISIBLE);
    }

    protected boolean isOnClickEvent() {
        return System.currentTimeMillis() - mLastTouchDownTime < TOUCH_TIME_THRESHOLD;
    }

    /**
     * Each snap gets a new Timer thread; its task cancels that timer when the destination is
     * reached or direction becomes -1.
     */
    private void stickToTheEdge() {
        mAnimationTimer = new Timer();
        mAnimationTask = new AnimationTimerTask();
        mAnimationTimer.schedule(mAnimationTask, 0, mAnimationPeriodTime);
    }

    /**
     * Runs from the delayed MSG_HIDE_POP message and moves the ball half past the edge the last
     * snap chose.
     */
    private void hidePop() {

        if (direction == -1) {
            return;
        }

        // These guards return when the ball is already at or past a half-hidden position: with
        // mWidth 1080 and a 120 px ball, the right limit is 1080 - 60 = 1020.
        if (mLayoutParams.x >= mWidth - mFloatView.getWidth() / 2) {
            return;
        }

        if (mLayoutParams.x <= -mFloatView.getWidth() / 2) {
            return;
        }

        if (mLayoutParams.y <= -mFloatView.getWidth() / 2) {
            return;
        }

        // This is the same object as mLayoutParams, so the half-hidden offset stays in
        // mLayoutParams; later drags and snaps start from it.
        halfPop_mLayoutParams = mLayoutParams;

        switch (direction) {
            case directionLeft:
                halfPop_mLayoutParams.x = -(mFloatView.getWidth() / 2);
                break;
            case directionRight:
                halfPop_mLayoutParams.x = mWidth - mFloatView.getWidth() / 2;
                break;
            case directionTop:
                halfPop_mLayoutParams.y = -(mFloatView.getWidth() / 2);
                break;
        }
        try {
            mWindowManager.updateViewLayout(mFloatView, halfPop_mLayoutParams);
            // Clears only this reference; mLayoutParams keeps the new offset.
            halfPop_mLayoutParams = null;
            updateBubble();
        } catch (Exception e) {
            Log.d(TAG, "hidePop E :" + e.toString());
        }
    }

    /**
     * Runs every second, posted from the timer thread to mHandler's looper. It re-reads the real display size, so it adapts after
     * rotation, and it overwrites mWidth and mHeight, which all other position math uses.
     */
    private void checkoutFloatBall() {
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getRealMetrics(dm);
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
        // Display size is refreshed even when the ball is not shown, so the next show and snap use
        // current values.
        if (mLayoutParams == null || mFloatView == null || !IS_SHOW_BALL) {
            return;
        }
        boolean isUpdate = false;
        // A half-hidden ball sits exactly at -width/2, which is not less than -width/2, so this
        // check leaves it in place; only a ball further out is pulled back to 0.
        if (mLayoutParams.x < -mFloatView.getWidth() / 2) {
            mLayoutParams.x = 0;
            isUpdate = true;
        } else if (mLayoutParams.x > mWidth) {
            mLayoutParams.x = mWidth - mFloatView.getWidth();
            isUpdate = true;
        }
        if (mLayoutParams.y < -mFloatView.getHeight() / 2) {
            mLayoutParams.y = 0;
            isUpdate = true;
        } else if (mLayoutParams.y > mHeight) {
            mLayoutParams.y = mHeight - mFloatView.getHeight();
            isUpdate = true;
        }
        if (isUpdate) {
            try {
                mWindowManager.updateViewLayout(mFloatView, mLayoutParams);
                if (IS_SHOW_BUBBLE) {
                    updateBubble();
                }
            } catch (Exception e) {
                Log.d(TAG, "\u66f4\u65b0\u60ac\u6d6e\u7403\u4f4d\u7f6e\u5931\u8d25: " + e.toString());
            }
        }
    }

    /**
     * Each call schedules another repeating task on the shared timer; close and ActivityOnDestroy
     * cancel it and null it, so the next show starts a fresh one.
     */
    private void initCheckoutTimer() {
        if (mCheckLayoutTimer == null) {
            mCheckLayoutTimer = new Timer();
        }
        // The timer thread only posts; the window change runs on mHandler's thread.
        mCheckLayoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(MirotroUserFloatBall.this::checkoutFloatBall);
            }
        }, 1000, 1000);
    }

    /**
     * lastClickTime moves only on counted clicks, so for clicks at 0, 300 and 600 ms the second is
     * a fast click and the third counts (600 - 0 >= 500).
     */
    private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < CLICK_THRESHOLD) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Moves mLayoutParams on the Timer thread in fixed steps and posts each window update to
     * mHandler.
     */
    class AnimationTimerTask extends TimerTask {

        int mDestX;
        int mDestY;
        int mStepX;
        int mStepY;

        /**
         * The edge is chosen from x: on a 1080-wide screen x below 270 goes left, above 810 goes
         * right, anything else (270 and 810 included) goes to the top; the ball at x=60 after show
         * steps by 6 and reaches 0 in 10 ticks.
         */
        public AnimationTimerTask() {
            // 步长至少为1，保证贴边动画能够结束
            if (mLayoutParams.x < mWidth / 4) {
                direction = directionLeft;
                mDestX = 0;
                mStepX = -Math.max(1, mLayoutParams.x / 10);
                mDestY = mLayoutParams.y;
                mStepY = 0;
            } else if (mLayoutParams.x > mWidth / 4 * 3) {
                direction = directionRight;
                mDestX = mWidth - mFloatView.getWidth();
                // Not floored at 1; for x=900, a 120 px ball and mWidth 1080, the destination is
                // 960 and the step 18, so x runs 900, 918, 936, 954, 972 and is then clamped to
                // 960 on the next tick.
                mStepX = (mWidth - mLayoutParams.x) / 10;
                mDestY = mLayoutParams.y;
                mStepY = 0;
            } else {
                direction = directionTop;
                mDestX = mLayoutParams.x;
                mStepX = 0;
                mDestY = 0;
                mStepY = Math.max(1, mLayoutParams.y / 10);
            }
        }

        @Override
        public void run() {

            // A touch down set direction to -1, so this snap stops at once.
            if (direction == -1) {
                mAnimationTask.cancel();
                mAnimationTimer.cancel();
                return;
            }

            switch (direction) {
                case directionLeft:
                    if (mLayoutParams.x <= mDestX) {
                        mLayoutParams.x = mDestX;
                    } else {
                        mLayoutParams.x -= Math.abs(mStepX);
                    }
                    break;
                case directionRight:
                    if (mLayoutParams.x >= mDestX) {
                        mLayoutParams.x = mDestX;
                    } else {
                        mLayoutParams.x += mStepX;
                    }
                    break;
                case directionTop:
                    if (mLayoutParams.y <= mDestY) {
                        mLayoutParams.y = mDestY;
                    } else {
                        mLayoutParams.y -= Math.abs(mStepY);
                    }
                    break;
            }
            try {
                // Posted because window updates must run on the handler's thread rather than on
                // the Timer thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (IS_SHOW_BALL) {
                            mWindowManager.updateViewLayout(mFloatView, mLayoutParams);
                        }
                        if (mBubbleView.getVisibility() == View.VISIBLE) {
                            updateBubble();
                        }
                    }
                });
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }

            // For left and right mDestY is the current y, and for top mDestX is the current x, so
            // only the moving axis decides when the snap ends.
            if (mLayoutParams.x == mDestX && mLayoutParams.y == mDestY) {
                mAnimationTask.cancel();
                mAnimationTimer.cancel();
                MirotroUserFloatBall.getInstance().sendMsgToHidePop();
            }
        }
    }

    /**
     * onClick is reported for a short press on the ball; onBubbleClick and onBubbleClose for a
     * bubble tap inside or outside its 40 px close corner.
     */
    public interface FloatingLayerListener {
        void onClose();

        void onClick();

        void onBubbleClick();

        void onBubbleClose();

    }

    protected void setListener(FloatingLayerListener listener) {
        mListener = listener;
    }

    /**
     * Lazily creates the one instance; the first call also creates both handlers, so it must come
     * from a thread with a Looper.
     */
    public static MirotroUserFloatBall getInstance() {
        if (mFloatBall == null) {
            synchronized (MirotroUserFloatBall.class) {
                if (mFloatBall == null) {
                    mFloatBall = new MirotroUserFloatBall();
                }
            }
        }
        return mFloatBall;
    }

    /**
     * Before Init, mFloatView is null, so only WAS_MANUALLY_SHOWN changes; once shown, calling it
     * again just makes the ball visible.
     */
    public void show() {
        WAS_MANUALLY_SHOWN = true;
        // Resets the ball to its start position and schedules the window add 500 ms later; the
        // runnable is kept in a field so close can cancel it and it can repost itself.
        if (!IS_SHOW_BALL && isIsInit()) {
            mLayoutParams.x = 60;
            mLayoutParams.y = mHeight / 3 * 2;
            mBackgroundLayoutParams.x = 0;
            mBackgroundLayoutParams.y = 0;
            // 添加GetTokenRunnable
            mGetTokenRunnable = new GetTokenRunnable((Activity) mContext);
            // 延迟500毫秒后尝试获取Token并添加视图
            mHandler.postDelayed(mGetTokenRunnable, 500);
            // Set before the windows exist, so a close during the delay still takes the cleanup
            // branch.
            IS_SHOW_BALL = true;
            initCheckoutTimer();
        } else {
            display();
        }
    }

    /**
     * Visibility only: the window stays attached and IS_SHOW_BALL is unchanged, so the bounds
     * check still runs.
     */
    public void display() {
        if (mFloatView != null) {
            mFloatView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (mFloatView != null) {
            mFloatView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing unless the ball was shown and Init ran; every failure inside is logged rather
     * than thrown.
     */
    public void close() {
        try {
            if (IS_SHOW_BALL && isIsInit()) {
                // Within show's delay the views are not added yet, so only the pending add is
                // dropped.
                mHandler.removeCallbacks(mGetTokenRunnable);
                // A null parent means the add has not happened yet, so there is no window to
                // remove.
                if (mFloatView.getParent() != null) {
                    mWindowManager.removeViewImmediate(mFloatView);

                    mWindowManager.removeViewImmediate(mBackGroundView);
                }
                IS_SHOW_BALL = false;
                WAS_MANUALLY_SHOWN = false;
                if (mCheckLayoutTimer != null) {
                    mCheckLayoutTimer.cancel();
                    mCheckLayoutTimer = null;
                }
                if (mAnimationTimer != null) {
                    mAnimationTimer.cancel();
                    mAnimationTimer = null;
                }
                try {
                    BubbleHide();
                } catch (Exception e) {
                    Log.d(TAG, "BubbleHide error: " + e.toString());
                }
                // BubbleHide removes the bubble window only while it shows; it is added with the
                // ball either way, so no window stays attached for the next show to add again.
                try {
                    mWindowManager.removeViewImmediate(mBubbleView);
                } catch (Exception ignored) {
                }
            }

        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Position uses the bubble's current measured size, taken before the new text is set; before
     * show, updateBubble parks it, but the flag set here makes GetTokenRunnable show it once the
     * windows are added.
     */
    public void BubbleShow(String bubbleText) {
        if (bubbleText != null && !bubbleText.isEmpty()) {
            mBubbleText = bubbleText;
        }
        if (mBubbleView != null) {
            updateBubble();
            mBubbleTextView.setText(mBubbleText);
            mBubbleView.setVisibility(View.VISIBLE);
            IS_SHOW_BUBBLE = true;
        }
    }

    /**
     * Parks and hides the bubble. Its window stays with the shown ball, so a later BubbleShow
     * shows it again; once the ball is gone it is removed. IS_SHOW_BUBBLE ends false either way.
     */
    public void BubbleHide() {
        if (mBubbleView != null) {
            mBubbleLayoutParams.x = 0;
            mBubbleLayoutParams.y = -200;
            try {
                mWindowManager.updateViewLayout(mBubbleView, mBubbleLayoutParams);
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
            mBubbleView.setVisibility(View.INVISIBLE);
        }
        // Only a bubble that was showing while the ball is gone has its window removed here;
        // otherwise the window stays for the next BubbleShow.
        if (IS_SHOW_BUBBLE && !IS_SHOW_BALL) {
            try {
                mWindowManager.removeViewImmediate(mBubbleView);
            } catch (Exception ignored) {

            }
        }
        IS_SHOW_BUBBLE = false;
    }

    /**
     * With the ball shown, the bubble goes on the side facing the screen centre, vertically
     * centred on the ball and clamped to the screen height.
     */
    private void updateBubble() {
        if (!IS_SHOW_BALL) {
            mBubbleLayoutParams.x = 0;
            mBubbleLayoutParams.y = -200;
            // The bubble window is added with the ball, so before that there is none to update.
            try {
                mWindowManager.updateViewLayout(mBubbleView, mBubbleLayoutParams);
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
            mBubbleView.setVisibility(View.INVISIBLE);
            return;
        }

        float bubbleWidth = mBubbleView.getWidth();
        float bubbleHeight = mBubbleView.getHeight();
        float correctedX, correctedY;


        // 根据悬浮球是否靠右或靠左调整气泡水平位置
        if (mLayoutParams.x + mFloatView.getWidth() > mWidth / 2) {
            // For mWidth 1080, a ball at x=960 with width 120 and a 400 px bubble: 960 + 120 >
            // 540, so the bubble goes to x=560, left of the ball.
            correctedX = mLayoutParams.x - bubbleWidth;
            mBubbleImage.setImageResource(mContext.getResources().getIdentifier("mirotro_bubble_left_1", "drawable", mContext.getPackageName()));
        } else {
            correctedX = mLayoutParams.x + mFloatView.getWidth();
            mBubbleImage.setImageResource(mContext.getResources().getIdentifier("mirotro_bubble_right_1", "drawable", mContext.getPackageName()));
        }

        // Centres the two heights: ball y 1000, bubble 200 and ball 120 give 1000 - 40 = 960.
        correctedY = mLayoutParams.y - (bubbleHeight - mFloatView.getHeight()) / 2;


        // 确保气泡位置在屏幕范围内
        if (correctedY < 0) {
            correctedY = 0;
        }
        // The bottom clamp runs after the top one, so a bubble taller than the screen ends with a
        // negative y.
        if (correctedY + bubbleHeight > mHeight) {
            correctedY = mHeight - bubbleHeight;
        }

        try {
            mBubbleLayoutParams.x = (int) correctedX;
            mBubbleLayoutParams.y = (int) correctedY;
            mWindowManager.updateViewLayout(mBubbleView, mBubbleLayoutParams);
        } catch (Exception e) {
            Log.d(TAG, "\u66f4\u65b0\u6c14\u6ce1\u4f4d\u7f6e\u5931\u8d25: " + e.toString());
        }


    }

    /**
     * Called on every counted click; redDotVisible shows the dot again.
     */
    public void redDotViewGone() {
        if (mBarRed != null) {
            mBarRed.setVisibility(View.GONE);
        }
    }

    public void redDotVisible() {
        if (mBarRed != null) {
            mBarRed.setVisibility(View.VISIBLE);
        }
    }

    public boolean isIsInit() {
        return isInit;
    }

    /**
     * Order matters: InitView needs the context, initLayoutParams needs the window manager, and
     * initDrag needs the inflated views.
     */
    public void Init(Context context) {
        MirotroUserFloatBall.mContext = context;
        InitView();
        initWindowManager();
        initLayoutParams();
        initDrag();
        isInit = true;
    }

    /**
     * Re-targets the new activity and rebuilds the window manager and parameters, but keeps the
     * views inflated by Init, since InitView is not called here.
     */
    protected void ActivityOnCreate(Activity activity) {
        Log.d(TAG, "ActivityOnCreate: ");
        mContext = activity;
        initWindowManager();
        initLayoutParams();
        initDrag();
        // ActivityOnDestroy's close left IS_SHOW_BALL false, so show schedules a fresh add with
        // this activity's token.
        if (WAS_MANUALLY_SHOWN) { // 只有在悬浮球之前显示过的情况下才重新显示
            show();
        }
    }

    /**
     * Pending token retries, animation posts and half-hide messages are dropped before close, so
     * none of them runs against the destroyed window. WAS_MANUALLY_SHOWN is kept, so the next
     * activity's ActivityOnCreate shows the ball again.
     */
    protected void ActivityOnDestroy(Activity activity) {
        Log.d(TAG, "ActivityOnDestroy: ");
        // Timers are cancelled before the queues are cleared, so no new posts arrive after the
        // clearing.
        if (mAnimationTimer != null) {
            mAnimationTimer.cancel();
            mAnimationTimer = null;
        }
        if (mCheckLayoutTimer != null) {
            mCheckLayoutTimer.cancel();
            mCheckLayoutTimer = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        boolean wasShown = WAS_MANUALLY_SHOWN;
        close();
        WAS_MANUALLY_SHOWN = wasShown;
    }

    /**
     * Each call queues another message without removing earlier ones; repeated hidePop calls
     * return early once the ball is half hidden.
     */
    public void sendMsgToHidePop() {
        Message msg = new Message();
        msg.what = MSG_HIDE_POP;
        handler.sendMessageDelayed(msg, HIDE_DELAY);
    }

    /**
     * Holds the instance only weakly, and drops a message whose instance has been collected.
     */
    private static class FloatBallHandler extends Handler {
        private final WeakReference<MirotroUserFloatBall> mFloatBallRef;

        FloatBallHandler(MirotroUserFloatBall floatBall) {
            mFloatBallRef = new WeakReference<>(floatBall);
        }

        @Override
        public void handleMessage(Message msg) {
            MirotroUserFloatBall floatBall = mFloatBallRef.get();
            if (floatBall == null) return;
            if (msg.what == MSG_HIDE_POP) {
                floatBall.hidePop();
            }
        }
    }

    /**
     * Tries up to 10 times, 500 ms apart, starting 500 ms after show, so the last try is about 5 s
     * after show; the token stays null until the activity's decor view is attached.
     */
    class GetTokenRunnable implements Runnable{

        private Activity mActivity;

        public GetTokenRunnable(Activity activity) {
            this.mActivity = activity;
        }

        private static final int MAX_RETRY_COUNT = 10;
        private static final int RETRY_DELAY = 500;
        int count = 0;

        @Override
        public void run() {
            // Success clears mActivity, so a later run of this same runnable returns at once.
            if (mActivity == null) {
                return;
            }
            IBinder token = null;
            try{
                token = mActivity.getWindow().getDecorView().getWindowToken();
            }catch (Exception e){
                Log.d(TAG, "\u83b7\u53d6\u7a97\u53e3Token\u5931\u8d25: " + e.toString());
            }
            // Windows are added in the order background, ball, bubble, so the ball sits above the
            // strip and the bubble above both.
            if (token != null) {
                try {
                    mLayoutParams.token = token;
                    if (mWindowManager != null && mBackGroundView != null && mBackgroundLayoutParams != null) {
                        mWindowManager.addView(mBackGroundView, mBackgroundLayoutParams);
                        mBackGroundView.setVisibility(View.INVISIBLE);
                    }


                    if (mWindowManager != null && mFloatView != null && mLayoutParams != null) {
                        mWindowManager.addView(mFloatView, mLayoutParams);
                    }

                    if (mWindowManager != null && mBubbleView != null && mBubbleLayoutParams != null) {
                        mWindowManager.addView(mBubbleView, mBubbleLayoutParams);
                        if (IS_SHOW_BUBBLE) {
                            mBubbleView.setVisibility(View.VISIBLE);
                        } else {
                            // 确保在设置为不可见之前视图已经被添加到了WindowManager
                            mBubbleView.setVisibility(View.INVISIBLE);
                        }
                    }

                    // After a successful add the ball snaps from its start position at x=60, which
                    // is in the left quarter, so it goes to the left edge.
                    mActivity = null;
                    stickToTheEdge();
                    return;
                } catch (Exception e) {
                    Log.d(TAG, "\u6dfb\u52a0\u89c6\u56fe\u5931\u8d25: " + e.toString());
                }
            }


            // 重试逻辑
            count++;
            // Clears the token before the next try, so a stale one is not kept while retrying.
            mLayoutParams.token = null;
            // count reaches 10 on the tenth failure, which stops the retries and leaves the
            // windows unadded while IS_SHOW_BALL stays true.
            if (count < MAX_RETRY_COUNT && mLayoutParams != null && mBackgroundLayoutParams != null) {
                mHandler.postDelayed(mGetTokenRunnable, RETRY_DELAY);
            } else {
                Log.d(TAG, "\u83b7\u53d6Token\u91cd\u8bd5\u6b21\u6570\u8d85\u8fc7\u4e0a\u9650");
            }
        }
    }

}
