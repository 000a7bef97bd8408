/*
 * Shows one week of a month in a seven-column grid, with the month name and year above it. The
 * user can swipe between weeks and tap a day. The month's days come from SpecialCalendarUtil and
 * are kept in weeksByIndex, and weekIndex points at the week on screen. anchorDate decides which
 * month is loaded when a swipe runs past the first or last week. A ViewFlipper holds the grid, and
 * each swipe builds a new grid, animates to it and drops the old one. Tapping a day sets
 * selectedDate and anchorDate and calls the DateSelectionListener.
 */
package com.galvinor.employee.inheriten;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.a.a_2.CalendarDay;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galvinor.employee.R;
import com.galvinor.employee.ResourceIds;
import com.galvinor.employee.helper.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class WeekCalendar extends LinearLayout {

    private Context context;
    private TextView monthLabel;
    private ViewFlipper flipper;
    private DateSelectionListener dateListener;

    private int weekIndex;
    /**
     * Keyed by week index from 0 to size()-1; each value is the list of days that one grid shows.
     */
    private Map<Integer, List> weeksByIndex;
    private List<CalendarDay> monthDays;
    private CalendarDay anchorDate;
    private CalendarDay selectedDate;
    /**
     * Set only through resetToToday, which only init calls, so it keeps the day the view was
     * built.
     */
    private CalendarDay today;

    public WeekCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WeekCalendar(Context context) {
        super(context);
        init(context, null);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        inflater.inflate(R.layout.weekcalendar, this, true);

        monthLabel = (TextView)findViewById(R.id.tv_year_mouth);
        flipper = (ViewFlipper)findViewById(R.id.rv_day);

        // Order matters: showMonth writes monthLabel, so the views must be found first, and
        // showWeekGrid needs the weeks and week index that resetToToday sets.
        resetToToday(context);

        showWeekGrid();

        TypedArray a = context.obtainStyledAttributes(attrs,
                ResourceIds.Styleable.empty);
        a.recycle();
    }

    private void resetToToday(Context context){
        monthDays = new ArrayList<>();
        loadToday();
        // Selection and anchor both start at today, so the first grid is the week that
        // findWeekIndex locates for today.
        selectedDate = today;

        anchorDate = today;
        showMonth(context, selectedDate);

        weekIndex = SpecialCalendarUtil.findWeekIndex(weeksByIndex, selectedDate);
    }

    @SuppressLint("SetTextI18n")
    private void showMonth(Context context, CalendarDay fallbackDate) {
        monthDays = SpecialCalendarUtil.getMonthDays(fallbackDate);
        weeksByIndex = SpecialCalendarUtil.splitIntoWeeks(monthDays);

        // The month number goes to AppUtils.getMonthName as a string; the label reads the month
        // name, a space, then the year.
        String monthText = AppUtils.getMonthName(context,
                String.valueOf(fallbackDate.month)) + " " + String.valueOf(
                fallbackDate.year);
        monthLabel.setText(monthText);
    }

    private void showWeekGrid() {
        gridView = createGridView();
        gridView.setAdapter(new CalendarAdapter(context, weeksByIndex.get(weekIndex)));
        // Index 0 makes this grid the flipper's first child; swipes insert at 1 and then remove 0,
        // so only one grid remains.
        flipper.addView(gridView, 0);
    }

    private GridView gridView = null;
    /** The anchor in the month shown: a tapped grey day lies in the month before or after it. */
    private CalendarDay anchorInShownMonth(){
        return anchorDate.isNextMonthDay ? SpecialCalendarUtil.getPreviousMonth(anchorDate)
                : anchorDate.isLastMonthDay ? SpecialCalendarUtil.getNextMonth(anchorDate) : anchorDate;
    }

    private GridView createGridView(){
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        GridView gridView = new GridView(context);
        gridView.setNumColumns(7);
        gridView.setGravity(Gravity.CENTER_VERTICAL);
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gridView.setVerticalSpacing(1);
        gridView.setHorizontalSpacing(1);
        gridView.setLayoutParams(param);
        return gridView;
    }

    private void loadToday() {
        Date date = new Date();
        // Pattern "yyyy-M-d" prints month and day without padding and counts months from 1, so
        // splitting on '-' yields plain integers: month 3 and day 7 print as "3" and "7".
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
        String dateText = format.format(date);
        int year = Integer.parseInt(dateText.split("-")[0]);
        int month = Integer.parseInt(dateText.split("-")[1]);
        int day = Integer.parseInt(dateText.split("-")[2]);
        today = new CalendarDay(year, month, day);
    }

    private float touchStartX = -1;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();

        switch (action){
            case MotionEvent.ACTION_DOWN:
                // Raw screen x is used, so the swipe distance does not depend on which child
                // received the touch.
                touchStartX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive offset means the finger moved left. The 80 px threshold is not scaled
                // by density, so an 81 px leftward move shows the next week.
                float offsetX = touchStartX - event.getRawX();
                if(offsetX > 80){
                    GridView gridView = createGridView();
                    if(weekIndex != weeksByIndex.size()-1){
                        ++weekIndex;
                    }else{
                        // At the last week the anchor moves to the month after the shown one; a
                        // tapped grey day is first taken back to the shown month.
                        anchorDate = SpecialCalendarUtil.getNextMonth(anchorInShownMonth());
                        showMonth(this.context, anchorDate);
                        // After the next month loads, the grid opens on week 0 when
                        // getStartWeekdayOffset is 0, and on week 1 otherwise.
                        weekIndex = SpecialCalendarUtil.getStartWeekdayOffset(anchorDate) == 0 ? 0 : 1;
                    }
                    List days = weeksByIndex.get(weekIndex);
                    CalendarAdapter adapter = new CalendarAdapter(context, days);
                    gridView.setAdapter(adapter);
                    flipper.addView(gridView,1);
                    flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_in));
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_left_out));
                    flipper.showNext();
                    // Removing index 0 after showNext drops the old grid, so the flipper keeps a
                    // single child.
                    flipper.removeViewAt(0);
                    // Returning true intercepts the gesture: later events in it skip this method,
                    // so one swipe moves at most one week.
                    return true;
                }else if(offsetX < -80){
                    GridView gridView = createGridView();
                    if(weekIndex != 0){
                        --weekIndex;
                    }else{
                        anchorDate = SpecialCalendarUtil.getPreviousMonth(anchorInShownMonth());
                        showMonth(this.context, anchorDate);
                        // Going back, the grid opens on the last week when getEndWeekdayOffset is
                        // 6, and on the week before it otherwise. With 5 weeks, that is index 4 or
                        // 3.
                        weekIndex = weeksByIndex.size() - (SpecialCalendarUtil
                                .getEndWeekdayOffset(anchorDate) == 6 ? 1 : 2);
                    }
                    List days = weeksByIndex.get(weekIndex);
                    CalendarAdapter adapter = new CalendarAdapter(context, days);
                    gridView.setAdapter(adapter);
                    flipper.addView(gridView,1);
                    flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_in));
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.push_right_out));
                    flipper.showNext();
                    flipper.removeViewAt(0);
                    return true;
                }
                break;
        }

        // Down events, and moves within 80 px either way, are not intercepted, so taps still reach
        // the day cells.
        return super.onInterceptTouchEvent(event);
    }

    public final class CalendarAdapter extends ListBaseAdapter {

        List<CalendarDay> dates;

        public CalendarAdapter(Context context, List<CalendarDay> dates) {
            super(context, dates);
            this.dates = dates;
        }

        @Override
        public final View bindView(final int position, View convertView, ViewHolder viewHolder) {
            final CalendarDay day = (CalendarDay)getItem(position);

            TextView tvCalendarDay = (TextView)viewHolder.findView(R.id.tv_calendar_day);
            TextView tvCalendarWeek = (TextView)viewHolder.findView(R.id.tv_calendar_week);

            // The cell's position, 0 to 6, indexes the list of weekday labels.
            tvCalendarWeek.setText(SpecialCalendarUtil.getWeekdayLabels(this.context).get(position));

            tvCalendarDay.setText(String.valueOf(day.day));
            // Cleared first so a rebound cell does not keep an earlier selected state.
            tvCalendarDay.setSelected(false);

            // Priority order is selected, then the flagged adjacent-month days, then today, then normal.
            if(day.isSameDay(selectedDate)){
                tvCalendarDay.setTextColor(ContextCompat.getColor(this.context, R.color.white_text_1));
                tvCalendarDay.setSelected(true);
            }else if(day.isLastMonthDay || day.isNextMonthDay){
                tvCalendarDay.setTextColor(ContextCompat.getColor(this.context, R.color.color_d1));
            }else{
                if(day.isSameDay(today)){
                    tvCalendarDay.setTextColor(ContextCompat.getColor(this.context, R.color.color_orange));
                }else{
                    tvCalendarDay.setTextColor(ContextCompat.getColor(this.context, R.color.color_88));
                }
            }

            tvCalendarDay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is captured at bind time. The anchor follows the selection, so
                    // a later month change starts from the tapped day; anchorInShownMonth maps a
                    // grey day from an adjacent month back to the shown month.
                    selectedDate = dates.get(position);
                    anchorDate = dates.get(position);
                    // Only this grid's cells are rebound. The month label and week list stay as
                    // they are, even when the tapped day belongs to another month.
                    notifyDataSetChanged();
                    Log.e("myCalender", day.year+"th"+day.month+"bulan"+day.day);
                    // The listener gets no argument; callers read the choice through
                    // getSelectedDateString.
                    if(dateListener!=null)
                        dateListener.onDateSelected();
                }
            });

            return convertView;
        }

    }

    public final void setDateListener(DateSelectionListener dateListener) {
        this.dateListener = dateListener;
    }

    /**
     * Pads month and day to two digits, so month 3 and day 7 give "-03-07" after the year; the
     * year itself is not padded. Returns an empty string when selectedDate is null.
     */
    public final String getSelectedDateString() {
        if(this.selectedDate!=null){
            String cTahun = String.valueOf(this.selectedDate.year);
            String cBulan = String.valueOf(this.selectedDate.month);
            String cHari = String.valueOf(this.selectedDate.day);

            long length = cBulan.length();
            if(length<2)
                cBulan = "0" + cBulan;

            length = cHari.length();
            if(length<2)
                cHari = "0" + cHari;

            return String.format("%s-%s-%s", cTahun, cBulan, cHari);
        } else {
            return "";
        }
    }

    public interface DateSelectionListener {
        void onDateSelected();
    }
}
