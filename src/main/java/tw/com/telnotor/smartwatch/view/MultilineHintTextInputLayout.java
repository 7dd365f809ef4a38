/*
 * Draws a TextInputLayout's floating hint over several lines and can swap in a separate label once
 * the field is focused or filled. Reflection reaches the layout's private collapsing-text helper.
 * draw() switches the hint flag off while the stock layout draws, then sets the helper's text to
 * hint or label. It switches the flag back on and calls the helper's draw through a WrappingCanvas
 * that splits the text into lines. When a reflective lookup or call fails, the handles are cleared
 * and the view draws like a plain TextInputLayout.
 */
package tw.com.telnotor.smartwatch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import tw.com.telnotor.smartwatch.R;

public class MultilineHintTextInputLayout extends TextInputLayout {
	// Forwards drawing to a target canvas, breaking text at newlines and at the clip width
	private static final class WrappingCanvas extends Canvas {
		/**
		 * This is set only around the helper's draw call. Every forwarding method except
		 * isHardwareAccelerated needs it non-null.
		 */
		private Canvas target = null;

		WrappingCanvas() {

		}

		void setTarget(Canvas canvas) {
			target = canvas;
		}

		/**
		 * Only drawRect, drawText, save, scale and restoreToCount reach the target. Any other call
		 * the helper makes acts on the wrapper's own canvas.
		 */
		@Override
		public void drawRect(float left, float top, float right, float bottom, Paint paint) {
			target.drawRect(left, top, right, bottom, paint);
		}

		@Override
		public void drawText(@NonNull CharSequence text, int start, int end, float x, float y, @NonNull Paint paint) {
			// The clip width of the real canvas is the limit each line is trimmed to.
			final int width = target.getClipBounds().width();
			
			float yy = y;
			final float dy = paint.getFontSpacing();
			// Each line goes one font spacing lower; "ab\ncd" draws "ab" at y and "cd" at y + dy.
			// Adding one skips the newline that ended the line; a line trimmed to the width goes on
			// at its first trimmed character.
			for (int lineStart = start, lineEnd, lineBreak; lineStart < end; yy += dy, lineStart = lineEnd == lineBreak ? lineEnd + 1 : lineEnd) {
				lineBreak = findLineEnd(text, lineStart, end);
				lineEnd = lineBreak;
				// Trims characters from the end until the line fits the clip width, keeping one so
				// that every line moves on.
				while (lineEnd > lineStart + 1 && paint.measureText(text, lineStart, lineEnd) > width)
					--lineEnd;
				lineEnd = Math.min(lineEnd, lineBreak);
				
				target.drawText(text, lineStart, lineEnd, x, yy, paint);
			}
		}

		@Override
		public boolean isHardwareAccelerated() {
			// Reports the target's value while a target is set, otherwise the wrapper's own value.
			if (null != target)
				return target.isHardwareAccelerated();
			return super.isHardwareAccelerated();
		}

		@Override
		public void restoreToCount(int saveCount) {
			target.restoreToCount(saveCount);
		}

		@Override
		public int save() {
			return target.save();
		}

		@Override
		public void scale(float sx, float sy) {
			target.scale(sx, sy);
		}
	}

	// CollapsingTextHelper.draw() 裡還有判斷 ellipize 的地方是不是要改成判斷這些？
	private static int findLineEnd(CharSequence text, int start, int end) {
		// Returns the index of the first '\n' at or after start, or end if there is none. For
		// example, "ab\ncd" from 0 gives 2.
		final int LF = '\n';

		int ret = start;
		while (ret < end) {
			if (text.charAt(ret) == LF)
				break;
			++ret;
		}
		return ret;
	}

	/**
	 * One wrapper is reused for every draw and is nulled with the other handles on failure.
	 */
	private WrappingCanvas canvasWrapper = new WrappingCanvas();

