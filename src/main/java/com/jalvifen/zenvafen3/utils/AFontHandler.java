/*
 * Turns custom afont tags met by Html.fromHtml into spans for colour, size, typeface, style,
 * background, links, anchors, top spacing, underline and strike lines, and hanging-indent markers.
 * preprocessText rewrites the raw markup before parsing. handleTag records where each afont opens
 * and closes; when the outermost afont closes, endFont pairs the records and applies each tag's
 * attributes through handleTagAttributes, carrying the inherited style in currentStyle. attachTo
 * must run before parsing, because line, top-margin and marker spans need the TextView's paint.
 * Marker indents are aligned per group by flushLeftPadding, and onTagParseEnd aligns the final
 * group.
 */
package com.jalvifen.zenvafen3.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Parcel;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.ReplacementSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrerel.java.memoryleakfixer.Keep;
import com.jalvifen.zenvafen3.R;
import com.jalvifen.zenvafen3.config.AppConfig;
import com.jalvifen.zenvafen3.config.AppContextHolder;
import com.jalvifen.zenvafen3.config.Constant;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.XMLReader;

public class AFontHandler implements Html.TagHandler {
    /**
     * When true, tag positions and attributes are written to the debug log while parsing and
     * drawing.
     */
    public static boolean debugLogging = false;
    private Context context;
    private TextView textView;
    /**
     * Style in force while a batch of tags is applied: seeded from baseStyle for the outermost tag
     * and restored after each inner tag, so siblings inherit only from the outermost one.
     */
    private TextState currentStyle = new TextState();
    /**
     * Style of the attached TextView, captured in attachTo; it stays empty (style -1, size 0) if
     * attachTo was never called.
     */
    private TextState baseStyle = new TextState();
    private LinkClickListener linkListener;
    /**
     * Anchor name (with its leading '#') mapped to the text offset where its tag's content starts;
     * a repeated name keeps the last offset.
     */
    private Map<String, Integer> anchors = new HashMap<>(2);
    /**
     * Opening and closing afont counts since the last completed outermost tag; equal counts mean
     * the outermost afont has just closed.
     */
    private int openCount = 0;
    private int closeCount = 0;
    /**
     * Start records (start set, end -1, attribute copy) and end records (start -1, end and close
     * number) in document order, paired up by endFont.
     */
    private ArrayList<TagRecord> tagRecords = new ArrayList<>(16);
    /**
     * Attributes of the opening tag being parsed; reused for every tag, so startFont stores a
     * copy.
     */
    final HashMap<String, String> attributes = new HashMap<>();
    /**
     * Shared by all instances; several font names are stored here but only the first two cases
     * read from it before loading.
     */
    private static final Map<String, Typeface> typefaceCache = new HashMap<>(8);
    /**
     * Marker spans of the current alignment group in tag order; flushLeftPadding consumes them and
     * clears the list once it has aligned them.
     */
    private List<LeftPaddingTextSpanInternal> leftPaddingSpans = new ArrayList<>();

    public AFontHandler(Context context) {
        this.context = context;
    }

    /**
     * Width that a marker span needs. A level-0 marker with leading whitespace keeps its current
     * leading margin (placeholder width plus extra margin). Any other marker is measured with its
     * own paint from the first non-blank character to the end of its text, trailing spaces
     * included, so "1.  " is measured as "1.  ".
     */
    private float getLeadingWidth(LeftPaddingTextSpanInternal leftPaddingTextSpanInternal) {
        String paddingText = leftPaddingTextSpanInternal.text;
        paddingText = paddingText.trim();
        TextPaint textPaint = leftPaddingTextSpanInternal.paint;
        int contentStartIndex = leftPaddingTextSpanInternal.text.indexOf(paddingText);
        float result;
        if (leftPaddingTextSpanInternal.level == 0 && contentStartIndex > 0) {
            result = leftPaddingTextSpanInternal.getLeadingMargin(true);
        } else {
            result = textPaint.measureText(leftPaddingTextSpanInternal.text.substring(contentStartIndex));
        }

        return result;
    }

    /**
     * Converts dp to whole pixels, rounding half up: 16dp at density 2.0 gives 32.0 + 0.5,
     * truncated to 32.
     */
    private static int dpToPx(Context context, float val) {
        Resources r = context.getResources();
        float dp = val;
        float fpx = dp * r.getDisplayMetrics().density;
        int px = (int) (fpx + 0.5f);
        return px;
    }

    /**
     * Tries the exact attribute name first, then its lower-case form, so "bgColor" is also found
     * when stored as "bgcolor". An empty value counts as missing.
     */
    private String getAttr(String name, HashMap<String, String> attributes) {
        String ret = attributes.get(name);
        if (TextUtils.isEmpty(ret)) {
            ret = attributes.get(name.toLowerCase(Constant.LOCALE_US));
        }
        return ret;
    }

    /**
     * Maps the fontStyle attribute to a Typeface style constant; null or any other word gives -1,
     * meaning no style span is set.
     */
    private int parseFontStyle(String fontStyle) {
        switch (fontStyle == null ? "none" : fontStyle) {
            case "normal":
                return Typeface.NORMAL;

            case "bold":
                return Typeface.BOLD;

            case "italic":
                return Typeface.ITALIC;

            case "bold_italic":
                return Typeface.BOLD_ITALIC;
        }

        return -1;
    }

    /**
     * Widest marker among the spans to align together, starting at startIndex. Level 0 gathers
     * every level-0 span to the end of the list, skipping other levels. Deeper levels gather only
     * the first unbroken run of that level and stop at the first span of another level after it.
     * The group is sorted by measured width, then by trimmed text length, so the last element is
     * the widest. An empty group gives 0.
     */
    private float getLeadingWidthFrom(int startIndex, int level) {
        List<LeftPaddingTextSpanInternal> group = new ArrayList<>();
        for (int i = startIndex; i < leftPaddingSpans.size(); i++) {
            LeftPaddingTextSpanInternal leadingMarginSpan = leftPaddingSpans.get(i);
            if (level == 0) {
                if (leadingMarginSpan.level == level) {
                    group.add(leadingMarginSpan);
                }
            } else {
                if (leadingMarginSpan.level == level) {
                    group.add(leadingMarginSpan);
                } else {
                    if (group.size() > 0) {
                        break;
                    }
                }
            }
        }
        if (group.size() > 0) {
            //get Max width
            Collections.sort(group);
            return getLeadingWidth(group.get(group.size() - 1));
        }
        return 0.0f;
    }

