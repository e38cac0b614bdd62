/*
 * Shows a status line with the selected project name beside a checkbox that toggles memory
 * filtering, and reports user toggles to one registered StatusBarListener. The checkbox starts
 * checked, and isFilterEnabled and setFilterEnabled read and write it directly without notifying
 * the listener.
 */
package com.gs.memory.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 独立的状态栏组件
 * 显示当前选中的项目信息
 */
public class StatusBarComposite extends Composite {

    private Label statusLabel;
    private Button filterCheckbox;
    private StatusBarListener listener;

    public StatusBarComposite(Composite parent, int style) {
        super(parent, style);
        createContent();
    }

    private void createContent() {
        // 使用 GridLayout 布局状态标签和过滤复选框
        GridLayout layout = new GridLayout(2, false);
        this.setLayout(layout);
        // It sets GridData on itself, so the parent must use a GridLayout; it fills the width and
        // keeps its natural height.
        this.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // 状态标签
        statusLabel = new Label(this, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        statusLabel.setText("未选中任何项目");

        // 激活内存过滤复选框
        filterCheckbox = new Button(this, SWT.CHECK);
        filterCheckbox.setText("激活内存过滤");
        // Starts checked, matching MemoryTreeComposite's default filterEnabled of true.
        filterCheckbox.setSelection(true); // 默认开启
        filterCheckbox.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        filterCheckbox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // With no listener registered, a click still toggles the checkbox but triggers
                // nothing else.
                if (listener != null) {
                    boolean enabled = filterCheckbox.getSelection();
                    listener.onFilterStateChanged(enabled);
                }
            }
        });
    }

    /**
     * 设置状态栏监听器
     *
     * @param listener 状态栏监听器
     */
    public void setStatusBarListener(StatusBarListener listener) {
        // Only one listener is held; a later call replaces it, and passing null turns notification
        // off.
        this.listener = listener;
    }

    /**
     * 更新状态栏显示
     *
     * @param projectName 项目名称，如果为 null 或空则显示"未选中任何项目"
     */
    public void updateStatus(String projectName) {
        // The label is checked before scheduling and again inside the runnable, because it may be
        // disposed between the asyncExec call and the moment the update runs on the UI thread.
        if (statusLabel.isDisposed()) {
            return;
        }

        // 在 UI 线程中更新标签
        statusLabel.getDisplay().asyncExec(() -> {
            if (statusLabel.isDisposed()) {
                return;
            }
            if (projectName != null && !projectName.isEmpty()) {
                statusLabel.setText("当前选中项目：" + projectName);
            } else {
                statusLabel.setText("未选中任何项目");
            }
        });
    }

    /**
     * 获取过滤状态是否启用
     *
     * @return 如果内存过滤已启用则返回 true，否则返回 false
     */
    public boolean isFilterEnabled() {
        if (filterCheckbox.isDisposed()) {
            // A disposed checkbox reports true, the same as its initial checked state.
            return true;
        }
        return filterCheckbox.getSelection();
    }

    /**
     * 设置过滤状态
     *
     * @param enabled 是否启用过滤
     */
    public void setFilterEnabled(boolean enabled) {
        if (!filterCheckbox.isDisposed()) {
            // A programmatic setSelection fires no selection event, so onFilterStateChanged is not
            // called.
            filterCheckbox.setSelection(enabled);
        }
    }

    /**
     * 状态栏监听器接口
     */
    public interface StatusBarListener {
        /**
         * 过滤状态改变时回调
         *
         * @param enabled 过滤是否启用
         */
        void onFilterStateChanged(boolean enabled);
    }
}