	/**
	 * These handles are all nulled together on failure, and draw() checks only collapsingHelper.
	 */
	private Object collapsingHelper = null;
	private Method drawMethod = null;

	private Field hintEnabledField = null;
	private Field textToDrawField = null;

	private boolean hintPending = false;
	/**
	 * The hint is kept here because draw() writes either this or the label straight into the
	 * helper's text.
	 */
	private CharSequence hint = null;
	private CharSequence label = null;

	public MultilineHintTextInputLayout(Context context) {
		this(context, null);
	}

	public MultilineHintTextInputLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MultilineHintTextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultilineHintTextInputLayout, defStyleAttr, 0);
		try {
			setHint(a.getText(R.styleable.MultilineHintTextInputLayout_hint));
			label = a.getText(R.styleable.MultilineHintTextInputLayout_label);
		} finally {
			a.recycle();
		}

		// Reach the private collapsing text helper of TextInputLayout by reflection
		try {
			final Class<TextInputLayout> cls = TextInputLayout.class;

			hintEnabledField = cls.getDeclaredField("hintEnabled");
			hintEnabledField.setAccessible(true);

			Field field = cls.getDeclaredField("collapsingTextHelper");
			field.setAccessible(true);
			collapsingHelper = field.get(this);

			final Class<?> helperCls = Class.forName("android.support.design.widget." + "CollapsingTextHelper");

			drawMethod = helperCls.getDeclaredMethod("draw", Canvas.class);

			textToDrawField = helperCls.getDeclaredField("textToDraw");
			textToDrawField.setAccessible(true);

		} catch (IllegalAccessException
				| NoSuchFieldException
				| NoSuchMethodException
				| ClassNotFoundException e) {
			// Any missing member turns off the custom drawing for good, because draw() then takes
			// the plain super path.
			canvasWrapper = null;
			collapsingHelper = null;

			drawMethod = null;

			hintEnabledField = null;
			textToDrawField = null;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (null == collapsingHelper) {
			super.draw(canvas);
			return;
		}

		try {
			// The flag is switched off for the super draw so the stock layout doesn't draw the
			// hint itself; the hint is drawn once below.
			boolean needToDraw = (boolean) hintEnabledField.get(this);
			if(needToDraw)
				hintEnabledField.set(this, false);

			super.draw(canvas);

			if (needToDraw) {
				// With no label the hint is always drawn. With a label, an empty unfocused field
				// shows the hint, and focus or any text shows the label.
				if (label == null) {
					textToDrawField.set(collapsingHelper, hint);
				} else {
					final EditText edit = getEditText();
					if (edit.isFocused() || !TextUtils.isEmpty(edit.getText()))
						textToDrawField.set(collapsingHelper, label);
					else
						textToDrawField.set(collapsingHelper, hint);
				}

				// The flag is restored so the layout's state matches what it held before this
				// draw.
				hintEnabledField.set(this, true);

				canvasWrapper.setTarget(canvas);
				drawMethod.invoke(collapsingHelper, canvasWrapper);
				// The target is cleared so the wrapper holds no canvas between frames.
				canvasWrapper.setTarget(null);
			}

		} catch (IllegalAccessException
				| InvocationTargetException e) {
			// A failing reflective call switches to the plain path for good. It also asks for a
			// redraw, since this frame may have been drawn without a hint.
			canvasWrapper = null;
			collapsingHelper = null;

			drawMethod = null;

			hintEnabledField = null;
			textToDrawField = null;

			postInvalidate();
		}
	}

	public CharSequence getLabel() {
		return label;
	}

	@Override
	public void setHint(CharSequence hint) {
		this.hint = hint;

		super.setHint(hint);
	}

	public void setLabel(@StringRes int resId) {
		label = getResources().getText(resId);
		// Only a redraw is requested; the new label shows at the next draw.
		postInvalidateOnAnimation();
	}

	public void setLabel(CharSequence text) {
		label = text;
		postInvalidateOnAnimation();
	}
}
