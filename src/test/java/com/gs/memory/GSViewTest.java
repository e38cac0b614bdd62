/*
 * Drives the memory view and its two preference pages inside a running workbench on the UI thread,
 * checking what a user would see. Each test builds workspace projects holding the shared MAP text,
 * selects them through the Project Explorer or an editor, and reads the view back by walking the
 * window's widget tree for the status label, filter checkbox and tree. Because the view redraws
 * through queued UI work, each change is followed by runUI or waitFor. Modal dialogs are driven by
 * timers armed before the button that opens them, and tearDown restores a clean workspace and
 * default ranges.
 */
package com.gs.memory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.gs.memory.common.MemoryAnalyConstants;
import com.gs.memory.preferences.GS32_StudioPage;
import com.gs.memory.service.RiscVMapFileParserServiceTest;
import com.gs.memory.ui.MemoryTreeComposite;
import com.gs.memory.ui.PercentBarRenderer;
import com.gs.memory.ui.StatusBarComposite;

/**
 * The jobs of the view and the preference pages, run in the IDE workbench through plugin.xml.
 */
public class GSViewTest {
	private static final String VIEW_ID = "com.gs.memory.GSView";
	private static final String STUDIO_PAGE = "com.gs.memory.preferences.GS32_StudioPage";
	private static final String RANGE_PAGE = "com.gs.memory.preferences.AddressRangePreferencePage";
	/**
	 * Same map text the parser test checks, so the rows and numbers asserted here follow from the
	 * values worked out there.
	 */
	private static final String MAP = RiscVMapFileParserServiceTest.MAP;

	private Display display;
	private IWorkbenchPage page;

	@BeforeEach
	public void setUp() {
		// Display.getCurrent only returns a display on the UI thread, so the tests themselves run
		// there and every helper pumps this display directly.
		display = Display.getCurrent();
		page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	@AfterEach
	public void tearDown() throws Exception {
		// Undoes everything a test can leave behind: the view, editors closed without saving,
		// every workspace project with its contents, and the stored address ranges, so the next
		// test sees the default ranges.
		IViewPart view = page.findView(VIEW_ID);
		if (view != null) {
			page.hideView(view);
		}
		page.closeAllEditors(false);
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			project.delete(true, null);
		}
		InstanceScope.INSTANCE.getNode(MemoryAnalyConstants.PLUGIN_ID).remove(MemoryAnalyConstants.PREF_ADDRESS_RANGES);
		// Lets the resource and preference events caused by the cleanup reach the UI before the
		// next test starts.
		runUI(100);
	}

	@Test
	public void opensWithNoProjectFilterOnAndFourColumns() throws Exception {
		page.showView(VIEW_ID);
		runUI(100);
		assertEquals("未选中任何项目", status());
		assertEquals("激活内存过滤", filterBox().getText());
		assertTrue(filterBox().getSelection());
		List<String> headers = new ArrayList<>();
		for (TreeColumn column : tree().getColumns()) {
			headers.add(column.getText());
		}
		// Four columns: name, address, size and used percentage; column 3 is the one the bar
		// renderer paints.
		assertEquals(List.of("名称", "地址", "大小", "已用 %"), headers);
		assertEquals(0, tree().getItemCount());
	}

