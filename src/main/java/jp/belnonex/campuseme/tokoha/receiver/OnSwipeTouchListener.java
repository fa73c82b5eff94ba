/*
 * Turns horizontal flings into onSwipeLeft or onSwipeRight calls. onTouch passes every touch event
 * to a GestureDetector, and its private listener measures each fling. A fling counts only if its
 * horizontal distance beats its vertical distance and both distance and speed exceed 100. The two
 * hooks do nothing unless a subclass overrides them.
 */
package jp.belnonex.campuseme.tokoha.receiver;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * 左右スワイプを検知するタッチリスナー
 * <p>
 * onSwipeLeft / onSwipeRight を上書きして使う。
 * タッチイベントは消費しないので、設定したビューのスクロールやクリックはそのまま動く。
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /** スワイプと判定する横方向の移動量 */
    private static final int SWIPE_THRESHOLD = 100;
    /** スワイプと判定する横方向の速度 */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    /** ジェスチャー検知 */
    private final GestureDetector gestureDetector;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's return value is ignored. onTouch reports false whether or not a swipe was
        // recognised.
        gestureDetector.onTouchEvent(event);
        // ビュー自身のスクロール・クリック処理を妨げない
        return false;
    }

    /**
     * 右スワイプ時の処理
     */
    public void onSwipeRight() {
    }

    /**
     * 左スワイプ時の処理
     */
    public void onSwipeLeft() {
    }

    /**
     * 横方向のフリックをスワイプとして通知するリスナー
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // When either event is missing, no swipe is reported.
            if (e1 == null || e2 == null) {
                return false;
            }
            // Distances are in pixels and velocityX in pixels per second. Example: a move from
            // x=50 to x=200 with diffY 30 and velocityX 500 gives diffX 150. That passes all three
            // checks and calls onSwipeRight. A diffX of exactly 100 fails, because the comparisons
            // are strict.
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // 縦方向の移動が大きい場合はスクロールとみなす
            if (Math.abs(diffX) > Math.abs(diffY)
                    && Math.abs(diffX) > SWIPE_THRESHOLD
                    && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffX > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
            return false;
        }
    }
}
