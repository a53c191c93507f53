/*
 * Draws a horizontal time ruler over the window from left to right in epoch milliseconds, with the
 * selected time at the center. One finger pans the window and two fingers step a zoom grade. Touch
 * handling and the public jump and zoom methods move left and right; onDraw converts them to
 * pixels and paints the min/max band, file segments, the center line, a grade-specific tick ruler
 * and a month/day strip. File items sit in a map and must be copied into a time-sorted list by
 * updateArrayList before getDatas or checkgetData can see them. The settled center reaches
 * OnValueChangeListener through a Handler message.
 */
package com.britelix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Handler;
import android.os.Message;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.britelix.ucam_tbtx.R;
import com.britelix.ucam_tbtx.device.gpcam.GPCamFileListItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 时间轴，单指拖动、双指缩放，用于选择时间，无论怎样拖动与缩放中心点一直是中间处的时间
 */

public class TLView extends View {
    /**
     * Unit constants in milliseconds. The time values in this view (left, right, the bounds,
     * segment ends and item times) are epoch milliseconds, and spans are built from these, e.g.
     * DAY_MILLIS = 1000 × 60 × 60 × 24 = 86,400,000.
     */
    private static final long SEC_MILLIS = 1000;
    private static final long MIN_MILLIS = SEC_MILLIS * 60;
    private static final long HOUR_MILLIS = MIN_MILLIS * 60;
    private static final long DAY_MILLIS = HOUR_MILLIS * 24;
    /**
     * Message code that carries the settled center time to onValueChangeEnd. Every sender removes
     * any pending copy first, so a burst of releases or jumps reports only the newest time.
     */
    private static final int MSG_GET_THUMBNAIL = 0x100;
    private static final int MSG_SET_TIME = MSG_GET_THUMBNAIL + 2;
    /**
     * Shared full date-time pattern, used here only to format the settled time for log output.
     */
    static final SimpleDateFormat yyyy_MMddHHmmss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault());
    private final String tag = getClass().getSimpleName();
    /**
     * Last known screen positions of the tracked fingers. In a one-finger drag they are refreshed
     * on every move, so each move pans only by the new increment. During a pinch they keep the
     * positions from the moment the second finger went down, so the gap comparison measures
     * against the gesture start.
     */
    float finger1x, finger1y, finger2x, finger2y;
    /**
     * Pointer ids of the tracked fingers and how many are tracked (0 idle, 1 drag, 2 pinch). Ids
     * are kept rather than indexes because a pointer's index within a MotionEvent can change as
     * other fingers go down or up, while its id stays fixed for the gesture.
     */
    int finger1id, finger2id, fingers;
    /**
     * View width in pixels, captured in onLayout. It is 0 until the first layout, and
     * getScaleByGrade divides by it, so zooming or updataView needs a completed layout.
     */
    private int width;
    /**
     * Visible duration in milliseconds, kept equal to right - left. It is reassigned only where
     * the window is rebuilt (init, updataView and the zoom paths); pans and jumps shift both ends
     * together, so the difference is unchanged by them.
     */
    float span;
    /**
     * Pixels per millisecond, recomputed each onDraw as width / span; the per-second, minute, hour
     * and day sizes below choose label density in the month strip and the pinch limits in
     * onTouchEvent. Example: width 1080 over 14,400,000 ms gives 0.000075, so min_pixels is 4.5,
     * hour_pixels 270 and day_pixels 6480.
     */
    float pixels_per_milli;
    float sec_pixels;
    float min_pixels;
    float hour_pixels;
    float day_pixels;
    /**
     * Epoch millisecond at the left edge; with right it defines the window, and the selected time
     * is computed everywhere as left + (right - left) / 2.
     */
    private long left;
    private long right;
    /**
     * Scratch width of the last measured label; each drawing step overwrites it before using it.
     */
    private float textWidth;
    private Paint blackline;
    private Paint blacktext15;
    private Paint blacktext20;
    private TextPaint blacktext30;
    private Paint redline;
    private Paint redtext20;
    private TextPaint textPaint, dateAndTimePaint;
    // 手指拖动事件监听
    private OnValueChangeListener mOnValueChangeListener;
    /**
     * Calendar shared by drawing, touch handling and the handler. onDraw repositions it, first to
     * the center and then to the first of the month at left, stepping month by month, so every
     * reader sets its time right before use. The object handed to onValueChangeEnd is this same
     * instance.
     */
    private Calendar acalendar;
    /**
     * Set by the first handled move of a gesture and cleared on ACTION_UP or ACTION_CANCEL. While
     * it is set, setTimeOffset ignores external positioning, so the window does not jump under the
     * finger.
     */
    private boolean isMove;
    /**
     * Bound to the Looper of the thread that builds the view. It receives MSG_GET_THUMBNAIL with
     * the center time boxed as a Long and resets acalendar from that value before calling
     * onValueChangeEnd, because onDraw may have moved acalendar between posting and handling. A
     * message without a listener or without an object is dropped. Returning false only lets the
     * Handler's own empty handleMessage run as well.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_GET_THUMBNAIL) {
                if (mOnValueChangeListener != null && msg.obj != null) {
                    long time = (long) msg.obj;
                    acalendar.setTimeInMillis(time);
                    Log.i(tag, "MSG_GET_THUMBNAIL Format time=" + yyyy_MMddHHmmss.format(time));
                    mOnValueChangeListener.onValueChangeEnd(acalendar);
                }
            }
            return false;
        }
    });
    /**
     * General paint for the tick ruler. drawScale resets its size and flags every frame, and
     * drawLineAndText switches its color between the line and font resources for each tick, so no
     * color persists between frames.
     */
    private Paint mPaint;
    private Paint magentaline;
    /**
     * 默认刻度等级
     */
    private final int DEFAULT_GRAGE = 8;
    /**
     * 当前刻度值
     */
    private int mCurrentGrade = DEFAULT_GRAGE;
    /**
     * 当前刻度尺一个刻度的时间
     */
    private long mCurrentScale = 0;
    /**
     * 当前的时间点（中间处的时间）
     */
    private long mCurrentTime = 0;

    /**
     * 可拖动到的最小和最大时间
     */
    private long mMinTime, mMaxTime;

    /**
     * 是否支持缩放、拖动
     */
    private boolean mCanZoomOrDrag = true;
    /**
     * Horizontal offset added to each major tick's x for its label, so each label starts 24 px to
     * the left of its tick.
     */
    private int mFontWidth = -24;
    /**
     * Top and bottom inset for major ticks, measured from the band top at mHeight / 5 and from the
     * bottom. Minor ticks use mLineInter2, so they are shorter at both ends.
     */
    private int mLineInter1 = 12;
    private int mLineInter2 = 31;
    /**
     * Sub-intervals between major ticks; mInterCount - 1 minor ticks fill each. With a 270 px
     * step, integer arithmetic places them at 54, 108, 162 and 216 px from the major tick.
     */
    private int mInterCount = 5;
    /**
     * Files keyed by mFileIndex, so adding an item whose index already exists replaces the earlier
     * one.
     */
    private HashMap<Integer, GPCamFileListItem> mFileMaps = new HashMap<>();
    /**
     * Time-sorted snapshot of mFileMaps rebuilt by updateArrayList. getDatas stops scanning early
     * and depends on this order, and the list goes stale after addData until it is rebuilt.
     */
    private ArrayList<GPCamFileListItem> mFileList = new ArrayList<>();
    /**
     * Segments painted as bands by drawEvents. They are kept apart from mFileMaps, may contain
     * duplicates, and only delData removes one.
     */
    private ArrayList<FileTimeItem> mFileTimeList = new ArrayList<>();
    /**
     * Fill for the band rectangles. drawMinMaxRect and drawEvents each set its ARGB before
     * drawing, which replaces the alpha given in init.
     */
    private Paint eventPaint;
    private Paint middlePaint;
    /**
     * 双指按下时两指间的距离
     */
    private float mDistanceForTwoFinger;
    /**
     * View height, captured in onLayout. The bands, center line and ticks all start at mHeight /
     * 5, which leaves the top fifth for labels.
     */
    private int mHeight;

    /**
     * Every constructor runs init, so the paints, the calendar and the initial window exist before
     * the first layout, touch or draw.
     */
    public TLView(Context context) {
        super(context);
        init();
    }

    public TLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TLView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Stores or replaces the item by its file index without rebuilding mFileList or redrawing.
     * Callers must run updateArrayList before getDatas or checkgetData see the item.
     */
    public void addData(GPCamFileListItem item) {
        mFileMaps.put(item.mFileIndex, item);
    }

    /**
     * Removes the item by index and rebuilds the sorted list. It then drops the first segment
     * whose end time equals the item's mLTime, so that band disappears, and resets the zoom
     * through updataView. Only one segment is removed even if several share that time; if none
     * matches, the segment list is left as it was.
     */
    public void delData(GPCamFileListItem item) {
        mFileMaps.remove(item.mFileIndex);

        updateArrayList();
        for (int j = 0; j < mFileTimeList.size(); j++) {
            FileTimeItem timeItem = mFileTimeList.get(j);
            if (item.mLTime == timeItem.datetime) {
                mFileTimeList.remove(timeItem);
                break;
            }
        }
        // updataView does nothing once no segments remain, so removing the last segment does not
        // itself trigger a redraw.
        updataView();
    }

    /**
     * Looks up by file index, not by list position; an unknown index returns null.
     */
    public GPCamFileListItem getData(int i) {
        return mFileMaps.get(i);
    }

    /**
     * Rebuilds mFileList from the map, sorted by mLTime in ascending order. Equal times keep the
     * map's order.
     */
    public void updateArrayList() {
        // Values are copied into a list so callers can walk them in time order. The comparator
        // uses explicit comparisons, which avoids the int overflow that returning the difference
        // of two long times could cause.
        mFileList.clear();
        for (Map.Entry<Integer, GPCamFileListItem> entry : mFileMaps.entrySet()) {
            GPCamFileListItem item = entry.getValue();
            mFileList.add(item);
        }
        Collections.sort(mFileList, new Comparator<GPCamFileListItem>() {
            @Override
            public int compare(GPCamFileListItem lhs, GPCamFileListItem rhs) {
                if (lhs.mLTime > rhs.mLTime) {
                    return 1;
                } else if (lhs.mLTime == rhs.mLTime) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });
    }

    /**
     * Returns the items whose mLTime lies from the given time through six minutes after it, both
     * ends included, and clears mbThumSend on each returned item. Because mFileList is sorted, the
     * loop ends at the first item past that window. Example: for 10:00:00 with items at 09:59,
     * 10:02, 10:05 and 10:07, it returns 10:02 and 10:05 and stops at 10:07. An exception on one
     * item is swallowed and the scan goes on.
     */
    public ArrayList<GPCamFileListItem> getDatas(Calendar calendar) {
        ArrayList<GPCamFileListItem> clips = new ArrayList<>();
        for (int j = 0; j < mFileList.size(); j++) {
            GPCamFileListItem item = mFileList.get(j);
            try {
                if (item.mLTime > calendar.getTimeInMillis() + 6 * MIN_MILLIS) {
                    break;
                }
                if (calendar.getTimeInMillis() <= item.mLTime) {
                    item.mbThumSend = false;
                    clips.add(item);
                }
            } catch (Exception e) {
            }
        }
        return clips;
    }

    /**
     * Reports whether a time is near a file. It first checks each item's mLTime within 30 s either
     * side. Only if none matches does it check each segment's datetime, from two minutes before to
     * one minute after it. All bounds are strict. Example: with a segment ending 10:00:00, both
     * 09:58:30 and 10:00:59 match, but exactly 09:58:00 does not. The loops keep scanning after a
     * hit; only the flag is returned.
     */
    public boolean checkgetData(Calendar calendar) {
        boolean ischeck = false;
        long time = calendar.getTimeInMillis();
        for (int j = 0; j < mFileList.size(); j++) {
            GPCamFileListItem item = mFileList.get(j);
            if (time < item.mLTime + 30 * SEC_MILLIS && time > item.mLTime - 30 * SEC_MILLIS) {
                ischeck = true;
            }
        }
        if (!ischeck) {
            for (int j = 0; j < mFileTimeList.size(); j++) {
                FileTimeItem item = mFileTimeList.get(j);
                if (time < item.datetime + MIN_MILLIS && time > item.datetime - 2 * MIN_MILLIS) {
                    ischeck = true;
                }
            }
        }
        return ischeck;
    }

    /**
     * 设置最小时间和最大时间，格式为 yyyy-MM-dd HH:mm:ss
     *
     * @param mimDate 最小时间
     * @param maxDate 最大时间
     */
    public void setMinMaxTime(String mimDate, String maxDate) {
        // TextUtils.isEmpty also covers null, so missing input leaves both previous bounds
        // untouched.
        if (TextUtils.isEmpty(mimDate) || TextUtils.isEmpty(maxDate)) {
            return;
        }
        // Parsed in the default locale and time zone. A parse failure is swallowed. mMinTime is
        // assigned before the second string is parsed, so a bad maxDate leaves a new minimum
        // paired with the old maximum and no redraw.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Calendar acalendar = Calendar.getInstance();
            Date mindate = sdf.parse(mimDate);
            acalendar.setTime(mindate);
            // The stored minimum is one minute earlier than the given one, so a drag may settle
            // the center up to 60 s before the first listed time.
            mMinTime = acalendar.getTimeInMillis() - MIN_MILLIS;

            Date maxdate = sdf.parse(maxDate);
            acalendar.setTime(maxdate);
            mMaxTime = acalendar.getTimeInMillis();
            invalidate();
        } catch (Exception e) {
        }
    }

    /**
     * Appends a band that ends at datetime and reaches duration milliseconds back (see
     * drawEvents). Nothing is redrawn, so call updataView or invalidate afterwards.
     */
    public void addFileTime(long datetime, long duration) {
        FileTimeItem item = new FileTimeItem();
        item.datetime = datetime;
        item.duration = duration;
        mFileTimeList.add(item);
    }

    /**
     * Rebuilds the window at the default grade around the current center, then requests layout and
     * a redraw, but only when at least one segment exists. Example at width 1080: 14,400,000 /
     * 1080 truncates to 13,333 ms per pixel, so the window becomes center ± 7,199,820 ms.
     * requestLayout lets onLayout recapture the size and the scale for this grade.
     */
    public void updataView() {
        if (mFileTimeList.size() > 0) {
            mCurrentGrade = DEFAULT_GRAGE;
            mCurrentTime = left + (right - left) / 2;
            mCurrentScale = getScaleByGrade(mCurrentGrade, width);
            left = mCurrentTime - mCurrentScale * width / 2;
            right = mCurrentTime + mCurrentScale * width / 2;
            span = right - left;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Creates every paint once so that each frame reuses them, then opens a window around the
     * current clock.
     */
    private void init() {
        this.mCurrentGrade = DEFAULT_GRAGE;
        this.mCanZoomOrDrag = true;
        this.mPaint = new Paint();
        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextSize(30);
        this.dateAndTimePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.dateAndTimePaint.setColor(Color.WHITE);
        this.dateAndTimePaint.setTextSize(30);

        this.eventPaint = new Paint();
        this.eventPaint.setStrokeWidth(1);
        eventPaint.setAntiAlias(true);
        this.eventPaint.setColor(Color.RED);
        this.eventPaint.setAlpha(1);

        this.middlePaint = new Paint();
        this.middlePaint.setStrokeWidth(1);
        middlePaint.setAntiAlias(true);
        this.middlePaint.setColor(Color.WHITE);
        this.blackline = new Paint();
        this.blackline.setColor(Color.WHITE);
        this.blackline.setStrokeWidth(1);
        this.blackline.setAntiAlias(true);
        this.blackline.setStyle(Style.STROKE);
        this.blacktext20 = new Paint();
        this.blacktext20.setColor(Color.WHITE);
        this.blacktext20.setStrokeWidth(1);
        this.blacktext20.setAntiAlias(true);
        this.blacktext20.setStyle(Style.FILL);
        this.blacktext20.setTextSize(20);
        this.blacktext15 = new Paint();
        this.blacktext15.setColor(Color.WHITE);
        this.blacktext15.setStrokeWidth(1);
        this.blacktext15.setAntiAlias(true);
        this.blacktext15.setStyle(Style.FILL);
        this.blacktext15.setTextSize(15);
        this.blacktext30 = new TextPaint();
        this.blacktext30.setColor(Color.WHITE);
        this.blacktext30.setStrokeWidth(1);
        this.blacktext30.setAntiAlias(true);
        this.blacktext30.setTextSize(20);
        this.redline = new Paint();
        this.redline.setColor(Color.RED);
        this.redline.setStrokeWidth(2);
        this.redline.setAntiAlias(true);
        this.redline.setStyle(Style.STROKE);
        this.redtext20 = new Paint();
        this.redtext20.setColor(Color.RED);
        this.redtext20.setStrokeWidth(1);
        this.redtext20.setAntiAlias(true);
        this.redtext20.setStyle(Style.FILL);
        this.redtext20.setTextSize(20);
        this.magentaline = new Paint();
        this.magentaline.setColor(Color.MAGENTA);
        this.magentaline.setStrokeWidth(1);
        this.magentaline.setAntiAlias(true);
        this.magentaline.setStyle(Style.STROKE);
        this.acalendar = new GregorianCalendar();

        // 初始显示当前时间前后各两小时
        left = System.currentTimeMillis() - 2 * HOUR_MILLIS;
        // The four-hour window matches the default grade's screen width. The first updataView or
        // zoom replaces it with the truncated per-pixel scale times the width.
        right = System.currentTimeMillis() + 2 * HOUR_MILLIS;
        span = right - left;
    }

    /**
     * Captures the size and recomputes milliseconds per pixel for the current grade, because the
     * scale depends on width. left and right are not touched, so after a width change the same
     * time window is stretched over the new width until the next zoom or updataView.
     */
    @Override
    protected void onLayout(boolean ischanged, int left, int top, int right, int bottom) {
        width = getWidth();
        mHeight = getHeight();
        this.mCurrentScale = getScaleByGrade(mCurrentGrade, width);
        super.onLayout(ischanged, left, top, right, bottom);
    }

    /**
     * @param mill 跳转到的时间，只向后跳转
     */
    public void skipTo(long mill) {
        // Moves the center forward to the target by shifting both ends by the difference, then
        // queues the settled-time notification. A target at or before the center only redraws.
        // Example: center 10:00 and target 10:05 shift the window by 300,000 ms; target 09:55
        // leaves it in place. The jump is not limited by mMinTime or mMaxTime.
        long millSpan = right - left;
        long draw = (mill - (left + millSpan / 2));
        if (draw > 0) {
            left += draw;
            right += draw;
            long c = left + (right - left) / 2;
            acalendar.setTimeInMillis(c);
            handler.removeMessages(MSG_GET_THUMBNAIL);
            handler.obtainMessage(MSG_GET_THUMBNAIL, c).sendToTarget();
        }
        invalidate();
    }

    /**
     * @param mCanZoomOrDrag 设置是否可以拖动和缩放<br>
     *                       true：可以移动或者放大缩小<br>
     *                       false：不允许
     */
    public void setCanZoomOrDrag(boolean mCanZoomOrDrag) {
        // While false, onTouchEvent consumes every event, including each move, and reports
        // onCannotMoving for each one.
        this.mCanZoomOrDrag = mCanZoomOrDrag;
    }

    /**
     * 将时间线中间处移动到指定的时间，相差不足一秒时不移动
     *
     * @param offsetMilliseconds 目标时间点
     */
    public void setTimeOffset(long offsetMilliseconds) {
        // External positioning is ignored from the first handled move until the release, so it
        // cannot move the window under a finger.
        if (isMove) {
            Log.e(tag, "Moving..............");
            return;
        }
        // A target of 0 is treated as no time and rejected.
        if (offsetMilliseconds == 0) {
            Log.e(tag, "offsetMilliseconds = 0");
            return;
        }
        long span = right - left;
        long draw = (offsetMilliseconds - (left + span / 2));
        // Differences under one second in either direction are ignored, so calls with a slowly
        // advancing time move the ruler in steps of at least a second. Example: center
        // 10:00:00.000 and target 10:00:00.800 give 800 ms and no move; target 10:00:01.200 moves
        // it 1,200 ms. No listener is told, and no bound is applied.
        if (draw >= SEC_MILLIS||draw <=-SEC_MILLIS) {
            left += draw;
            right += draw;
            invalidate();
        }
    }

    /**
     * @return 当前时间线中间处的时间
     */
    public long getCurrentTime() {
        // Center of the window; this is the value the drawing, touch and notification code treat
        // as the selected time.
        return left + (right - left) / 2;
    }

    /**
     * Callbacks come from onDraw, onTouchEvent and the handler. Passing null silences them all,
     * because every call site checks for null first.
     */
    public void setOnValueChangeListener(OnValueChangeListener onValueChangeListener) {
        mOnValueChangeListener = onValueChangeListener;
    }

    /**
     * 画正中间的一条线
     *
     * @param canvas
     */
    private void drawMiddleLine(Canvas canvas) {
        // Vertical line at the exact center that marks the selected time. It starts at mHeight /
        // 5, the same top edge used by the bands and ticks.
        canvas.save();
        canvas.drawLine(width / 2, mHeight / 5, width / 2, mHeight, middlePaint);
        canvas.restore();
    }

    private void drawMiddleTimeText(Canvas canvas) {
        // 中间时间值处
        acalendar.setTimeInMillis(left + (right - left) / 2);
        // The date string comes from acalendar set to the center and the time string from
        // timeFormat. Both go to onMiddleTime on every frame and nothing is drawn here, so showing
        // them is the listener's job and it should stay cheap.
        String second = timeFormat.format(left + (right - left) / 2);
        String str = date2DateStr(acalendar.getTime());
        if (mOnValueChangeListener != null) {
            mOnValueChangeListener.onMiddleTime(str, second);
        }
    }

    /**
     * 获取中轴位置前一分钟的Calendar
     */
    public Calendar getMindleTime() {
        // Returns a new Calendar one minute before the center, e.g. 09:59:00 for a 10:00:00
        // center. The caller owns it, unlike the shared acalendar.
        Calendar calendar = Calendar.getInstance();
        long middle = left + (right - left) / 2;
        calendar.setTimeInMillis(middle - MIN_MILLIS);
        return calendar;
    }

    /**
     * 绘制中轴处的日期
     */
    private void drawDateText(Canvas canvas) {
        // Draws the date of whatever time acalendar currently holds, right-aligned so it ends 10
        // px left of center and 70 px above mid-height. The width is measured with textPaint but
        // drawn with dateAndTimePaint; both are size 30, so the measurement matches.
        String str = date2DateStr(acalendar.getTime());
        textWidth = Layout.getDesiredWidth(str, textPaint);
        canvas.drawText(str, width / 2 - (textWidth + 10), mHeight / 2 - 70, dateAndTimePaint);
    }

    /**
     * Shared formatters for the strings passed to onMiddleTime, in the default locale and time
     * zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    public String date2DateStr(Date date) {
        return dateFormat.format(date);
    }

    public String date2timeStr(Date date) {
        return timeFormat.format(date);
    }

    /**
     * Paints back to front. The min/max band and the segments come first so the center line and
     * ticks sit on top, and the month/day strip comes last. mCurrentTime is refreshed before
     * drawScale, which places ticks relative to it, and the per-unit pixel sizes are refreshed
     * before the strip reads them. onTouchEvent's pinch limits use the sizes from the latest
     * frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMinMaxRect(canvas);
        if (mFileTimeList.size() > 0) {
            drawEvents(canvas);
        }
        drawMiddleLine(canvas);
        mCurrentTime = left + (right - left) / 2;
        // 每毫秒对应的像素
        pixels_per_milli = width / span;
        sec_pixels = pixels_per_milli * SEC_MILLIS;
        min_pixels = pixels_per_milli * MIN_MILLIS;
        hour_pixels = pixels_per_milli * HOUR_MILLIS;
        day_pixels = pixels_per_milli * DAY_MILLIS;
        // 通知中间处的日期和时间
        drawMiddleTimeText(canvas);
        drawScale(canvas, width, mHeight);
        // acalendar moves to midnight on the first day of the month that contains left, so the
        // strip starts at a month boundary at or before the left edge.
        acalendar.setTimeInMillis(left);
        acalendar.set(Calendar.MILLISECOND, 0);
        acalendar.set(Calendar.SECOND, 0);
        acalendar.set(Calendar.MINUTE, 0);
        acalendar.set(Calendar.HOUR_OF_DAY, 0);
        acalendar.set(Calendar.DAY_OF_MONTH, 1);

        // 画每月日折线和文字
        long t = acalendar.getTimeInMillis();
        // The do-while always draws the first month, even though it starts before left, and stops
        // once the next month starts at or after right.
        do {
            int month = acalendar.get(Calendar.MONTH);
            int days_in_month = acalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Month names come from the default locale in both long and short forms.
            String fullname = acalendar.getDisplayName(Calendar.MONTH, Calendar.LONG_FORMAT, Locale.getDefault());
            String shortname = acalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT_FORMAT, Locale.getDefault());
            int dayOfWeek = acalendar.get(Calendar.DAY_OF_WEEK);
            // Converts time to x as the fraction of the span elapsed since left, times the width.
            // Example: t three hours after left in a four-hour span at width 1080 gives 810. A
            // month starting before left gets a negative x and falls outside the canvas.
            int X = (int) ((t - left) / span * width);
            // A 40 px tick at the bottom marks each month start. January also gets a short higher
            // tick with the year centered above it.
            canvas.drawLine(X, mHeight - 40, X, mHeight, blackline);
            if (month == Calendar.JANUARY) {
                canvas.drawLine(X, mHeight - 80, X, mHeight - 60, blackline);
                String year = Integer.toString(acalendar.get(Calendar.YEAR));
                textWidth = Layout.getDesiredWidth(year, blacktext30);
                canvas.drawText(year, (int) (X - textWidth / 2), mHeight - 80, blacktext30);
            }
            // Month labels depend on day_pixels. Under 1 there is none. From 1 to under 2 only
            // months with (month + 1) % 3 == 0 (March, June, September, December) get their full
            // name. From 2 to under 5 every month gets its short name, and from 5 up the full
            // name, each centered on the month tick.
            if (!(day_pixels < 1)) {
                if (day_pixels < 2) {
                    textWidth = Layout.getDesiredWidth(shortname, blacktext30);
                    if ((month + 1) % 3 == 0) {
                        textWidth = Layout.getDesiredWidth(fullname, blacktext30);
                        canvas.drawText(fullname, X - textWidth / 2, mHeight - 40, blacktext30);
                    }
                } else {
                    if (day_pixels < 5) {
                        textWidth = Layout.getDesiredWidth(shortname, blacktext30);
                        canvas.drawText(shortname, X - textWidth / 2, mHeight - 40, blacktext30);
                    } else {
                        textWidth = Layout.getDesiredWidth(fullname, blacktext30);
                        canvas.drawText(fullname, X - textWidth / 2, mHeight - 40, blacktext30);
                    }
                }
            }
            // Day ticks appear only from 10 px per day. Below 40 they are bare 10 px ticks; from
            // 40 the day number is added 10 px to the right of the tick, at 30 px from the bottom
            // edge on one side or the other depending on whether day_pixels exceeds 170.
            for (int i = 1; i <= days_in_month; i++) {
                float X1 = (int) ((t - left) / span * width);
                int weekday = dayOfWeek == 7 ? 0 : dayOfWeek;
                if (!(day_pixels < 10)) {
                    if (day_pixels < 40) {
                        canvas.drawLine(X1, mHeight - 10, X1, mHeight, blackline);
                    } else {
                        if (day_pixels > 170) {
                            canvas.drawLine(X1, mHeight - 10, X1, mHeight, blackline);
                            String day = Integer.toString(i);
                            canvas.drawText(day, X1 + 10, mHeight - 30, blacktext30);
                        } else {
                            canvas.drawLine(X1, mHeight - 10, X1, mHeight, blackline);
                            String day = Integer.toString(i);
                            canvas.drawText(day, X1 + 10, mHeight + 30, blacktext30);
                        }
                    }
                }
                dayOfWeek = weekday + 1;
                t += DAY_MILLIS;
            }
            // Calendar.add handles month lengths and the year change, so t lands on the next
            // month's first midnight.
            acalendar.add(Calendar.MONTH, 1);
            t = acalendar.getTimeInMillis();
        } while (t < right);
    }

    /**
     * 绘画最大值与最小值的区间
     *
     * @param canvas
     */
    private void drawMinMaxRect(Canvas canvas) {
        // Maps the allowed range to a translucent white band. The start is clamped to 0 and the
        // band is at least 1 px wide; the end is not clamped, and anything past the width falls
        // off the canvas. Example: left 08:00, a four-hour span, width 1080 and mMinTime 09:00 put
        // the start at x 270. Before setMinMaxTime both bounds are 0, far left of the window, so
        // the band shrinks to 1 px at x 0.
        eventPaint.setARGB(30, 255, 255, 255);
        int startTime = (int) ((mMinTime - left) / span * width);
        int endTime = (int) ((mMaxTime - left) / span * width);
        if (startTime < 0) {
            startTime = 0;
        }
        if (endTime - startTime < 1) {
            endTime = startTime + 1;
        }
        canvas.drawRect(startTime, mHeight / 5 + 2, endTime, mHeight - 2, eventPaint);
    }

    // 绘制各文件所占的时间段
    private void drawEvents(Canvas canvas) {
        // Paints each segment as a denser white band from datetime - duration to datetime.
        // Segments wholly outside the window are skipped; partly visible ones are drawn with
        // off-canvas ends. Example: a 10:00 end with 5 minutes duration, left 08:00, a four-hour
        // span and width 1080 give x 517 to 540. A band under a pixel is widened to 1 px so it
        // still shows.
        for (int i = 0; i < mFileTimeList.size(); i++) {
            FileTimeItem item = mFileTimeList.get(i);
            long start = item.datetime - item.duration;
            long stop = item.datetime;

            if (stop < left || start > right) {
                continue;
            }
            eventPaint.setARGB(80, 255, 255, 255);
            int i_start = (int) ((start - left) / span * width);
            int i_stop = (int) ((stop - left) / span * width);
            if (i_stop - i_start < 1) {
                i_stop = i_start + 1;
            }
            canvas.drawRect(i_start, mHeight / 5 + 2, i_stop, mHeight - 2, eventPaint);
        }
    }

    /**
     * Writes hour when hour_24 is before noon and hour_24 otherwise, in blacktext30 at the given
     * position.
     */
    private void drawHourText(Canvas canvas, float X, float H, int hour_24, int hour) {
        if (hour_24 < 12) {
            canvas.drawText(Integer.toString(hour), X, H, blacktext30);
        } else {
            canvas.drawText(Integer.toString(hour_24), X, H, blacktext30);
        }
    }

    /**
     * onTouchDown fires for each finger that goes down, including extra ones. onTouchUp fires for
     * each lifted finger and again on release or cancel. onValueChangeEnd arrives later through
     * the handler with the settled center after a release, skipTo or zoom_default.
     */
    public interface OnValueChangeListener {
        /**
         * Receives the shared acalendar. Copy its time if it must outlive the call, because the
         * next onDraw moves it.
         */
        public void onValueChangeEnd(Calendar calendar);

        public void onTouchDown();

        public void onTouchUp();

        /**
         * 时间变化，刷新中间处的日期和时间
         */
        public void onMiddleTime(String date, String second);

        /**
         * 拖动到最左边（最小时间）
         */
        public void onArrivedLeft();

        /**
         * 拖动到最右边（最大时间）
         */
        public void onArrivedRight();

        /**
         * 当前不允许拖动或缩放
         */
        public void onCannotMoving();

        /**
         * 开始移动
         */
        public void onStartMoving();

    }

    /**
     * A band segment: datetime is its end in epoch milliseconds, and duration is how far it
     * reaches back from there.
     */
    class FileTimeItem {
        long datetime;
        long duration;
    }

    /**
     * One finger pans, two fingers step the zoom grade, and release queues the settled time.
     * Returning true keeps the rest of the gesture coming to this view.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mCanZoomOrDrag) {
            if (mOnValueChangeListener != null) {
                mOnValueChangeListener.onCannotMoving();
            }
            // 当不能拖动和缩放时，拦截此事件
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mOnValueChangeListener != null) {
                    mOnValueChangeListener.onTouchDown();
                }
                // Each new gesture restarts with one tracked finger, so state left over from an
                // earlier gesture is discarded.
                fingers = 1;
                finger1id = event.getPointerId(event.getActionIndex());
                finger1x = event.getX();
                finger1y = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (mOnValueChangeListener != null) {
                    mOnValueChangeListener.onTouchDown();
                }
                // A third finger is not tracked; its down goes to View's default handling after
                // onTouchDown has fired.
                if (fingers == 2) {
                    return super.onTouchEvent(event);
                } else {
                    fingers = 2;
                    try {
                        // The new finger's position is read at its index in this event.
                        finger2id = event.getPointerId(event.getActionIndex());
                        finger2x = event.getX(event.getActionIndex());
                        finger2y = event.getY(event.getActionIndex());
                    } catch (Exception e) {
                    }
                    // The pinch baseline is the distance between the first two pointer indexes at
                    // this moment. Moves compare against it, and it is moved after each grade
                    // step.
                    mDistanceForTwoFinger = distance(event);
                    Log.d(tag, "2down " + finger2x);
                    invalidate();
                    return true;
                }
            case MotionEvent.ACTION_POINTER_UP:
                if (mOnValueChangeListener != null) {
                    mOnValueChangeListener.onTouchUp();
                }
                // When the primary finger lifts, the second becomes primary and takes over its
                // stored position and id. Lifting an untracked finger returns false without
                // changing any state.
                int finger_up = event.getPointerId(event.getActionIndex());
                if (finger_up == finger1id) {
                    finger1id = finger2id;
                    finger1x = finger2x;
                    finger1y = finger2y;
                    fingers = 1;
                } else if (finger_up == finger2id) {
                    fingers = 1;
                } else {
                    return false;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                float x1, x2, y1, y2;
                // Moves with no tracked finger, as after a release, are not handled.
                if (fingers == 0) {
                    return false;
                }
                // Positions are looked up by pointer id; a pointer absent from this event falls
                // back to its stored position.
                int pi = event.findPointerIndex(finger1id);
                if (pi == -1) {
                    x1 = finger1x;
                    y1 = finger1y;
                } else {
                    x1 = event.getX(pi);
                    y1 = event.getY(pi);
                }
                pi = event.findPointerIndex(finger2id);
                if (pi == -1) {
                    x2 = finger2x;
                    y2 = finger2y;
                } else {
                    x2 = event.getX(pi);
                    y2 = event.getY(pi);
                }
                if (fingers == 1) {
                    // Dragging right makes delta_x negative and moves the window back in time, so
                    // the ruler follows the finger. Pixels become milliseconds through span /
                    // width. Example: a 100 px drag to the left at a 14,399,640 ms span and width
                    // 1080 moves the window 1,333,300 ms later.
                    float delta_x = finger1x - x1;
                    long delta = (long) (delta_x * span / width);
                    left += delta;
                    right += delta;
                    long c = left + (right - left) / 2;
                    // The center is clamped to mMaxTime with the span kept, and onArrivedRight
                    // fires on every move that hits the clamp. There is no zero check here, so
                    // before setMinMaxTime runs mMaxTime is 0 and a center after it is pulled back
                    // to 0.
                    if (c > mMaxTime) {
                        left = mMaxTime - (long) (span / 2);
                        right = mMaxTime + (long) (span / 2);
                        if (mOnValueChangeListener != null) {
                            mOnValueChangeListener.onArrivedRight();
                        }
                    }
                    // The lower clamp works the same way but is skipped while mMinTime is 0.
                    // Because the upper clamp runs first, inverted bounds end with the center on
                    // mMinTime.
                    if (mMinTime != 0 && (left + (right - left) / 2) < mMinTime) {
                        left = mMinTime - (long) (span / 2);
                        right = mMinTime + (long) (span / 2);
                        if (mOnValueChangeListener != null) {
                            mOnValueChangeListener.onArrivedLeft();
                        }
                    }
                    // Storing the new positions makes the next move pan only by the extra
                    // distance.
                    finger1x = x1;
                    finger1y = y1;
                    finger2x = x2;
                    finger2y = y2;
                } else if (fingers == 2) {
                    // Compares the horizontal finger gap at gesture start with the gap now, to
                    // refuse zooming past fixed densities. Spreading stops once a second spans 30
                    // px or more, and pinching stops once a day spans under half a pixel.
                    // Returning false in those cases leaves the grade unchanged.
                    float dx_initial = Math.abs(finger2x - finger1x);
                    float dx_current = Math.abs(x2 - x1);
                    int change = (int) (dx_current - dx_initial);
                    if (sec_pixels >= 30) {
                        Log.w(tag, "left=" + left + ", right=" + right + ", (b-a)=" + change);
                        if (change > 0) {
                            return false;
                        }
                    } else if (day_pixels < 0.5f) {
                        if (change < 0) {
                            return false;
                        }
                    }
                    // Fingers within 10 px of each other horizontally are consumed without a zoom
                    // step.
                    if (Math.abs(x1 - x2) < 10) {
                        return true;
                    }
                    // If the fingers have swapped left-right order since the second went down, the
                    // move is consumed without zooming.
                    if (finger1x > finger2x && x1 < x2) {
                        return true;
                    } else if (finger1x < finger2x && x1 > x2) {
                        return true;
                    }
                    // Zoom moves in steps, not smoothly. The pointer distance must grow or shrink
                    // by more than 50 px from the baseline for one grade step, and the baseline
                    // then jumps to the current distance, so a long spread steps several grades.
                    // Spreading raises the grade (shorter span) and pinching lowers it. Example:
                    // baseline 200 px and distance 260 px give one grade up and a new baseline of
                    // 260.
                    float distance = distance(event);
                    if (distance > mDistanceForTwoFinger) {
                        Log.i("------", "MotionEvent.ACTION_MOVE,--ZOOMOUT--,distance:");
                        if ((distance - mDistanceForTwoFinger) > 50) {
                            mDistanceForTwoFinger = distance;
                            // Rebuilding around mCurrentTime keeps the center fixed through the
                            // step. At width 1080, going from grade 8 to 9 changes the span from
                            // 14,399,640 to 6,666 × 1080 = 7,199,280 ms.
                            mCurrentGrade = enLarger(mCurrentGrade);
                            mCurrentTime = left + (right - left) / 2;
                            mCurrentScale = getScaleByGrade(mCurrentGrade, width);
                            left = mCurrentTime - mCurrentScale * width / 2;
                            right = mCurrentTime + mCurrentScale * width / 2;
                            span = right - left;
                        }
                    } else if (distance < mDistanceForTwoFinger) {
                        Log.i("-------", "MotionEvent.ACTION_MOVE,--ZOOMINT--,distance:");
                        if ((mDistanceForTwoFinger - distance) > 50) {
                            mDistanceForTwoFinger = distance;
                            mCurrentGrade = reduce(mCurrentGrade);
                            mCurrentTime = left + (right - left) / 2;
                            mCurrentScale = getScaleByGrade(mCurrentGrade, width);
                            left = mCurrentTime - mCurrentScale * width / 2;
                            right = mCurrentTime + mCurrentScale * width / 2;
                            span = right - left;
                        }
                    }
                }
                // onStartMoving fires once per gesture, on the first handled move. isMove is
                // cleared on ACTION_UP or ACTION_CANCEL.
                if (!isMove) {
                    if (mOnValueChangeListener != null) {
                        mOnValueChangeListener.onStartMoving();
                    }
                }
                isMove = true;
                // Each handled move requests a redraw so the ticks and bands follow.
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mOnValueChangeListener != null) {
                    mOnValueChangeListener.onTouchUp();
                }
                // The settled center is sent through the handler instead of calling the listener
                // directly, so onValueChangeEnd runs after this event returns. A pending message
                // from an earlier release is removed first.
                long time = left + (-left + right) / 2;
                acalendar.setTimeInMillis(time);
                Log.i(tag, "ACTION_UP Format time=" + yyyy_MMddHHmmss.format(time));
                // Resetting the count makes stray moves after release return false.
                fingers = 0;
                handler.removeMessages(MSG_GET_THUMBNAIL);
                handler.obtainMessage(MSG_GET_THUMBNAIL, time).sendToTarget();
                invalidate();
                isMove = false;
                return true;
        }
        // Actions not handled above, and a third finger's down, go to View's default handling.
        return super.onTouchEvent(event);
    }

    /**
     * Straight-line distance between the pointers at indexes 0 and 1, not between the tracked ids.
     * The event must contain at least two pointers. Example: pointers at (100, 0) and (400, 400)
     * give 500.
     */
    public static float distance(MotionEvent event) {
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Returns milliseconds per pixel for a grade. Truncating integer division makes scale × width
     * come out slightly short of the named span. Example at width 1080: grade 8 gives 14,400,000 /
     * 1080 = 13,333, a span of 14,399,640 ms. Any other grade yields 24. A width of 0, or under 4
     * for grades 1 and 2, makes the long division throw ArithmeticException.
     */
    private long getScaleByGrade(int mCurrentGrade, int width) {
        long ret_scale = 0;
        switch (mCurrentGrade) {
            case 13:
                // 屏幕宽度对应2分钟
                ret_scale = 2 * MIN_MILLIS / width;
                break;
            case 12:
                // 屏幕宽度对应4分钟
                ret_scale = 4 * MIN_MILLIS / width;
                break;
            case 11:
                // 屏幕宽度对应20分钟
                ret_scale = 20 * MIN_MILLIS / width;
                break;

            case 10:
                // 屏幕宽度对应40分钟
                ret_scale = 40 * MIN_MILLIS / width;
                break;
            case 9:
                // 屏幕宽度对应2小时
                ret_scale = 2 * HOUR_MILLIS / width;
                break;
            case 8:
                // 屏幕宽度对应4小时
                ret_scale = 4 * HOUR_MILLIS / width;
                break;
            case 7:
                // 屏幕宽度对应12小时
                ret_scale = 12 * HOUR_MILLIS / width;
                break;
            case 6:
                // 屏幕宽度对应1天
                ret_scale = DAY_MILLIS / width;
                break;
            case 5:
                // 屏幕宽度对应2天
                ret_scale = 2 * DAY_MILLIS / width;
                break;
            case 4:
                // 屏幕宽度对应4天
                ret_scale = 4 * DAY_MILLIS / width;
                break;
            case 3:
                // 屏幕宽度对应12天
                ret_scale = 12 * DAY_MILLIS / width;
                break;
            case 2:
                // 四分之一屏幕宽度对应7天
                ret_scale = 7 * DAY_MILLIS / (width / 4);
                break;
            case 1:
                // 四分之一屏幕宽度对应14天
                ret_scale = 14 * DAY_MILLIS / (width / 4);
                break;
            default:
                ret_scale = 24;
                break;
        }
        return ret_scale;
    }

    /**
     * Finds a calendar-aligned instant at or before the center and its x, then lets
     * drawLineAndText step ticks outward from it. Before the switch the calendar sits at the top
     * of the hour before the center's hour. Grades 12 and 13 restore the center's hour and minute;
     * grades 1 to 6 go to midnight of the center's day; the rest keep the earlier hour. The
     * calendar is lenient, so hour 0 minus one becomes 23:00 of the previous day.
     */
    private void drawScale(Canvas canvas, int width, int height) {
        // 解析时间
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(mCurrentTime);
        int currentMonth = mCalendar.get(Calendar.MONTH);
        int currentDay = mCalendar.get(Calendar.DATE);
        int currentHour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = mCalendar.get(Calendar.MINUTE);
        int currentSecond = mCalendar.get(Calendar.SECOND);

        // 设置画笔(刻度尺)
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(20);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        int setHour = currentHour;
        setHour -= 1;
        mCalendar.set(Calendar.HOUR_OF_DAY, setHour);
        mCalendar.set(Calendar.MINUTE, 0);
        mCalendar.set(Calendar.SECOND, 0);
        switch (mCurrentGrade) {
            case 13:
                mCalendar.set(Calendar.HOUR_OF_DAY, currentHour);
                mCalendar.set(Calendar.MINUTE, currentMinute);
                mCalendar.set(Calendar.SECOND, 0);
                break;
            case 12:
                mCalendar.set(Calendar.HOUR_OF_DAY, currentHour);
                mCalendar.set(Calendar.MINUTE, currentMinute);
                mCalendar.set(Calendar.SECOND, 0);
                break;
            case 11:
                mCalendar.set(Calendar.MINUTE, 0);
                mCalendar.set(Calendar.SECOND, 0);
                break;
            case 10:
                mCalendar.set(Calendar.MINUTE, 0);
                mCalendar.set(Calendar.SECOND, 0);
                break;
            case 9:
                mCalendar.set(Calendar.HOUR_OF_DAY, setHour);
                mCalendar.set(Calendar.MINUTE, 0);
                mCalendar.set(Calendar.SECOND, 0);
                break;
            case 8:
                mCalendar.set(Calendar.HOUR_OF_DAY, setHour);
                mCalendar.set(Calendar.MINUTE, 0);
                mCalendar.set(Calendar.SECOND, 0);
                break;
            case 7:
                mCalendar.set(Calendar.HOUR_OF_DAY, setHour);
                mCalendar.set(Calendar.MINUTE, 0);
                mCalendar.set(Calendar.SECOND, 0);
                break;
            case 6:
                mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                mCalendar.set(Calendar.MINUTE, 0);
                mCalendar.set(Calendar.SECOND, 0);
                break;
            case 5:
                mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                mCalendar.set(Calendar.MINUTE, 0);
                mCalendar.set(Calendar.SECOND, 0);
                break;
            case 4:
                mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                mCalendar.set(Calendar.MINUTE, 0);
                mCalendar.set(Calendar.SECOND, 0);
                break;
            case 3:
                mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                mCalendar.set(Calendar.MINUTE, 0);
                mCalendar.set(Calendar.SECOND, 0);
                break;
            case 2:
                mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                mCalendar.set(Calendar.MINUTE, 0);
                mCalendar.set(Calendar.SECOND, 0);
                break;
            case 1:
                mCalendar.set(Calendar.HOUR_OF_DAY, 0);
                mCalendar.set(Calendar.MINUTE, 0);
                mCalendar.set(Calendar.SECOND, 0);
                break;
            default:
                break;
        }
        // startX is the x of the aligned instant: the center x minus its distance in pixels.
        // Example at grade 8, width 1080, scale 13,333 and center 10:25:00: start 09:00:00,
        // 5,100,000 / 13,333 = 382, so startX = 540 - 382 = 158. The millisecond field keeps the
        // center's value, so the instant carries those milliseconds too.
        long startTime = mCalendar.getTimeInMillis();
        int startX = (int) ((mCurrentTime - startTime) / mCurrentScale);
        int middleX = width / 2;
        startX = middleX - startX;
        drawLineAndText(canvas, startX, mCalendar, width, height);
    }

    /**
     * Draws one grade's ruler from startX. A forward loop adds major ticks one interval apart
     * until past the width, and a backward loop does the same toward 0; each tick gets a label and
     * mInterCount - 1 minor ticks on its outer side. Labels are built by arithmetic on the aligned
     * calendar's fields rather than by formatting each tick's time. At every grade the interval is
     * a quarter of that grade's span, e.g. 270 px at width 1080.
     */
    private void drawLineAndText(Canvas canvas, int startX, Calendar calendar, int width, int height) {

        // The month is converted here to 1 through 12, unlike Calendar.MONTH, and the label code
        // below compares against that range.
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentDay = calendar.get(Calendar.DATE);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        switch (mCurrentGrade) {
            case 13:
                // Grade 13 steps 30 s: at width 1080 the scale is 120,000 / 1080 = 111 ms per
                // pixel, so a step is 30,000 / 111 = 270 px. The loop ends at the first tick
                // beyond the width, or after 1000 ticks.
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX + (MIN_MILLIS / 2) * i / mCurrentScale;
                    if (startLineX > width) {
                        break;
                    }
                    // Even i is a whole minute and odd i the half minute after it, so the minute
                    // advances by i / 2. Example: from 10:25, i = 3 reads 10:26:30. Minute and
                    // hour each wrap only once, at 60 and 24.
                    int minute = currentMinute + i / 2;
                    int hour;
                    if (minute >= 60) {
                        minute = minute - 60;
                        hour = currentHour + 1;
                    } else {
                        hour = currentHour;
                    }
                    if (hour >= 24) {
                        hour = hour - 24;
                    }
                    // Hours and minutes are padded to two digits by hand; the same padding recurs
                    // in every grade below.
                    String strHour = String.valueOf(hour);
                    if (strHour.length() == 1) {
                        strHour = "0" + strHour;
                    }
                    String strMinute = String.valueOf(minute);
                    if (strMinute.length() == 1) {
                        strMinute = "0" + strMinute;
                    }
                    String text = null;
                    if (i % 2 == 0) {
                        text = strHour + ":" + strMinute + ":00";
                    } else {
                        text = strHour + ":" + strMinute + ":30";
                    }

                    // The color switches per tick: line color for the major line, font color for
                    // the label, then line color again for the minor ticks.
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                    // The label sits at height / 6, above the band top at mHeight / 5, and starts
                    // mFontWidth to the left of the tick.
                    canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    // The step in pixels is computed in long arithmetic before being added to the
                    // float x, so each minor offset is truncated to a whole pixel.
                    for (int j = 0; j < mInterCount - 1; j++) {
                        float startInterLineX = startLineX + (MIN_MILLIS / 2 / mCurrentScale) * (j + 1) / mInterCount;
                        canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (MIN_MILLIS / 2 / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                    }
                }
                // Backward grade 13 ticks run from startX in 30 s steps until x drops below 0. Odd
                // i takes one more minute off and reads :30, so from 10:25, i = 1 reads 10:24:30
                // and i = 2 reads 10:24:00.
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX - (MIN_MILLIS / 2) * i / mCurrentScale;
                    if (startLineX < 0) {
                        break;
                    }
                    int minute = currentMinute - i / 2;
                    int s = i % 2;
                    if (s == 1) {
                        minute = minute - 1;
                    }
                    int hour;
                    // A minute below 0 borrows one hour once, and the hour wraps from -1 to 23.
                    if (minute < 0) {
                        minute = minute + 60;
                        hour = currentHour - 1;
                    } else {
                        hour = currentHour;
                    }
                    if (hour < 0) {
                        hour = hour + 24;
                    }
                    String strHour = String.valueOf(hour);
                    if (strHour.length() == 1) {
                        strHour = "0" + strHour;
                    }
                    String strMinute = String.valueOf(minute);
                    if (strMinute.length() == 1) {
                        strMinute = "0" + strMinute;
                    }
                    String text = null;
                    if (s == 0) {
                        text = strHour + ":" + strMinute + ":00";
                    } else {
                        text = strHour + ":" + strMinute + ":30";
                    }

                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                    canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    for (int j = 0; j < mInterCount - 1; j++) {
                        float startInterLineX = startLineX - (MIN_MILLIS / 2 / mCurrentScale) * (j + 1) / mInterCount;
                        canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (MIN_MILLIS / 2 / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                    }
                }
                break;
            // Grade 12 steps one minute: 240,000 / 1080 = 222 ms per pixel and 60,000 / 222 = 270
            // px at width 1080. Labels are HH:mm, with the minute wrapped by repeated subtraction
            // and the hour advanced by i / 60.
            case 12:
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX + MIN_MILLIS * i / mCurrentScale;
                    if (startLineX > width) {
                        break;
                    }
                    int h = i / 60;
                    mPaint.setColor(Color.WHITE);
                    int hour = currentHour + h;
                    if (hour >= 24) {
                        hour = hour - 24;
                    }
                    int minute = currentMinute + i;
                    while (minute >= 60) {
                        minute -= 60;
                    }
                    String strHour = String.valueOf(hour);
                    if (strHour.length() == 1) {
                        strHour = "0" + strHour;
                    }
                    String text = null;
                    if (minute < 10) {
                        text = strHour + ":0" + String.valueOf(minute);
                    } else {
                        text = strHour + ":" + String.valueOf(minute);
                    }
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                    canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    for (int j = 0; j < mInterCount - 1; j++) {
                        float startInterLineX = startLineX + (MIN_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                        canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (MIN_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                    }
                }

                // Backward minutes are currentMinute - i, wrapped up by 60 as often as needed. The
                // hour is currentHour - i / 60, replaced by currentHour - 1 whenever the minute
                // went negative, and wrapped by 24 below 0.
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX - MIN_MILLIS * i / mCurrentScale;
                    if (startLineX < 0) {
                        break;
                    }
                    int hour = currentHour - i / 60;
                    int minute = currentMinute - i;
                    if (minute < 0) {
                        hour = currentHour - 1;
                    }
                    while (minute < 0) {
                        minute += 60;
                    }
                    if (hour < 0) {
                        hour = hour + 24;
                    }
                    String strHour = String.valueOf(hour);
                    if (strHour.length() == 1) {
                        strHour = "0" + strHour;
                    }
                    String text = null;
                    if (minute < 10) {
                        text = strHour + ":0" + String.valueOf(minute);
                    } else {
                        text = strHour + ":" + String.valueOf(minute);
                    }
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                    canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    for (int j = 0; j < mInterCount - 1; j++) {
                        float startInterLineX = startLineX - (MIN_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                        canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (MIN_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                    }
                }
                break;
            // Grade 11 steps five minutes: 1,200,000 / 1080 = 1,111 ms per pixel and 300,000 /
            // 1,111 = 270 px at width 1080. The aligned start is on the hour, so currentMinute is
            // 0; h = i / 12 counts whole hours and s = i % 12 picks the five-minute slot.
            case 11:
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX + 5 * MIN_MILLIS * i / mCurrentScale;
                    if (startLineX > width) {
                        break;
                    }
                    int h = i / 12;
                    int s = i % 12;
                    mPaint.setColor(Color.WHITE);
                    int hour = currentHour + h;
                    if (hour >= 24) {
                        hour = hour - 24;
                    }
                    int minute = 0;
                    // s is i % 12 with i not negative, so it is 0 to 11 and the default branch is
                    // not reached.
                    switch (s) {
                        case 0:
                            minute = currentMinute + 0;
                            break;
                        case 1:
                            minute = currentMinute + 5;
                            break;
                        case 2:
                            minute = currentMinute + 10;
                            break;
                        case 3:
                            minute = currentMinute + 15;
                            break;
                        case 4:
                            minute = currentMinute + 20;
                            break;
                        case 5:
                            minute = currentMinute + 25;
                            break;
                        case 6:
                            minute = currentMinute + 30;
                            break;
                        case 7:
                            minute = currentMinute + 35;
                            break;
                        case 8:
                            minute = currentMinute + 40;
                            break;
                        case 9:
                            minute = currentMinute + 45;
                            break;
                        case 10:
                            minute = currentMinute + 50;
                            break;
                        case 11:
                            minute = currentMinute + 55;
                            break;
                        default:
                            break;
                    }
                    String strHour = String.valueOf(hour);
                    if (strHour.length() == 1) {
                        strHour = "0" + strHour;
                    }
                    String text = null;
                    if (minute < 10) {
                        text = strHour + ":0" + String.valueOf(minute);
                    } else {
                        text = strHour + ":" + String.valueOf(minute);
                    }
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                    canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    for (int j = 0; j < mInterCount - 1; j++) {
                        float startInterLineX = startLineX + (5 * MIN_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                        canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (5 * MIN_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                    }
                }

                // Going back, a step lands s × 5 minutes before an hour boundary. s = 0 is the
                // hour itself, and s = 1 to 11 map to :55 down to :05 of the hour before, so h
                // gains one. Example from 09:00: i = 1 reads 08:55, i = 12 reads 08:00 and i = 13
                // reads 07:55.
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX - 5 * MIN_MILLIS * i / mCurrentScale;
                    if (startLineX < 0) {
                        break;
                    }
                    int h = i / 12;
                    int s = i % 12;
                    int minute = 0;
                    switch (s) {
                        case 0:
                            minute = 0;
                            break;
                        case 1:
                            minute = 55;
                            break;
                        case 2:
                            minute = 50;
                            break;
                        case 3:
                            minute = 45;
                            break;
                        case 4:
                            minute = 40;
                            break;
                        case 5:
                            minute = 35;
                            break;
                        case 6:
                            minute = 30;
                            break;
                        case 7:
                            minute = 25;
                            break;
                        case 8:
                            minute = 20;
                            break;
                        case 9:
                            minute = 15;
                            break;
                        case 10:
                            minute = 10;
                            break;
                        case 11:
                            minute = 5;
                            break;
                        default:
                            break;
                    }
                    if (s != 0) {
                        h = h + 1;
                    }
                    int hour = currentHour - h;
                    if (hour < 0) {
                        hour = hour + 24;
                    }
                    String strHour = String.valueOf(hour);
                    if (strHour.length() == 1) {
                        strHour = "0" + strHour;
                    }
                    String text = null;
                    if (minute < 10) {
                        text = strHour + ":0" + String.valueOf(minute);
                    } else {
                        text = strHour + ":" + String.valueOf(minute);
                    }
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                    canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    for (int j = 0; j < mInterCount - 1; j++) {
                        float startInterLineX = startLineX - (5 * MIN_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                        canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (5 * MIN_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                    }
                }
                break;
            // Grade 10 steps ten minutes: 2,400,000 / 1080 = 2,222 ms per pixel and 600,000 /
            // 2,222 = 270 px at width 1080. h = i / 6 counts hours and s picks the ten-minute
            // slot, as for grade 11.
            case 10:
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX + 10 * MIN_MILLIS * i / mCurrentScale;
                    if (startLineX > width) {
                        break;
                    }
                    int h = i / 6;
                    int s = i % 6;
                    mPaint.setColor(Color.WHITE);
                    int hour = currentHour + h;
                    if (hour >= 24) {
                        hour = hour - 24;
                    }
                    int minute = 0;
                    switch (s) {
                        case 0:
                            minute = currentMinute + 0;
                            break;
                        case 1:
                            minute = currentMinute + 10;
                            break;
                        case 2:
                            minute = currentMinute + 20;
                            break;
                        case 3:
                            minute = currentMinute + 30;
                            break;
                        case 4:
                            minute = currentMinute + 40;
                            break;
                        case 5:
                            minute = currentMinute + 50;
                            break;
                        default:

                            break;
                    }
                    String strHour = String.valueOf(hour);
                    if (strHour.length() == 1) {
                        strHour = "0" + strHour;
                    }
                    String text = null;
                    if (minute < 10) {
                        text = strHour + ":0" + String.valueOf(minute);
                    } else {
                        text = strHour + ":" + String.valueOf(minute);
                    }
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                    canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    for (int j = 0; j < mInterCount - 1; j++) {
                        float startInterLineX = startLineX + (10 * MIN_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                        canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (10 * MIN_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                    }
                }
                // Backward slots follow grade 11 with six slots per hour: from 09:00, i = 1 reads
                // 08:50 and i = 6 reads 08:00.
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX - 10 * MIN_MILLIS * i / mCurrentScale;
                    if (startLineX < 0) {
                        break;
                    }
                    int h = i / 6;
                    int s = i % 6;
                    int minute = 0;
                    switch (s) {
                        case 0:
                            minute = 0;
                            break;
                        case 1:
                            minute = 50;
                            break;
                        case 2:
                            minute = 40;
                            break;
                        case 3:
                            minute = 30;
                            break;
                        case 4:
                            minute = 20;
                            break;
                        case 5:
                            minute = 10;
                            break;
                        default:

                            break;
                    }
                    mPaint.setColor(Color.WHITE);
                    if (s != 0) {
                        h = h + 1;
                    }
                    int hour = currentHour - h;
                    if (hour < 0) {
                        hour = hour + 24;
                    }
                    String strHour = String.valueOf(hour);
                    if (strHour.length() == 1) {
                        strHour = "0" + strHour;
                    }
                    String text = null;
                    if (minute < 10) {
                        text = strHour + ":0" + String.valueOf(minute);
                    } else {
                        text = strHour + ":" + String.valueOf(minute);
                    }
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                    canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    for (int j = 0; j < mInterCount - 1; j++) {
                        float startInterLineX = startLineX - (10 * MIN_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                        canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (10 * MIN_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                    }
                }
                break;
            // Grade 9 steps half an hour: 7,200,000 / 1080 = 6,666 ms per pixel and 1,800,000 /
            // 6,666 = 270 px at width 1080. Even i falls on the hour and odd i at :30, with the
            // hour at currentHour + i / 2.
            case 9:
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX + (HOUR_MILLIS / 2) * i / mCurrentScale;
                    if (startLineX > width) {
                        break;
                    }
                    int h = i / 2;
                    int s = i % 2;
                    int hour = currentHour + h;
                    if (hour >= 24) {
                        hour = hour - 24;
                    }
                    String strHour = String.valueOf(hour);
                    if (strHour.length() == 1) {
                        strHour = "0" + strHour;
                    }
                    String text = null;
                    if (s == 0) {
                        text = strHour + ":00";
                    } else {
                        text = strHour + ":30";
                    }
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                    canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    for (int j = 0; j < mInterCount - 1; j++) {
                        float startInterLineX = startLineX + (HOUR_MILLIS / 2 / mCurrentScale) * (j + 1) / mInterCount;
                        canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (HOUR_MILLIS / 2 / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                    }
                }
                // Going back, odd i is the half hour below the next full hour, so h gains one:
                // from 09:00, i = 1 reads 08:30 and i = 2 reads 08:00.
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX - (HOUR_MILLIS / 2) * i / mCurrentScale;
                    if (startLineX < 0) {
                        break;
                    }
                    int h = i / 2;
                    int s = i % 2;
                    if (s == 1) {
                        h = h + 1;
                    }
                    int hour = currentHour - h;
                    if (hour < 0) {
                        hour = hour + 24;
                    }
                    String strHour = String.valueOf(hour);
                    if (strHour.length() == 1) {
                        strHour = "0" + strHour;
                    }
                    String text = null;
                    if (s == 0) {
                        text = strHour + ":00";
                    } else {
                        text = strHour + ":30";
                    }
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                    canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    for (int j = 0; j < mInterCount - 1; j++) {
                        float startInterLineX = startLineX - (HOUR_MILLIS / 2 / mCurrentScale) * (j + 1) / mInterCount;
                        canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (HOUR_MILLIS / 2 / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                    }
                }
                break;
            // Grade 8, the default, steps one hour. Each position divides the whole product
            // HOUR_MILLIS × i by 13,333, so truncation error does not build up: 270, 540 and 810
            // px after startX at width 1080. Continuing the drawScale example with startX 158,
            // ticks fall at 158 (09:00), 428 (10:00), 698 (11:00) and 968 (12:00), and 1238 ends
            // the loop.
            case 8:
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX + HOUR_MILLIS * i / mCurrentScale;
                    if (startLineX > width) {
                        break;
                    }
                    int hour = currentHour + i;
                    if (hour >= 24) {
                        hour = hour - 24;
                    }
                    String strHour = String.valueOf(hour);
                    if (strHour.length() == 1) {
                        strHour = "0" + strHour;
                    }
                    String text = strHour + ":00";
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                    canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    for (int j = 0; j < mInterCount - 1; j++) {
                        float startInterLineX = startLineX + (HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                        canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                    }
                }
                // Backward hourly ticks subtract i from the hour, adding 24 once when negative.
                // With startX 158 the tick for i = 1 would be at -112, so only the i = 0 tick at
                // 09:00 is drawn on this side.
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX - HOUR_MILLIS * i / mCurrentScale;
                    if (startLineX < 0) {
                        break;
                    }
                    int hour = currentHour - i;
                    if (hour < 0) {
                        hour = hour + 24;
                    }
                    String strHour = String.valueOf(hour);
                    if (strHour.length() == 1) {
                        strHour = "0" + strHour;
                    }
                    String text = strHour + ":00";
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                    canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    for (int j = 0; j < mInterCount - 1; j++) {
                        float startInterLineX = startLineX - (HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                        canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                    }
                }
                break;
            // Grade 7 steps three hours: 43,200,000 / 1080 = 40,000 ms per pixel and 10,800,000 /
            // 40,000 = 270 px at width 1080. Labels are currentHour + 3i, wrapped once at 24.
            case 7:
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX + 3 * HOUR_MILLIS * i / mCurrentScale;
                    if (startLineX > width) {
                        break;
                    }
                    mPaint.setColor(Color.WHITE);
                    int hour = currentHour + i * 3;
                    if (hour >= 24) {
                        hour = hour - 24;
                    }
                    String strHour = String.valueOf(hour);
                    if (strHour.length() == 1) {
                        strHour = "0" + strHour;
                    }
                    String text = strHour + ":00";
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);

                    mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                    canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);

                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    for (int j = 0; j < mInterCount - 1; j++) {
                        float startInterLineX = startLineX + (3 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                        canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (3 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                    }
                }

                // Backward three-hour steps subtract 3i and add 24 once when negative; from 08:00,
                // i = 3 reads 23:00.
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX - 3 * HOUR_MILLIS * i / mCurrentScale;
                    if (startLineX < 0) {
                        break;
                    }
                    int hour = currentHour - i * 3;
                    if (hour < 0) {
                        hour = hour + 24;
                    }
                    String strHour = String.valueOf(hour);
                    if (strHour.length() == 1) {
                        strHour = "0" + strHour;
                    }
                    String text = strHour + ":00";
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                    canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);

                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    for (int j = 0; j < mInterCount - 1; j++) {
                        float startInterLineX = startLineX - (3 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                        canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (3 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                    }
                }
                break;
            // Grade 6 steps six hours: 86,400,000 / 1080 = 80,000 ms per pixel and 21,600,000 /
            // 80,000 = 270 px. The start is midnight, so currentHour is 0 and labels run 00, 06,
            // 12, 18, then 00 again after the wrap.
            case 6:
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX + 6 * HOUR_MILLIS * i / mCurrentScale;
                    if (startLineX > width) {
                        break;
                    }
                    int hour = currentHour + i * 6;
                    if (hour >= 24) {
                        hour = hour - 24;
                    }
                    String strHour = String.valueOf(hour);
                    if (strHour.length() == 1) {
                        strHour = "0" + strHour;
                    }
                    String text = strHour + ":00";
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);

                    mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                    canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);

                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    for (int j = 0; j < mInterCount - 1; j++) {
                        float startInterLineX = startLineX + (6 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                        canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (6 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                    }
                }

                // Backward from midnight, i = 1 gives -6 + 24, which reads 18:00, and i = 2 reads
                // 12:00.
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX - 6 * HOUR_MILLIS * i / mCurrentScale;
                    if (startLineX < 0) {
                        break;
                    }
                    int hour = currentHour - i * 6;
                    if (hour < 0) {
                        hour = hour + 24;
                    }
                    String strHour = String.valueOf(hour);
                    if (strHour.length() == 1) {
                        strHour = "0" + strHour;
                    }
                    String text = strHour + ":00";
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                    canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                    mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                    for (int j = 0; j < mInterCount - 1; j++) {
                        float startInterLineX = startLineX - (6 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                        canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (6 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                    }
                }
                break;
            // Grade 5 steps twelve hours: 172,800,000 / 1080 = 160,000 ms per pixel and 43,200,000
            // / 160,000 = 270 px. Labels are MM/dd followed by 00:00 or 12:00; h = i / 2 days are
            // added to the center's day and s picks the half day.
            case 5:
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX + 12 * HOUR_MILLIS * i / mCurrentScale;
                    if (startLineX > width) {
                        break;
                    }
                    mPaint.setColor(Color.WHITE);
                    int h = i / 2;
                    int s = i % 2;
                    int days = currentDay + h;
                    // The month length comes from currentMonth: 31 for the listed months, 29 or 28
                    // for February depending on currentYear % 4, and 30 otherwise. A day count
                    // past that length wraps once into the next month, with December rolling over
                    // to 1. The same branches recur for grades 4 to 1.
                    if (currentMonth == 1 || currentMonth == 3 || currentMonth == 5 || currentMonth == 7 || currentMonth == 8 || currentMonth == 10 || currentMonth == 12) {
                        String strDay = String.valueOf(days);
                        String strMonth = String.valueOf(currentMonth);
                        if (days > 31) {
                            days = days - 31;
                            strDay = String.valueOf(days);
                            if (currentMonth == 12) {
                                strMonth = String.valueOf(1);
                            } else {
                                strMonth = String.valueOf(currentMonth + 1);
                            }
                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = null;
                        if (s == 0) {
                            text = strMonth + "/" + strDay + " 00:00";
                        } else {
                            text = strMonth + "/" + strDay + " 12:00";
                        }
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, startLineX + mFontWidth, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX + (12 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (12 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    } else if (currentMonth == 2) {
                        if (currentYear % 4 == 0) {
                            String strDay = String.valueOf(days);
                            String strMonth = String.valueOf(currentMonth);
                            if (days > 29) {
                                days = days - 29;
                                strDay = String.valueOf(days);
                                strMonth = String.valueOf(currentMonth + 1);
                            }
                            if (strMonth.length() == 1) {
                                strMonth = "0" + strMonth;
                            }
                            if (strDay.length() == 1) {
                                strDay = "0" + strDay;
                            }
                            String text = null;
                            if (s == 0) {
                                text = strMonth + "/" + strDay + " 00:00";
                            } else {
                                text = strMonth + "/" + strDay + " 12:00";
                            }
                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                            canvas.drawText(text, startLineX + mFontWidth, height / 6, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            for (int j = 0; j < mInterCount - 1; j++) {
                                float startInterLineX = startLineX + (12 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                                canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (12 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                            }
                        } else {
                            String strDay = String.valueOf(days);
                            String strMonth = String.valueOf(currentMonth);
                            if (days > 28) {
                                days = days - 28;
                                strDay = String.valueOf(days);
                                strMonth = String.valueOf(currentMonth + 1);
                            }
                            if (strMonth.length() == 1) {
                                strMonth = "0" + strMonth;
                            }
                            if (strDay.length() == 1) {
                                strDay = "0" + strDay;
                            }
                            String text = null;
                            if (s == 0) {
                                text = strMonth + "/" + strDay + " 00:00";
                            } else {
                                text = strMonth + "/" + strDay + " 12:00";
                            }
                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                            canvas.drawText(text, startLineX + mFontWidth, height / 6, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            for (int j = 0; j < mInterCount - 1; j++) {
                                float startInterLineX = startLineX + (12 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                                canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (12 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                            }
                        }
                    } else {
                        String strDay = String.valueOf(days);
                        String strMonth = String.valueOf(currentMonth);
                        if (days > 30) {
                            days = days - 30;
                            strDay = String.valueOf(days);
                            strMonth = String.valueOf(currentMonth + 1);
                        }

                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = null;
                        if (s == 0) {
                            text = strMonth + "/" + strDay + " 00:00";
                        } else {
                            text = strMonth + "/" + strDay + " 12:00";
                        }
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, startLineX + mFontWidth, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX + (12 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (12 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    }

                }

                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX - 12 * HOUR_MILLIS * i / mCurrentScale;
                    if (startLineX < 0) {
                        break;
                    }
                    mPaint.setColor(Color.WHITE);
                    int h = i / 2;
                    int s = i % 2;
                    if (s == 1) {
                        h = h + 1;
                    }
                    // Going back, odd steps reach into the previous day, so h gains one: from day
                    // 10 at 00:00, i = 1 reads day 9 12:00 and i = 2 reads day 9 00:00. A day
                    // below 1 gets a month length added and the month label stepped back, the
                    // length coming from the branches below.
                    int days = currentDay - h;
                    if (currentMonth != 1 && currentMonth != 3 && currentMonth != 5 && currentMonth != 7 && currentMonth != 8 && currentMonth != 10 && currentMonth != 12) {
                        String strDay = String.valueOf(days);
                        String strMonth = String.valueOf(currentMonth);
                        if (days < 1) {

                            days = days + 31;
                            strDay = String.valueOf(days);
                            strMonth = String.valueOf(currentMonth - 1);

                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = null;
                        if (s == 0) {
                            text = strMonth + "/" + strDay + " 00:00";
                        } else {
                            text = strMonth + "/" + strDay + " 12:00";
                        }
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, startLineX + mFontWidth, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX - (12 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (12 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    } else {
                        String strDay = String.valueOf(days);
                        String strMonth = String.valueOf(currentMonth);
                        if (days < 1) {

                            if (currentMonth == 8 || currentMonth == 1) {
                                days = days + 31;
                                strDay = String.valueOf(days);
                            } else if (currentMonth == 3) {
                                if (currentYear % 4 == 0) {
                                    days = days + 29;
                                    strDay = String.valueOf(days);
                                } else {
                                    days = days + 28;
                                    strDay = String.valueOf(days);
                                }
                            } else {
                                days = days + 30;
                                strDay = String.valueOf(days);
                            }
                            if (currentMonth == 1) {
                                strMonth = String.valueOf(12);
                            } else {
                                strMonth = String.valueOf(currentMonth - 1);
                            }
                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = null;
                        if (s == 0) {
                            text = strMonth + "/" + strDay + " 00:00";
                        } else {
                            text = strMonth + "/" + strDay + " 12:00";
                        }
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, startLineX + mFontWidth, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX - (12 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (12 * HOUR_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    }

                }
                break;
            // Grade 4 steps one day: 345,600,000 / 1080 = 320,000 ms per pixel and 86,400,000 /
            // 320,000 = 270 px. Labels are MM/dd for currentDay + i, with the single month
            // rollover used by grade 5.
            case 4:
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX + DAY_MILLIS * i / mCurrentScale;
                    if (startLineX > width) {
                        break;
                    }
                    mPaint.setColor(Color.WHITE);
                    int days = currentDay + i;
                    if (currentMonth == 1 || currentMonth == 3 || currentMonth == 5 || currentMonth == 7 || currentMonth == 8 || currentMonth == 10 || currentMonth == 12) {
                        String strDay = String.valueOf(days);
                        String strMonth = String.valueOf(currentMonth);
                        if (days > 31) {
                            days = days - 31;
                            strDay = String.valueOf(days);
                            if (currentMonth == 12) {
                                strMonth = String.valueOf(1);
                            } else {
                                strMonth = String.valueOf(currentMonth + 1);
                            }
                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = strMonth + "/" + strDay;

                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX + (DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    } else if (currentMonth == 2) {
                        if (currentYear % 4 == 0) {
                            String strDay = String.valueOf(days);
                            String strMonth = String.valueOf(currentMonth);
                            if (days > 29) {
                                days = days - 29;
                                strDay = String.valueOf(days);
                                strMonth = String.valueOf(currentMonth + 1);
                            }
                            if (strMonth.length() == 1) {
                                strMonth = "0" + strMonth;
                            }
                            if (strDay.length() == 1) {
                                strDay = "0" + strDay;
                            }
                            String text = strMonth + "/" + strDay;

                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                            canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            for (int j = 0; j < mInterCount - 1; j++) {
                                float startInterLineX = startLineX + (DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                                canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                            }
                        } else {
                            String strDay = String.valueOf(days);
                            String strMonth = String.valueOf(currentMonth);
                            if (days > 28) {
                                days = days - 28;
                                strDay = String.valueOf(days);
                                strMonth = String.valueOf(currentMonth + 1);
                            }
                            if (strMonth.length() == 1) {
                                strMonth = "0" + strMonth;
                            }
                            if (strDay.length() == 1) {
                                strDay = "0" + strDay;
                            }
                            String text = strMonth + "/" + strDay;

                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                            canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            for (int j = 0; j < mInterCount - 1; j++) {
                                float startInterLineX = startLineX + (DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                                canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                            }
                        }
                    } else {
                        String strDay = String.valueOf(days);
                        String strMonth = String.valueOf(currentMonth);
                        if (days > 30) {
                            days = days - 30;
                            strDay = String.valueOf(days);
                            strMonth = String.valueOf(currentMonth + 1);
                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = strMonth + "/" + strDay;

                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX + (DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    }
                }

                // Backward daily labels use currentDay - i, with the one-time borrow from the
                // previous month described for grade 5.
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX - DAY_MILLIS * i / mCurrentScale;
                    if (startLineX < 0) {
                        break;
                    }
                    mPaint.setColor(Color.WHITE);
                    int days = currentDay - i;
                    if (currentMonth != 1 && currentMonth != 3 && currentMonth != 5 && currentMonth != 7 && currentMonth != 8 && currentMonth != 10 && currentMonth != 12) {
                        String strDay = String.valueOf(days);
                        String strMonth = String.valueOf(currentMonth);
                        if (days < 1) {

                            days = days + 31;
                            strDay = String.valueOf(days);
                            strMonth = String.valueOf(currentMonth - 1);

                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = strMonth + "/" + strDay;
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX - (DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    } else {
                        String strDay = String.valueOf(days);
                        String strMonth = String.valueOf(currentMonth);
                        if (days < 1) {

                            if (currentMonth == 8 || currentMonth == 1) {
                                days = days + 31;
                                strDay = String.valueOf(days);
                            } else if (currentMonth == 3) {
                                if (currentYear % 4 == 0) {
                                    days = days + 29;
                                    strDay = String.valueOf(days);
                                } else {
                                    days = days + 28;
                                    strDay = String.valueOf(days);
                                }
                            } else {
                                days = days + 30;
                                strDay = String.valueOf(days);
                            }
                            if (currentMonth == 1) {
                                strMonth = String.valueOf(12);
                            } else {
                                strMonth = String.valueOf(currentMonth - 1);
                            }
                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = strMonth + "/" + strDay;
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX - (DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    }
                }
                break;
            // Grade 3 steps three days: 1,036,800,000 / 1080 = 960,000 ms per pixel and
            // 259,200,000 / 960,000 = 270 px. Labels are MM/dd for currentDay + 3i.
            case 3:
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX + 3 * DAY_MILLIS * i / mCurrentScale;
                    if (startLineX > width) {
                        break;
                    }
                    int days = currentDay + i * 3;
                    mPaint.setColor(Color.WHITE);
                    // strDay and strMonth are declared before the month branches here, and every
                    // branch assigns both before the label is built.
                    String strDay = "";
                    String strMonth = "";
                    if (currentMonth == 1 || currentMonth == 3 || currentMonth == 5 || currentMonth == 7 || currentMonth == 8 || currentMonth == 10 || currentMonth == 12) {
                        strDay = String.valueOf(days);
                        strMonth = String.valueOf(currentMonth);
                        if (days > 31) {
                            days = days - 31;
                            strDay = String.valueOf(days);
                            if (currentMonth == 12) {
                                strMonth = String.valueOf(1);
                            } else {
                                strMonth = String.valueOf(currentMonth + 1);
                            }
                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = strMonth + "/" + strDay;

                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX + (3 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (3 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    } else if (currentMonth == 2) {
                        if (currentYear % 4 == 0) {
                            strDay = String.valueOf(days);
                            strMonth = String.valueOf(currentMonth);
                            if (days > 29) {
                                days = days - 29;
                                strDay = String.valueOf(days);
                                strMonth = String.valueOf(currentMonth + 1);
                            }
                            if (strMonth.length() == 1) {
                                strMonth = "0" + strMonth;
                            }
                            if (strDay.length() == 1) {
                                strDay = "0" + strDay;
                            }
                            String text = strMonth + "/" + strDay;

                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                            canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            for (int j = 0; j < mInterCount - 1; j++) {
                                float startInterLineX = startLineX + (3 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                                canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (3 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                            }
                        } else {
                            strDay = String.valueOf(days);
                            strMonth = String.valueOf(currentMonth);
                            if (days > 28) {
                                days = days - 28;
                                strDay = String.valueOf(days);
                                strMonth = String.valueOf(currentMonth + 1);
                            }
                            if (strMonth.length() == 1) {
                                strMonth = "0" + strMonth;
                            }
                            if (strDay.length() == 1) {
                                strDay = "0" + strDay;
                            }
                            String text = strMonth + "/" + strDay;

                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                            canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            for (int j = 0; j < mInterCount - 1; j++) {
                                float startInterLineX = startLineX + (3 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                                canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (3 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                            }
                        }
                    } else {
                        strDay = String.valueOf(days);
                        strMonth = String.valueOf(currentMonth);
                        if (days > 30) {
                            days = days - 30;
                            strDay = String.valueOf(days);
                            strMonth = String.valueOf(currentMonth + 1);
                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = strMonth + "/" + strDay;

                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX + (3 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (3 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    }
                }
                // Backward three-day labels subtract 3i and borrow once from the previous month
                // when the day drops below 1.
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX - 3 * DAY_MILLIS * i / mCurrentScale;
                    if (startLineX < 0) {
                        break;
                    }
                    int days = currentDay - i * 3;
                    mPaint.setColor(Color.WHITE);
                    String strDay = "";
                    String strMonth = "";
                    if (currentMonth != 1 && currentMonth != 3 && currentMonth != 5 && currentMonth != 7 && currentMonth != 8 && currentMonth != 10 && currentMonth != 12) {
                        strDay = String.valueOf(days);
                        strMonth = String.valueOf(currentMonth);
                        if (days < 1) {

                            days = days + 31;
                            strDay = String.valueOf(days);
                            strMonth = String.valueOf(currentMonth - 1);

                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = strMonth + "/" + strDay;
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX - (3 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (3 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    } else {
                        strDay = String.valueOf(days);
                        strMonth = String.valueOf(currentMonth);
                        if (days < 1) {

                            if (currentMonth == 8 || currentMonth == 1) {
                                days = days + 31;
                                strDay = String.valueOf(days);
                            } else if (currentMonth == 3) {
                                if (currentYear % 4 == 0) {
                                    days = days + 29;
                                    strDay = String.valueOf(days);
                                } else {
                                    days = days + 28;
                                    strDay = String.valueOf(days);
                                }
                            } else {
                                days = days + 30;
                                strDay = String.valueOf(days);
                            }
                            if (currentMonth == 1) {
                                strMonth = String.valueOf(12);
                            } else {
                                strMonth = String.valueOf(currentMonth - 1);
                            }
                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = strMonth + "/" + strDay;
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX - (3 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (3 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    }
                }
                break;
            // Grade 2 steps one week. Its scale was derived from a quarter of the width, so one
            // step is that quarter: 604,800,000 / 2,240,000 = 270 px at width 1080. Labels are
            // MM/dd for currentDay + 7i.
            case 2:
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX + 7 * DAY_MILLIS * i / mCurrentScale;
                    if (startLineX > width) {
                        break;
                    }
                    int days = currentDay + i * 7;
                    mPaint.setColor(Color.WHITE);
                    String strDay = "";
                    String strMonth = "";
                    if (currentMonth == 1 || currentMonth == 3 || currentMonth == 5 || currentMonth == 7 || currentMonth == 8 || currentMonth == 10 || currentMonth == 12) {
                        strDay = String.valueOf(days);
                        strMonth = String.valueOf(currentMonth);
                        if (days > 31) {
                            days = days - 31;
                            strDay = String.valueOf(days);
                            if (currentMonth == 12) {
                                strMonth = String.valueOf(1);
                            } else {
                                strMonth = String.valueOf(currentMonth + 1);
                            }
                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = strMonth + "/" + strDay;

                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX + (7 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (7 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    } else if (currentMonth == 2) {
                        if (currentYear % 4 == 0) {
                            strDay = String.valueOf(days);
                            strMonth = String.valueOf(currentMonth);
                            if (days > 29) {
                                days = days - 29;
                                strDay = String.valueOf(days);
                                strMonth = String.valueOf(currentMonth + 1);
                            }
                            if (strMonth.length() == 1) {
                                strMonth = "0" + strMonth;
                            }
                            if (strDay.length() == 1) {
                                strDay = "0" + strDay;
                            }
                            String text = strMonth + "/" + strDay;

                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                            canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            for (int j = 0; j < mInterCount - 1; j++) {
                                float startInterLineX = startLineX + (7 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                                canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (7 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                            }
                        } else {
                            strDay = String.valueOf(days);
                            strMonth = String.valueOf(currentMonth);
                            if (days > 28) {
                                days = days - 28;
                                strDay = String.valueOf(days);
                                strMonth = String.valueOf(currentMonth + 1);
                            }
                            if (strMonth.length() == 1) {
                                strMonth = "0" + strMonth;
                            }
                            if (strDay.length() == 1) {
                                strDay = "0" + strDay;
                            }
                            String text = strMonth + "/" + strDay;

                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                            canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            for (int j = 0; j < mInterCount - 1; j++) {
                                float startInterLineX = startLineX + (7 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                                canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (7 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                            }
                        }
                    } else {
                        strDay = String.valueOf(days);
                        strMonth = String.valueOf(currentMonth);
                        if (days > 30) {
                            days = days - 30;
                            strDay = String.valueOf(days);
                            strMonth = String.valueOf(currentMonth + 1);
                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = strMonth + "/" + strDay;

                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX + (7 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (7 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    }
                }

                // Backward weekly labels subtract 7i and borrow once from the previous month when
                // the day drops below 1.
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX - 7 * DAY_MILLIS * i / mCurrentScale;
                    if (startLineX < 0) {
                        break;
                    }
                    int days = currentDay - i * 7;
                    mPaint.setColor(Color.WHITE);
                    String strDay = "";
                    String strMonth = "";
                    if (currentMonth != 1 && currentMonth != 3 && currentMonth != 5 && currentMonth != 7 && currentMonth != 8 && currentMonth != 10 && currentMonth != 12) {
                        strDay = String.valueOf(days);
                        strMonth = String.valueOf(currentMonth);
                        if (days < 1) {

                            days = days + 31;
                            strDay = String.valueOf(days);
                            strMonth = String.valueOf(currentMonth - 1);

                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = strMonth + "/" + strDay;
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX - (7 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (7 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    } else {
                        strDay = String.valueOf(days);
                        strMonth = String.valueOf(currentMonth);
                        if (days < 1) {

                            if (currentMonth == 8 || currentMonth == 1) {
                                days = days + 31;
                                strDay = String.valueOf(days);
                            } else if (currentMonth == 3) {
                                if (currentYear % 4 == 0) {
                                    days = days + 29;
                                    strDay = String.valueOf(days);
                                } else {
                                    days = days + 28;
                                    strDay = String.valueOf(days);
                                }
                            } else {
                                days = days + 30;
                                strDay = String.valueOf(days);
                            }
                            if (currentMonth == 1) {
                                strMonth = String.valueOf(12);
                            } else {
                                strMonth = String.valueOf(currentMonth - 1);
                            }
                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = strMonth + "/" + strDay;
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX - (7 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (7 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    }
                }
                break;
            // Grade 1 steps fourteen days. Tick positions divide DAY_MILLIS × i by mCurrentScale /
            // 14 instead of multiplying a fourteen-day interval; at width 1080 that is 86,400,000
            // / 320,000 = 270 px, the same as the minor-tick interval 1,209,600,000 / 4,480,000.
            case 1:
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX + DAY_MILLIS * i / (mCurrentScale / 14);
                    if (startLineX > width) {
                        break;
                    }
                    mPaint.setColor(Color.WHITE);
                    String strDay = "";
                    String strMonth = "";
                    int days = currentDay + 14 * i;
                    if (currentMonth == 1 || currentMonth == 3 || currentMonth == 5 || currentMonth == 7 || currentMonth == 8 || currentMonth == 10 || currentMonth == 12) {
                        strDay = String.valueOf(days);
                        strMonth = String.valueOf(currentMonth);
                        if (days > 31) {
                            days = days - 31;
                            strDay = String.valueOf(days);
                            if (currentMonth == 12) {
                                strMonth = String.valueOf(1);
                            } else {
                                strMonth = String.valueOf(currentMonth + 1);
                            }
                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = strMonth + "/" + strDay;

                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX + (14 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (14 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    } else if (currentMonth == 2) {
                        if (currentYear % 4 == 0) {
                            strDay = String.valueOf(days);
                            strMonth = String.valueOf(currentMonth);
                            if (days > 29) {
                                days = days - 29;
                                strDay = String.valueOf(days);
                                strMonth = String.valueOf(currentMonth + 1);
                            }
                            if (strMonth.length() == 1) {
                                strMonth = "0" + strMonth;
                            }
                            if (strDay.length() == 1) {
                                strDay = "0" + strDay;
                            }
                            String text = strMonth + "/" + strDay;

                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                            canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            for (int j = 0; j < mInterCount - 1; j++) {
                                float startInterLineX = startLineX + (14 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                                canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (14 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                            }
                        } else {
                            strDay = String.valueOf(days);
                            strMonth = String.valueOf(currentMonth);
                            if (days > 28) {
                                days = days - 28;
                                strDay = String.valueOf(days);
                                strMonth = String.valueOf(currentMonth + 1);
                            }
                            if (strMonth.length() == 1) {
                                strMonth = "0" + strMonth;
                            }
                            if (strDay.length() == 1) {
                                strDay = "0" + strDay;
                            }
                            String text = strMonth + "/" + strDay;

                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                            canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                            mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                            for (int j = 0; j < mInterCount - 1; j++) {
                                float startInterLineX = startLineX + (14 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                                canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (14 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                            }
                        }
                    } else {
                        strDay = String.valueOf(days);
                        strMonth = String.valueOf(currentMonth);
                        if (days > 30) {
                            days = days - 30;
                            strDay = String.valueOf(days);
                            strMonth = String.valueOf(currentMonth + 1);
                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = strMonth + "/" + strDay;

                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX + (14 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX + (14 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    }
                }

                // Backward fortnight labels subtract 14i and borrow once from the previous month
                // when the day drops below 1.
                for (int i = 0; i < 1000; i++) {
                    float startLineX = startX - DAY_MILLIS * i / (mCurrentScale / 14);
                    if (startLineX < 0) {
                        break;
                    }
                    int days = currentDay - i * 14;
                    mPaint.setColor(Color.WHITE);
                    String strDay = "";
                    String strMonth = "";
                    if (currentMonth != 1 && currentMonth != 3 && currentMonth != 5 && currentMonth != 7 && currentMonth != 8 && currentMonth != 10 && currentMonth != 12) {
                        strDay = String.valueOf(days);
                        strMonth = String.valueOf(currentMonth);
                        if (days < 1) {

                            days = days + 31;
                            strDay = String.valueOf(days);
                            strMonth = String.valueOf(currentMonth - 1);

                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = strMonth + "/" + strDay;
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX - (14 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (14 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    } else {
                        strDay = String.valueOf(days);
                        strMonth = String.valueOf(currentMonth);
                        if (days < 1) {

                            if (currentMonth == 8 || currentMonth == 1) {
                                days = days + 31;
                                strDay = String.valueOf(days);
                            } else if (currentMonth == 3) {
                                if (currentYear % 4 == 0) {
                                    days = days + 29;
                                    strDay = String.valueOf(days);
                                } else {
                                    days = days + 28;
                                    strDay = String.valueOf(days);
                                }
                            } else {
                                days = days + 30;
                                strDay = String.valueOf(days);
                            }
                            if (currentMonth == 1) {
                                strMonth = String.valueOf(12);
                            } else {
                                strMonth = String.valueOf(currentMonth - 1);
                            }
                        }
                        if (strMonth.length() == 1) {
                            strMonth = "0" + strMonth;
                        }
                        if (strDay.length() == 1) {
                            strDay = "0" + strDay;
                        }
                        String text = strMonth + "/" + strDay;
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        canvas.drawLine(startLineX, mHeight / 5 + mLineInter1, startLineX, height - mLineInter1, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_font__color));
                        canvas.drawText(text, mFontWidth + startLineX, height / 6, mPaint);
                        mPaint.setColor(getResources().getColor(R.color.is_scale_line__color));
                        for (int j = 0; j < mInterCount - 1; j++) {
                            float startInterLineX = startLineX - (14 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount;
                            canvas.drawLine(startInterLineX, mHeight / 5 + mLineInter2, startLineX - (14 * DAY_MILLIS / mCurrentScale) * (j + 1) / mInterCount, height - mLineInter2, mPaint);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps the current grade to a duration in milliseconds, from 5 s up to 56 h. The flag matters
     * only at grades 12 and 13, where true keeps the 13 s default and false picks 5 s or 10 s. An
     * unlisted grade yields 0.
     */
    private long getInterTime(boolean isHintMini) {
        long tm = 13 * SEC_MILLIS;
        switch (mCurrentGrade) {
            case 13:
                if (!isHintMini) {
                    tm = 5 * SEC_MILLIS;
                }
                break;
            case 12:
                if (!isHintMini) {
                    tm = 10 * SEC_MILLIS;
                }
                break;
            case 11:
                tm = 50 * SEC_MILLIS;
                break;
            case 10:
                tm = 100 * SEC_MILLIS;
                break;
            case 9:
                tm = 5 * 60 * SEC_MILLIS;
                break;
            case 8:
                tm = 10 * 60 * SEC_MILLIS;
                break;
            case 7:
                tm = 30 * 60 * SEC_MILLIS;
                break;
            case 6:
                tm = 1 * 60 * 60 * SEC_MILLIS;
                break;
            case 5:
                tm = 2 * 60 * 60 * SEC_MILLIS;
                break;
            case 4:
                tm = 4 * 60 * 60 * SEC_MILLIS;
                break;
            case 3:
                tm = 12 * 60 * 60 * SEC_MILLIS;
                break;
            case 2:
                tm = 28 * 60 * 60 * SEC_MILLIS;
                break;
            case 1:
                tm = 56 * 60 * 60 * SEC_MILLIS;
                break;
            default:
                tm = 0;
                break;
        }
        return tm;
    }

    /**
     * 放大一级
     */
    public void zoom_max() {
        // Steps one grade finer around the current center and redraws. When enLarger leaves the
        // grade unchanged, the window is still rebuilt at that grade's scale. No listener is
        // notified.
        mCurrentGrade = enLarger(mCurrentGrade);
        mCurrentTime = left + (right - left) / 2;
        mCurrentScale = getScaleByGrade(mCurrentGrade, width);
        left = mCurrentTime - mCurrentScale * width / 2;
        right = mCurrentTime + mCurrentScale * width / 2;
        span = right - left;
        invalidate();
    }

    /**
     * 缩小一级
     */
    public void zoom_min() {
        // Steps one grade coarser with the same center-keeping rebuild. Example at width 1080 from
        // grade 8: the span grows from 14,399,640 ms to 40,000 × 1080 = 43,200,000 ms around the
        // same center.
        mCurrentGrade = reduce(mCurrentGrade);
        mCurrentTime = left + (right - left) / 2;
        mCurrentScale = getScaleByGrade(mCurrentGrade, width);
        left = mCurrentTime - mCurrentScale * width / 2;
        right = mCurrentTime + mCurrentScale * width / 2;
        span = right - left;
        invalidate();
    }

    /**
     * 恢复默认刻度并移动到最大时间处
     */
    public void zoom_default() {
        // 1.重置大小到默认
        mCurrentGrade = DEFAULT_GRAGE;
        // The old span is first centered on mMaxTime, which puts the center exactly on it, and the
        // window is then rebuilt at the default scale around that center (± 7,199,820 ms at width
        // 1080). If setMinMaxTime has not run, mMaxTime is 0 and the window moves to time 0.
        left = mMaxTime - (long) (span / 2);
        right = mMaxTime + (long) (span / 2);
        mCurrentTime = left + (right - left) / 2;
        mCurrentScale = getScaleByGrade(mCurrentGrade, width);
        left = mCurrentTime - mCurrentScale * width / 2;
        right = mCurrentTime + mCurrentScale * width / 2;
        span = right - left;
        // 2.通知中间处的时间
        mCurrentTime = left + (right - left) / 2;
        // The reset time is queued like a touch release, so listeners also get onValueChangeEnd
        // for it.
        acalendar.setTimeInMillis(mCurrentTime);
        handler.removeMessages(MSG_GET_THUMBNAIL);
        handler.obtainMessage(MSG_GET_THUMBNAIL, mCurrentTime).sendToTarget();
        // 3.重绘
        invalidate();
    }

    /**
     * A higher grade means fewer milliseconds per pixel. The increment stops at 11, and a grade
     * already at or above 11 is returned unchanged.
     */
    private int enLarger(int grade) {
        return grade < 11 ? grade + 1 : grade;
    }

    /**
     * A lower grade means a longer span. The decrement stops at 1, so grade 1 is the widest view
     * this reaches.
     */
    private int reduce(int grade) {
        return grade > 1 ? grade - 1 : grade;
    }

}