	@Test
	public void showsNewestMapOfSelectedProject() throws Exception {
		IProject fw = project("fw", MAP);
		IFile old = fw.getFile("old.map");
		old.create(stream(MAP.replace("flash ", "stale")), true, null);
		// Backdates old.map by 60,000 ms against build/app.map, so the view must pick the newest
		// map: had it taken old.map, the first region would read stale instead of flash.
		old.setLocalTimeStamp(fw.getFile("build/app.map").getLocalTimeStamp() - 60_000);
		select(fw);
		// VIEW_VISIBLE shows the view without activating it, so the Explorer selection stays the
		// one the view follows.
		page.showView(VIEW_ID, null, IWorkbenchPage.VIEW_VISIBLE);
		waitFor(() -> status().equals("当前选中项目：fw"));

		assertEquals(List.of("flash", "ram", "rom"), names(tree().getItems()));
		TreeItem flash = tree().getItem(0);
		assertEquals("0x8000000", flash.getText(1));
		assertEquals("256.00 KB", flash.getText(2));
		// flash uses 0x3000 = 12 KB of 0x40000 = 256 KB; 12 / 256 = 4.6875 %, shown to one place
		// as 4.7%, and this text is kept in item data rather than a cell.
		assertEquals("12.00 KB (4.7%)", flash.getData("percentValue"));
		assertEquals(List.of(".text", "(ram) .data"), names(flash.getItems()));
		// The loaded copy of .data sits under flash at its load address 0x8002000 and is labelled
		// with its run region in parentheses.
		assertEquals("0x8002000", flash.getItem(1).getText(1));
		// .text is 0x2000 = 8 KB of 256 KB, 3.125 %, shown as 3.1%.
		assertEquals("3.1%", flash.getItem(0).getText(3));
		// Default order is by size, largest first: printf.o's 0x1800 bytes before main.o's 0x800,
		// the latter labelled by its section name alone.
		assertEquals(List.of("printf.o (.text)", ".text"), names(flash.getItem(0).getItems()));
		// Under ram, .bss with 0x1000 bytes comes before .data with 0x200.
		assertEquals(List.of(".bss", ".data"), names(tree().getItem(1).getItems()));
	}

	@Test
	public void followsSelectionAndActiveEditorButNotItself() throws Exception {
		IProject fw = project("fw", MAP);
		IProject bare = project("bare", null);
		IFile notes = bare.getFile("notes.txt");
		notes.create(stream("notes"), true, null);
		IViewPart view = page.showView(VIEW_ID);
		select(fw);
		waitFor(() -> status().equals("当前选中项目：fw"));
		// Three rows, flash, ram and rom; ext is left out by the default ranges.
		assertEquals(3, tree().getItemCount());

		// Opening a file in an editor switches the view to that file's project; a project without
		// a map empties the tree.
		IDE.openEditor(page, notes);
		waitFor(() -> status().equals("当前选中项目：bare"));
		assertEquals(0, tree().getItemCount());

		// Activating the view itself must not change the project it shows.
		page.activate(view);
		runUI(200);
		assertEquals("当前选中项目：bare", status());

		// Selecting a file rather than a project also resolves to its project.
		select(fw.getFile("build/app.map"));
		waitFor(() -> status().equals("当前选中项目：fw"));
		assertEquals(3, tree().getItemCount());
	}

	@Test
	public void redrawsOnMapChangeAndClearsWhenProjectIsDeleted() throws Exception {
		IProject fw = showProject();
		// Only the map contents change; the resource change alone makes the view rebuild the tree.
		fw.getFile("build/app.map").setContents(stream(MAP.replace("flash ", "iflash")), true, false, null);
		waitFor(() -> names(tree().getItems()).contains("iflash"));
		assertEquals(List.of("iflash", "ram", "rom"), names(tree().getItems()));

		// Deleting the shown project returns the view to its empty state.
		fw.delete(true, null);
		waitFor(() -> status().equals("未选中任何项目"));
		assertEquals(0, tree().getItemCount());
	}

	@Test
	public void filterCheckboxHidesAndShowsOutOfRangeRows() throws Exception {
		showProject();
		assertEquals(List.of("flash", "ram", "rom"), names(tree().getItems()));

		// Unchecking the filter adds ext, whose origin 0x40000000 lies between the default ranges
		// 0x00000001–0x3FFFFFFF and 0x60000000–0xAFFFFFFF, and the discarded .comment.x, marked
		// orphaned and drawn red.
		toggleFilter();
		assertEquals(List.of("flash", "ram", "rom", "ext", ".comment.x (孤立)"), names(tree().getItems()));
		assertEquals(display.getSystemColor(SWT.COLOR_RED).getRGB(), tree().getItem(4).getForeground().getRGB());

		toggleFilter();
		assertEquals(List.of("flash", "ram", "rom"), names(tree().getItems()));
	}

