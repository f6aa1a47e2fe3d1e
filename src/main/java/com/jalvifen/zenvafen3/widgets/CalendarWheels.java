/*
 * Builds a row of scrolling wheel columns for picking a date and time, all backed by one Calendar
 * held in the Builder. The Builder collects settings, then build() asks a ColumnFactory to create
 * and attach one view per recognised column type. It hides columns according to the date and time
 * flags, syncs the wheels to the calendar and wraps the row in a FrameLayout. Wheel listeners
 * write each selection back into that same Calendar, so the getters here always read the live
 * selection. A one-shot pre-draw callback reports the container, the column views and each
 * column's longest label once the row is about to draw.
 */
package com.jalvifen.zenvafen3.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.weigan.loopview.LoopView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Read-only facade over a built Builder; every getter reads Builder state that keeps changing as
 * the user scrolls.
 */
public class CalendarWheels<V extends View> {
    private Builder<V> builder;

    public CalendarWheels(Builder<V> builder) {
        this.builder = builder;
    }

    /**
     * Formats every integer from start to end inclusive, so the array holds end - start + 1
     * entries; formatRange(1, 28, f, D) yields 28 labels. An end of start - 1 gives an empty
     * array, and anything lower makes the size negative and throws NegativeArraySizeException.
     */
    public static String[] formatRange(int start, int end, ValueFormatter valueFormatter, int column) {
        String[] values = new String[end + 1 - start];
        for (int i = 0; i < values.length; i++) {
            values[i] = valueFormatter.format2(start + i, column);
        }
        return values;
    }

    /**
     * Returns a clone so callers can't move the calendar that the wheels read and write.
     */
    public Calendar getCalendar() {
        return (Calendar) builder.calendar.clone();
    }

