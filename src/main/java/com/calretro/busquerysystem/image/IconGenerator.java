/*
 * Builds a marker bitmap in one pass: makeIcon measures the label lines, an optional platform
 * circle, an optional circle text and an optional drawable, sizes a bitmap that stacks them
 * vertically, then draws bubble or background, label, circle and image in that order. The setters
 * only store fields that the next makeIcon reads, so settings persist across calls and must be
 * made before it. setStyle and setBackground both switch the bubble flag, so whichever is called
 * last decides whether a bubble, a drawable or nothing is drawn behind the label.
 */
package com.calretro.busquerysystem.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Draws map-marker bitmaps: a label in a coloured bubble (styles as in the maps utility library:
 * 2 white, 3 red, 4 blue, 5 green, 6 purple, 7 orange), optionally a small circle with extra text
 * under it and an icon image under that. setBackground(null) drops the bubble.
 */
public class IconGenerator {

	/**
	 * Any value other than 3 to 7, this one included, falls to the default case in setStyle and
	 * gives a white bubble.
	 */
	public static final int STYLE_DEFAULT = 1;
	public static final int STYLE_WHITE = 2;
	public static final int STYLE_RED = 3;
	public static final int STYLE_BLUE = 4;
	public static final int STYLE_GREEN = 5;
	public static final int STYLE_PURPLE = 6;
	public static final int STYLE_ORANGE = 7;

	Context mContext;
	float density;
	int bubbleColor = Color.WHITE;
	int textColor = Color.parseColor("#333333");
	/**
	 * Sp, not pixels: makeIcon converts it with the display metrics on each call.
	 */
	int textSize = 14;
	int paddingLeft, paddingTop, paddingRight, paddingBottom;
	boolean bShowBubble = true;
	Drawable background = null;
	/**
	 * A drawable resource id; 0 means no image.
	 */
	int imageType = 0;
	/**
	 * Null or empty means no circle is drawn.
	 */
	String circleText = null;

	public IconGenerator(Context context) {
		mContext = context;
		density = context.getResources().getDisplayMetrics().density;
		// Padding is stored in pixels, so the 4 dp default is converted once here.
		int pad = dp(4);
		setContentPadding(pad, pad, pad, pad);
	}

	int dp(float value) {
		// Rounds half up to whole pixels: with density 2.75, dp(4) is 11.5 truncated to 11 and
		// dp(3) is 8.75 truncated to 8.
		return (int) (value * density + 0.5f);
	}

	public void setStyle(int style) {
		switch (style) {
			case STYLE_RED: bubbleColor = 0xffcc0000; break;
			case STYLE_BLUE: bubbleColor = 0xff0099cc; break;
			case STYLE_GREEN: bubbleColor = 0xff669900; break;
			case STYLE_PURPLE: bubbleColor = 0xff9933cc; break;
			case STYLE_ORANGE: bubbleColor = 0xffff8800; break;
			default: bubbleColor = Color.WHITE; break;
		}
		// The text colour follows the bubble and overwrites any earlier setTextColor, so
		// setTextColor must come after setStyle.
		textColor = (bubbleColor == Color.WHITE) ? Color.parseColor("#333333") : Color.WHITE;
		// Turns the bubble back on even after setBackground and drops its drawable.
		bShowBubble = true;
		background = null;
	}

	/**
	 * In pixels, around the label inside the bubble.
	 */
	public void setContentPadding(int left, int top, int right, int bottom) {
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
	}