	@Test
	public void rangesKeepOverlappingAreasAndRowsStartingInside() throws Exception {
		// Upper bounds are exclusive: printf.o starts at 0x08000800 and is left out.
		InstanceScope.INSTANCE.getNode(MemoryAnalyConstants.PLUGIN_ID)
				.put(MemoryAnalyConstants.PREF_ADDRESS_RANGES, "t,0x08000000,0x08000800");
		// Only flash overlaps the single range; ram at 0x80000000, rom at 0x10000000 and the
		// loaded .data at 0x08002000 all start outside it.
		showProject();
		assertEquals(List.of("flash"), names(tree().getItems()));
		TreeItem flash = tree().getItem(0);
		assertEquals(List.of(".text"), names(flash.getItems()));
		assertEquals(List.of(".text"), names(flash.getItem(0).getItems()));
	}

	@Test
	public void headerClicksSortEveryLevelAndNewInputResetsToSize() throws Exception {
		showProject();
		// Fresh input is sorted by size, largest first, with the arrow on the size header.
		assertEquals("大小 ▼", tree().getColumn(2).getText());

		click(tree().getColumn(0));
		assertEquals("名称 ▲", tree().getColumn(0).getText());
		assertEquals("大小", tree().getColumn(2).getText());
		// Name ascending; the arrow moves to the clicked header and the others lose theirs.
		assertEquals(List.of("flash", "ram", "rom"), names(tree().getItems()));
		assertEquals(List.of("(ram) .data", ".text"), names(tree().getItem(0).getItems()));
		// The leading dot is ignored: "text" sorts after "printf.o (.text)".
		assertEquals(List.of("printf.o (.text)", ".text"), names(tree().getItem(0).getItem(1).getItems()));

		// A second click on the same header flips the direction.
		click(tree().getColumn(0));
		assertEquals("名称 ▼", tree().getColumn(0).getText());
		assertEquals(List.of("rom", "ram", "flash"), names(tree().getItems()));

		click(tree().getColumn(1));
		// Address ascending: flash 0x08000000, rom 0x10000000, ram 0x80000000.
		assertEquals(List.of("flash", "rom", "ram"), names(tree().getItems()));

		// Toggling the filter gives the tree new input, which drops the chosen sort back to size
		// descending.
		toggleFilter();
		assertEquals("大小 ▼", tree().getColumn(2).getText());
		assertEquals("地址", tree().getColumn(1).getText());
	}

	@Test
	public void barsAreProportionalAndColouredByLevelAndUse() throws Exception {
		showProject();
		TreeItem flash = tree().getItem(0);
		// flash: 4.7 % of 500 px, green; its .text: 3.1 %, dark cyan; rom: 93.75 %, red.
		assertBar(flash, 23, SWT.COLOR_GREEN);
		assertBar(flash.getItem(0), 15, SWT.COLOR_DARK_CYAN);
		// rom uses 0xF00 of 0x1000, 93.75 %, and 500 × 0.9375 = 468.75 gives 468 px, so lengths
		// are cut down, not rounded: flash's 23.4 gives 23 and .text's 15.6 gives 15.
		assertBar(tree().getItem(2), 468, SWT.COLOR_RED);
	}

	@Test
	public void studioPageIsTopLevelWithRangePageBeneath() {
		PreferenceDialog dialog = openPreferences(STUDIO_PAGE);
		try {
			IPreferencePage selected = (IPreferencePage) dialog.getSelectedPage();
			// The dialog opened on the studio id must land on GS32_StudioPage itself.
			assertTrue(selected instanceof GS32_StudioPage);
			assertEquals("GS32_Studio", selected.getTitle());
			// The range page is found only under the path studio/range, which makes it a child
			// node of the studio page.
			assertNotNull(dialog.getPreferenceManager().find(STUDIO_PAGE + "/" + RANGE_PAGE));
			// The studio page holds no text field at any depth.
			assertTrue(find(selected.getControl(), Text.class, t -> true) == null);
		} finally {
			dialog.close();
		}
	}

