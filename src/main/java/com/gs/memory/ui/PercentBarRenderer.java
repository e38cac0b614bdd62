package com.gs.memory.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 百分比条的自定义绘制器
 * 负责在树的百分比列中渲染彩色条
 */
public class PercentBarRenderer implements Listener {

	@Override
	public void handleEvent(Event event) {
		if (event.type != SWT.PaintItem) {
			return;
		}

		final TreeItem item = (TreeItem) event.item;
		// Column 3 is the "已用 %" column; other cells keep default painting.
		if (event.index != 3) { // 只在"已用 %"列中绘制
			return;
		}

		// 获取百分比数据
		final Object percentObj = item.getData("percent");
		if (!(percentObj instanceof Double)) {
			return;
		}
		double percent = (Double) percentObj;

		// 获取绘制参数
		final int x = event.x;
		final int y = event.y;
		// Matches the fixed, non-resizable 500 px column width set in MemoryTreeComposite.
		final int width = 500; // Fixed bar width
		final int height = event.height;
		final GC gc = event.gc;

		// 保存原始前景色
		final Color originalForeground = gc.getForeground();

		// 根据项目类型选择适当的颜色
		final boolean isChild = item.getParentItem() != null;
		final Color barColor = getBarColor(percent, gc.getDevice(), isChild);

		// A fraction of 0.25 gives a 125 px bar.
		final int barWidth = (int) (width * percent);

		// 绘制进度条
		gc.setBackground(item.getBackground());
		// Clears the full cell first so the bar and text do not draw over the default cell text.
		gc.fillRectangle(x, y, width, height);

		gc.setBackground(barColor);
		gc.fillRectangle(x, y, barWidth, height);

		// Always draw the text if present
		gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_BLACK));
		// First try to get text from percentValue data, then fall back to column text
		String text = (String) item.getData("percentValue");
		if (text == null || text.isEmpty()) {
			// Logical groups have no "percentValue" and fall back to the formatted percent in the
			// cell text.
			text = item.getText(3);
		}
		if (text != null && !text.isEmpty()) {
			int textHeight = gc.getFontMetrics().getHeight();
			int textY = y + (height - textHeight) / 2 + 1; // Add 1px to align with cell text
			gc.drawText(text, x + 3, textY, SWT.DRAW_TRANSPARENT);
		}

		// 恢复原始前景色
		gc.setForeground(originalForeground);
	}

	/**
	 * 根据百分比获取适当的条形颜色
	 */
	private Color getBarColor(double percent, Device device, boolean isChild) {
		// Any row at 75% or more turns red whatever its level; below that, top-level rows are
		// green and child rows dark cyan.
		if (percent < 0.75) {
			if (isChild) {
				// Child items: Darker Cyan / Teal
				return device.getSystemColor(SWT.COLOR_DARK_CYAN);
			} else {
				// Parent items: Green
				return device.getSystemColor(SWT.COLOR_GREEN);
			}
		} else {
			return device.getSystemColor(SWT.COLOR_RED);
		}
	}
}
