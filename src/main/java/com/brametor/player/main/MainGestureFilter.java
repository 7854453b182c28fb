/*
 * Turns raw touch events into swipe codes for a MainGestureListener. onTouchEvent resets the
 * per-gesture state on each finger-down and hands the event to a GestureDetector, which calls
 * onScroll while the finger moves and onFling when it lifts quickly. onScroll emits repeated
 * volume steps for mostly horizontal drags. onFling classifies the whole stroke by direction and
 * by how near the screen edges it starts or ends, using fractions of screenRect. The fields
 * currentDistanceX, prevOriginX and scrollProcessed carry state from onScroll to onFling, so a
 * drag that already changed volume produces no fling swipe.
 */
package com.brametor.player.main;

import android.app.Activity;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.brametor.R;
import com.brametor.common.FileLog;

public class MainGestureFilter implements GestureDetector.OnGestureListener
{
    /**
     * Codes passed as the direction argument of MainGestureListener.onSwipe; the first ten come
     * from onFling and the two volume codes from onScroll.
     */
    public static final int SWIPE_UP = 1;
    public static final int SWIPE_DOWN = 2;
    public static final int SWIPE_LEFT = 3;
    public static final int SWIPE_RIGHT = 4;
    public static final int SWIPE_FROM_BOTTOM_EDGE = 5;
    public static final int SWIPE_TO_BOTTOM_EDGE = 6;
    public static final int SWIPE_FROM_LEFT_EDGE = 7;
    public static final int SWIPE_TO_LEFT_EDGE = 8;
    public static final int SWIPE_FROM_RIGHT_EDGE = 9;
    public static final int SWIPE_TO_RIGHT_EDGE = 10;
    public static final int SWIPE_VOLUME_UP = 11;
    public static final int SWIPE_VOLUME_DOWN = 12;
    private static final int ACTION_FAKE = -13;

    public static final int MODE_TRANSPARENT = 0;
    public static final int MODE_SOLID = 1;
    public static final int MODE_DYNAMIC = 2;
    /**
     * Horizontal pixels a drag must cover, measured from the moving origin prevOriginX, before
     * onScroll emits one volume step.
     */
    private static final int MIN_VOLUME_DISTANCE = 100;

    /**
     * Fling thresholds in pixels and pixels per second; onFling checks each axis against the
     * minimums separately, using absolute travel and absolute velocity.
     */
    private int swipe_Min_Distance = 100;
    private int swipe_Max_Distance = 1000;
    private int swipe_Min_Velocity = 50;
    private boolean running = true;
    private boolean tapIndicator = false;


    private GestureDetector detector;

    private MainGestureListener listener;

    private Activity context;

    /**
     * Screen bounds the edge zones are cut from; right serves as the width for horizontal zones,
     * while vertical zones use bottom, and the left-edge test uses height().
     */
    private Rect screenRect = null;

    /**
     * currentDistanceX is the signed horizontal travel since prevOriginX and is positive when
     * moving left; a prevOriginX of -1 means no origin has been taken for the current gesture yet.
     */
    private float currentDistanceX = 0, prevOriginX = -1;
    /**
     * Set once onScroll has emitted a volume step, so the fling that ends the same drag is
     * swallowed.
     */
    private boolean scrollProcessed = false;

    /**
     * screenRect is stored by reference, not copied, so later changes the caller makes to that
     * Rect apply to later gestures.
     */
    public MainGestureFilter(Activity context, MainGestureListener listener, Rect screenRect)
    {
        detector = new GestureDetector(context, this);
        this.context = context;
        this.listener = listener;
        this.screenRect = screenRect;
    }

    public boolean onTouchEvent(MotionEvent me)
    {
        // While disabled, events never reach the detector, so neither scroll nor fling callbacks
        // fire, and false tells the caller the event wasn't consumed.
        if (!running)
        {
            return false;
        }

        // Each new gesture starts from a clean state; otherwise an origin or processed flag left
        // by a drag that ended without a fling would carry into the next gesture.
        if (me.getAction() == android.view.MotionEvent.ACTION_DOWN)
        {
            currentDistanceX = 0;
            prevOriginX = -1;
            scrollProcessed = false;
        }

        // The detector decides whether the event leads to onScroll, onFling or another callback,
        // and its return value is passed back to the caller.
        return detector.onTouchEvent(me);
    }

    public void setEnabled(boolean status)
    {
        this.running = status;
    }

    public void setSwipeMaxDistance(int distance)
    {
        this.swipe_Max_Distance = distance;
    }

    public void setSwipeMinDistance(int distance)
    {
        this.swipe_Min_Distance = distance;
    }

    public void setSwipeMinVelocity(int distance)
    {
        this.swipe_Min_Velocity = distance;

    }

    public int getSwipeMaxDistance()
    {
        return swipe_Max_Distance;
    }

