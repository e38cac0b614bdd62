/*
 * Empty preference page titled GS32_Studio: it adds no controls of its own, and OK, Apply and
 * Restore Defaults do nothing.
 */
package com.gs.memory.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class GS32_StudioPage extends PreferencePage implements
		IWorkbenchPreferencePage {

	public GS32_StudioPage() {
		setDescription("");
		setTitle("GS32_Studio");
	}

	@Override
	protected Control createContents(Composite parent) {
		// Returning the parent adds no controls, leaving the page blank.
		return parent;
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	@Override
	public boolean performOk() {
		return true;
	}

	@Override
	protected void performApply() {
	}

	@Override
	protected void performDefaults() {
	}

}