	@Test
	public void rangePageEditsStoresAndRedrawsOpenView() throws Exception {
		showProject();
		PreferenceDialog dialog = openPreferences(RANGE_PAGE);
		Control pageControl = ((IPreferencePage) dialog.getSelectedPage()).getControl();
		// The list shows each range as name,start,end, the same form the preference stores.
		org.eclipse.swt.widgets.List list = find(pageControl, org.eclipse.swt.widgets.List.class, l -> true);
		assertNotNull(find(pageControl, Label.class, l -> "地址范围列表:".equals(l.getText())));
		// Restoring defaults first makes the list contents known whatever was stored before.
		press(pageControl, "Restore Defaults");
		List<String> defaults = List.of("1,0x00000001,0x3FFFFFFF", "2,0x60000000,0xAFFFFFFF");
		assertEquals(defaults, Arrays.asList(list.getItems()));

		// An empty field, a non-number and a start above the end are refused and the dialog stays open.
		onRangeDialog(shell -> {
			// Fields are filled in widget order: name, start, end.
			fill(shell, "x", "0x10", "");
			refuseWithMessageBox(shell);
			fill(shell, "x", "0x10", "zz");
			refuseWithMessageBox(shell);
			fill(shell, "x", "0x2000", "0x1000");
			refuseWithMessageBox(shell);
			pressButton(shell, IDialogConstants.CANCEL_ID);
		});
		// onRangeDialog only arms a timer; pressing New... opens the dialog and blocks here in its
		// event loop, where the timer runs the action, so this call returns once the dialog is
		// closed.
		press(pageControl, "New...");
		assertEquals(defaults, Arrays.asList(list.getItems()));

		onRangeDialog(shell -> {
			fill(shell, "sram", "0x20000000", "0x20010000");
			pressButton(shell, IDialogConstants.OK_ID);
		});
		press(pageControl, "New...");
		// With nothing selected, ListEditor adds at the top.
		String sram = "sram,0x20000000,0x20010000";
		assertEquals(List.of(sram, defaults.get(0), defaults.get(1)), Arrays.asList(list.getItems()));
		// The fired selection event is what makes ListEditor act on that row for Up, Down and
		// Remove.
		select(list, 0);
		press(pageControl, "Down");
		assertEquals(sram, list.getItem(1));
		press(pageControl, "Up");
		assertEquals(sram, list.getItem(0));
		select(list, 1);
		// Removing row 1 drops the first default range.
		press(pageControl, "Remove");
		assertEquals(List.of(sram, defaults.get(1)), Arrays.asList(list.getItems()));

		// Without the first range flash and rom fall out of the open view.
		press(pageControl, "Apply");
		// Apply stores the list and the open view redraws: only ram at 0x80000000 still falls in a
		// range, the second default 0x60000000–0xAFFFFFFF.
		waitFor(() -> names(tree().getItems()).equals(List.of("ram")));

		press(pageControl, "Restore Defaults");
		// OK stores the restored defaults and closes the dialog, after which getShell returns
		// null.
		pressButton(dialog.getShell(), IDialogConstants.OK_ID);
		waitFor(() -> names(tree().getItems()).equals(List.of("flash", "ram", "rom")));
		assertTrue(dialog.getShell() == null);
	}

	// --- helpers -----------------------------------------------------------------------------

	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	private static IProject project(String name, String map) throws CoreException {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		// With map text the project gets build/app.map, the file the other tests expect the view
		// to show; with null it has no map at all.
		if (map != null) {
			project.getFolder("build").create(true, true, null);
			project.getFile("build/app.map").create(stream(map), true, null);
		}
		return project;
	}

