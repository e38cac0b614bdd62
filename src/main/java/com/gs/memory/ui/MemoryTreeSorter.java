/*
 * Orders TreeNodeData lists by one tree column, applying the same comparator and direction to
 * every level of children. Keys come from each node's "originalObject" (a MemoryArea, LogicalGroup
 * or ObjectComponent) and, for the percent column, from the node's "percent" data.
 */
package com.gs.memory.ui;

import com.gs.memory.service.RiscVMapFileParserService;

import java.util.Comparator;
import java.util.List;

/**
 * 内存树排序器
 * 负责对内存树数据进行多列排序
 */
public class MemoryTreeSorter {
	/**
	 * 排序树节点
	 */
	public void sort(List<TreeNodeData> topLevelNodes, int columnIndex, boolean ascending) {
		// An empty list returns at once; sortNodes also tolerates null child lists.
		if (topLevelNodes.isEmpty())
			return;
		sortNodes(topLevelNodes, columnIndex, ascending);
	}

	private void sortNodes(List<TreeNodeData> nodes, int columnIndex, boolean ascending) {
		if (nodes == null || nodes.isEmpty())
			return;

		// Reversing the whole comparator also puts nodes without "originalObject" first when
		// sorting descending.
		Comparator<TreeNodeData> comparator = createComparator(columnIndex);
		if (!ascending) {
			comparator = comparator.reversed();
		}

		// List.sort is stable, so nodes with equal keys, and every node for a column outside 0–3,
		// keep their current relative order.
		nodes.sort(comparator);

		// 递归排序子节点
		for (TreeNodeData node : nodes) {
			if (node.children != null) {
				sortNodes(node.children, columnIndex, ascending);
			}
		}
	}

	private Comparator<TreeNodeData> createComparator(int columnIndex) {
		return (n1, n2) -> {
			Object o1 = n1.customData.get("originalObject");
			Object o2 = n2.customData.get("originalObject");

			// Nodes lacking "originalObject" rank below all others and equal among themselves, so
			// the order stays consistent.
			if (o1 == null || o2 == null)
				return o1 == null ? (o2 == null ? 0 : -1) : 1;

			switch (columnIndex) {
			case 0: // 名称列
				// Leading dots are ignored and compareTo is case-sensitive, so ".bss" compares as
				// "bss" and sorts before "data", while "Zeta" sorts before "alpha".
				String key1 = stripLeadingDot(getStringKey(n1, o1));
				String key2 = stripLeadingDot(getStringKey(n2, o2));
				return key1.compareTo(key2);
			case 1: // 地址列
				return Long.compare(getAddress(o1), getAddress(o2));
			case 2: // 大小列
				return Long.compare(getSize(o1), getSize(o2));
			case 3: // 已用 %
				return Double.compare(getPercent(n1, o1), getPercent(n2, o2));
			}
			return 0;
		};
	}

	/**
	 * 去除字符串开头的 '.' 字符，用于排序时忽略段名前缀
	 */
	private String stripLeadingDot(String s) {
		if (s != null && s.startsWith(".")) {
			return s.substring(1);
		}
		return s != null ? s : "";
	}

	private String getStringKey(TreeNodeData node, Object o) {
		if (o instanceof RiscVMapFileParserService.MemoryArea) {
			return ((RiscVMapFileParserService.MemoryArea) o).name;
		} else if (o instanceof RiscVMapFileParserService.LogicalGroup) {
			return ((RiscVMapFileParserService.LogicalGroup) o).name;
		} else if (o instanceof RiscVMapFileParserService.ObjectComponent) {
			return ((RiscVMapFileParserService.ObjectComponent) o).getLabel();
		}
		return "";
	}

	private long getAddress(Object o) {
		if (o instanceof RiscVMapFileParserService.MemoryArea) {
			return ((RiscVMapFileParserService.MemoryArea) o).origin;
		} else if (o instanceof RiscVMapFileParserService.LogicalGroup) {
			return ((RiscVMapFileParserService.LogicalGroup) o).address;
		} else if (o instanceof RiscVMapFileParserService.ObjectComponent) {
			return ((RiscVMapFileParserService.ObjectComponent) o).address;
		}
		return 0;
	}

	private long getSize(Object o) {
		if (o instanceof RiscVMapFileParserService.MemoryArea) {
			return ((RiscVMapFileParserService.MemoryArea) o).length;
		} else if (o instanceof RiscVMapFileParserService.LogicalGroup) {
			return ((RiscVMapFileParserService.LogicalGroup) o).size;
		} else if (o instanceof RiscVMapFileParserService.ObjectComponent) {
			return ((RiscVMapFileParserService.ObjectComponent) o).size;
		}
		return 0;
	}

	private double getPercent(TreeNodeData node, Object o) {
		Double percent = (Double) node.customData.get("percent");
		if (percent != null)
			return percent;

		if (o instanceof RiscVMapFileParserService.ObjectComponent) {
			return -1.0; // Components without a percentage rank below all other nodes
		}
		// Nodes of other types without "percent", such as orphaned groups, sort at 0.0, above
		// components and level with an area or group at 0%.
		return 0.0;
	}
}