    @SuppressLint("WrongConstant")
    private static Typeface loadTypeface(Context context, String fontFamily) {
        Typeface typeface = null;
        try {
            switch (fontFamily) {

                case "maax_rounded":
                    typeface = typefaceCache.get(fontFamily);
                    if (typeface == null) {
                        typeface = Typeface.createFromAsset(context.getAssets(),
                                context.getString(R.string.mac_rounded_regular));
                        typefaceCache.put(fontFamily, typeface);
                    }
                    break;
                case "maax_rounded_bold":
                    typeface = typefaceCache.get(fontFamily);
                    if (typeface == null) {
                        typeface = Typeface.createFromAsset(context.getAssets(),
                                context.getString(R.string.mac_rounded_bold));
                        typefaceCache.put(fontFamily, typeface);
                    }
                    break;
                case "maax_rounded_medium":
                    typeface = Typeface.createFromAsset(context.getAssets(),
                            context.getString(R.string.mac_rounded_medium));
                    typefaceCache.put(fontFamily, typeface);
                    break;
                case "fredoka_regular":
                    typeface = Typeface.createFromAsset(context.getAssets(), AppContextHolder.FontNames.regularFont);
                    typefaceCache.put(fontFamily, typeface);
                    break;
                case "fredoka_medium":
                    typeface = Typeface.createFromAsset(context.getAssets(), AppContextHolder.FontNames.mediumFont);
                    typefaceCache.put(fontFamily, typeface);
                    break;
                case "fredoka_semibold":
                    typeface = Typeface.createFromAsset(context.getAssets(), AppContextHolder.FontNames.semiboldFont);
                    typefaceCache.put(fontFamily, typeface);
                    break;
                case "fredoka_blod":
                    typeface = Typeface.createFromAsset(context.getAssets(), AppContextHolder.FontNames.boldFont);
                    typefaceCache.put(fontFamily, typeface);
                    break;
                case "fredoka_light":
                    typeface = Typeface.createFromAsset(context.getAssets(), AppContextHolder.FontNames.lightFont);
                    typefaceCache.put(fontFamily, typeface);
                    break;
                default:
                    // Typeface.create falls back to a default face for unknown family names, so
                    // this branch usually returns non-null.
                    typeface = Typeface.create(fontFamily, Typeface.NORMAL);
                    if (typeface != null) {
                        typefaceCache.put(fontFamily, typeface);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return typeface;
    }

    /**
     * <afont leftPaddingText=".     .     安卓(android) " leftPaddingLayer="0">文本</afont>
     * 一级首行首字符为起始基准
     * <afont leftPaddingText="1.  " leftPaddingLayer="0">文本</afont>
     * <afont leftPaddingText="1.  " leftPaddingLayer="1">文本</afont>
     * <afont leftPaddingText="1.  " leftPaddingLayer="2">文本</afont>
     * <p>
     * 各段文字都是一级对齐，以list[list.length-1]首行首字符为起始基准
     * <afont leftPaddingText="1.  " leftPaddingLayer="0">文本</afont>
     * <afont leftPaddingText="2.  " leftPaddingLayer="1">安卓(android) </afont>
     * <afont leftPaddingText="3.  " leftPaddingLayer="2">文本</afont>
     */
    private void flushLeftPadding(boolean force) {
        // Aligns the pending marker group. It runs only when the group's first span is level 0
        // with group 0, and a level-0 span is marked group -1 (or force is set). Level-0 spans all
        // get the width of the widest level-0 marker. A deeper span that steps into a new level is
        // widened to its run's widest marker and shifted right by the previous span's full margin
        // through textOffset. A span at the same level as the one before matches its margin, and
        // one that steps back keeps its own. The list is cleared only when the alignment ran;
        // otherwise the spans stay pending.
        if (0 == leftPaddingSpans.size()) return;
        LeftPaddingTextSpanInternal firstSpan = leftPaddingSpans.get(0);
        LeftPaddingTextSpanInternal lastSpanFirstLevel = null;
        // Finds the last level-0 span marked -1, or with force the last level-0 span of any group;
        // without one the group is not closed yet.
        for (LeftPaddingTextSpanInternal leadingMarginSpan : leftPaddingSpans) {
            if (leadingMarginSpan.level == 0) {
                if (force || leadingMarginSpan.group == -1) {
                    lastSpanFirstLevel = leadingMarginSpan;
                }
            }
        }
        if (lastSpanFirstLevel != null && lastSpanFirstLevel.level == firstSpan.level && firstSpan.group == 0) {
            int count = leftPaddingSpans.size() - 1;
            // Computed before the loop, while level-0 extra margins are still those set when the
            // spans were made.
            float firstLevelWidth = getLeadingWidthFrom(0, 0);
            // Spans are handled in list order so that preSpan's extraMargin and textOffset are
            // final before a later span copies them.
            for (int i = 0; i <= count; i++) {
                LeftPaddingTextSpanInternal currentSpan = leftPaddingSpans.get(i);
                if (currentSpan.level == 0) {
                    // getLeadingMargin already includes extraMargin, which is still 0 for a fresh
                    // span, so this tops the base width up to the widest: bases of 20 and 28 px
                    // give extra margins of 8 and 0.
                    currentSpan.extraMargin = firstLevelWidth - currentSpan.getLeadingMargin(true);
                } else {
                    LeftPaddingTextSpanInternal nextSpan = null;
                    if (i < count) {
                        nextSpan = leftPaddingSpans.get(i + 1);
                    }
                    LeftPaddingTextSpanInternal preSpan = null;
                    if (i > 0) {
                        preSpan = leftPaddingSpans.get(i - 1);
                    }
                    if (null == nextSpan) {
                        //last item
                        //如果层级发生折返、或者层级没有发生改变，则延续上一个正常缩进即可
                        if (null != preSpan && preSpan.level >= currentSpan.level) {
                            if (preSpan.level == currentSpan.level) {
                                //相同层级的时候，则使用上一个的缩进
                                currentSpan.extraMargin = preSpan.getLeadingMargin(true) - currentSpan.getBaseLeadingMargin(true);
                                currentSpan.textOffset = preSpan.textOffset;
                            }
                            continue;
                        }

                        // For the last span there is no run to scan, so only its own marker width
                        // is used.
                        currentSpan.extraMargin = getLeadingWidth(currentSpan) - currentSpan.getLeadingMargin(true);
                        if (null != preSpan) {
                            // Text offset is the parent's whole margin, so the marker is drawn
                            // after the parent's indent and the text starts after both.
                            currentSpan.textOffset = preSpan.getLeadingMargin(true);
                            currentSpan.extraMargin += currentSpan.textOffset;
                            float baseMargin = currentSpan.getLeadingMargin(true);
                            baseMargin = currentSpan.getBaseLeadingMargin(true);
                        }
                    } else {
                        //如果层级发生折返、或者层级没有发生改变，则延续上一个正常缩进即可
                        if (null != preSpan && preSpan.level >= currentSpan.level) {
                            if (preSpan.level == currentSpan.level) {
                                //相同层级的时候，则使用上一个的缩进
                                currentSpan.extraMargin = preSpan.getLeadingMargin(true) - currentSpan.getBaseLeadingMargin(true);
                                currentSpan.textOffset = preSpan.textOffset;
                            }
                            continue;
                        }

                        // Width of the widest marker in this span's run at its level, minus the
                        // span's own base width.
                        currentSpan.extraMargin = getLeadingWidthFrom(i, currentSpan.level) - currentSpan.getLeadingMargin(true);
                        if (null != preSpan) {
                            currentSpan.textOffset = preSpan.getLeadingMargin(true);
                            currentSpan.extraMargin += currentSpan.textOffset;
                            float baseMargin = currentSpan.getLeadingMargin(true);
                            baseMargin = currentSpan.getBaseLeadingMargin(true);
                        }
                    }
                }
            }

            leftPaddingSpans.clear();
        }
    }

    /**
     * Applies one afont tag's attributes to the range startIndex to stopIndex, after the whole
     * outermost tag has closed. It first updates currentStyle (typeface, size, colour), then adds
     * spans for colour, underline or strike line, typeface, style, size, background, top margin,
     * marker and link. isOuter is true only for the first tag of a batch; for every other tag
     * currentStyle is restored at the end, so an inner tag's changes do not leak to its siblings.
     */
    private void handleTagAttributes(Editable text,
                                     int startIndex,
                                     int stopIndex,
                                     boolean isOuter,
                                     HashMap<String, String> attributes) {
        if (debugLogging) {
            Log.d("gyTest", "handleTagAttributes startIndex " + startIndex
                    + " stopIndex " + stopIndex + "  " + attributes);
        }
        // Snapshot used to undo this tag's changes to currentStyle when it is not the outer tag.
        TextState oldStyle = new TextState();
        oldStyle.copyFrom(currentStyle);

        //(1) parse attributes ==============================================================begin
        String anchorName = getAttr("anchor", attributes);
        // Only names of at least two characters starting with '#' are kept, so "#" alone is
        // ignored.
        if (null != anchorName && anchorName.length() >= 2
                && anchorName.startsWith("#")) {
            anchors.put(anchorName, startIndex);
        }

        String strColor = getAttr("color", attributes);

        String backgroundColor = getAttr("bgColor", attributes);

        String strSize = getAttr("size", attributes);

        String topMargin = getAttr("topMargin", attributes);

        String fontFamily = getAttr("fontFamily", attributes);

        String legacyFontFamily = getAttr("legacyFontFamily", attributes);

        String fontStyle = getAttr("fontStyle", attributes);

        // underline
        String hasUnderline = getAttr("hasUnderLine", attributes);

        //del line
        String hasDeleteLine = getAttr("hasDeleteLine", attributes);

        // underline color
        String underLineColor = getAttr("underLineColor", attributes);

        //delete line color
        String deleteLineColor = getAttr("deleteLineColor", attributes);

        //prefix text
        String leftPaddingText = getAttr("leftPaddingText", attributes);

        //prefix text font
        String leftPaddingTextFont = getAttr("leftPaddingTextFont", attributes);

        //distinguish parent text and child text
        String leftPaddingLayer = getAttr("leftPaddingLayer", attributes);

        // A strike or underline with no colour of its own takes the text colour attribute. If that
        // is also empty, the line later uses currentStyle.color.
        if ("true".equals(hasDeleteLine) && TextUtils.isEmpty(deleteLineColor)) {
            deleteLineColor = strColor;
        }

        if ("true".equals(hasUnderline) && TextUtils.isEmpty(underLineColor)) {
            underLineColor = strColor;
        }

        // href
        String linkUri = getAttr("href", attributes);

        //(1) parse attributes ==============================================================end
        Typeface typeface = null;
        // fontFamily wins; legacyFontFamily is tried only when fontFamily is missing or fails to
        // load.
        if (!TextUtils.isEmpty(fontFamily)) {
            typeface = loadTypeface(context, fontFamily);
        }

        if (null == typeface &&
                !TextUtils.isEmpty(legacyFontFamily)) {
            typeface = loadTypeface(context, legacyFontFamily);
        }

        if (null != typeface) {
            currentStyle.typeface = typeface;
        }

        int fontStyleInt = parseFontStyle(fontStyle);
        boolean hasFontStyle = (fontStyleInt != -1);
        if (fontStyleInt == -1 && null != textView) {
            fontStyleInt = baseStyle.style;
        }

        // parseSize returns 0 for missing or malformed sizes, so currentStyle.size keeps the
        // inherited size.
        int pxSize = parseSize(context, strSize);
        if (pxSize > 0) {
            currentStyle.size = pxSize;
        }

        int intColor = 0;
        // An unparsable colour is logged and skipped; intColor then stays 0, which also makes a
        // link on this tag use the paint's default link colour.
        if (!TextUtils.isEmpty(strColor)) {
            try {
                intColor = Color.parseColor(strColor);
                currentStyle.color = intColor;
                text.setSpan(new ForegroundColorSpan(intColor), startIndex, stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The line span is not placed on the text here: it is queued in the single SpanGroup kept
        // on the range 0 to 1, and the watcher set up in attachTo places it once line breaks are
        // known. The paint copies the TextView paint plus the current size, colour, typeface and
        // style, because LineSpan draws the covered text itself. Without attachTo, textView is
        // null and the exception is caught, so no line is queued.
        if ("true".equals(hasUnderline)) {
            try {
                String strUnderLineWidth = getAttr("underLineWidth", attributes);
                int underLineWidth = 0;
                if (!TextUtils.isEmpty(strUnderLineWidth)) {
                    underLineWidth = parseSize(context, strUnderLineWidth);
                }

                int intUnderLineColor = 0;
                if (!TextUtils.isEmpty(underLineColor)) {
                    try {
                        intUnderLineColor = Color.parseColor(underLineColor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                TextPaint paint = new TextPaint();
                paint.set(textView.getPaint());
                if (currentStyle.size > 0) {
                    paint.setTextSize(currentStyle.size);
                }

                if (currentStyle.color != 0) {
                    paint.setColor(currentStyle.color);
                    // A line colour that is missing or failed to parse falls back to the current
                    // text colour. If that is 0 too, the colour stays 0.
                    if (intUnderLineColor == 0) {
                        intUnderLineColor = currentStyle.color;
                    }
                }

                if (null != currentStyle.typeface) {
                    paint.setTypeface(currentStyle.typeface);
                }
                if (currentStyle.style != -1) {
                    new StyleSpan(currentStyle.style).updateDrawState(paint);
                }

                // Reuses the group already attached at the start of the text so all lines of one
                // text share one list.
                SpanGroup oldSpans[] = text.getSpans(0, 1, SpanGroup.class);
                boolean valid = (oldSpans != null && oldSpans.length > 0 && oldSpans[0] != null);
                SpanGroup spanGroup = valid ? oldSpans[0] : new SpanGroup();
                if (!valid) {
                    text.setSpan(spanGroup, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Kind 0 draws an underline and kind 1 a strike line; a width of 0 keeps
                // LineSpan's default thickness of 2 px.
                spanGroup.add(new LineSpan(0, paint, intUnderLineColor, underLineWidth,
                        startIndex, stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if ("true".equals(hasDeleteLine)) {
            try {
                String strDeleteLineWidth = getAttr("deleteLineWidth", attributes);
                int deleteLineWidth = 0;
                if (!TextUtils.isEmpty(strDeleteLineWidth)) {
                    deleteLineWidth = parseSize(context, strDeleteLineWidth);
                }

                int intDeleteLineColor = 0;
                if (!TextUtils.isEmpty(deleteLineColor)) {
                    try {
                        intDeleteLineColor = Color.parseColor(deleteLineColor);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                TextPaint paint = new TextPaint();
                paint.set(textView.getPaint());
                if (currentStyle.size > 0) {
                    paint.setTextSize(currentStyle.size);
                }

                if (currentStyle.color != 0) {
                    paint.setColor(currentStyle.color);
                    if (intDeleteLineColor == 0) {
                        intDeleteLineColor = currentStyle.color;
                    }
                }

                if (null != currentStyle.typeface) {
                    paint.setTypeface(currentStyle.typeface);
                }
                if (currentStyle.style != -1) {
                    new StyleSpan(currentStyle.style).updateDrawState(paint);
                }

                SpanGroup oldSpans[] = text.getSpans(0, 1, SpanGroup.class);
                boolean valid = (oldSpans != null && oldSpans.length > 0 && oldSpans[0] != null);
                SpanGroup spanGroup = valid ? oldSpans[0] : new SpanGroup();
                if (!valid) {
                    text.setSpan(spanGroup, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                spanGroup.add(new LineSpan(1, paint, intDeleteLineColor, deleteLineWidth,
                        startIndex, stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (null != typeface) {
            // TypefaceSpan(Typeface) exists only from API 28, so older releases use the compat
            // span, which also keeps the family name for parceling.
            text.setSpan(Build.VERSION.SDK_INT < 28
                            ? new TypefaceSpanCompat(fontFamily, typeface)
                            : new TypefaceSpan(typeface),
                    startIndex,
                    stopIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The style span is set only when the tag names a valid style; the fallback to
        // baseStyle.style above is not applied to any span.
        if (hasFontStyle) {
            currentStyle.style = fontStyleInt;
            text.setSpan(new StyleSpan(fontStyleInt), startIndex, stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (pxSize > 0) {
            text.setSpan(new AbsoluteSizeSpan(pxSize), startIndex, stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (!TextUtils.isEmpty(backgroundColor)) {
            try {
                int intBackgroundColor = Color.parseColor(backgroundColor);
                // A colour that parses to 0 (fully transparent) sets no background span.
                if (0 != intBackgroundColor) {
                    text.setSpan(new BackgroundColorSpan(intBackgroundColor),
                            startIndex,
                            stopIndex,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Covers only the first content character, which is the '@' that preprocessText inserted
        // after the tag. The span gives that character no width and draws nothing, but makes its
        // line taller by the margin.
        int topMarginPx = parseSize(context, topMargin);
        if (topMarginPx > 0 && null != textView) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(0xFFFF00FF);

            text.setSpan(new TopMarginSpan(drawable, topMarginPx, textView),
                    startIndex,
                    startIndex + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (!TextUtils.isEmpty(leftPaddingText) && null != textView) {
            // The layer must be digits only; otherwise the marker is skipped with a warning.
            if (TextUtils.isEmpty(leftPaddingLayer) || !leftPaddingLayer.matches("[\\d][\\d]*")) {
                Log.w("gyTest", "handleTagAttributes() invalidated param:leftPaddingLayer!!  "
                        + "text = " + text.subSequence(startIndex, stopIndex));
            } else {
                String leftPaddingTextColor = getAttr("leftPaddingTextColor", attributes);

                int intLeftPaddingLayer = Integer.parseInt(leftPaddingLayer);
                // The marker colour falls back to the colour attribute, then to the current text
                // colour; if all are 0, the TextView paint colour stays.
                if (TextUtils.isEmpty(leftPaddingTextColor)) {
                    leftPaddingTextColor = strColor;
                }

                int intPaddingTextColor = 0;
                try {
                    intPaddingTextColor = TextUtils.isEmpty(leftPaddingTextColor)
                            ? 0 : Color.parseColor(leftPaddingTextColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (intPaddingTextColor == 0) {
                    intPaddingTextColor = currentStyle.color;
                }

                TextPaint paint = new TextPaint();
                paint.set(textView.getPaint());
                paint.setTextSize(currentStyle.size);
                if (intPaddingTextColor != 0) {
                    paint.setColor(intPaddingTextColor);
                }

                // leftPaddingTextFont overrides the tag's own typeface; with neither, the marker
                // keeps the TextView's typeface.
                if (!TextUtils.isEmpty(leftPaddingTextFont)) {
                    typeface = loadTypeface(context, leftPaddingTextFont);
                }
                if (null != typeface) {
                    paint.setTypeface(typeface);
                }

                if (currentStyle.style != -1) {
                    new StyleSpan(currentStyle.style).updateDrawState(paint);
                }

                // Before API 26 this character is swapped for another and the marker is drawn 1.6
                // times larger.
                if (Build.VERSION.SDK_INT < 26 && leftPaddingText.contains("\u2981")) {
                    leftPaddingText = leftPaddingText.replace("\u2981", "\u2022");
                    paint.setTextSize(paint.getTextSize() * 1.6f);
                }

                LeftPaddingTextSpanInternal leadingMarginSpan = new LeftPaddingTextSpanInternal(leftPaddingText, paint);
                leadingMarginSpan.level = intLeftPaddingLayer;

                String leftPaddingGroup = getAttr("leftPaddingGroup", attributes);
                // Group "0" opens a new group: the previous group is aligned first, and anything
                // still pending means it was never closed. Group "-1" closes a group. Any other
                // value keeps the default of 1, an ordinary member.
                if ("0".equals(leftPaddingGroup)) {
                    flushLeftPadding(false);
                    if (leftPaddingSpans.size() > 0) {
                        Log.w("gyTest", "handleTagAttributes handleLeftPaddingText() Error!!!");
                    }
                    leadingMarginSpan.group = 0;
                } else if ("-1".equals(leftPaddingGroup)) {
                    leadingMarginSpan.group = -1;
                }

                leftPaddingSpans.add(leadingMarginSpan);

                text.setSpan(leadingMarginSpan, startIndex, stopIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (!TextUtils.isEmpty(linkUri)) {
            // The listener is captured now, so setLinkListener must be called before parsing for
            // clicks to reach it.
            text.setSpan(new InternalUrlClickSpan(linkUri, intColor, linkListener),
                    startIndex,
                    stopIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (!isOuter) {
            currentStyle.copyFrom(oldStyle);
        }
    }

    /**
     * Finds every opening tag of the given name that carries the attribute after whitespace. Each
     * match records the tag's start offset, its full text and the attribute value with one pair of
     * matching outer quotes removed. A value of just two quotes becomes empty. If the value
     * pattern does not match inside the tag, value stays null.
     */
    private static List<AttrMatch> findAttributes(String text, String tag, String attr) {
        List<AttrMatch> result = new ArrayList<>();
        Pattern tagPattern = Pattern.compile("<" + tag + "[^<>]*?\\s" + attr + "\\s*=\\s*['\"]?(.*?)['\"]?(\\s([^/<>]*?))?>");
        Pattern attrPattern = Pattern.compile(attr + "\\s*=\\s*(('[^'\r\n]*')|(\"[^\"\r\n]*\")|([^\\s'\"]*))");
        Matcher tag_m = tagPattern.matcher(text);
        while (tag_m.find()) {
            AttrMatch match = new AttrMatch();
            match.start = tag_m.start(0);
            String tagStr = tag_m.group(0);
            match.text = tagStr;
            Matcher attr_m = attrPattern.matcher(tagStr);
            if (attr_m.find()) {
                String attrStr = attr_m.group();
                match.value = attrStr.substring(attrStr.indexOf("=") + 1).trim();
                char attr_char[] = match.value.toCharArray();
                if (attr_char.length >= 2 && ((attr_char[0] == '\"' && attr_char[attr_char.length - 1] == '\"')
                        || (attr_char[0] == '\'' && attr_char[attr_char.length - 1] == '\''))) {
                    if (attr_char.length == 2) {
                        match.value = "";
                    } else {
                        match.value = match.value.substring(1, match.value.length() - 1);
                    }
                }
            }
            result.add(match);
        }
        return result;
    }

    /**
     * Converts a size such as "12sp" to pixels. It needs a leading digit of 1 to 9 and a unit of
     * px, sp, pt, dp or dip in either case; anything else, including "0px" or ".5dp", gives 0. px
     * is truncated ("12.7px" gives 12), dp and dip use density, and sp and pt both use
     * scaledDensity.
     */
    public static int parseSize(Context context, String strSize) {
        int pxSize = 0;
        if (null == strSize || !strSize.matches("[1-9][0-9]*\\.?[0-9]*(px|PX|sp|SP|dp|DP|dip|DIP|pt|PT)")) {
            return pxSize;
        }
        if (strSize.matches("[1-9][0-9]*\\.?[0-9]*(dip|DIP)")) {
            pxSize = dpToPx(context, Float.parseFloat(strSize.substring(0, strSize.length() - 3)));
        } else if (strSize.matches("[1-9][0-9]*\\.?[0-9]*(px|PX)")) {
            pxSize = Float.valueOf(strSize.substring(0, strSize.length() - 2)).intValue();
        } else if (strSize.matches("[1-9][0-9]*\\.?[0-9]*(sp|SP)")) {
            pxSize = spToPx(context, Float.parseFloat(strSize.substring(0, strSize.length() - 2)));
        } else if (strSize.matches("[1-9][0-9]*\\.?[0-9]*(pt|PT)")) {
            pxSize = spToPx(context, Float.parseFloat(strSize.substring(0, strSize.length() - 2)));
        } else if (strSize.matches("[1-9][0-9]*\\.?[0-9]*(dp|DP)")) {
            pxSize = dpToPx(context, Float.parseFloat(strSize.substring(0, strSize.length() - 2)));
        }
        return pxSize;
    }

    /**
     * Converts sp to pixels with scaledDensity, rounding half up the same way as dpToPx.
     */
    private static int spToPx(Context context, float val) {
        Resources r = context.getResources();
        float sp = val;
        float fpx = sp * r.getDisplayMetrics().scaledDensity;
        int px = (int) (fpx + 0.5f);
        return px;
    }

    /**
     * Rewrites the markup before Html.fromHtml. Line breaks become single "\n" and runs of them
     * collapse to one. An '@' is inserted after each afont opening tag with a valid topMargin,
     * giving TopMarginSpan a character to replace. A "<br/>" is placed just before the closing tag
     * of every afont with a non-empty leftPaddingText, so each marked item ends its own paragraph.
     */
    public static String preprocessText(String text) {
        text = text.replace("\r\n", "\n").replaceAll("\n{2,}", "\n");

        // mark afont tags with a valid topMargin by an '@' after the tag
        List<AttrMatch> attrMatchList = findAttributes(text, "afont", "topMargin");
        StringBuffer stringBuffer = new StringBuffer(text);
        boolean modified = false;
        if (attrMatchList.size() > 0) {
            int appendLen = 0;
            // Matches arrive in ascending order, so each insertion shifts later tags by one: tags
            // of length 20 at 0 and 22 at 50 get their '@' at 20 and then at 50 + 22 + 1 = 73.
            for (AttrMatch attrMatch : attrMatchList) {
                if (attrMatch.value.matches("[1-9][0-9]*\\.?[0-9]*(px|PX|sp|SP|dp|DP|dip|DIP|pt|PT)")) {
                    stringBuffer.insert(attrMatch.start + attrMatch.text.length() + appendLen, "@");
                    appendLen++;
                }
            }

            if (appendLen > 0) {
                modified = true;
            }
        }

        // put a <br/> before the end tag of each afont that has a leftPaddingText
        attrMatchList = findAttributes(stringBuffer.toString(), "afont", "leftPaddingText");
        if (attrMatchList.size() > 0) {
            // Matches are handled from last to first, so edits further along never shift the start
            // offsets of tags still waiting.
            do {
                int attrDetailIndex = attrMatchList.size() - 1;
                AttrMatch attrMatch = attrMatchList.get(attrDetailIndex);
                if (!TextUtils.isEmpty(attrMatch.value)) {
                    String contentText = stringBuffer.substring(attrMatch.start + attrMatch.text.length());
                    Pattern tagPattern = Pattern.compile("(</afont>)|(<afont[^>]*>)");
                    Matcher tagMatcher = tagPattern.matcher(contentText);
                    // Starts at 1 for this tag's own opening; nested afont openings add one and
                    // closings subtract one, so reaching 0 marks this tag's own closing tag.
                    int matchCount = 1;
                    int endIndex = -1;
                    while (tagMatcher.find()) {
                        boolean isEndTag = tagMatcher.group().startsWith("</");
                        if (isEndTag) {
                            matchCount--;
                        } else {
                            matchCount++;
                        }
                        if (0 == matchCount) {
                            endIndex = attrMatch.start + attrMatch.text.length() + tagMatcher.start(0);
                            break;
                        }
                    }
                    if (endIndex > attrMatch.start) {
                        // When the closing tag is already followed by "\n<br/>", that break moves
                        // in front of the tag. The 5-character insert shifts the old "<br/>" to
                        // exactly checkEnd, so "</afont>\n<br/>" becomes "<br/></afont>\n".
                        int checkEnd = endIndex + "</afont>\n<br/>".length();
                        if (!"</afont>\n<br/>".equals(stringBuffer.substring(endIndex, checkEnd > stringBuffer.length() ? stringBuffer.length() : checkEnd))) {
                            stringBuffer.insert(endIndex, "<br/>");
                        } else {
                            // move the <br/> that followed the end tag in front of it
                            stringBuffer.insert(endIndex, "<br/>");
                            stringBuffer.replace(checkEnd, checkEnd + 5, "");
                        }
                        if (!modified) {
                            modified = true;
                        }
                    }
                }
                attrMatchList.remove(attrDetailIndex);
            } while (attrMatchList.size() > 0);
        }

        if (modified) {
            text = stringBuffer.toString();
        }
        return text;
    }

    /**
     * Reads the attributes of the tag being opened through reflection into private fields of the
     * parser behind the XMLReader, because Html.TagHandler does not receive them. The attribute
     * array holds five strings per attribute; slot 1 is taken as the name and slot 4 as the value.
     * Any failure is silently ignored and leaves the map empty.
     */
    private void collectAttributes(XMLReader view) {
        try {
            Field elementF = view.getClass().getDeclaredField("theNewElement");
            elementF.setAccessible(true);
            Object element = elementF.get(view);
            Field attsF = element.getClass().getDeclaredField("theAtts");
            attsF.setAccessible(true);
            Object atts = attsF.get(element);
            Field dataF = atts.getClass().getDeclaredField("data");
            dataF.setAccessible(true);
            String[] data = (String[]) dataF.get(atts);
            Field lengthF = atts.getClass().getDeclaredField("length");
            lengthF.setAccessible(true);
            int len = (Integer) lengthF.get(atts);

            for (int i = 0; i < len; i++) {
                attributes.put(data[i * 5 + 1], data[i * 5 + 4]);
            }
        } catch (Exception e) {
        }
    }

    @SuppressLint("WrongConstant")
    public AFontHandler attachTo(TextView tv) {
        textView = tv;
        // Once the text is laid out, the collected line spans are applied line by line.
        tv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Line spans are placed only once per SpanGroup; a text without a group, or one
                // already applied, is left alone.
                if (s == null) return;

                SpanGroup oldSpans[] = s.getSpans(0, 1, SpanGroup.class);
                boolean valid = (oldSpans != null && oldSpans.length > 0 && oldSpans[0] != null);
                if (!valid || oldSpans[0].done) return;
                // The callback needs a laid-out TextView: with no layout or no spannable text it
                // does nothing and leaves the group pending. A ReplacementSpan cannot be broken
                // across lines, so a range covering several lines is replaced by one LineSpan per
                // line, each clipped to the range. For example, 10 to 40 with a break at 25
                // becomes 10 to 25 and 25 to 40. The per-line copies carry -1 indexes and are
                // never split again.
                KotlinExtensionsKt.doOnceBeforeDraw(textView, tv -> {
                    CharSequence cs = tv.getText();
                    Layout layout;
                    if (cs instanceof Spannable
                            && (layout = tv.getLayout()) != null) {
                        Spannable text = (Spannable) cs;
                        SpanGroup groups[] = text.getSpans(0, 1, SpanGroup.class);
                        boolean hasGroup = (groups != null && groups.length > 0 && groups[0] != null);
                        if (!hasGroup) {
                            return null;
                        }
                        SpanGroup spanGroup = groups[0];
                        if (spanGroup.done) {
                            return null;
                        }
                        List<LineSpan> spans = spanGroup.spans;
                        for (LineSpan span : spans) {
                            int i = span.startIndex;
                            int j = span.endIndex;
                            int startLine = layout.getLineForOffset(i);
                            int endLine = layout.getLineForOffset(j);
                            if (endLine <= startLine) {
                                text.setSpan(span, i, j, span.flags);
                            } else {
                                for (int x = startLine; x <= endLine; x++) {
                                    int st = layout.getLineStart(x);
                                    if (st < i) {
                                        st = i;
                                    }
                                    int et = layout.getLineEnd(x);
                                    if (et > j) {
                                        et = j;
                                    }
                                    text.setSpan(new LineSpan(span.kind, span.paint, span.color, span.thickness, -1, -1, -1),
                                            st, et, span.flags);
                                }
                            }
                        }
                        // Marks the group applied so later text changes or callbacks do not add
                        // duplicate spans.
                        spanGroup.done = true;
                    }
                    return null;
                });
            }
        });
        // A TextView without a typeface leaves baseStyle.style at -1.
        baseStyle.typeface = tv.getTypeface();
        if (null != baseStyle.typeface) {
            baseStyle.style = baseStyle.typeface.getStyle();
        }
        baseStyle.size = tv.getTextSize();
        baseStyle.color = tv.getCurrentTextColor();
        return this;
    }

    /**
     * Adds an end record numbered by closing order. Once the outermost afont closes, adjacent
     * start-then-end pairs are merged, innermost first, restarting the scan after each merge. For
     * "<afont A><afont B>…</afont>…</afont>", B pairs with close 1 and then A with close 2. The
     * pairs are sorted outer-first and applied, so only the first is treated as outer. All
     * counters and records are reset for the next top-level tag.
     */
    public void endFont(String tag, Editable text, XMLReader xmlReader) {
        int stopIndex = text.length();
        tagRecords.add(new TagRecord(-1, stopIndex, ++closeCount, null));
        if (debugLogging) {
            Log.d("gyTest", "endFont " + stopIndex);
        }
        if (closeCount == openCount) {
            List<TagRecord> oldRecords = new ArrayList<>(closeCount);
            int i = 1;
            do {
                try {
                    TagRecord lastRecord = tagRecords.get(i);
                    if (lastRecord.end >= 0) {
                        TagRecord startRecord = tagRecords.get(i - 1);
                        if (startRecord.start >= 0 && startRecord.attributes != null) {
                            startRecord.end = lastRecord.end;
                            startRecord.id = lastRecord.id;
                            oldRecords.add(startRecord);
                            tagRecords.remove(startRecord);
                            tagRecords.remove(lastRecord);
                            i = 1;
                            continue;
                        }
                    }
                    i++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (tagRecords.size() >= 2 && oldRecords.size() < openCount);

            // Sorting puts earlier starts first, then longer ranges, then later closes, so an
            // enclosing tag is always applied before the tags inside it.
            Collections.sort(oldRecords);
            currentStyle.copyFrom(baseStyle);
            int index = 0;
            for (TagRecord tagRecord : oldRecords) {
                handleTagAttributes(text, tagRecord.start, tagRecord.end, index == 0, tagRecord.attributes);
                index++;
            }

            //reset for next.
            currentStyle.reset();
            openCount = 0;
            closeCount = 0;
            tagRecords.clear();
        }
    }

    /**
     * Returns a copy of the anchor names, in HashMap order.
     */
    public List<String> getAnchorNames() {
        List<String> result = new ArrayList<>(2);
        result.addAll(anchors.keySet());
        return result;
    }

    /**
     * Returns the content offset for an anchor name including its '#', or -1 if unknown.
     */
    public int getAnchorPosition(String name) {
        Integer pos = anchors.get(name);
        return null == pos ? -1 : pos.intValue();
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable text, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("afont")) {
            if (opening) {
                attributes.clear();
                collectAttributes(xmlReader);
                startFont(tag, text, xmlReader);
            } else {
                endFont(tag, text, xmlReader);
            }
        }
    }

    /**
     * Forces alignment of the last marker group, which nothing else in this class aligns. Spans
     * still pending afterwards are logged and then dropped.
     */
    public void onTagParseEnd() {
        if (leftPaddingSpans.size() > 0) {
            flushLeftPadding(true);
            if (leftPaddingSpans.size() > 0) {
                Log.w("gyTest", "onTagParseEnd handleLeftPaddingText() Error!!!");
            }
            leftPaddingSpans.clear();
        }
    }

    public AFontHandler setLinkListener(LinkClickListener linkListener) {
        this.linkListener = linkListener;
        return this;
    }

    /**
     * Records the content start with a copy of the shared attribute map, which is cleared and
     * refilled on the next opening tag.
     */
    public void startFont(String tag, Editable text, XMLReader xmlReader) {
        int startIndex = text.length();
        openCount++;
        tagRecords.add(new TagRecord(startIndex, -1, -1, new HashMap<String, String>(attributes)));
        if (debugLogging) {
            Log.d("gyTest", "startFont " + startIndex);
        }
    }

    public static interface LinkClickListener {
        void onLinkClick(View widget, String url);
    }

    /**
     * Typeface span for releases before API 28: the superclass gets a null family, and drawing and
     * measuring set the stored typeface directly.
     */
    public static class TypefaceSpanCompat extends TypefaceSpan {
        private Typeface typeface;
        private String family;

        public TypefaceSpanCompat(@NonNull String family, @NonNull Typeface typeface) {
            super((String) null);
            this.family = family;
            this.typeface = typeface;
        }

        @Nullable
        @Override
        public String getFamily() {
            return family;
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            applyTypeface(ds);
        }

        @Override
        public void updateMeasureState(@NonNull TextPaint paint) {
            applyTypeface(paint);
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            // Only the family name is parceled, so a span rebuilt from a parcel has no typeface
            // until applyTypeface reloads it by name.
            b(dest, flags);
        }

        @Keep
        public void b(@NonNull Parcel dest, int flags) {
            dest.writeString(family);
        }

        /**
         * A missing typeface is loaded by family name with the application context and kept for
         * later calls.
         */
        private void applyTypeface(@NonNull Paint paint) {
            if (null == typeface) {
                typeface = loadTypeface(AppConfig.getAppContext(), family);
            }
            paint.setTypeface(typeface);
        }
    }

    /**
     * One opening tag found by findAttributes: its offset in the searched string, its full text
     * and the parsed attribute value.
     */
    private static class AttrMatch {
        String text, value;
        int start = 0;
    }

    /**
     * Inherited text attributes; a style of -1 means none, and a size or colour of 0 means unset.
     */
    private class TextState {
        Typeface typeface;
        int style = -1;
        float size;
        int color;

        public void copyFrom(TextState s) {
            color = s.color;
            size = s.size;
            typeface = s.typeface;
            style = s.style;
        }

        public void reset() {
            color = 0;
            size = 0;
            typeface = null;
            style = -1;
        }
    }

    /**
     * A pending tag boundary; for merged pairs, start and end hold the range and id holds the
     * closing number of the end tag.
     */
    private static class TagRecord implements Comparable<TagRecord> {
        int start, end, id;
        HashMap<String, String> attributes;

        public TagRecord(int start, int end, int id, HashMap<String, String> attributes) {
            this.start = start;
            this.end = end;
            this.id = id;
            this.attributes = attributes;
        }

        @Override
        public int compareTo(TagRecord another) {
            // Orders by start ascending, then end descending, then id descending, so enclosing
            // ranges sort before nested ones.
            int result = start - another.start;
            if (result != 0) return result;
            result = end - another.end;
            if (result != 0) return -result;
            return -(id - another.id);
        }
    }

    /**
     * Link span that draws in its own colour, or the paint's link colour when that is 0, always
     * without an underline; clicking it does nothing.
     */
    public static class MyUrlClickSpan extends URLSpan {
        protected int linkColor;

        public MyUrlClickSpan(String url, int linkColor) {
            super(url);
            this.linkColor = linkColor;
        }

        @Override
        public void onClick(View widget) {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(linkColor == 0 ? ds.linkColor : linkColor);
            ds.setUnderlineText(false);
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int parcelableFlags) {
            super.writeToParcel(dest, parcelableFlags);
            // The link colour is written after the URL that URLSpan writes.
            dest.writeInt(linkColor);
        }
    }

    /**
     * Forwards clicks to the listener with the span's URL; with no listener a click does nothing.
     */
    private static class InternalUrlClickSpan extends MyUrlClickSpan {
        private LinkClickListener listener;

        public InternalUrlClickSpan(String url, int linkColor, LinkClickListener listener) {
            super(url, linkColor);
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (null != listener) {
                listener.onLinkClick(widget, getURL());
            }
        }
    }

    /**
     * Holds the line spans of one text until the layout exists. It is attached once over the range
     * 0 to 1 so both the tag handler and the text watcher can find it with getSpans.
     */
    public static class SpanGroup {
        public final List<LineSpan> spans = new ArrayList<>();
        public boolean done = false;

        public void add(LineSpan lineSpan) {
            spans.add(lineSpan);
        }
    }

    /**
     * Hanging-indent marker: it reserves a margin on every line of its paragraph and draws its
     * marker text on the first line. The margin is the placeholder width, plus extraMargin set by
     * flushLeftPadding. level is the nesting depth, and group is 0 to open an alignment group, -1
     * to close it, and 1 otherwise.
     */
    public static class LeftPaddingTextSpanInternal extends LeadingMarginSpan.Standard implements Comparable<LeftPaddingTextSpanInternal> {
        private TextPaint paint;
        private String text;
        float extraMargin = 0;
        int level = 0;
        int group = 1;
        float textOffset = 0;

        public LeftPaddingTextSpanInternal(String text, TextPaint paint) {
            // The base margin is the rounded-up width of the placeholder, so markers of equal
            // shape get equal widths whatever their digits.
            super((int) Math.ceil(paint.measureText(toPlaceholder(text))));
            this.paint = paint;
            this.text = text;
        }

        /**
         * Replaces every character up to the end of the trimmed content with '1' and everything
         * after it with spaces: "  1.  " becomes "1111  ".
         */
        private static String toPlaceholder(String pText) {
            String leftPadingContent = pText.trim();
            int index = pText.indexOf(leftPadingContent);
            char[] sourceChar = pText.replaceAll(".", "1").toCharArray();
            int contentEnd = index + leftPadingContent.length();
            for (int i = contentEnd; i < sourceChar.length; i++) {
                sourceChar[i] = ' ';
            }
            return new String(sourceChar);
        }

        @Override

        public int compareTo(LeftPaddingTextSpanInternal lts) {
            // Orders markers by the width of the trimmed text in each span's own paint, then by
            // trimmed text length, so sorting places the widest marker last.
            float contentDiff = (paint.measureText(text.trim()) - lts.paint.measureText(lts.text.trim()));
            if (contentDiff != 0f) {
                return contentDiff > 0 ? 1 : -1;
            }
            int textDiff = text.trim().length() - lts.text.trim().length();
            return textDiff;
        }

        @Override
        public void drawLeadingMargin(Canvas c,
                                      Paint p,
                                      int x,
                                      int dir,
                                      int top,
                                      int baseline,
                                      int bottom,
                                      CharSequence text,
                                      int start,
                                      int end,
                                      boolean first,
                                      Layout layout) {
            // The marker is drawn only on the paragraph's first line; later lines just keep the
            // margin.
            if (!first) {
                return;
            }
            String leftPadingContent = this.text.trim();
            float leadingMargin = getLeadingMargin(true);
            String standardPaddingText = toPlaceholder(this.text);
            if (AFontHandler.debugLogging) {
                Log.d("gyTest", "drawLeadingMargin leadingMargin " + leadingMargin
                        + " paddingText [" + this.text
                        + "] standardPaddingText [" + standardPaddingText + "]");
            }
            int contentStart1 = this.text.indexOf(leftPadingContent);
            String drawString = leftPadingContent;
            // A level-0 marker with leading whitespace is drawn with that whitespace, so its
            // visible text sits at its place inside the margin; any other marker is drawn trimmed.
            if (level == 0 && contentStart1 > 0) {
                drawString = this.text.substring(0, contentStart1 + leftPadingContent.length());
            } else {
                drawString = leftPadingContent;
            }

            // textOffset moves a nested marker past its parent's indent.
            c.drawText(drawString, x + textOffset, baseline, this.paint);
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // The int cast truncates, so fractional extra margins are dropped.
            return (int) (super.getLeadingMargin(first) + extraMargin);
        }

        public int getBaseLeadingMargin(boolean first) {
            return super.getLeadingMargin(first);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(this.text);
        }
    }

    /**
     * Draws its text with its own paint and then draws a line rectangle in the layout's paint,
     * temporarily set to the span's colour. The width comes from the public width field when
     * positive, otherwise from the width measured in getSize. startIndex, endIndex and flags
     * describe the range to place it on later.
     */
    public static class LineSpan extends ReplacementSpan {
        public int width;
        private int thickness = 2;
        private int color;
        private int kind = -1;
        private TextPaint paint;
        private int measuredWidth = 0;
        private int flags;
        private int startIndex, endIndex;

        public LineSpan(int kind, TextPaint paint, int color, int thickness,
                        int startIndex, int endIndex, int flags) {
            this.color = color;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.kind = kind;
            this.flags = flags;
            this.paint = paint;
            if (thickness > 0) {
                this.thickness = thickness;
            }
        }

        @Override
        public void draw(
                @NonNull Canvas canvas,
                CharSequence text,
                int start,
                int end,
                float x,
                int top,
                int y,
                int bottom,
                @NonNull Paint paint) {
            int oldColor = paint.getColor();
            canvas.drawText(text, start, end, x, y, this.paint);
            paint.setColor(color);
            int _width = width > 0 ? width : measuredWidth;
            switch (kind) {
                case 0://Underline
                    // The underline starts 3 px below the baseline and is thickness pixels tall.
                    canvas.drawRect(x, y + 3, x + _width, y + thickness + 3, paint);
                    break;

                case 1://DeleteLine
                    Paint.FontMetrics fm = null == this.paint ? paint.getFontMetrics() : this.paint.getFontMetrics();
                    // Places the strike line at 45% of the font height above the descent: ascent
                    // -30 and descent 8 give y - (38 × 0.45 - 8) = y - 9.1, and the rectangle is
                    // centred on that height.
                    float yPos = y - ((fm.descent - fm.ascent) * 0.45f - fm.descent);
                    int top2 = (int) (yPos - thickness * 0.5f);
                    canvas.drawRect(x, top2, x + _width, top2 + thickness, paint);
                    break;
            }

            paint.setColor(oldColor);
        }

        @Override
        public int getSize(@NonNull Paint paint,
                           CharSequence text,
                           int start,
                           int end,
                           @Nullable Paint.FontMetricsInt fm) {
            // Stores the measured text width for draw, measured with the span's own paint when
            // present.
            return measuredWidth = (int) (this.paint != null
                    ? this.paint.measureText(text, start, end)
                    : paint.measureText(text, start, end));
        }
    }

    /**
     * Invisible replacement for the '@' that preprocessText adds, used to push its line down by a
     * top margin.
     */
    private class TopMarginSpan extends ImageSpan {
        private TextView textView;
        private int margin;

        public TopMarginSpan(@NonNull Drawable drawable, int margin, TextView textView) {
            super(drawable, ImageSpan.ALIGN_BOTTOM);
            this.margin = margin;
            this.textView = textView;
        }

        @Override
        public void draw(@NonNull Canvas canvas,
                         CharSequence text,
                         int start,
                         int end,
                         float x,
                         int top,
                         int y,
                         int bottom,
                         @NonNull Paint paint) {
        }

        @Override
        public int getSize(@NonNull Paint paint,
                           CharSequence text,
                           int start,
                           int end,
                           @Nullable Paint.FontMetricsInt fm) {
            Rect rect = getDrawable().getBounds();
            TextPaint textPaint = textView.getPaint();
            // The bounds are set on first use to 8 px wide and the font's bottom minus its ascent
            // plus the margin tall. With bottom 10, ascent -30 and margin 20 that is 60 px. Since
            // getBounds gives the drawable's own rect, later calls skip this step.
            if (rect.right == 0 || rect.bottom == 0) {
                rect.right = 8;
                Paint.FontMetricsInt fontMetricsInt = textPaint.getFontMetricsInt();
                rect.bottom = fontMetricsInt.bottom - fontMetricsInt.ascent + margin;
            }

            // The superclass call is made for its effect on fm, where it fits the line's metrics
            // to the drawable's height; its returned width is discarded so the span takes no
            // horizontal space.
            super.getSize(paint,
                    text,
                    start,
                    end,
                    fm);
            int width = 0;
            return width;
        }
    }


}
