/*
 * Counts the children that are not gone, and picks as many columns as the rounded-up square root
 * of that count and enough rows to hold them. It then measures each counted child to exactly one
 * cell and places them row by row in child order. onLayout depends on onMeasure having already
 * given every counted child the same size.
 */
package se.velrivio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays the buttons of one main menu page out in a grid of equal cells. Invisible
 * children keep their cells; gone children take none.
 */
public class DashboardLayout extends ViewGroup {

	public DashboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private int cellCount() {
		int count = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getVisibility() != GONE) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Example: 5 cells gives sqrt 2.24, rounded up to 3 columns; 4 cells gives 2. With 0 cells the
	 * max still gives 1, so callers never divide by zero.
	 */
	private int columns(int cells) {
		return Math.max(1, (int) Math.ceil(Math.sqrt(cells)));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int cells = cellCount();
		int columns = columns(cells);
		// Rounds up the integer division: 5 cells in 3 columns give (5 + 2) / 3 = 2 rows. With no
		// cells the max keeps one row.
		int rows = Math.max(1, (cells + columns - 1) / columns);
		// Integer division drops leftover pixels: 1000 px across 3 columns gives cells 333 px wide
		// and leaves 1 px unused at the right.
		int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / columns;
		int cellHeight = (height - getPaddingTop() - getPaddingBottom()) / rows;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				// Padding larger than the available size would make the cell size negative, so it
				// is clamped to 0.
				child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, cellWidth), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(Math.max(0, cellHeight), MeasureSpec.EXACTLY));
			}
		}
		// Takes the full size carried by both specs, whatever their mode, rather than sizing
		// itself to the children.
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int columns = columns(cellCount());
		int cell = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				// Uses the child's measured size as the cell pitch, which holds only because
				// onMeasure gave every counted child the same exact cell size.
				int x = getPaddingLeft() + (cell % columns) * child.getMeasuredWidth();
				int y = getPaddingTop() + (cell / columns) * child.getMeasuredHeight();
				child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
				cell++;
			}
		}
	}
}