    public int getDay() {
        return builder.calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Read straight from the shared calendar, so it reflects the latest scroll; the value is
     * zero-based, as Calendar.MONTH always is.
     */
    public int getMonth() {
        return builder.calendar.get(Calendar.MONTH);
    }

    public int getYear() {
        return builder.calendar.get(Calendar.YEAR);
    }

    public FrameLayout getWheelContainer() {
        return builder.wheelContainer;
    }

    /**
     * Null when the type was never passed to setColumns or lies outside the recognised range.
     */
    public V getColumnView(int colType) {
        return builder.getColumnView(colType);
    }

    /**
     * columns is the columnViews array in requested column order, and selectedValues holds, in
     * that same order, the longest label each column can show.
     */
    public interface ColumnsListener {
        void onColumnsReady(ViewGroup wheelContainer, View[] columns, String[] selectedValues);
    }

    /**
     * build() calls createColumns once with the column count, then createColumn and attachColumn
     * for each recognised type in order, and finally syncDate once with the calendar's time.
     */
    public static abstract class ColumnFactory<V extends View> {
        public abstract V[] createColumns(int count);

        public abstract V createColumn();

        public abstract void attachColumn(ViewGroup rowParent, V column, int type);

        public abstract void syncDate(Date time);
    }

    /**
     * The default label is the plain decimal value; override format2 to change labels, using
     * column to tell the column types apart.
     */
    public static class ValueFormatter {
        public String format2(int value, int column) {
            return String.valueOf(value);
        }
    }

    /**
     * Holds both configuration and the runtime state the wheels share: the selected Calendar, the
     * column views and the cached label lists. Setters return this for chaining, and no column
     * view exists until build() runs.
     */
    public static class Builder<V extends View> {
        private static final ValueFormatter defaultFormatter = new ValueFormatter();

        /**
         * Used when setColumns was never called: Y, M, D, H, m, s, in that order.
         */
        private final int[] defaultColumns = new int[]{Y, M, D, H, m, s};
        /**
         * Layout weight per column type, indexed by the type value; all equal, so visible columns
         * split the width evenly.
         */
        final float[] weights = new float[]{1, 1, 1, 1, 1, 1, 1};
        /**
         * Built eagerly with this Builder so its wheel listeners read and write this Builder's
         * calendar; build() casts it to ColumnFactory<V> when no factory was set.
         */
        private final ColumnFactory<LoopView> defaultFactory = new WheelColumnFactory(this);
        Context context;
        Calendar minDate;
        Calendar maxDate;
        boolean limitEnabled = false;
        boolean showTime = true;
        boolean hideSeconds = false;
        boolean showDate = true;

        /**
         * The single selected date-time; wheel listeners change it in place and clampDate keeps it
         * between minDate and maxDate.
         */
        Calendar calendar = Calendar.getInstance();
        int[] columns;
        FrameLayout wheelContainer;
        LinearLayout rowLayout;
        ColumnFactory<V> columnFactory;
        private V[] columnViews;
        /**
         * Maps a column type to its index in columnViews; types absent from columns have no entry.
         */
        private SparseIntArray columnIndexMap = new SparseIntArray(8);

        /**
         * The year wheel covers minYear..maxYear inclusive and its position is year - minYear, so
         * with these defaults 2024 sits at position 224.
         */
        int minYear = 1800;
        int maxYear = 2200;
        ValueFormatter formatter;
        String amLabel, pmLabel;
        boolean twelveHourMode;
        /**
         * Indexed by column type, not by column position; attachColumn fills it with each column's
         * longest label.
         */
        String[] selectedValues = new String[8];

        /**
         * Day labels for months of 28 to 31 days, built once in build() when a D column exists and
         * reused whenever the month length changes.
         */
        String[] dayItems28;
        String[] dayItems29;
        String[] dayItems30;
        String[] dayItems31;
        /**
         * Each is cached the first time it is computed and never rebuilt afterwards.
         */
        List<String> limitedDays;
        List<String> allMonths;
        List<String> limitedMonths;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Returns a fresh Calendar at the same instant so the caller can't move the stored limit;
         * null when no positive minimum was set.
         */
        public Calendar getMinDate() {
            if (minDate == null) {
                return null;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(minDate.getTimeInMillis());
            return calendar;
        }

        public Calendar getMaxDate() {
            if (maxDate == null) {
                return null;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(maxDate.getTimeInMillis());
            return calendar;
        }

        /**
         * -1 is the default SparseIntArray returns for a missing key, which maps to null here.
         */
        V getColumnView(int colType) {
            int index = columnIndexMap.get(colType, -1);
            return index != -1 ? columnViews[index] : null;
        }

        public boolean isTwelveHour() {
            return this.twelveHourMode;
        }

        /**
         * Only moves the calendar; the wheels pick it up when build() calls syncDate.
         */
        public Builder<V> setDate(Date date) {
            this.calendar.setTime(date);
            return this;
        }

        /**
         * Both labels must be non-empty; otherwise nothing changes, twelveHourMode included.
         */
        public Builder<V> setAmPmLabels(boolean twelveHourMode, String amLable, String pmLabel) {
            if (!(TextUtils.isEmpty(amLable) || TextUtils.isEmpty(pmLabel))) {
                this.amLabel = amLable;
                this.pmLabel = pmLabel;
                this.twelveHourMode = twelveHourMode;
            }
            return this;
        }

        public Builder<V> setFormatter(ValueFormatter formatter) {
            this.formatter = formatter;
            return this;
        }

        public Builder<V> setColumns(int... columns) {
            this.columns = columns;
            return this;
        }

        /**
         * Non-positive millis are ignored, so a limit can be set here but never cleared.
         */
        public Builder<V> setMaxDate(long maxDate) {
            if (maxDate > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(maxDate);
                this.maxDate = calendar;
            }
            return this;
        }

        public Builder<V> setMinDate(long minDate) {
            if (minDate > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(minDate);
                this.minDate = calendar;
            }
            return this;
        }

        public Builder<V> setShowDate(boolean showDate) {
            this.showDate = showDate;
            return this;
        }

        public Builder<V> setShowTime(boolean showTime) {
            this.showTime = showTime;
            return this;
        }

        public Builder<V> setColumnFactory(ColumnFactory<V> factory) {
            this.columnFactory = factory;
            return this;
        }

        /**
         * A reversed range is ignored; equal bounds give a single-year wheel.
         */
        public Builder<V> setYearRange(int minYear, int maxYear) {
            if (maxYear >= minYear) {
                this.minYear = minYear;
                this.maxYear = maxYear;
            }
            return this;
        }

        /**
         * Defaults for columns, factory and formatter are filled in first, because formatRange and
         * the factory both need them below.
         */
        public CalendarWheels build() {
            if (null == columns) {
                columns = defaultColumns;
            }
            if (null == columnFactory) {
                columnFactory = (ColumnFactory<V>) defaultFactory;
            }
            if (null == formatter) {
                formatter = defaultFormatter;
            }

            wheelContainer = new FrameLayout(context);
            rowLayout = new LinearLayout(context);
            columnViews = columnFactory.createColumns(columns.length);
            for (int i = 0; i < columns.length; i++) {
                int colType = columns[i];
                // Types outside Y..XXX get no view, leaving a null slot in columnViews and no map
                // entry. A repeated type replaces the earlier map entry, so lookups find the later
                // column.
                if (colType >= Y && colType <= XXX) {
                    columnViews[i] = columnFactory.createColumn();
                    columnIndexMap.append(colType, i);
                    // The null check builds the day arrays only once, and only when a D column
                    // exists.
                    if (colType == D && dayItems28 == null) {
                        dayItems28 = CalendarWheels.formatRange(1, 28, formatter, D);
                        dayItems29 = CalendarWheels.formatRange(1, 29, formatter, D);
                        dayItems30 = CalendarWheels.formatRange(1, 30, formatter, D);
                        dayItems31 = CalendarWheels.formatRange(1, 31, formatter, D);
                    }
                    columnFactory.attachColumn(rowLayout, columnViews[i], colType);
                }
            }

            V H = getColumnView(Builder.H);
            if (H != null) {
                H.setVisibility(showTime ? View.VISIBLE : View.GONE);
            }
            V m = getColumnView(Builder.m);
            if (m != null) {
                m.setVisibility(showTime ? View.VISIBLE : View.GONE);
            }
            V a = getColumnView(Builder.A);
            if (a != null) {
                a.setVisibility(showTime ? View.VISIBLE : View.GONE);
            }
            // Hiding time also forces seconds hidden; otherwise hideSeconds keeps its own value.
            hideSeconds = !showTime ? true : hideSeconds;
            if (hideSeconds) {
                V s = getColumnView(Builder.s);
                if (s != null) {
                    s.setVisibility(View.GONE);
                }
            }

            V y = getColumnView(Builder.Y);
            V M = getColumnView(Builder.M);
            V D = getColumnView(Builder.D);
            if (D != null) {
                D.setVisibility(showDate ? View.VISIBLE : View.GONE);
            }
            if (y != null) {
                y.setVisibility(showDate ? View.VISIBLE : View.GONE);
            }
            if (M != null) {
                M.setVisibility(showDate ? View.VISIBLE : View.GONE);
            }

            // Runs after every column is attached and its visibility set, so the factory can find
            // each view while positioning the wheels.
            columnFactory.syncDate(calendar.getTime());

            rowLayout.setLayoutParams(
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT));
            // Fires once, when the row is about to draw, then unregisters itself; returning true
            // lets that first frame draw.
            rowLayout.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (rowLayout.getViewTreeObserver().isAlive()) {
                                // Notify once the view is ready for painting.
                                if (itemsListener != null) {
                                    int length = Builder.this.columns.length;
                                    String[] selectedValues = new String[length];
                                    for (int i = 0; i < length; i++) {
                                        // Reorders the type-indexed selectedValues into column
                                        // order, so the default columns yield the Y label first,
                                        // then M, then D, and so on.
                                        selectedValues[i] = Builder.this.selectedValues[Builder.this.columns[i]];
                                    }
                                    itemsListener.onColumnsReady(rowLayout, columnViews, selectedValues);
                                }
                                rowLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                            }
                            return true;
                        }
                    });
            wheelContainer.addView(rowLayout);

            return new CalendarWheels(this);
        }

        public Calendar getCalendar() {
            return calendar;
        }

        /** Keeps the wheels from moving past maxDate (see WheelColumnFactory). */
        public Builder<V> setScrollLimited(boolean limited) {
            this.limitEnabled = limited;
            return this;
        }

        /** With false, every wheel stops at its first and last item instead of wrapping round. */
        public Builder<V> setLooping(boolean looping) {
            this.looping = looping;
            return this;
        }

        boolean looping = true;

        /** Told once, when the built row is about to draw, of its columns and widest labels. */
        public Builder<V> setColumnsListener(ColumnsListener listener) {
            this.itemsListener = listener;
            return this;
        }

        private ColumnsListener itemsListener;

        /**
         * Column type ids; they index weights and selectedValues, so a type must stay below the
         * length of any array it indexes.
         */
        static final int Y = 0;
        static final int M = 1;
        static final int D = 2;
        static final int H = 3;
        static final int m = 4;
        static final int s = 5;
        static final int A = 6;
        static final int XXX = 7;
    }
}
