/*
 * Snapshots an SWT tree item and its whole subtree as plain objects holding column texts,
 * foreground colour, a fixed set of data keys and children, so the items can be recreated later.
 * The constructor recurses depth-first, and rebuild walks the same structure, creating each item
 * before its children.
 */
package com.gs.memory.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class TreeNodeData
{
    public String[] texts;
    public Color foreground;
    public Map<String, Object> customData = new HashMap<String, Object>();
    public List<TreeNodeData> children = new ArrayList<TreeNodeData>();

    public TreeNodeData(TreeItem item)
    {
        // The column count comes from the owning tree, so texts holds one entry per column.
        int colCount = item.getParent().getColumnCount();
        texts = new String[colCount];
        for (int i = 0; i < colCount; i++)
            texts[i] = item.getText(i);
        foreground = item.getForeground();

        // Copies the data keys that the tree sets on its items
        copyData(item, "originalObject");
        copyData(item, "sourceFile");
        copyData(item, "symbol");
        copyData(item, "percent");
        copyData(item, "percentValue");
        for (TreeItem child : item.getItems())
            children.add(new TreeNodeData(child));
    }

    private void copyData(TreeItem item, String key)
    {
        Object value = item.getData(key);
        // Null values are skipped, so rebuild leaves those keys unset on the new item.
        if (value != null)
            customData.put(key, value);
    }

    public void rebuild(Tree parent, TreeItem parentItem)
    {
        TreeItem newItem;
        // A null parentItem makes the new item top-level in parent.
        if (parentItem == null)
        {
            newItem = new TreeItem(parent, SWT.NONE);
        }
        else
        {
            newItem = new TreeItem(parentItem, SWT.NONE);
        }
        for (int i = 0; i < texts.length; i++)
            newItem.setText(i, texts[i]);
        newItem.setForeground(foreground);
        for (Map.Entry<String, Object> entry : customData.entrySet())
            newItem.setData(entry.getKey(), entry.getValue());
        for (TreeNodeData childData : children)
            childData.rebuild(parent, newItem);
    }
}