	/** Opens the view and selects project "fw" with the map in the Project Explorer. */
	private IProject showProject() throws Exception {
		IProject fw = project("fw", MAP);
		page.showView(VIEW_ID);
		select(fw);
		waitFor(() -> tree().getItemCount() > 0);
		return fw;
	}

	private void select(IResource resource) throws Exception {
		// Showing the Project Explorer makes it the active part, so its selection is the one the
		// view receives.
		IViewPart explorer = page.showView(IPageLayout.ID_PROJECT_EXPLORER);
		((ISetSelectionTarget) explorer).selectReveal(new StructuredSelection(resource));
		runUI(100);
	}

	/** Runs the UI thread's queued work: resource and preference events redraw through asyncExec. */
	private void runUI(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Always makes at least one pass, dispatching every queued event before each 10 ms sleep
		// until the time runs out; an interrupt is recorded again rather than ending the wait.
		do {
			while (display.readAndDispatch()) {
				// keep dispatching
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
	}

	private void waitFor(BooleanSupplier condition) {
		// Pumps in 20 ms steps for at most 10 s; the condition is checked once more at the end, so
		// a timeout fails the test.
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			runUI(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@SuppressWarnings("unchecked")
	private static <T extends Control> T find(Control control, Class<T> type, java.util.function.Predicate<T> test) {
		// Depth-first, parent before children, returning the first control of the type that passes
		// the test, or null; fill uses the test for its side effect.
		if (type.isInstance(control) && test.test((T) control)) {
			return (T) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private Control window() {
		return page.getWorkbenchWindow().getShell();
	}

	private Tree tree() {
		// Takes the first MemoryTreeComposite in the workbench window and the first Tree inside
		// it; status and filterBox likewise take the first Label and Button of StatusBarComposite.
		return find(find(window(), MemoryTreeComposite.class, c -> true), Tree.class, t -> true);
	}

	private String status() {
		return find(find(window(), StatusBarComposite.class, c -> true), Label.class, l -> true).getText();
	}

	private Button filterBox() {
		return find(find(window(), StatusBarComposite.class, c -> true), Button.class, b -> true);
	}

	private void toggleFilter() {
		// setSelection fires no event in SWT, so the listener is notified by hand to make the view
		// react.
		filterBox().setSelection(!filterBox().getSelection());
		filterBox().notifyListeners(SWT.Selection, new Event());
		runUI(50);
	}

	private void click(TreeColumn column) {
		column.notifyListeners(SWT.Selection, new Event());
	}

	private static List<String> names(TreeItem[] items) {
		List<String> names = new ArrayList<>();
		for (TreeItem item : items) {
			names.add(item.getText(0));
		}
		return names;
	}

	/** Paints the row's 已用 % cell through the tree's renderer and checks the bar's length and colour. */
	private void assertBar(TreeItem item, int length, int colour) {
		Listener renderer = null;
		// Finds the view's PercentBarRenderer among the tree's PaintItem listeners and calls it
		// directly on an off-screen image.
		for (Listener listener : tree().getListeners(SWT.PaintItem)) {
			if (listener instanceof PercentBarRenderer) {
				renderer = listener;
			}
		}
		// 520 px is wider than any bar; the event's x stays 0, so pixel length - 1 is the bar's
		// last column and length + 1 lies beyond it.
		Image image = new Image(display, 520, 20);
		GC gc = new GC(image);
		Event event = new Event();
		event.type = SWT.PaintItem;
		event.widget = tree();
		event.item = item;
		event.index = 3;
		event.gc = gc;
		event.height = 20;
		renderer.handleEvent(event);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		RGB expected = display.getSystemColor(colour).getRGB();
		// Row 1 is read, inside the 20 px height, and the pixel's colour is looked up through the
		// image palette.
		assertEquals(expected, data.palette.getRGB(data.getPixel(length - 1, 1)));
		assertFalse(expected.equals(data.palette.getRGB(data.getPixel(length + 1, 1))));
	}

	private PreferenceDialog openPreferences(String pageId) {
		PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(page.getWorkbenchWindow().getShell(),
				pageId, null, null);
		// Not blocking lets open return, so the test keeps driving the UI thread while the dialog
		// is up.
		dialog.setBlockOnOpen(false);
		dialog.open();
		runUI(100);
		return dialog;
	}

	private static void press(Control parent, String label) {
		// & marks a mnemonic in SWT button text and is stripped before comparing.
		find(parent, Button.class, b -> b.getText().replace("&", "").equals(label))
				.notifyListeners(SWT.Selection, new Event());
	}

	/** Presses the dialog button with the given id, as JFace's Dialog stores it in the button's data. */
	private static void pressButton(Shell shell, int id) {
		find(shell, Button.class, b -> Integer.valueOf(id).equals(b.getData()))
				.notifyListeners(SWT.Selection, new Event());
	}

	private static void select(org.eclipse.swt.widgets.List list, int index) {
		// List.setSelection sends no event either, so the listener is notified by hand.
		list.setSelection(index);
		list.notifyListeners(SWT.Selection, new Event());
	}

	/** Runs the action on the range dialog once the button that opens it has started its event loop. */
	private void onRangeDialog(Consumer<Shell> action) {
		// Polls every 100 ms for a visible shell titled 添加地址范围, runs the action on it once and
		// stops; it must be armed before the opening button is pressed, since that press returns
		// only when the dialog closes.
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if ("添加地址范围".equals(shell.getText()) && shell.isVisible()) {
						action.accept(shell);
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	private static void fill(Shell shell, String... values) {
		List<Text> texts = new ArrayList<>();
		// The predicate collects every field in order and never stops the search.
		find(shell, Text.class, t -> !texts.add(t));
		// Values go to fields by position, so the range dialog's order is name, start, end.
		for (int i = 0; i < values.length; i++) {
			texts.get(i).setText(values[i]);
		}
	}

	/** Presses OK and checks that a message box refuses the input and the dialog stays open. */
	private void refuseWithMessageBox(Shell shell) {
		// One-element arrays let the anonymous timer update values that this method reads
		// afterwards.
		int[] tries = new int[1];
		boolean[] shown = new boolean[1];
		// Armed before OK because the refusing message box blocks inside pressButton; it retries
		// every 100 ms for up to 20 tries, the first after 200 ms, about 2.1 s in all.
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				shown[0] = closeMessageBox();
				if (!shown[0] && ++tries[0] < 20) {
					display.timerExec(100, this);
				}
			}
		});
		pressButton(shell, IDialogConstants.OK_ID);
		// pressButton returns only after the box is closed, so shown records whether one appeared.
		assertTrue(shown[0]);
		assertFalse(shell.isDisposed());
	}

	/**
	 * SWT's MessageBox is a native GTK dialog that no SWT shell stands for: it is found among GTK's
	 * windows and sent the "close" signal, as Escape would.
	 */
	private static boolean closeMessageBox() {
		boolean closed = false;
		// gtk_window_list_toplevels returns a new list that the caller frees, hence g_list_free at
		// the end; the windows in it are not freed.
		long windows = GTK.gtk_window_list_toplevels();
		for (long node = windows; node != 0; node = OS.g_list_next(node)) {
			long window = OS.g_list_data(node);
			long typeName = OS.G_OBJECT_TYPE_NAME(window);
			// The GType name is a C string, copied out through strlen and memmove to compare it in
			// Java.
			byte[] name = new byte[C.strlen(typeName)];
			C.memmove(name, typeName, name.length);
			if ("GtkMessageDialog".equals(new String(name, StandardCharsets.US_ASCII))) {
				// GLib takes signal names as NUL-terminated bytes, so the terminator is added by
				// hand.
				OS.g_signal_emit_by_name(window, "close\0".getBytes(StandardCharsets.US_ASCII));
				closed = true;
			}
		}
		OS.g_list_free(windows);
		return closed;
	}
}
