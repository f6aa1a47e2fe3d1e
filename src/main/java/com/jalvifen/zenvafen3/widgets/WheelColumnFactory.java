/*
 * Builds LoopView wheels for the date and time columns and keeps them in step with the Builder's
 * shared Calendar. attachColumn styles each wheel, fills it from getItems, records its longest
 * label and wires a ColumnScrollListener. syncDate moves every wheel to the calendar's fields.
 * After each scroll, clampDate swaps the day list when the month length changes, then pulls the
 * calendar and wheels back inside minDate and maxDate, calling itself once for the month column.
 * lastMaxDay and the clamping flags carry state between those calls.
 */
package com.jalvifen.zenvafen3.widgets;

import static com.jalvifen.zenvafen3.widgets.CalendarWheels.formatRange;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorrerel.java.memoryleakfixer.JavaReflectUtils;
import com.weigan.loopview.LoopView;
import com.jalvifen.zenvafen3.utils.AppExtensionsKt;
import com.jalvifen.zenvafen3.widgets.CalendarWheels.Builder;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Default column factory that builds {@link LoopView} wheels for the date and time columns.
 */
class WheelColumnFactory extends CalendarWheels.ColumnFactory<LoopView> {

    final CalendarWheels.Builder builder;
    /**
     * Item count of the day list currently loaded; clampDate swaps the list only when the new
     * month's length differs from it.
     */
    private int lastMaxDay = 0;
    /**
     * True only during clampDate's recursive call, telling it to keep the calendar's day instead
     * of reading the days wheel.
     */
    boolean clampingMin = false;
    boolean clampingMax = false;

    WheelColumnFactory(CalendarWheels.Builder builder) {
        this.builder = builder;
    }

    /**
     * Prepare list of values for a particular column type. The type of column is recognised based on the
     * value of the colType parameter passed.
     *
     * @param colType The column type for which to generate the values.
     * @return A list of {@link String} corresponding to the values that should be shown for the
     * colType specified.
     */
    private List<String> getItems(int colType) {
        // Returns null for types with no case here, A and XXX among them; attachColumn supplies
        // the A labels itself.
        List<String> items = null;
        switch (colType) {
            case Builder.Y: {
                items = Arrays.asList(formatRange(builder.minYear, builder.maxYear, builder.formatter, Builder.Y));
                break;
            }
            case Builder.M: {
                // When limiting is on and the selected year is maxDate's year, later months are
                // dropped: maxMonth 5 gives labels 1..6.
                if (builder.limitEnabled && builder.maxDate != null &&
                        builder.maxDate.get(Calendar.YEAR) == builder.calendar.get(Calendar.YEAR)) {
                    int maxMonth = builder.maxDate.get(Calendar.MONTH);
                    if (maxMonth == 0) {
                        items = Arrays.asList(
                                builder.formatter.format2(1, Builder.M));
                    } else {
                        // Cached on first use, so later calls reuse that list even if the year or
                        // maxDate changes.
                        if (builder.limitedMonths == null) {
                            // We need to limit to the max month in the sequence.
                            builder.limitedMonths = Arrays.asList(formatRange(1, maxMonth + 1, builder.formatter, Builder.M));
                        }
                        items = builder.limitedMonths;
                    }
                } else {
                    if (builder.allMonths == null) {
                        builder.allMonths = Arrays.asList(formatRange(1, 12, builder.formatter, Builder.M));
                    }
                    items = builder.allMonths;
                }
                break;
            }
            case Builder.D: {
                if (builder.limitEnabled && builder.maxDate != null &&
                        (builder.maxDate.get(Calendar.YEAR) == builder.calendar.get(Calendar.YEAR) &&
                                builder.maxDate.get(Calendar.MONTH) == builder.calendar.get(Calendar.MONTH))) {
                    // This is a real edge case in which we need to limit the maximum date for this case
                    int maxDay = builder.maxDate.get(Calendar.DAY_OF_MONTH);
                    // maxDay 1 gives a single label; otherwise labels run 1..maxDay, for example
                    // 15 labels for a maxDate on the 15th.
                    if (maxDay == 1) {
                        items = Arrays.asList(builder.formatter.format2(
                                1, Builder.D));
                    } else {
                        if (builder.limitedDays == null) {
                            // We need to limit to the max day in the sequence.
                            builder.limitedDays = Arrays.asList(
                                    formatRange(1, maxDay, builder.formatter, Builder.D));
                        }
                        items = builder.limitedDays;
                    }
                } else {
                    // Picks the prebuilt list matching the month's length, which is always 28 to
                    // 31 in the Gregorian calendar.
                    int lastDay = builder.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if (lastDay == 28) {
                        items = Arrays.asList(builder.dayItems28);
                    } else if (lastDay == 29) {
                        items = Arrays.asList(builder.dayItems29);
                    } else if (lastDay == 30) {
                        items = Arrays.asList(builder.dayItems30);
                    } else if (lastDay == 31) {
                        items = Arrays.asList(builder.dayItems31);
                    }
                }
                break;
            }
            case Builder.H: {
                // 12-hour mode lists 1..12 (12 items), 24-hour mode 0..23 (24 items).
                int startVal = builder.twelveHourMode ? 1 : 0;
                int endVal = builder.twelveHourMode ? 12 : 23;
                items = Arrays.asList(formatRange(startVal, endVal, builder.formatter, Builder.H));
                break;
            }
            case Builder.m: {
                items = Arrays.asList(formatRange(0, 59, builder.formatter, Builder.m));
                break;
            }
            case Builder.s: {
                items = Arrays.asList(formatRange(0, 59, builder.formatter, Builder.s));
                break;
            }
        }
        return items;
    }

