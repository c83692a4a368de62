package com.vellavik.triocc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * History graph of one queue figure, used by QueueDetailsActivity. The series comes from the
 * QHISTMOB reply field "vals" (comma-separated numbers, oldest first) and is drawn from 0 at the
 * bottom to fullScale at the top, oldest at the left and newest at the right. flavour 1 draws
 * bars, 2 a line; dispType 1 and 2 draw in different colours.
 */
public class ServGraphView extends View {

	public int flavour = 2;
	public int dispType = 1;
	public int fullScale = 10;

	int[] values = new int[0];
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint axisPaint = new Paint();

	public ServGraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		axisPaint.setColor(0xffaaaaaa);
	}

	/**
	 * Clears the series while a new category is fetched.
	 */
	public void setEmptyOfType(int category) {
		values = new int[0];
		invalidate();
	}

	/**
	 * content is the whole QHISTMOB line, par its category. fullScale becomes the largest value
	 * (at least 1).
	 */
	public void setValues(String content, int par) {
		String s = xtag.stringOrDefault(content, "vals", "");
		String[] parts = s.length() > 0 ? s.split("\\,") : new String[0];
		int[] v = new int[parts.length];
		int max = 1;
		for (int i = 0; i < parts.length; i++) {
			try {
				v[i] = Integer.parseInt(parts[i].trim());
			} catch (Exception e) { }
			if (v[i] > max)
				max = v[i];
		}
		values = v;
		fullScale = max;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A fixed width, three screens wide, whatever the data; the activity scrolls to its right
		// end.
		int width = 3 * getResources().getDisplayMetrics().widthPixels;
		setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		canvas.drawLine(0, h - 1, w, h - 1, axisPaint);

		int n = values.length;
		if (n == 0)
			return;
		float step = (float) w / n;
		paint.setColor(dispType == 2 ? 0xffe08000 : 0xff2060c0);

		if (flavour == 1) {
			paint.setStyle(Paint.Style.FILL);
			for (int i = 0; i < n; i++) {
				float top = h - (float) values[i] * h / fullScale;
				canvas.drawRect(i * step + 1, top, (i + 1) * step - 1, h, paint);
			}
		} else {
			paint.setStyle(Paint.Style.STROKE);
			Path path = new Path();
			for (int i = 0; i < n; i++) {
				float x = i * step + step / 2;
				float y = h - (float) values[i] * h / fullScale;
				if (i == 0)
					path.moveTo(x, y);
				else
					path.lineTo(x, y);
			}
			canvas.drawPath(path, paint);
		}
	}
}