	/**
	 * In sp.
	 */
	public void setTextSize(int size) {
		textSize = size;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	/**
	 * A drawable drawn under the label, for example a pin whose tip marks the position.
	 */
	public void setImageType(int drawableId) {
		imageType = drawableId;
	}

	/**
	 * Null draws the label without a bubble; a drawable replaces the bubble.
	 */
	public void setBackground(Drawable drawable) {
		background = drawable;
		// A later setStyle turns the bubble back on and clears this drawable.
		bShowBubble = false;
	}

	/**
	 * A short text (a fare or a time) drawn in a circle under the label.
	 */
	public void setCircleText(String text) {
		circleText = text;
	}

	public Bitmap makeIcon(String text) {
		return makeIcon(null, text);
	}

	/**
	 * The platform name is drawn in a small circle before the text.
	 */
	public Bitmap makeIcon(String platform, String text) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, mContext.getResources().getDisplayMetrics()));
		Paint.FontMetrics fm = paint.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent;

		// A null label becomes one empty line; split drops trailing empty strings, so "A\n" gives
		// a single line.
		String[] lines = (text == null ? "" : text).split("\n");
		float labelWidth = 0;
		for (String line : lines)
			labelWidth = Math.max(labelWidth, paint.measureText(line));
		float labelHeight = lineHeight * lines.length;

		float platformSize = 0;
		if (platform != null && !platform.isEmpty())
			platformSize = Math.max(lineHeight, paint.measureText(platform) + dp(4));
		float gap = platformSize > 0 ? dp(3) : 0;

		// With 11 px padding on each side, no platform and a widest line of 100.3 px: ceil(100.3)
		// = 101, plus 22, gives 123.
		int boxWidth = (int) Math.ceil(platformSize + gap + labelWidth) + paddingLeft + paddingRight;
		int boxHeight = (int) Math.ceil(Math.max(labelHeight, platformSize)) + paddingTop + paddingBottom;
		// Only a bubble has a tail; with a background drawable or with none, the circle or image
		// starts right at the box's bottom.
		int tail = bShowBubble ? dp(6) : 0;

		int circleSize = 0;
		if (circleText != null && !circleText.isEmpty())
			circleSize = (int) Math.ceil(Math.max(lineHeight, paint.measureText(circleText)) + dp(6));

		Drawable image = null;
		if (imageType != 0)
			image = mContext.getResources().getDrawable(imageType);
		int imageWidth = image == null ? 0 : image.getIntrinsicWidth();
		int imageHeight = image == null ? 0 : image.getIntrinsicHeight();

		// Wide enough for the widest of box, circle and image; each size is clamped to at least 1
		// because Bitmap.createBitmap rejects zero.
		int width = Math.max(1, Math.max(boxWidth, Math.max(circleSize, imageWidth)));
		int height = Math.max(1, boxHeight + tail + circleSize + imageHeight);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// Centres the box when the circle or image is wider than it.
		float boxLeft = (width - boxWidth) / 2f;
		if (bShowBubble) {
			Paint bubble = new Paint(Paint.ANTI_ALIAS_FLAG);
			bubble.setColor(bubbleColor);
			canvas.drawRoundRect(new RectF(boxLeft, 0, boxLeft + boxWidth, boxHeight), dp(3), dp(3), bubble);
			Path path = new Path();
			// A triangle 2 × tail wide along the box's bottom edge, centred on the bitmap, with
			// its point tail pixels lower.
			path.moveTo(width / 2f - tail, boxHeight);
			path.lineTo(width / 2f + tail, boxHeight);
			path.lineTo(width / 2f, boxHeight + tail);
			path.close();
			canvas.drawPath(path, bubble);
		} else if (background != null) {
			background.setBounds((int) boxLeft, 0, (int) boxLeft + boxWidth, boxHeight);
			background.draw(canvas);
		}

		float x = boxLeft + paddingLeft;
		float top = paddingTop;
		if (platformSize > 0) {
			// Centre of the content row, so the platform circle sits level with the middle of the
			// label block.
			float cy = top + Math.max(labelHeight, platformSize) / 2f;
			drawCircleText(canvas, paint, platform, x + platformSize / 2f, cy, platformSize / 2f);
			x += platformSize + gap;
		}
		// Must be set after drawCircleText, which leaves the paint white.
		paint.setColor(textColor);
		paint.setTextAlign(Paint.Align.LEFT);
		// Baseline of the first line: when the platform circle is taller than the label block, the
		// block moves down by half the difference; subtracting the negative ascent goes from the
		// top of the text to its baseline.
		float y = top + Math.max(0, (platformSize - labelHeight) / 2f) - fm.ascent;
		for (String line : lines) {
			canvas.drawText(line, x, y, paint);
			y += lineHeight;
		}

		// Centred horizontally, just below the tail.
		if (circleSize > 0)
			drawCircleText(canvas, paint, circleText, width / 2f, boxHeight + tail + circleSize / 2f, circleSize / 2f);

		if (image != null) {
			int left = (width - imageWidth) / 2;
			// Below the box, the tail and the circle, matching the heights summed for the bitmap.
			int imageTop = boxHeight + tail + circleSize;
			image.setBounds(left, imageTop, left + imageWidth, imageTop + imageHeight);
			image.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * White text in a circle of the text colour.
	 */
	void drawCircleText(Canvas canvas, Paint paint, String text, float cx, float cy, float radius) {
		Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
		// When the text colour is white, as every coloured style sets it, a circle in that colour
		// would hide the white text, so dark grey is used instead.
		circle.setColor(textColor == Color.WHITE ? Color.DKGRAY : textColor);
		canvas.drawCircle(cx, cy, radius, circle);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Centres the glyphs on cy: ascent is negative and descent positive, so subtracting their
		// mean moves the baseline to where the text's middle lands on cy.
		canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2f, paint);
		// Alignment goes back to left for the caller's label; the colour stays white.
		paint.setTextAlign(Paint.Align.LEFT);
	}
}
