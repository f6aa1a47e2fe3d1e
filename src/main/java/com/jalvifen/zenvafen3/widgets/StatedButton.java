/*
 * A button that gives its background or one compound drawable a pressed look, either by drawing a
 * dimmed copy or by switching between two supplied layer drawables. The XML constructors read the
 * custom attributes, pick one of five modes (0 to 4), and may install the background at once.
 * Otherwise onDraw builds the state drawable on the first draw and sets backgroundApplied so it is
 * not rebuilt. Every background setter clears that flag, so the next draw wraps a newly set
 * background again. parseDrawable turns "$shape" and "$selector" JSON strings into
 * GradientDrawable and state-list backgrounds, and onClick handlers from XML are bound by
 * reflection when the view's context is not itself an Activity.
 */
package com.jalvifen.zenvafen3.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import com.lorrerel.java.memoryleakfixer.InnerClassHelper;
import com.jalvifen.zenvafen3.R;
import com.jalvifen.zenvafen3.debug.CrashManager;
import com.jalvifen.zenvafen3.utils.StateTrackingDrawable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatedButton extends AppCompatButton {

	/**
	 * Background parsed from the string attribute in mode 0; null when the string is empty or
	 * parseDrawable rejects it.
	 */
	private Drawable backgroundDrawable;

	/**
	 * Maps the state names used in "$selector" JSON to platform state attributes; filled once by
	 * the static block at the end of the class.
	 */
	private static final HashMap<String, Integer> stateAttributes = new HashMap<String, Integer>();

	/**
	 * True once the current background or compound drawable has been wrapped; onDraw adds nothing
	 * while it is set, and every background setter clears it through resetApplied.
	 */
	boolean backgroundApplied = false;

	/**
	 * Compound slot used by modes 3 and 4, as mapped in onDraw: 0 top, 1 bottom, 2 left, 3 right.
	 */
	private int compoundPosition = 0;

	/**
	 * Shown while pressed in modes 2 and 4, and the bottom, uninset layer in mode 1.
	 */
	private Drawable layerDownDrawable;

	private Drawable layerUpDrawable;

	/**
	 * Mode 0 dims the background, 1 dims a padded two-layer background, 2 swaps the layers as
	 * background, 3 dims a compound drawable, 4 swaps the layers in a compound slot; other values
	 * make onDraw only set the flag.
	 */
	private int mode = 0;

	/**
	 * Multiplier on a compound drawable's intrinsic size, applied in setCompoundDrawables.
	 */
	private float drawableScale = 1f;

	/**
	 * Sizes reported by getwidth and getheight while the view still measures 0.
	 */
	private int fallbackWidth;

	private int fallbackHeight;

	private boolean touched = false;

	private boolean drawableScaleEnabled = true;

	/**
	 * Reads no attributes, so mode stays 0 and the first draw dims whatever background the button
	 * already has.
	 */
	public StatedButton(Context context) {
		super(context);
	}

	public StatedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Runs after super, so the style's padding is already set; mode 1 uses it as the top
		// layer's inset.
		readStyleAttributes(context, attrs);
	}

	public StatedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readStyleAttributes(context, attrs);
	}

	// Darkens the colour channels of the bitmap for the pressed state
	private Drawable toDimmedDrawable(Bitmap bitmap) {
		// The copy always has alpha and the source's size; the source is drawn through the filter
		// and itself left unchanged.
		Bitmap mutableBitmap = Bitmap.createBitmap(
				bitmap.getWidth(),
				bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		ColorMatrix cm = new ColorMatrix();
		// Subtracts 67 from each colour channel and keeps alpha: a channel of 200 becomes 133,
		// values under 67 clamp to 0.
		float[] dimMatrix = {
				1, 0, 0, 0, -67,
				0, 1, 0, 0, -67,
				0, 0, 1, 0, -67,
				0, 0, 0, 1, 0,
		};
		cm.set(dimMatrix);

		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		Canvas canvas = new Canvas(mutableBitmap);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return new BitmapDrawable(mutableBitmap);
	}

	/**
	 * An opaque drawable is rendered to RGB_565, which has no alpha; any other opacity keeps
	 * ARGB_8888. The drawable keeps the bounds set here afterwards.
	 */
	private Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	private void bindOnClickAttribute(final View target, AttributeSet attributes) {
		Context context = target.getContext();
		if (context instanceof Activity) {
			// Only bind the onClick handler ourselves when the context is not an Activity
			return;
		}
		TypedArray a = null;
		// The onClick attribute id comes from the platform's internal styleable by reflection; if
		// that class or field is absent, the exception is printed and no listener is set.
		try {
			Class<?> idAttrClass = Class
					.forName("com.android.internal.R$styleable");
			Field idAttrField = idAttrClass.getField("View");
			int[] ids = (int[]) idAttrField.get(null);
			a = context.obtainStyledAttributes(attributes, ids);
			Field onClickField = idAttrClass.getField("View_onClick");
			int attr = (Integer) onClickField.get(null);
			final String handlerName = a.getString(attr);

			// The handler must live on the Activity reached by unwrapping the context; with no
			// Activity found nothing is bound.
			final Activity activity = findActivity(target);
			if (activity != null && !TextUtils.isEmpty(handlerName)) {
				// We do have a non-empty handler it seems
				if (handlerName == null) {
					return;
				}

				target.setOnClickListener(new OnClickListener() {
					private Method mHandler;

					@Override
					public void onClick(View v) {
						// The method is resolved on the first click and cached, so a missing
						// handler only surfaces on click, as an IllegalStateException naming the
						// view's id entry.
						if (mHandler == null) {
							try {
								mHandler = activity.getClass().getMethod(
										handlerName, View.class);
							} catch (NoSuchMethodException e) {
								int id = getId();
								String idText = id == NO_ID ? ""
										: " with id '"
										+ target.getContext()
										.getResources()
										.getResourceEntryName(
												id) + "'";
								throw new IllegalStateException(
										"Could not find a method "
												+ handlerName
												+ "(View) in the activity "
												+ target.getContext()
												.getClass()
												+ " for onClick handler"
												+ " on view "
												+ StatedButton.this.getClass() + idText,
										e);
							}
						}

						try {
							// The handler receives this button as its View argument.
							mHandler.invoke(activity, StatedButton.this);
						} catch (IllegalAccessException e) {
							throw new IllegalStateException(
									"Could not execute non "
											+ "public method of the activity", e);
						} catch (InvocationTargetException e) {
							throw new IllegalStateException(
									"Could not execute "
											+ "method of the activity", e);
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Recycled in finally so the array is released even when reflection fails.
			if (a != null)
				a.recycle();
		}
	}

	private void readStyleAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StatedButton);
			// The value at index 5 of the styleable becomes the mode; a missing attribute leaves
			// 0.
			mode = a.getInt(5, 0);

			// Modes 1, 2 and 4 read the two layer drawables; mode 3 uses the compound drawable
			// already set and mode 0 the background.
			if (mode != 0 && mode != 3) {
				layerUpDrawable = a.getDrawable(4);
				layerDownDrawable = a.getDrawable(3);
			}

			// Modes 3 and 4 keep their mode even without layers, while modes 1 and 2 fall back to
			// 0 unless both layers exist; for example mode 1 with only an up drawable becomes mode
			// 0.
			if (mode == 3 || mode == 4) {
				compoundPosition = a.getInt(2, 0);
				drawableScale = a.getFloat(1, 1.0f);
			} else if (layerUpDrawable == null || layerDownDrawable == null) {
				mode = 0;
			}

			if (mode == 0) {
				String strbgdrawable = a.getString(0);
				// ViewCompat.setBackground reaches the overridden setters, which clear
				// backgroundApplied, so the first draw wraps this background in a dimmed pressed
				// state unless it is already a state list such as a "$selector" result.
				backgroundDrawable = StatedButton.parseDrawable(this.getContext(), strbgdrawable);
				if (backgroundDrawable != null)
					ViewCompat.setBackground(this, backgroundDrawable);
			}

			if (layerUpDrawable != null && layerDownDrawable != null) {
				switch (mode) {
					case 1:
						Drawable[] layers = new Drawable[2];
						layers[0] = layerDownDrawable;
						layers[1] = layerUpDrawable;
						LayerDrawable layerDrawable = new LayerDrawable(layers);
						int leftPadding = getPaddingLeft();
						int rightPadding = getPaddingRight();
						int topPadding = getPaddingTop();
						int bottomPadding = getPaddingBottom();
						layerDrawable.setLayerInset(0, 0, 0, 0, 0);
						layerDrawable.setLayerInset(1, leftPadding, topPadding, rightPadding, bottomPadding);
						// The view is not laid out yet, so the dimmed copy is rendered at the
						// layer drawable's intrinsic size rather than the view size.
						// Without an intrinsic size the background is left for onDraw to build.
						if (layerDrawable.getIntrinsicWidth() > 0 && layerDrawable.getIntrinsicHeight() > 0) {
							StateListDrawable drawable = createSizedPressedDrawable(layerDrawable, layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight());
							setBackgroundDrawable(drawable);
							// Set after setBackgroundDrawable, which clears the flag; in the other
							// order onDraw would rebuild the background on the first draw.
							backgroundApplied = true;
						}
						break;
					case 2:
						setBackgroundDrawable(createStateDrawable(layerUpDrawable, layerDownDrawable));
						backgroundApplied = true;
						break;
				}
			}
			a.recycle();
			// Runs for every button built from XML, after the attribute array is recycled.
			bindOnClickAttribute(this, attrs);
		}
	}

	/**
	 * Renders at the view's current size, so it needs a laid-out view; with width or height 0
	 * Bitmap.createBitmap throws, which onDraw catches and logs. The dimmed copy shows only while
	 * pressed and enabled, the original in every other state.
	 */
	private StateListDrawable createPressedStateDrawable(Drawable drawable) {
		return createSizedPressedDrawable(drawable, getWidth(), getHeight());
	}

	/**
	 * Same three-entry state list as createPressedStateDrawable, but rendered at a given size so
	 * it works before layout.
	 */
	private StateListDrawable createSizedPressedDrawable(Drawable drawable, int width, int height) {
		StateListDrawable pressedDrawable = new StateListDrawable();
		Bitmap b = drawableToBitmap(drawable, width, height);
		Drawable extraToStateListDrawable = toDimmedDrawable(b);
		pressedDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, extraToStateListDrawable);
		pressedDrawable.addState(new int[]{android.R.attr.state_enabled}, drawable);
		pressedDrawable.addState(new int[]{}, drawable);
		return pressedDrawable;
	}

	/**
	 * A state list uses the first entry whose states all match, so the pressed entry comes first;
	 * the second argument shows while pressed and enabled, the first otherwise, disabled included.
	 */
	private static StateListDrawable createStateDrawable(Drawable drawableEnabled, Drawable drawableDisabled) {
		StateListDrawable selectorDrawable = new StateListDrawable();
		selectorDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, drawableDisabled);
		selectorDrawable.addState(new int[]{android.R.attr.state_enabled}, drawableEnabled);
		selectorDrawable.addState(new int[]{}, drawableEnabled);
		return selectorDrawable;
	}

	/**
	 * Empty input gives null so callers can skip the colour; a malformed value makes
	 * Color.parseColor throw, which parseDrawable catches.
	 */
	private static Integer parseColor(String value) {
		return (!TextUtils.isEmpty(value)) ? Color.parseColor(value) : null;
	}

	/**
	 * Accepts an integer or decimal followed by two or three of the letters d, p, i, x, s; dp or
	 * dip and sp go through display metrics, px is used as is. "2.5dp" at density 2 gives 5.0.
	 * Anything else, such as empty input or a "ps" suffix, returns -1, which callers treat as
	 * invalid.
	 */
	private static float parseDimension(Context context, String value) {
		if (!TextUtils.isEmpty(value)) {
			if (value.matches("(((([0-9]+\\.[0-9]+))|([0-9]+))[dpixs]{2,3})")) {
				Pattern pattern = Pattern.compile("((([0-9]+\\.[0-9]+))|([0-9]+))");
				Matcher matcher = pattern.matcher(value);

				if (matcher.find()) {
					String number = matcher.group();
					float size = Float.valueOf(number);
					if (value.endsWith("dp") || value.endsWith("dip")) {
						return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, context.getResources().getDisplayMetrics());
					} else if (value.endsWith("px")) {
						return size;
					} else if (value.endsWith("sp")) {
						return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, context.getResources().getDisplayMetrics());
					}
				}
			}
		}
		return -1;
	}

	public static Drawable parseDrawable(Context context, String value) {
		if (!TextUtils.isEmpty(value)) {
			if (value.startsWith("$shape")) {
				// replaceFirst takes a regex, so the dollar sign is escaped.
				String shapeDefStr = value.replaceFirst("\\$shape", "");
				try {
					JSONObject shapeJson = new JSONObject(shapeDefStr);
					// getString throws when "Shape" is absent; the catch prints it and null is
					// returned.
					String shape = shapeJson.getString("Shape");
					if (!TextUtils.isEmpty(shape)) {
						int shape2;
						switch (shape) {
							case "oval":
								shape2 = GradientDrawable.OVAL;
								break;
							case "line":
								shape2 = GradientDrawable.LINE;
								break;
							case "ring":
								shape2 = GradientDrawable.RING;
								break;
							case "rectangle":
								shape2 = GradientDrawable.RECTANGLE;
								break;
							default:
								// An unknown shape name gives -1, so the method returns null once
								// the remaining fields are parsed.
								shape2 = -1;
								break;
						}
						String solidColorValue = shapeJson.optString("SolidColor");
						String strokeColorValue = shapeJson.optString("StrokeColor");
						String strokeWidthValue = shapeJson.optString("StrokeWidth");
						Integer color = parseColor(solidColorValue);
						Integer strokeColor = parseColor(strokeColorValue);
						// A missing or invalid width casts to -1, which skips the stroke below.
						int strokeWidth = (int) parseDimension(context, strokeWidthValue);
						float[] cornersRadius = null;
						JSONArray corners = shapeJson.optJSONArray("CornersRadius");
						if (corners != null) {
							int cornersLength = corners.length();
							// At most four corner radii are read.
							if (cornersLength > 4) {
								cornersLength = 4;
							}
							// One radius gives a single-element array for setCornerRadius;
							// otherwise eight entries, an x/y pair per corner. ["2px","4px"] gives
							// {2,2,4,4,0,0,0,0}, leaving unnamed corners at 0.
							int radiiLength = 8;
							if (cornersLength == 1) {
								radiiLength = 1;
							}
							cornersRadius = new float[radiiLength];
							if (cornersRadius != null && (cornersRadius.length == 1 || cornersRadius.length == 8)) {
								// Each corner radius fills an x/y pair of the radii array
								for (int i = 0; i < cornersLength * 2; i += 2) {
									cornersRadius[i] = parseDimension(context, corners.optString(i / 2));
									// One invalid radius drops all radii, so the shape is drawn
									// without rounding.
									if (cornersRadius[i] == -1) {
										cornersRadius = null;
										break;
									}
									if (cornersLength > 1) {
										cornersRadius[i + 1] = cornersRadius[i];
									}
								}
							} else {
								cornersRadius = null;
							}
						}
						if (shape2 != -1) {
							GradientDrawable gradientDrawable = new GradientDrawable();
							gradientDrawable.setShape(shape2);

							if (cornersRadius != null && cornersRadius.length > 0) {
								if (cornersRadius.length == 1) {
									gradientDrawable.setCornerRadius(cornersRadius[0]);
								} else {
									gradientDrawable.setCornerRadii(cornersRadius);
								}
							}

							if (color != null)
								gradientDrawable.setColor(color);
							// A stroke needs both a valid width and a colour.
							if (strokeWidth != -1 && strokeColor != null)
								gradientDrawable.setStroke(strokeWidth, strokeColor);

							return gradientDrawable;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (value.startsWith("$selector")) {
				// Each array item holds a "shape" object, parsed by recursion through the "$shape"
				// branch, and a "status" array of single-key objects such as {"pressed":true}.
				String selectorDefStr = value.replaceFirst("\\$selector", "");
				try {
					JSONArray selectorDef = new JSONArray(selectorDefStr);
					int count = selectorDef.length();
					if (count > 0) {
						Drawable enabledDrawable = null;
						StateListDrawable drawable = new StateTrackingDrawable();
						for (int i = 0; i < count; i++) {
							JSONObject item = selectorDef.getJSONObject(i);
							JSONObject shapeDef = item.getJSONObject("shape");
							Drawable shapeDrawable = parseDrawable(context, "$shape" + shapeDef.toString());
							// One invalid shape makes the whole selector null.
							if (shapeDrawable == null)
								return null;

							JSONArray statusDef = item.getJSONArray("status");
							int statusLength = statusDef.length();
							int[] states = new int[statusLength];
							if (statusLength > 0) {
								for (int j = 0; j < statusLength; j++) {
									JSONObject state = statusDef.getJSONObject(j);

									// Only the first key of each state object is read.
									String key = state.keys().next();

									// A name missing from stateAttributes gives null, and unboxing
									// it throws, so the catch returns null. A false value negates
									// the attribute, so the entry matches while that state is off.
									int attr = stateAttributes.get(key);
									if (!state.getBoolean(key)) {
										attr = -attr;
									}

									states[j] = attr;
								}
								drawable.addState(states, shapeDrawable);
							} else {
								// An item with an empty status list becomes the fallback; with
								// several the last wins, and with none the two fallback entries
								// below hold null.
								enabledDrawable = shapeDrawable;
							}
						}

						// Added after the item entries, so those are matched first.
						drawable.addState(new int[]{android.R.attr.state_enabled}, enabledDrawable);
						drawable.addState(new int[0], enabledDrawable);
						return drawable;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}

		return null;
	}

	/**
	 * Walks base contexts until it meets an Activity; reaching a context that is not a
	 * ContextWrapper returns null.
	 */
	Activity findActivity(View v) {
		Context context = v.getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	public Drawable getLayerDownDrawable() {
		return layerDownDrawable;
	}

	public Drawable getLayerUpDrawable() {
		return layerUpDrawable;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * While the view has no measured height, returns the value stored by setheight.
	 */
	public int getheight() {
		return (this.getHeight() == 0) ? fallbackHeight : this.getHeight();
	}

	public int getwidth() {
		return (this.getWidth() == 0) ? fallbackWidth : this.getWidth();
	}

	@Override
	public void invalidate() {
		super.invalidate();
	}

	/**
	 * The next onDraw then wraps the drawables again for the current mode.
	 */
	public void resetApplied() {
		backgroundApplied = false;
	}

	/**
	 * Wraps the drawables again for the current mode and redraws.
	 */
	public void refreshState() {
		resetApplied();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
			// Wrapping waits for the first draw because the view then has its size, which
			// createPressedStateDrawable needs.
			if (!backgroundApplied) {
				Drawable currentDrawable;
				StateListDrawable drawable;
				switch (mode) {
					case 1:
						Drawable[] layers = new Drawable[2];
						layers[0] = layerDownDrawable;
						layers[1] = layerUpDrawable;
						LayerDrawable layerDrawable = new LayerDrawable(layers);
						int leftPadding = getPaddingLeft();
						int rightPadding = getPaddingRight();
						int topPadding = getPaddingTop();
						int bottomPadding = getPaddingBottom();
						layerDrawable.setLayerInset(0, 0, 0, 0, 0);
						layerDrawable.setLayerInset(1, leftPadding, topPadding, rightPadding, bottomPadding);
						// Rendered at the view's size, unlike the intrinsic size used in the
						// constructor.
						setBackgroundDrawable(createPressedStateDrawable(layerDrawable));
						break;
					case 2:
						drawable = createStateDrawable(layerUpDrawable, layerDownDrawable);
						setBackgroundDrawable(drawable);
						break;
					case 3:
						// getCompoundDrawables returns left, top, right, bottom, so position 0
						// reads index 1, the top.
						Drawable[] drawables = getCompoundDrawables();
						Drawable source;
						switch (compoundPosition) {
							case 0:
								source = drawables[1];
								if (source != null) {
									// A state list is kept as is, so an already wrapped drawable
									// is not dimmed twice; the call clears the other three slots.
									currentDrawable = StateListDrawable.class.isInstance(source) ? source : createSizedPressedDrawable(source, source.getBounds().width(), source.getBounds().height());
									setCompoundDrawables(null, currentDrawable, null, null);
								}
								break;
							case 1:
								source = drawables[3];
								if (source != null) {
									currentDrawable = StateListDrawable.class.isInstance(source) ? source : createSizedPressedDrawable(source, source.getBounds().width(), source.getBounds().height());
									setCompoundDrawables(null, null, null, currentDrawable);
								}
								break;
							case 2:
								source = drawables[0];
								if (source != null) {
									currentDrawable = StateListDrawable.class.isInstance(source) ? source : createSizedPressedDrawable(source, source.getBounds().width(), source.getBounds().height());
									setCompoundDrawables(currentDrawable, null, null, null);
								}
								break;
							case 3:
								source = drawables[2];
								if (source != null) {
									currentDrawable = StateListDrawable.class.isInstance(source) ? source : createSizedPressedDrawable(source, source.getBounds().width(), source.getBounds().height());
									setCompoundDrawables(null, null, currentDrawable, null);
								}
								break;
						}
						break;
					case 4:
						// The swap drawable is sized by setCompoundDrawables from the layers'
						// intrinsic sizes and the scale.
						currentDrawable = createStateDrawable(layerUpDrawable, layerDownDrawable);
						switch (compoundPosition) {
							case 0:
								setCompoundDrawables(null, currentDrawable, null, null);
								break;
							case 1:
								setCompoundDrawables(null, null, null, currentDrawable);
								break;
							case 2:
								setCompoundDrawables(currentDrawable, null, null, null);
								break;
							case 3:
								setCompoundDrawables(null, null, currentDrawable, null);
								break;
						}
						break;
					case 0:
						Drawable background = getBackground();
						// A state-list background, such as a "$selector" result, is left so its
						// own pressed state shows.
						if (background != null && !StateListDrawable.class.isInstance(background)) {
							setBackgroundDrawable(createPressedStateDrawable(background));
						}
						break;
				}
			}
			// Must follow the switch because setBackgroundDrawable clears the flag; an exception
			// skips this line, so the next draw tries again.
			backgroundApplied = true;
		} catch (Exception e) {
			// The failure is logged with the hex id, text and activity and not rethrown, so the
			// button keeps drawing.
			Activity activity = InnerClassHelper.getActivityFromContext(getContext());
			RuntimeException e2 = new RuntimeException(String.format("StatedButton ID:%08X  Text:%s  Activity:%s", getId(), getText(), activity), e);
			CrashManager.logException(e2);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Records that a touch was seen; every event still goes to the superclass.
		if (!touched) {
			touched = true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setBackground(Drawable background) {
		super.setBackground(background);
		// Clearing the flag makes the next draw wrap the new background.
		resetApplied();
	}

	@Override
	public void setBackgroundDrawable(Drawable background) {
		// A nine-patch background replaces the view padding with its own, so the padding is saved
		// first and restored after; margins holds left, top, right, bottom, then start and end on
		// API 17 and later.
		boolean isNinePatch = NinePatchDrawable.class.isInstance(background);
		int[] margins = new int[6];
		if (isNinePatch) {
			margins[0] = getPaddingLeft();
			margins[1] = getPaddingTop();
			margins[2] = getPaddingRight();
			margins[3] = getPaddingBottom();
			if (Build.VERSION.SDK_INT >= 17) {
				margins[4] = getPaddingStart();
				margins[5] = getPaddingEnd();
			}
		}
		super.setBackgroundDrawable(background);
		if (isNinePatch) {
			setPadding(margins[0], margins[1], margins[2], margins[3]);
			if (Build.VERSION.SDK_INT >= 17) {
				// On API 17 and later the saved start and end padding are applied last.
				setPaddingRelative(margins[4], margins[1], margins[5], margins[3]);
			}
		}
		resetApplied();
	}

	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		if (drawableScaleEnabled) {
			if (left != null) {
				left.setBounds(0, 0, (int) (left.getIntrinsicWidth() * drawableScale), (int) (left.getIntrinsicHeight() * drawableScale));
			}
			if (top != null) {
				top.setBounds(0, 0, (int) (top.getIntrinsicWidth() * drawableScale), (int) (top.getIntrinsicHeight() * drawableScale));
			}
			if (right != null) {
				right.setBounds(0, 0, (int) (right.getIntrinsicWidth() * drawableScale), (int) (right.getIntrinsicHeight() * drawableScale));
			}
			if (bottom != null) {
				bottom.setBounds(0, 0, (int) (bottom.getIntrinsicWidth() * drawableScale), (int) (bottom.getIntrinsicHeight() * drawableScale));
			}
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}

	public void setDrawableScale(float scale) {
		// Zero or negative scales are ignored; a new scale affects only later setCompoundDrawables
		// calls, and drawables already set keep their bounds.
		if (scale > 0) {
			this.drawableScale = scale;
			invalidate();
		}
	}

	public void setDrawableScaleEnabled(boolean enabled) {
		this.drawableScaleEnabled = enabled;
	}

	public void setLayerDownDrawable(Drawable layerDownDrawable) {
		this.layerDownDrawable = layerDownDrawable;
	}

	public void setLayerUpDrawable(Drawable layerUpDrawable) {
		this.layerUpDrawable = layerUpDrawable;
	}

	public void setMode(int mode) {
		// Changing the mode drops both layers, so they must be set after setMode; onDraw applies
		// the new mode only once backgroundApplied is false again, for example after resetApplied.
		if (this.mode != mode) {
			layerUpDrawable = null;
			layerDownDrawable = null;
		}
		this.mode = mode;
	}

	public void setheight(int fallbackHeight) {
		// Stores only the fallback; the view's real size is unchanged.
		this.fallbackHeight = fallbackHeight;
	}

	public void setwidth(int fallbackWidth) {
		this.fallbackWidth = fallbackWidth;
	}

	static {
		// Keys match the names used in "$selector" status objects.
		stateAttributes.put("enabled", android.R.attr.state_enabled);
		stateAttributes.put("pressed", android.R.attr.state_pressed);
		stateAttributes.put("accelerated", android.R.attr.state_accelerated);
		stateAttributes.put("activated", android.R.attr.state_activated);
		stateAttributes.put("checked", android.R.attr.state_checked);
		stateAttributes.put("checkable", android.R.attr.state_checkable);
		stateAttributes.put("active", android.R.attr.state_active);
		stateAttributes.put("drag_can_accept", android.R.attr.state_drag_can_accept);
		stateAttributes.put("drag_hovered", android.R.attr.state_drag_hovered);
		stateAttributes.put("first", android.R.attr.state_first);
		stateAttributes.put("focused", android.R.attr.state_focused);
		stateAttributes.put("hovered", android.R.attr.state_hovered);
		stateAttributes.put("last", android.R.attr.state_last);
		stateAttributes.put("middle", android.R.attr.state_middle);
		stateAttributes.put("selected", android.R.attr.state_selected);
		stateAttributes.put("single", android.R.attr.state_single);
		stateAttributes.put("window_focused", android.R.attr.state_window_focused);
	}

}
