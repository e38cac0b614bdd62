/*
 * List field editor whose entries are name,start,end strings, stored as one preference value
 * joined by newlines. Adding an entry opens a dialog that requires all three fields, requires both
 * addresses to parse as numbers and refuses a start above the end. The entry keeps the text as
 * typed, so decimal and hex spellings are stored unchanged. Loading splits the stored value back
 * into one entry per line.
 */
package com.gs.memory.preferences;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.ListEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 自定义列表编辑器，实现名称、起始地址、结束地址输入对话框
 */
public final class RangeListEditor extends ListEditor {

    public RangeListEditor(String name, String labelText, Composite parent) {
        super(name, labelText, parent);
    }

    @Override
    protected String createList(String[] items) {
        // Newlines separate entries, while commas separate the fields inside each entry.
        return String.join("\n", items);
    }

    @Override
    protected String[] parseString(String stringList) {
        // A null or blank value gives an empty list instead of the single blank entry that split
        // would produce.
        if (stringList == null || stringList.trim().isEmpty()) {
            return new String[0];
        }
        // Blank lines between entries become empty entries; split drops only trailing empty
        // strings.
        return stringList.split("\n");
    }

    @Override
    protected String getNewInputObject() {
        RangeDialog dialog = new RangeDialog(getShell());
        // Cancel returns null, which ListEditor treats as nothing to add.
        if (dialog.open() == Window.OK) {
            // 格式: 名称,起始,结束
            return dialog.getName() + "," + dialog.getStart() + "," + dialog.getEnd();
        }
        return null;
    }

    /**
     * 获取当前列表中的范围字符串（用于外部读取）
     */
    public String getCurrentRanges() {
        List list = getList();
        // Before the controls exist there is no list, so an empty string is returned.
        if (list == null) return "";
        String[] items = list.getItems();
        // Reads the items shown now, including unsaved edits, in the same format createList
        // stores.
        return String.join("\n", items);
    }

    /**
     * 自定义输入对话框
     */
    private static class RangeDialog extends Dialog {
        private Text nameText;
        private Text startText;
        private Text endText;
        /**
         * Values are copied out of the Text widgets in okPressed because the widgets are disposed
         * once the dialog closes.
         */
        private String name;
        private String start;
        private String end;

        protected RangeDialog(Shell parentShell) {
            super(parentShell);
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText("添加地址范围");
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite container = (Composite) super.createDialogArea(parent);
            GridLayout layout = new GridLayout(2, false);
            container.setLayout(layout);

            // 名称
            Label nameLabel = new Label(container, SWT.NONE);
            nameLabel.setText("名称:");
            nameText = new Text(container, SWT.BORDER);
            nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            // 起始地址
            Label startLabel = new Label(container, SWT.NONE);
            startLabel.setText("起始地址 (支持 0x):");
            startText = new Text(container, SWT.BORDER);
            startText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            // 结束地址
            Label endLabel = new Label(container, SWT.NONE);
            endLabel.setText("结束地址 (支持 0x):");
            endText = new Text(container, SWT.BORDER);
            endText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

            // 预留区域（跨两列）
            Composite calcComposite = new Composite(container, SWT.NONE);
            GridLayout calcLayout = new GridLayout(3, false);
            calcLayout.marginWidth = 0;
            calcComposite.setLayout(calcLayout);
            GridData calcGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
            calcGd.horizontalSpan = 2;
            calcComposite.setLayoutData(calcGd);

            return container;
        }

        @Override
        protected void okPressed() {
            // Fields are trimmed first, so input of only whitespace counts as empty.
            name = nameText.getText().trim();
            start = startText.getText().trim();
            end = endText.getText().trim();
            // 简单校验
            if (name.isEmpty() || start.isEmpty() || end.isEmpty()) {
                MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR);
                mb.setMessage("请完整填写所有字段");
                mb.open();
                // Returning without calling super.okPressed keeps the dialog open for correction.
                return;
            }
            // Long.decode accepts decimal, 0x, 0X or # hex, leading-zero octal and a sign. So
            // "010" passes as 8. A start above the end would match no address and is refused.
            long startValue;
            long endValue;
            try {
                // 尝试解析为长整型以验证格式
                startValue = Long.decode(start);
                endValue = Long.decode(end);
            } catch (NumberFormatException e) {
                MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR);
                mb.setMessage("地址格式无效，请使用十进制或 0x 开头的十六进制");
                mb.open();
                return;
            }
            // Equal start and end addresses are accepted.
            if (startValue > endValue) {
                MessageBox mb = new MessageBox(getShell(), SWT.ICON_ERROR);
                mb.setMessage("起始地址不能大于结束地址");
                mb.open();
                return;
            }
            // Reached only when every check passed; this closes the dialog with OK so the getters
            // return the validated text.
            super.okPressed();
        }

        public String getName() { return name; }
        public String getStart() { return start; }
        public String getEnd() { return end; }
    }
}
