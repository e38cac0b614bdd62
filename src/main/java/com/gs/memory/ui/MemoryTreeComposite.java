/*
 * Shows a memory configuration as a four-column SWT tree of memory areas, their logical groups and
 * object components, plus orphaned groups, keeping only entries that fall inside the configured
 * address ranges. setInput filters the configuration through getAddressRanges and builds TreeItems
 * that carry "originalObject", "percent" and "percentValue" data. It then applies a default
 * size-descending sort. Column clicks go through sortAndRefresh, which snapshots the items as
 * TreeNodeData, lets MemoryTreeSorter reorder them and rebuilds the tree. A preference listener
 * drops the cached ranges and replays the last configuration whenever the ranges setting changes.
 */
package com.gs.memory.ui;

import com.gs.memory.common.MemoryAnalyConstants;
import com.gs.memory.model.AddressRange;
import com.gs.memory.service.RiscVMapFileParserService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * A reusable SWT composite for browsing memory configurations.
 * It encapsulates the tree view, column management, coloring logic, and sorting.
 */
public final class MemoryTreeComposite extends Composite {
	private Tree tree;
	/**
	 * Index of the sorted column, or -1 before any sort; setInput resets it to 2, and
	 * updateColumnHeaders uses it to place the arrow.
	 */
	private int sortColumn = -1;
	private boolean sortAscending = true;
	/**
	 * Plain header texts; updateColumnHeaders builds each label from these, so arrows never pile
	 * up on a title.
	 */
	private String[] columnTitles;

	// 排序器和百分比条渲染器
	private MemoryTreeSorter sorter;
	/**
	 * Registered as the tree's PaintItem listener; it reads each item's "percent" data to draw the
	 * bar in column 3.
	 */
	private PercentBarRenderer barRenderer;

	// 缓存的地址范围配置
	private List<AddressRange> cachedRanges = null;

	// 缓存上次的MemoryConfiguration，用于配置变化时重新显示
	private RiscVMapFileParserService.MemoryConfiguration previousConfig;

	// 偏好设置监听
	private IPreferenceStore preferenceStore;
	/**
	 * Kept in a field so the dispose listener can unregister this same instance from
	 * preferenceStore.
	 */
	private IPropertyChangeListener preferenceListener;

	// 过滤开关状态
	protected boolean filterEnabled = true;

