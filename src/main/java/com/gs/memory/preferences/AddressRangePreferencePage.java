/*
 * Preference page with a single list editor for named address ranges, stored under the
 * addressRanges key in an instance-scoped store. Apply also writes the store to disk, and Restore
 * Defaults first registers the built-in range list so the editor has a default to load.
 */
package com.gs.memory.preferences;

import java.io.IOException;

import com.gs.memory.common.MemoryAnalyConstants;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * MCU内存地址过滤配置页
 */
public class AddressRangePreferencePage extends FieldEditorPreferencePage
        implements IWorkbenchPreferencePage {

    private RangeListEditor editor;

    public AddressRangePreferencePage() {
        super(GRID); // 设置首选项页面布局为GRID模式
        // The store uses the PLUGIN_ID qualifier, so any code reading these ranges must open a
        // store with the same qualifier.
        IPreferenceStore store = new ScopedPreferenceStore(
                InstanceScope.INSTANCE,
                MemoryAnalyConstants.PLUGIN_ID);
        setPreferenceStore(store);
        setDescription("配置内存占用地址过滤范围");
    }

    @Override
    protected void createFieldEditors() {
        editor = new RangeListEditor(
                MemoryAnalyConstants.PREF_ADDRESS_RANGES,
                "地址范围列表:",
                getFieldEditorParent());
        addField(editor);
    }

    @Override
    public void init(IWorkbench workbench) {
        // 初始化方法，无需额外操作
    }

    @Override
    protected void performApply() {
        super.performApply();

        // Saving right after Apply writes the values to disk at once; a failed save is only
        // printed and the page stays open.
        try {
            ((ScopedPreferenceStore) getPreferenceStore()).save();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void performDefaults() {
        // No default is set in the constructor, so it is registered here each time before the
        // superclass loads defaults into the editor.
        getPreferenceStore().setDefault(
                MemoryAnalyConstants.PREF_ADDRESS_RANGES,
                MemoryAnalyConstants.DEFAULT_RANGE
        );
        super.performDefaults();
    }
}