    /**
     * Moves a wheel to an index even when it already sits there; the reflective reset runs only in
     * that case. If the field can't be set, the stack trace is printed and setCurrentPosition
     * still runs.
     */
    private void scrollTo(LoopView loopView, int day2) {
        // Set the day wheel to the correct day. We have to
        // "manually" hack it to become aware of the fact that
        // the position changed and so it can reposition itself
        // on this new location
        if (day2 == loopView.getSelectedItem()) {
            try {
                JavaReflectUtils.getField(LoopView.class, "preCurrentIndex").set(loopView, -1);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        loopView.setCurrentPosition(day2);
    }

    @Override
    public void syncDate(Date date) {
        // Rewrites the calendar from date before reading its fields, so calendar and wheels agree
        // afterwards.
        builder.calendar.setTime(date);
        final int year = builder.calendar.get(Calendar.YEAR);
        final int month = builder.calendar.get(Calendar.MONTH);
        final int day = builder.calendar.get(Calendar.DAY_OF_MONTH);
        final int hourOfDay;
        if (builder.twelveHourMode) {
            hourOfDay = builder.calendar.get(Calendar.HOUR);
        } else {
            hourOfDay = builder.calendar.get(Calendar.HOUR_OF_DAY);
        }
        final int minute = builder.calendar.get(Calendar.MINUTE);
        final int second = builder.calendar.get(Calendar.SECOND);
        final int ampm = builder.calendar.get(Calendar.AM_PM);
        @SuppressWarnings("unchecked")
        final LoopView yearsWheel = (LoopView) builder.getColumnView(Builder.Y),
                monthsWheel = (LoopView) builder.getColumnView(Builder.M),
                daysWheel = (LoopView) builder.getColumnView(Builder.D),
                hourWheel = (LoopView) builder.getColumnView(Builder.H),
                minuteWheel = (LoopView) builder.getColumnView(Builder.m),
                secondWheel = (LoopView) builder.getColumnView(Builder.s),
                ampmWheel = (LoopView) builder.getColumnView(Builder.A);

        if (yearsWheel != null) {
            // Each wheel index is the field minus its first label's value: year - minYear, day -
            // 1, and month unchanged, since both the list and Calendar.MONTH start at 0.
            yearsWheel.setCurrentPosition(year - builder.minYear);
        }
        if (monthsWheel != null) {
            monthsWheel.setCurrentPosition(month);
        }
        if (daysWheel != null) {
            daysWheel.setCurrentPosition(day - 1);
        }
        if (hourWheel != null) {
            if (builder.twelveHourMode) {
                // Calendar.HOUR gives 0 for twelve o'clock while the list starts at 1, so 0 maps
                // to index 11 (label 12) and 3 maps to index 2.
                hourWheel.setCurrentPosition(hourOfDay != 0 ? hourOfDay - 1 : 11);
            } else {
                hourWheel.setCurrentPosition(hourOfDay);
            }
        }
        if (minuteWheel != null) {
            minuteWheel.setCurrentPosition(minute);
        }
        if (secondWheel != null) {
            secondWheel.setCurrentPosition(second);
        }
        if (ampmWheel != null) {
            // Calendar.AM is 0 and PM is 1, matching the order of amLabel and pmLabel in that
            // wheel.
            ampmWheel.setCurrentPosition(ampm);
        }
    }

    private static int getTextSize() {
        return 18;
    }

    private static int getCenterTextColor() {
        return 0xFFFFFFFF;
    }

    private static int getOuterTextColor() {
        return 0xFF27292A;
    }

    @Override
    public LoopView createColumn() {
        // Each wheel is an anonymous MyLoopView subclass; a move to position 0 while already at 0
        // first calls setInitPosition(0), then the normal move.
        return new MyLoopView(builder.context) {
            @Override
            public void setCurrentPosition(int position) {
                if (position == 0 && position == getSelectedItem()){
                    setInitPosition(0);
                }
                super.setCurrentPosition(position);
            }
        };
    }

    @Override
    public LoopView[] createColumns(int length) {
        // Only allocates the array; build() fills it through createColumn.
        return new LoopView[length];
    }

    /**
     * col is the column that changed. Expects Y, M and D columns to exist whenever showDate is set
     * and col is a date column. The limit checks use the year and month read on entry and the day
     * after it is capped to the month length.
     */
    public void clampDate(LoopView view, int position, int col) {

        @SuppressWarnings("unchecked")
        final LoopView yearsWheel = (LoopView) builder.getColumnView(Builder.Y),
                monthsWheel = (LoopView) builder.getColumnView(Builder.M),
                daysWheel = (LoopView) builder.getColumnView(Builder.D);
        int year = builder.calendar.get(Calendar.YEAR);
        int month = builder.calendar.get(Calendar.MONTH);
        int day = builder.calendar.get(Calendar.DAY_OF_MONTH);

        if (builder.showDate && (col == Builder.Y || col == Builder.M || col == Builder.D)) {
            if (yearsWheel.getVisibility() == View.VISIBLE &&
                    monthsWheel.getVisibility() == View.VISIBLE) {
                int index = daysWheel.getSelectedItem();
                int maxDay = builder.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                // The day normally comes from the days wheel's index; during a recursive clamp the
                // calendar already holds the limit day, so that is kept. Either way it is capped
                // at the month length: index 30 in a 30-day month gives day 30.
                day = clampingMax || clampingMin ?
                        day : index + 1;
                day = day >= maxDay ? maxDay : day;

                // Swaps the list only when the length changes; going from January (31) to February
                // 2024 (29) loads dayItems29.
                if (maxDay != lastMaxDay) {
                    daysWheel.setInitPosition(day - 1);
                    if (maxDay == 28) {
                        daysWheel.setItems(Arrays.asList(builder.dayItems28));
                    } else if (maxDay == 29) {
                        daysWheel.setItems(Arrays.asList(builder.dayItems29));
                    } else if (maxDay == 30) {
                        daysWheel.setItems(Arrays.asList(builder.dayItems30));
                    } else if (maxDay == 31) {
                        daysWheel.setItems(Arrays.asList(builder.dayItems31));
                    }
                    daysWheel.setInitPosition(day - 1);
                }

                lastMaxDay = maxDay;
                // Skipped for a day scroll, where day came from the days wheel's own index.
                if (col != Builder.D) {
                    daysWheel.setInitPosition(day - 1);
                }

                scrollTo(daysWheel, day - 1);
                // Writes back the capped day so the calendar matches the wheel.
                builder.calendar.set(Calendar.DAY_OF_MONTH, day);
            }
            if (builder.maxDate != null) {
                final int maxYear = builder.maxDate.get(Calendar.YEAR);
                final int maxMonth = builder.maxDate.get(Calendar.MONTH);
                final int maxDay = builder.maxDate.get(Calendar.DAY_OF_MONTH);
                // Compares year, then month, then day: with maxDate 2024-03-15, picking April 2024
                // sets the calendar to 2024-03-15.
                if (year > maxYear || (year == maxYear && (month > maxMonth ||
                        month == maxMonth && day > maxDay))) {
                    // restore maximums
                    builder.calendar.set(Calendar.YEAR, maxYear);
                    builder.calendar.set(Calendar.MONTH, maxMonth);
                    builder.calendar.set(Calendar.DAY_OF_MONTH, maxDay);
                    // The recursive call with col M reloads the day list for the limit's month and
                    // scrolls to the limit day. Inside it year, month and day already equal the
                    // limit, so this branch does not fire again.
                    clampingMax = true;
                    clampDate(monthsWheel, maxMonth, Builder.M);
                    clampingMax = false;
                    yearsWheel.setCurrentPosition(maxYear - builder.minYear);
                    monthsWheel.setCurrentPosition(maxMonth);

                    if (col == Builder.D) {
                        daysWheel.setInitPosition(maxDay - 1);
                    }

                    scrollTo(daysWheel, maxDay - 1);
                    // Returning here skips the minimum check after a maximum clamp.
                    return;
                }
            }
            if (builder.minDate != null) {
                final int minYear = builder.minDate.get(Calendar.YEAR);
                final int minMonth = builder.minDate.get(Calendar.MONTH);
                final int minDay = builder.minDate.get(Calendar.DAY_OF_MONTH);

                if (year < minYear || (year == minYear && (month < minMonth ||
                        month == minMonth && day < minDay))) {
                    // Restore minimums
                    builder.calendar.set(Calendar.YEAR, minYear);
                    builder.calendar.set(Calendar.MONTH, minMonth);
                    builder.calendar.set(Calendar.DAY_OF_MONTH, minDay);
                    // Mirrors the maximum branch: the flag keeps the calendar's minDay while the
                    // recursive call reloads the day list.
                    clampingMin = true;
                    clampDate(monthsWheel, minMonth, Builder.M);
                    clampingMin = false;
                    yearsWheel.setCurrentPosition(minYear - builder.minYear);
                    monthsWheel.setCurrentPosition(minMonth);

                    if (col == Builder.D) {
                        daysWheel.setInitPosition(minDay - 1);
                    }

                    scrollTo(daysWheel, minDay - 1);
                }
            }
        }
    }

    @Override
    public void attachColumn(ViewGroup rowParent, LoopView column, int colType) {
        final List<String> dateItems;
        // Zero width plus a weight makes LinearLayout share the row's width by weight.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;

        AppExtensionsKt.setDefaultCenterTextFont(column);
        AppExtensionsKt.setDefaultOuterTextFont(column);
        column.setLayoutParams(params);
        column.setTextSize(getTextSize());
        column.setCenterTextColor(getCenterTextColor());
        column.setOuterTextColor(getOuterTextColor());
        switch (colType) {
            case Builder.Y: {
                dateItems = getItems(Builder.Y);
                params.weight = builder.weights[colType];
                break;
            }
            case Builder.M: {
                dateItems = getItems(Builder.M);
                params.weight = builder.weights[colType];
                break;
            }
            case Builder.D: {
                dateItems = getItems(Builder.D);
                // Seeds lastMaxDay with the initial day count, so clampDate swaps lists only when
                // the month length actually changes.
                lastMaxDay = dateItems.size();
                params.weight = builder.weights[colType];
                break;
            }
            case Builder.H: {
                dateItems = getItems(Builder.H);
                params.weight = builder.weights[colType];
                break;
            }
            case Builder.m: {
                dateItems = getItems(Builder.m);
                params.weight = builder.weights[colType];
                break;
            }
            case Builder.s: {
                dateItems = getItems(Builder.s);
                params.weight = builder.weights[colType];
                break;
            }
            case Builder.A: {
                // Exactly two entries, AM first, with looping turned off; the labels come from
                // setAmPmLabels.
                dateItems = Arrays.asList(builder.amLabel, builder.pmLabel);
                column.setNotLoop();
                params.weight = builder.weights[colType];
                break;
            }
            default:
                // Types without labels, XXX among them, get a wheel with no items and no
                // selectedValues entry.
                dateItems = null;
        }
        if (!builder.looping) {
            column.setNotLoop();
        }
        if (dateItems != null) {
            column.setItems(dateItems);

            int size = dateItems.size();
            // Calculate the longest label
            builder.selectedValues[colType] = dateItems.get(0);
            // Keeps the first longest label: for 24-hour items 0..23 the result is 10, since later
            // two-digit labels aren't longer.
            for (int i = 1; i < size; i++) {
                String value = dateItems.get(i);
                if (builder.selectedValues[colType].length() < value.length()) {
                    builder.selectedValues[colType] = value;
                }
            }
        }
        rowParent.addView(column);


        // Each wheel gets its own listener bound to its type, so a scroll updates only that field
        // of the calendar.
        column.setListener(new ColumnScrollListener(this, colType, column));
    }
}