	/**
	 * Builds the tree and its columns, then attaches the bar renderer and the preference listener;
	 * the tree stays empty until setInput is called.
	 */
	public MemoryTreeComposite(Composite parent, int style) {
		super(parent, style);

		this.setLayout(new GridLayout(1, false));
		this.tree = new Tree(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		this.tree.setHeaderVisible(true);
		this.tree.setLinesVisible(true);
		this.tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// 初始化列
		columnTitles = new String[] { "名称", "地址", "大小", "已用 %" };
		// Column 3 is as wide as the fixed 500-pixel bar that PercentBarRenderer fills, which is
		// why that column is made non-resizable below.
		int[] columnWidths = { 250, 120, 100, 500 };

		for (int i = 0; i < columnTitles.length; i++) {
			TreeColumn column = new TreeColumn(tree, SWT.LEFT);
			column.setText(columnTitles[i]);
			column.setWidth(columnWidths[i]);
			if (i == 3) {
				column.setResizable(false);
			}

			// 添加列点击监听器用于排序
			final int colIndex = i;
			column.addListener(SWT.Selection, (event) -> {
				// Clicking the already sorted column flips the direction; clicking another column
				// switches to that column in ascending order.
				if (sortColumn == colIndex) {
					sortAscending = !sortAscending;
				} else {
					sortColumn = colIndex;
					sortAscending = true;
				}
				sortAndRefresh();
				updateColumnHeaders();
			});
		}

		// 初始化渲染器和排序器
		barRenderer = new PercentBarRenderer();
		tree.addListener(SWT.PaintItem, barRenderer);

		sorter = new MemoryTreeSorter();

		// 初始化偏好设置监听器
		initPreferenceListener();
	}

	/**
	 * 设置是否启用过滤
	 */
	public void setFilterEnabled(boolean enabled) {
		this.filterEnabled = enabled;
	}

	/**
	 * 获取过滤是否启用
	 */
	public boolean isFilterEnabled() {
		return filterEnabled;
	}

	/**
	 * 初始化偏好设置监听器
	 */
	private void initPreferenceListener() {
		// 使用ScopedPreferenceStore确保设置保存到正确的位置
		preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE,
				MemoryAnalyConstants.PLUGIN_ID);
		preferenceListener = new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Only the address-ranges key matters; clearing the cache makes the next
				// getAddressRanges call re-read and re-parse the stored string.
				if (MemoryAnalyConstants.PREF_ADDRESS_RANGES.equals(event.getProperty())) {
					// 清除缓存
					cachedRanges = null;
					// 异步重新显示树
					RiscVMapFileParserService.MemoryConfiguration config = previousConfig;
					// previousConfig is copied into a local before scheduling, so the async redraw
					// uses the configuration that was current at the change; nothing is redrawn if
					// setInput never received a non-null configuration.
					if (config != null) {
						Display.getDefault().asyncExec(() -> {
							setInput(config);
						});
					}
				}
			}
		};
		preferenceStore.addPropertyChangeListener(preferenceListener);

		// 在组件dispose时移除监听器
		this.addDisposeListener(e -> {
			// Without removal, the store would keep notifying this disposed composite.
			if (preferenceStore != null && preferenceListener != null) {
				preferenceStore.removePropertyChangeListener(preferenceListener);
			}
		});
	}

	/**
	 * 从偏好设置读取地址范围配置
	 */
	protected List<AddressRange> getAddressRanges() {
		// 如果过滤未启用，返回包含所有地址的范围（从0到最大值）
		if (!filterEnabled) {
			// This list is not written into cachedRanges, so turning filtering back on reuses the
			// cached ranges and does not need to re-parse them.
			return Collections.singletonList(new AddressRange(0L, Long.MAX_VALUE));
		}

		// The parsed list is cached until the ranges preference changes; an empty result, where
		// every line is invalid, is cached too, and then every area and group is filtered out.
		if (cachedRanges == null) {
			// 优先使用preferenceStore（监听器中使用的同一个实例）
			IPreferenceStore store = preferenceStore;
			if (store == null) {
				// 如果preferenceStore还未初始化，使用ScopedPreferenceStore
				store = new ScopedPreferenceStore(InstanceScope.INSTANCE,
						MemoryAnalyConstants.PLUGIN_ID);
			}

			// One range per line, as three comma-separated fields; the first field is ignored, and
			// the second and third are the bounds.
			String rangesStr = store.getString(MemoryAnalyConstants.PREF_ADDRESS_RANGES);

			cachedRanges = new ArrayList<>();

			// 如果保存的值为空，使用默认值而不是返回空数组
			if (rangesStr == null || rangesStr.trim().isEmpty()) {
				// 使用默认值
				rangesStr = MemoryAnalyConstants.DEFAULT_RANGE;
				// 设置默认值到preference store
				store.setDefault(MemoryAnalyConstants.PREF_ADDRESS_RANGES, rangesStr);
			}

			for (String line : rangesStr.split("\\n")) {
				String[] parts = line.split(",");
				// A line with any other field count is skipped silently; for example,
				// "RAM,0x20000000,0x20010000" gives min 0x20000000 and max 0x20010000.
				if (parts.length == 3) {
					try {
						// Long.decode accepts decimal, hex with a 0x or # prefix, and leading-zero
						// octal, so "0x1000", "#1000" and "4096" all give 4096; a malformed bound
						// drops only that line.
						long min = Long.decode(parts[1].trim());
						long max = Long.decode(parts[2].trim());
						cachedRanges.add(new AddressRange(min, max));
					} catch (NumberFormatException e) {
						// 忽略无效的地址格式
					}
				}
			}
		}
		return cachedRanges;
	}

	/**
	 * 判断地址是否在任意一个有效地址范围内
	 */
	private boolean isAddressInRanges(long address, List<AddressRange> ranges) {
		for (AddressRange range : ranges) {
			if (range.contains(address)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断给定区域（start到end）是否与任意一个有效地址范围有重叠
	 */
	private boolean isRegionIntersectsRanges(long start, long end, List<AddressRange> ranges) {
		for (AddressRange range : ranges) {
			// A region that only touches a range is not an overlap: start 0x100 and end 0x200
			// against min 0x200 fails end > min.
			if (end > range.min && start < range.max) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 格式化大小（将字节转换为人类可读的格式）
	 *
	 * @param size 要格式化的大小
	 * @return 格式化后的大小字符串
	 */
	private static String formatSize(long size) {
		// Zero and negative sizes both print as "0 B".
		if (size <= 0) {
			return "0 B";
		} else if (size < 1024) {
			return size + " B";
		} else {
			// exp counts whole steps of 1024: 1536 gives exp 1 and "1.50 KB", 1048576 gives exp 2
			// and "1.00 MB"; for sizes of 1024 or more, exp runs from 1 to 6, matching the six
			// letters of "KMGTPE".
			int exp = (int) (Math.log(size) / Math.log(1024));
			char unit = "KMGTPE".charAt(exp - 1);
			return String.format("%.2f %cB", size / Math.pow(1024, exp), unit);
		}
	}

	/**
	 * 格式化百分比
	 */
	private static String formatPercent(long value, long total) {
		if (total <= 0) {
			return "0.0%";
		}
		// Example: value 512 of total 2048 gives 25.0, printed as "25.0%".
		double percent = (value * 100.0) / total;
		return String.format("%.1f%%", percent);
	}

	private void updateColumnHeaders() {
		for (int i = 0; i < tree.getColumnCount(); i++) {
			TreeColumn col = tree.getColumn(i);
			if (i == sortColumn) {
				// Only the sorted column gets an arrow, ▲ for ascending and ▼ for descending;
				// every other column is reset to its plain title.
				col.setText(columnTitles[i] + (sortAscending ? " ▲" : " ▼"));
			} else {
				col.setText(columnTitles[i]);
			}
		}
	}

	/**
	 * 提取当前树中的所有顶级节点TreeNodeData
	 */
	private List<TreeNodeData> extractCurrentNodes() {
		List<TreeNodeData> result = new ArrayList<>();
		for (TreeItem item : tree.getItems()) {
			result.add(new TreeNodeData(item));
		}
		return result;
	}

	/**
	 * 排序并刷新树显示
	 */
	private void sortAndRefresh() {
		// The items must be snapshotted as TreeNodeData before removeAll, because removeAll
		// disposes the TreeItems the snapshot is read from; an empty tree returns early with
		// nothing to sort.
		if (tree.getItemCount() == 0) {
			return;
		}

		// 从现有树中提取当前节点
		List<TreeNodeData> currentNodes = extractCurrentNodes();

		// 应用排序
		sorter.sort(currentNodes, sortColumn, sortAscending);

		// 清空并重新构建树
		tree.removeAll();
		for (TreeNodeData node : currentNodes) {
			// A null parent item makes each rebuilt node a top-level item again, in the sorted
			// order.
			node.rebuild(tree, null);
		}
	}

	/**
	 * Sets the root input for the browser, but ONLY includes memory areas that
	 * overlap the defined address ranges.
	 */
	public void setInput(RiscVMapFileParserService.MemoryConfiguration config) {
		// Items are cleared before the null check, so setInput(null) empties the tree, while
		// previousConfig keeps the last non-null configuration for preference-triggered redraws.
		tree.removeAll();
		if (config == null) {
			return;
		}

		// 保存配置以便配置变化时重新显示
		previousConfig = config;

		// 获取地址范围配置
		List<AddressRange> ranges = getAddressRanges();

		// 定义颜色和背景色
		Display display = Display.getCurrent();
		Color memoryAreaColor = display.getSystemColor(SWT.COLOR_BLACK);
		Color logicalGroupColor = display.getSystemColor(SWT.COLOR_DARK_CYAN);
		Color objectComponentColor = display.getSystemColor(SWT.COLOR_DARK_BLUE);
		Color orphanedColor = display.getSystemColor(SWT.COLOR_RED);

		// 遍历内存区域，只添加与地址范围重叠的 MemoryArea
		for (RiscVMapFileParserService.MemoryArea ma : config.memoryAreas) {
			// 1. 获取内存区域的范围
			long areaStart = ma.origin;
			// Example: origin 0x20000000 with length 0x10000 gives end 0x20010000, and that span
			// is tested for overlap against every range.
			long areaEnd = ma.origin + ma.length;

			// 2. 检查该区域是否与任意地址范围重叠
			if (!isRegionIntersectsRanges(areaStart, areaEnd, ranges)) {
				continue; // 如果不重叠，跳过这个内存区域
			}

			long maUsed = ma.usedSpace; // 从 RiscVMapFileParserService 获取单位已使用大小

			TreeItem maItem = new TreeItem(tree, SWT.NONE);
			maItem.setText(0, ma.name);
			maItem.setText(1, "0x" + Long.toHexString(ma.origin));
			maItem.setText(2, formatSize(ma.length));

			// Calculate memory area percentage
			double maPercent = ma.length == 0 ? 0 : (double) maUsed / ma.length;

			// "percent" holds a fraction from 0 to 1 for the renderer and the sorter: 16384 used
			// of 65536 gives 0.25, and "percentValue" becomes "16.00 KB (25.0%)" as the bar label;
			// a zero length gives 0 instead of dividing by zero.
			maItem.setData("percent", maPercent);
			maItem.setData("percentValue", formatSize(maUsed) + " (" + formatPercent(maUsed, ma.length) + ")");
			maItem.setForeground(memoryAreaColor);

			// Store reference to original MemoryArea object
			maItem.setData("originalObject", ma);

			// 根据大小对逻辑组进行排序
			List<RiscVMapFileParserService.LogicalGroup> sortedGroups = new ArrayList<>(ma.logicalGroups);
			// Children are pre-sorted by size, largest first, although the closing sortAndRefresh
			// orders every level again by the chosen column.
			sortedGroups.sort((g1, g2) -> Long.compare(g2.size, g1.size));

			for (RiscVMapFileParserService.LogicalGroup lg : sortedGroups) {
				// A group is listed only when its size is positive and its start address lies in a
				// range; its components are examined only when the group itself passes.
				if (lg.size > 0 && isAddressInRanges(lg.address, ranges)) {
					TreeItem lgItem = new TreeItem(maItem, SWT.NONE);
					lgItem.setText(0, lg.name);
					lgItem.setText(1, "0x" + Long.toHexString(lg.address));
					lgItem.setText(2, formatSize(lg.size));

					// 计算占内存区域的百分比（0 到 100）
					double lgPercentOfArea = ma.length == 0 ? 0 : (double) lg.size / ma.length * 100;
					// The text is the group's share of the whole area, left blank below 0.001%;
					// for example, a size of 655 in a 65536-byte area gives about 0.9995, shown as
					// "1.0%".
					if (lgPercentOfArea < 0.001) {
						lgItem.setText(3, "");
					} else {
						lgItem.setText(3, String.format("%.1f%%", lgPercentOfArea));
					}
					// Stored as a fraction (0.009995 in that example) so it shares the 0–1 scale
					// of the memory-area "percent" used by the bar and the percent sort.
					lgItem.setData("percent", lgPercentOfArea / 100.0);
					lgItem.setForeground(logicalGroupColor);

					// Store reference to original LogicalGroup object
					lgItem.setData("originalObject", lg);

					// 根据大小对对象组件排序
					List<RiscVMapFileParserService.ObjectComponent> sortedComponents = new ArrayList<>(
							lg.objectComponents);
					sortedComponents.sort((c1, c2) -> Long.compare(c2.size, c1.size));

					for (RiscVMapFileParserService.ObjectComponent oc : sortedComponents) {
						if (oc.size > 0 && isAddressInRanges(oc.address, ranges)) {
							TreeItem ocItem = new TreeItem(lgItem, SWT.NONE);
							ocItem.setText(0, oc.getLabel());
							ocItem.setText(1, "0x" + Long.toHexString(oc.address));
							ocItem.setText(2, formatSize(oc.size));
							// Components get no "percent" data, so the renderer draws no bar for
							// them and the sorter ranks them at -1.0 in the percent column.
							ocItem.setText(3, "");
							ocItem.setForeground(objectComponentColor);

							// Store reference to original ObjectComponent object
							ocItem.setData("originalObject", oc);

							// 尝试在工作区中找到关联的源文件
							if (Platform.isRunning()) {
								try {
									if (oc.inputFile != null && oc.inputFile.filePath != null
											&& oc.inputFile.fileName != null) {
										// 构建绝对路径
										IPath fullPath = new Path(oc.inputFile.filePath).append(oc.inputFile.fileName);

										// 在工作区中查找文件
										IFile file = ResourcesPlugin.getWorkspace().getRoot()
												.getFileForLocation(fullPath);
										// "symbol" is stored only together with a found source
										// file, never on its own.
										if (file != null && file.exists()) {
											ocItem.setData("sourceFile", file);
											// 存储符号名称
											if (oc.symbol != null) {
												ocItem.setData("symbol", oc.symbol);
											}
										}
									}
								} catch (Exception e) {
									// 文件查找失败，不影响功能
								}
							}
						}
					}
				}
			}

			// 添加通常由ROM占用但在RAM中执行的逻辑组
			// 同样需要检查它们的LMA地址是否有效
			if (!ma.lmaGroups.isEmpty()) {
				List<RiscVMapFileParserService.LogicalGroup> sortedLmaGroups = new ArrayList<>(ma.lmaGroups);
				sortedLmaGroups.sort((g1, g2) -> Long.compare(g2.size, g1.size));

				for (RiscVMapFileParserService.LogicalGroup lg : sortedLmaGroups) {
					// lmaGroups entries are filtered and shown by their load address lma rather
					// than address, and are labelled with the owning area's name in parentheses,
					// or "orphan" when vmaOwner is null.
					if (lg.size > 0 && isAddressInRanges(lg.lma, ranges)) {
						TreeItem lgItem = new TreeItem(maItem, SWT.NONE);
						String groupName = lg.vmaOwner != null ? lg.vmaOwner.name : "orphan";
						lgItem.setText(0, "(" + groupName + ") " + lg.name);
						lgItem.setText(1, "0x" + Long.toHexString(lg.lma));
						lgItem.setText(2, formatSize(lg.size));

						// 计算占内存区域的百分比（0 到 100）
						double lgPercentOfArea = ma.length == 0 ? 0 : (double) lg.size / ma.length * 100;
						if (lgPercentOfArea < 0.001) {
							lgItem.setText(3, "");
						} else {
							lgItem.setText(3, String.format("%.1f%%", lgPercentOfArea));
						}
						lgItem.setData("percent", lgPercentOfArea / 100.0);
						lgItem.setForeground(objectComponentColor);

						// Store reference to original LogicalGroup object
						lgItem.setData("originalObject", lg);
					}
				}
			}
		}

		// 添加孤立的逻辑组
		for (RiscVMapFileParserService.LogicalGroup orphan : config.orphanedLogicalGroups) {
			// 检查孤立组本身是否在地址范围内
			if (orphan.size > 0 && isAddressInRanges(orphan.address, ranges)) {
				// 还需要检查孤立组中的组件
				boolean hasValidComponent = false;
				// An orphan needs at least one component address inside a range, and component
				// sizes are not checked here; so an orphan whose only in-range component has size
				// 0 appears with no children.
				for (RiscVMapFileParserService.ObjectComponent oc : orphan.objectComponents) {
					if (isAddressInRanges(oc.address, ranges)) {
						hasValidComponent = true;
						break;
					}
				}

				if (hasValidComponent) {
					TreeItem orphanItem = new TreeItem(tree, SWT.NONE);
					orphanItem.setText(0, orphan.name + " (孤立)");
					orphanItem.setText(1, "0x" + Long.toHexString(orphan.address));
					orphanItem.setText(2, formatSize(orphan.size));
					// Orphan items carry no "percent" data, so they get no bar and sort at 0.0 in
					// the percent column.
					orphanItem.setText(3, ""); // 孤立组不属于特定的 MemoryArea 使用率
					orphanItem.setForeground(orphanedColor);

					// Store reference to original orphanedLogicalGroup object
					orphanItem.setData("originalObject", orphan);

					// 添加孤立组的对象组件
					List<RiscVMapFileParserService.ObjectComponent> sortedOrphanComponents = new ArrayList<>(
							orphan.objectComponents);
					sortedOrphanComponents.sort((c1, c2) -> Long.compare(c2.size, c1.size));

					for (RiscVMapFileParserService.ObjectComponent oc : sortedOrphanComponents) {
						if (oc.size > 0 && isAddressInRanges(oc.address, ranges)) {
							TreeItem ocItem = new TreeItem(orphanItem, SWT.NONE);
							ocItem.setText(0, oc.getLabel());
							ocItem.setText(1, "0x" + Long.toHexString(oc.address));
							ocItem.setText(2, formatSize(oc.size));
							ocItem.setText(3, "");
							ocItem.setForeground(objectComponentColor);

							// Store reference to original ObjectComponent object of orphaned
							ocItem.setData("originalObject", oc);

							// 尝试在工作区中找到关联的源文件
							if (Platform.isRunning()) {
								try {
									if (oc.inputFile != null && oc.inputFile.filePath != null
											&& oc.inputFile.fileName != null) {
										// 构建绝对路径
										IPath fullPath = new Path(oc.inputFile.filePath).append(oc.inputFile.fileName);

										// 在工作区中查找文件
										IFile file = ResourcesPlugin.getWorkspace().getRoot()
												.getFileForLocation(fullPath);
										if (file != null && file.exists()) {
											ocItem.setData("sourceFile", file);
											// 存储符号名称
											if (oc.symbol != null) {
												ocItem.setData("symbol", oc.symbol);
											}
										}
									}
								} catch (Exception e) {
									// 文件查找失败，不影响功能
								}
							}
						}
					}
				}
			}
		}

		// Default sort: Size descending
		sortColumn = 2;
		// Every setInput resets the sort to size descending, discarding the column the user chose;
		// the headers are updated first, then sortAndRefresh orders the freshly built items.
		sortAscending = false;
		updateColumnHeaders();
		sortAndRefresh();
	}
}