    public int getSwipeMinDistance()
    {
        return swipe_Min_Distance;
    }

    public int getSwipeMinVelocity()
    {
        return swipe_Min_Velocity;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // A drag that already changed volume in onScroll ends here: the state is cleared, and true
        // reports the fling as handled without emitting any swipe.
        if (scrollProcessed)
        {
            currentDistanceX = 0;
            prevOriginX = -1;
            scrollProcessed = false;
            return true;
        }

        float abs_VelocityX = Math.abs(velocityX);
        float abs_VelocityY = Math.abs(velocityY);
        float deltaX = Math.abs(e1.getX() - e2.getX());
        float deltaY = Math.abs(e1.getY() - e2.getY());

        boolean result = false;

        // Horizontal classification, worked with screenRect.right 1920: integer division gives
        // zones at 384 (a fifth), 192 (a tenth), 1536 (eight tenths) and 1728 (nine tenths). A
        // right-to-left stroke from 300 to 150 ends in the left tenth and gives
        // SWIPE_TO_LEFT_EDGE. One starting at 1800 gives SWIPE_FROM_RIGHT_EDGE, and any other
        // leftward stroke gives SWIPE_LEFT.
        if (abs_VelocityX > this.swipe_Min_Velocity && deltaX > swipe_Min_Distance)
        {
            if (e1.getX() > e2.getX()) // right to left
            {
                if (e1.getX() <= screenRect.right/5 && e2.getX() <= screenRect.right/10)
                {
                    // channelList is true when the stroke starts within item_channel_list_width of
                    // the left side, using the pixel value getDimension returns for that resource.
                    if (e1.getX() <= context.getResources().getDimension(R.dimen.item_channel_list_width))
                    {
                        FileLog.Logd("MainGestureFilter", "SWIPE_UP CH");
                        result = this.listener.onSwipe(SWIPE_TO_LEFT_EDGE, true);
                    }
                    else
                    {
                        FileLog.Logd("MainGestureFilter", "SWIPE_TO_LEFT_EDGE");
                        result = this.listener.onSwipe(SWIPE_TO_LEFT_EDGE, false);
                    }
                }
                else if (e1.getX() >= screenRect.right*9/10)
                {
                    FileLog.Logd("MainGestureFilter", "SWIPE_FROM_RIGHT_EDGE");
                    result = this.listener.onSwipe(SWIPE_FROM_RIGHT_EDGE, false);
                }
                else
                {
                    FileLog.Logd("MainGestureFilter", "SWIPE_LEFT");
                    result = this.listener.onSwipe(SWIPE_LEFT, false);
                }
            }
            else if (e1.getX() <= screenRect.right/10) // left to right
            {
                if (e1.getY() <= screenRect.height()/2)
                {
                    FileLog.Logd("MainGestureFilter", "SWIPE_FROM_LEFT_EDGE");
                    result = this.listener.onSwipe(SWIPE_FROM_LEFT_EDGE, false);
                }
            }
            else if (e1.getX() >= screenRect.right*8/10 && e2.getX() >= screenRect.right*9/10)
            {
                FileLog.Logd("MainGestureFilter", "SWIPE_TO_RIGHT_EDGE");
                result = this.listener.onSwipe(SWIPE_TO_RIGHT_EDGE, false);
            }
            else
            {
                FileLog.Logd("MainGestureFilter", "SWIPE_RIGHT");
                result = this.listener.onSwipe(SWIPE_RIGHT, false);
            }
        }

        // The vertical test runs independently of the horizontal one: a diagonal fling passing
        // both thresholds calls the listener twice, and the vertical call's result replaces the
        // horizontal one.
        if (abs_VelocityY > swipe_Min_Velocity && deltaY > swipe_Min_Distance)
        {
            if (e1.getY() > e2.getY()) // bottom to top
            {
                // Upward strokes starting in the bottom tenth count as edge swipes; with bottom
                // 1080, that means a start at y 972 or more.
                if (e1.getY() >= screenRect.bottom*9/10)
                {
                    FileLog.Logd("MainGestureFilter", "SWIPE_FROM_BOTTOM_EDGE");
                    if (e1.getX() <= context.getResources().getDimension(R.dimen.item_channel_list_width))
                    {
                        FileLog.Logd("MainGestureFilter", "SWIPE_UP CH");
                        result = this.listener.onSwipe(SWIPE_FROM_BOTTOM_EDGE, true);
                    }
                    else
                    {
                        result = this.listener.onSwipe(SWIPE_FROM_BOTTOM_EDGE, false);
                    }
                }
                else
                {
                    if (e1.getX() <= context.getResources().getDimension(R.dimen.item_channel_list_width))
                    {
                        FileLog.Logd("MainGestureFilter", "SWIPE_UP CH");
                        result = this.listener.onSwipe(SWIPE_UP, true);
                    }
                    else
                    {
                        FileLog.Logd("MainGestureFilter", "SWIPE_UP");
                        result = this.listener.onSwipe(SWIPE_UP, false);
                    }
                }

            }
            else // top to bottom
            {
                // Downward strokes reach the bottom edge when they start at or below eight tenths
                // and end at or below nine tenths; with bottom 1080, a stroke from 900 to 1000
                // qualifies, since 900 >= 864 and 1000 >= 972.
                if (e1.getY() >= screenRect.bottom*8/10 && e2.getY() >= screenRect.bottom*9/10)
                {
                    FileLog.Logd("MainGestureFilter", "SWIPE_TO_BOTTOM_EDGE");
                    if (e1.getX() <= context.getResources().getDimension(R.dimen.item_channel_list_width))
                    {
                        FileLog.Logd("MainGestureFilter", "SWIPE_UP CH");
                        result = this.listener.onSwipe(SWIPE_TO_BOTTOM_EDGE, true);
                    }
                    else
                    {
                        result = this.listener.onSwipe(SWIPE_TO_BOTTOM_EDGE, false);
                    }
                }
                else
                {
                    FileLog.Logd("MainGestureFilter", "SWIPE_DOWN");
                    if (e1.getX() <= context.getResources().getDimension(R.dimen.item_channel_list_width))
                    {
                        FileLog.Logd("MainGestureFilter", "SWIPE_UP CH");
                        result = this.listener.onSwipe(SWIPE_DOWN, true);
                    }
                    else
                    {
                        result = this.listener.onSwipe(SWIPE_DOWN, false);
                    }
                }
            }
        }

        // Clearing the scroll state here keeps it from leaking into the next gesture, whether or
        // not a swipe was reported.
        currentDistanceX = 0;
        prevOriginX = -1;
        scrollProcessed = false;
        return result;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // This false becomes what the detector reports for the finger-down event; the detector
        // still follows the rest of the gesture and can call onScroll and onFling.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // The first scroll of a gesture takes its origin from the down event; later scrolls keep
        // that origin, which moves only when a volume step fires.
        if (prevOriginX < 0)
        {
            prevOriginX = e1.getX();
        }

        currentDistanceX = prevOriginX - e2.getX();

        float max = 0;
        float min = 0;
        if (e1.getY() > e2.getY()) // bottom to top
        {
            max = e1.getY();
            min = e2.getY();
        }
        else // top to bottom
        {
            max = e2.getY();
            min = e1.getY();
        }
        // Absolute vertical travel from the down point, used below to require a drag that is more
        // horizontal than vertical.
        int deltaY = (int)(max - min);

        boolean result = false;

        // A leftward drag from the origin lowers the volume. Example with right 1000: origin 700
        // and current x 590 give distance 110, which is at least 100, with 700 <= 800 and 590 >=
        // 200. SWIPE_VOLUME_DOWN then fires if vertical travel is under e1.x minus 590, and the
        // origin moves to 590, so the next step needs x 490 or less.
        if (prevOriginX > e2.getX())
        {
            if (prevOriginX <= screenRect.right*8/10 && e2.getX() >= screenRect.right*2/10 && currentDistanceX >= MIN_VOLUME_DISTANCE &&
                    deltaY < (int)(e1.getX()-e2.getX()) )
            {
                FileLog.Logd("MainGestureFilter", "SWIPE_VOLUME_DOWN");
                result = this.listener.onSwipe(SWIPE_VOLUME_DOWN, false);
                // Moving the origin to the current x makes a long drag emit one step per further
                // 100 pixels, and scrollProcessed stops the closing fling from also reporting a
                // swipe.
                currentDistanceX = 0;
                scrollProcessed = true;
                prevOriginX = e2.getX();
            }
        }
        else
        {
            // Mirror case for rightward drags: -currentDistanceX is the distance moved right, the
            // origin must be at or past two tenths, and the finger must be at or before eight
            // tenths.
            if (prevOriginX >= screenRect.right*2/10 && e2.getX() <= screenRect.right*8/10 && -currentDistanceX >= MIN_VOLUME_DISTANCE &&
                    deltaY < (int)(e2.getX()-e1.getX()) )
            {
                FileLog.Logd("MainGestureFilter", "SWIPE_VOLUME_UP");
                result = this.listener.onSwipe(SWIPE_VOLUME_UP, false);
                currentDistanceX = 0;
                scrollProcessed = true;
                prevOriginX = e2.getX();
            }
        }

        // Only scroll events that fire a volume step return the listener's result; all others
        // return false.
        return result;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        this.tapIndicator = true;
        return false;
    }

    /**
     * Receives each recognised swipe, and its boolean return becomes the return of onFling or
     * onScroll. channelList is true only for fling swipes starting within item_channel_list_width
     * of the left side, and volume steps always pass false.
     */
    public interface MainGestureListener
    {
        public boolean onSwipe(int direction, boolean channelList);
    }

}
