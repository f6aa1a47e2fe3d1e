/*
 * Writes a wheel's new position into the Builder's shared Calendar, then hands off to
 * WheelColumnFactory.clampDate to refresh the day wheel and enforce the date limits. attachColumn
 * binds each instance to one column type and its view.
 */
package com.jalvifen.zenvafen3.widgets;

import com.weigan.loopview.LoopView;
import com.weigan.loopview.OnItemSelectedListener;
import com.jalvifen.zenvafen3.widgets.CalendarWheels.Builder;

import java.util.Calendar;

class ColumnScrollListener implements OnItemSelectedListener {

    final WheelColumnFactory factory;
    final int columnType;
    final LoopView view;

    ColumnScrollListener(WheelColumnFactory factory, int columnType, LoopView view) {
        this.factory = factory;
        this.columnType = columnType;
        this.view = view;
    }

    @Override
    public void onItemSelected(int position) {

        // Store the current selected day so we can keep it on the wheel when we update the day wheel.
        int dayField = factory.builder.calendar.get(Calendar.DAY_OF_MONTH);

        switch (columnType) {
            case Builder.Y: {
                // Day drops to 1 before the year changes so that a day such as Feb 29 can't roll
                // into March of a non-leap year; the saved day is restored below.
                factory.builder.calendar.set(Calendar.DAY_OF_MONTH, 1);
                // Position counts from minYear: with minYear 1800, position 224 sets 2024.
                factory.builder.calendar.set(Calendar.YEAR, factory.builder.minYear + position);
                break;
            }
            case Builder.M: {
                factory.builder.calendar.set(Calendar.DAY_OF_MONTH, 1);
                // Positions are zero-based like Calendar.MONTH, so position 1 is February.
                factory.builder.calendar.set(Calendar.MONTH, position);
                break;
            }
            case Builder.D: {
                factory.builder.calendar.set(Calendar.DAY_OF_MONTH, position + 1);
                break;
            }
            case Builder.H: {
                if (factory.builder.twelveHourMode) {
                    // In 12-hour mode the wheel lists 1..12, so position 0 sets HOUR to 1; AM or
                    // PM comes from the A column.
                    int hourOfDay = position == 11 ? 0 : position + 1;
                    factory.builder.calendar.set(Calendar.HOUR, hourOfDay);
                } else {
                    factory.builder.calendar.set(Calendar.HOUR_OF_DAY, position);
                }
                break;
            }
            case Builder.m: {
                factory.builder.calendar.set(Calendar.MINUTE, position);
                break;
            }case Builder.s: {
                factory.builder.calendar.set(Calendar.SECOND, position);
                break;
            }

            case Builder.A: {
                factory.builder.calendar.set(Calendar.AM_PM,
                        position == 0 ? Calendar.AM : Calendar.PM);
                break;
            }

            case Builder.XXX: {
                factory.builder.calendar.set(Calendar.DAY_OF_YEAR, position + 1);
                break;
            }
            default: {
                break;
            }
        }
        // Restores the remembered day, capped at the new month's length: Jan 31 moved to February
        // 2023 gives lastDay 28, so the day becomes 28.
        if (columnType == Builder.Y || columnType == Builder.M) {
            int lastDay = factory.builder.calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            dayField = dayField >= lastDay ? lastDay : dayField;
            factory.builder.calendar.set(Calendar.DAY_OF_MONTH, dayField);
        }

        // Cleared so clampDate takes the day from the days wheel, not the calendar; clampDate sets
        // them only around its own recursive call.
        factory.clampingMin = false;
        factory.clampingMax = false;

        // Impose the min/max date range on the currently selected date.
        factory.clampDate(view, position, columnType);
    }
}
