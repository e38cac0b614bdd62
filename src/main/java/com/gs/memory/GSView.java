/*
 * Shows the memory layout parsed from a project's newest .map file in a tree, below a status bar
 * naming that project. Part activations, selections in the active part and workspace resource
 * events each resolve a project and pass it to refreshView. refreshView reparses only when the
 * project differs from the tracked one or the refresh is forced. The parsed configuration and the
 * tracked project name are two fields shared by every listener. Added or changed .map files in the
 * tracked project force a reparse, and deleting that project clears the view.
 */
package com.gs.memory;

import com.gs.memory.service.RiscVMapFileParserService;
import com.gs.memory.ui.MemoryTreeComposite;
import com.gs.memory.ui.StatusBarComposite;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.part.ViewPart;

public class GSView extends ViewPart {
    private MemoryTreeComposite treeView;
    private StatusBarComposite statusBar;
    /**
     * The listener instances are kept so dispose can unregister the exact objects that were added;
     * each stays null if createPartControl never ran, which dispose checks.
     */
    private ISelectionListener selectionListener;
    private IPartListener2 partListener;
    private IResourceChangeListener resourceListener;

    // 缓存当前解析的配置，用于撤销过滤
    private RiscVMapFileParserService.MemoryConfiguration currentConfig;
    // 记录当前追踪的工程名（用于判断删除事件）
    private String currentProjectName;

    @Override
    public void createPartControl(Composite parent) {
        Composite rootComposite = new Composite(parent, SWT.NONE);
        rootComposite.setLayout(new GridLayout(1, false));
        rootComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // 1. 状态栏
        createStatusBar(rootComposite);

        // 2. 树视图
        treeView = new MemoryTreeComposite(rootComposite, SWT.NONE);
        // The tree takes all spare space, and the one-column GridLayout places it under the status
        // bar because children are laid out in creation order.
        treeView.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // 3. 注册监听器
        registerPartListener();
        registerSelectionListener();
        registerResourceChangeListener();

        // 4. 初始刷新
        IProject initialProject = getActiveProject();
        // The first refresh runs after the listeners are in place; if neither the active part nor
        // the window selection gives a project, the tree and status bar are cleared.
        refreshView(initialProject);
    }

    private void createStatusBar(Composite parent) {
        statusBar = new StatusBarComposite(parent, SWT.BORDER);
        // The callback runs only when the user toggles the status bar, so treeView exists by then
        // even though it is created after this call.
        statusBar.setStatusBarListener(enabled -> {
            // 启用：恢复地址范围过滤；禁用：显示全部内存
            treeView.setFilterEnabled(enabled);
            // Re-sending the cached configuration applies the new filter state without reading the
            // map file again; with nothing parsed there is nothing to re-show.
            if (currentConfig != null) {
                treeView.setInput(currentConfig);
            }
        });
    }

    private void registerPartListener() {
        partListener = new IPartListener2() {
            @Override
            public void partActivated(IWorkbenchPartReference partRef) {
                IWorkbenchPart part = partRef.getPart(false);
                // Activating this view itself must not change the tracked project.
                if (part == GSView.this) return;
                IProject project = getProjectFromPart(part);
                // A part that yields no project leaves the view as it is instead of clearing it.
                if (project != null) {
                    refreshView(project);
                }
            }
            // Only activation matters; the other part events are ignored.
            @Override public void partBroughtToTop(IWorkbenchPartReference partRef) {}
            @Override public void partClosed(IWorkbenchPartReference partRef) {}
            @Override public void partDeactivated(IWorkbenchPartReference partRef) {}
            @Override public void partOpened(IWorkbenchPartReference partRef) {}
            @Override public void partHidden(IWorkbenchPartReference partRef) {}
            @Override public void partVisible(IWorkbenchPartReference partRef) {}
            @Override public void partInputChanged(IWorkbenchPartReference partRef) {}
        };
        getSite().getWorkbenchWindow().getPartService().addPartListener(partListener);
    }

    private void registerSelectionListener() {
        ISelectionService selectionService = getSite().getWorkbenchWindow().getSelectionService();
        selectionListener = (part, selection) -> {
            if (part == this) return;
            IWorkbenchPart activePart = getSite().getWorkbenchWindow().getActivePage().getActivePart();
            // Only selections from the currently active part count, so parts that post selections
            // while another part has focus do not switch the project.
            if (activePart != null && activePart != part) return;
            IProject project = getSelectedProjectFromSelection(selection);
            if (project != null) {
                refreshView(project);
            }
        };
        selectionService.addSelectionListener(selectionListener);
    }

    private void registerResourceChangeListener() {
        // Workspace listeners can be called outside the UI thread, so every widget change here is
        // posted with Display.asyncExec.
        resourceListener = event -> {
            IResourceDelta delta = event.getDelta();
            // A PRE_DELETE event carries no delta, so a non-null delta plus the POST_CHANGE bit
            // selects the change branch and anything else falls through to the delete check.
            if (delta != null && (event.getType() & IResourceChangeEvent.POST_CHANGE) != 0) {
                // 处理 .map 文件的增、改
                try {
                    delta.accept(d -> {
                        // Files match only while a project is tracked, by a .map extension in any
                        // letter case, and only inside the tracked project.
                        if (d.getResource().getType() == IResource.FILE && currentProjectName != null) {
                            String ext = d.getResource().getFileExtension();
                            if ("map".equalsIgnoreCase(ext)) {
                                if (currentProjectName.equals(d.getResource().getProject().getName())) {
                                    // REMOVED is not in the mask, so deleting a .map file does not
                                    // trigger a refresh.
                                    if ((d.getKind() & (IResourceDelta.ADDED | IResourceDelta.CHANGED)) != 0) {
                                        // 文件新增或修改，刷新视图
                                        Display.getDefault().asyncExec(() -> {
                                            // The task runs later, so the view may have been
                                            // closed in between.
                                            if (treeView.isDisposed()) return;
                                            IProject project = getActiveProject();
                                            // Focus may have moved to another project before the
                                            // task runs; the reparse is forced only if the active
                                            // project is still the tracked one, since force
                                            // bypasses the same-project shortcut in refreshView.
                                            if (project != null && project.getName().equals(currentProjectName)) {
                                                refreshView(project, true);
                                            }
                                        });
                                        // Returning false stops descent below this file only;
                                        // sibling deltas are still visited, so several changed
                                        // .map files each queue their own refresh.
                                        return false;
                                    }
                                }
                            }
                        }
                        // Returning true lets the visitor descend into folders to reach nested
                        // files.
                        return true;
                    });
                } catch (CoreException e) {
                    e.printStackTrace();
                }
            } else if ((event.getType() & IResourceChangeEvent.PRE_DELETE) != 0) {
                // 工程删除
                IResource resource = event.getResource();
                // For PRE_DELETE the event resource is the project about to be deleted; deletion
                // of any other project is ignored.
                if (resource.getType() == IResource.PROJECT && currentProjectName != null
                        && currentProjectName.equals(resource.getName())) {
                    Display.getDefault().asyncExec(() -> {
                        if (treeView.isDisposed()) return;
                        // State is cleared together with the widgets so a later project with the
                        // same name is reparsed instead of hitting the same-project shortcut.
                        currentProjectName = null;
                        currentConfig = null;
                        treeView.setInput(null);
                        updateStatusBar(null);
                    });
                }
            }
        };
        // The mask limits callbacks to the two event types the branches above handle.
        ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceListener,
                IResourceChangeEvent.PRE_DELETE | IResourceChangeEvent.POST_CHANGE);
    }

    @Override
    public void dispose() {
        // Listeners are removed before super.dispose, so no callback touches disposed widgets;
        // tasks they queued earlier skip a disposed tree.
        if (resourceListener != null) {
            ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceListener);
        }
        if (selectionListener != null) {
            getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(selectionListener);
        }
        if (partListener != null) {
            getSite().getWorkbenchWindow().getPartService().removePartListener(partListener);
        }
        super.dispose();
    }

    @Override
    public void setFocus() {
        // setFocus can run when the tree was never created or is already gone.
        if (treeView != null && !treeView.isDisposed()) {
            treeView.setFocus();
        }
    }

    private void refreshView(IProject project) {
        refreshView(project, false);
    }

    private void refreshView(IProject project, boolean force) {
        // A missing or closed project resets both cached fields, so the next accessible project
        // never matches the shortcut and is always parsed.
        if (project == null || !project.isAccessible()) {
            currentProjectName = null;
            currentConfig = null;
            treeView.setInput(null);
            updateStatusBar(null);
            return;
        }

        // For example, selecting another file in project A while A is tracked only updates the
        // status bar; switching to project B, or a forced call, continues on and parses B's map
        // file.
        String projectName = project.getName();
        // 如果不是强制刷新且项目未变，仅更新状态栏
        if (!force && projectName.equals(currentProjectName)) {
            updateStatusBar(project);
            return;
        }

        // The name is recorded before searching, so a project without a .map file still becomes
        // the tracked one and is not searched again until forced or switched.
        currentProjectName = projectName;
        IFile mapFile = findLatestMapFile(project);
        if (mapFile != null && mapFile.exists()) {
            // The parser is given the absolute file system path, not the workspace path.
            String mapFilePath = mapFile.getLocation().toOSString();
            RiscVMapFileParserService parser = new RiscVMapFileParserService();
            // A new parser is made per parse, and its result is cached in currentConfig for the
            // filter toggle.
            currentConfig = parser.parseMapFile(mapFilePath);
            treeView.setInput(currentConfig);
        } else {
            // With no .map file found, a message naming the project goes to standard error and the
            // tree is emptied.
            System.err.println("\u03b4\ufffd\ufffd\ufffd\ufffd\u013f " + project.getName()
                    + " \ufffd\ufffd\ufffd\u04b5\ufffd\ufffd\u03ba\ufffd .map \ufffd\u013c\ufffd");
            currentConfig = null;
            treeView.setInput(null);
        }
        updateStatusBar(project);
    }

    private void updateStatusBar(IProject project) {
        if (project == null || !project.isAccessible()) {
            // A null name tells the status bar there is no project.
            statusBar.updateStatus(null);
        } else {
            statusBar.updateStatus(project.getName());
        }
    }

    /**
     * The active part is tried first. The current selection of this view's window is the fallback.
     */
    private IProject getActiveProject() {
        IWorkbenchPart activePart = getSite().getWorkbenchWindow().getActivePage().getActivePart();
        IProject project = getProjectFromPart(activePart);
        if (project == null) {
            ISelectionService selectionService = getSite().getWorkbenchWindow().getSelectionService();
            ISelection selection = selectionService.getSelection();
            project = getSelectedProjectFromSelection(selection);
        }
        return project;
    }

    /**
     * Lookup order: the IFile adapter of an editor's input, or of any other part, first, then the
     * first element of its site selection if that is a resource, then its IResource adapter. The
     * workspace root is skipped because it belongs to no project.
     */
    private IProject getProjectFromPart(IWorkbenchPart part) {
        if (part == null) return null;
        IAdaptable adaptable = part instanceof IEditorPart ? ((IEditorPart) part).getEditorInput() : part;
        IFile adaptedFile = adaptable.getAdapter(IFile.class);
        if (adaptedFile != null) return adaptedFile.getProject();
        IWorkbenchPartSite site = part.getSite();
        if (site != null) {
            ISelectionProvider selectionProvider = site.getSelectionProvider();
            if (selectionProvider != null) {
                ISelection selection = selectionProvider.getSelection();
                if (selection instanceof IStructuredSelection) {
                    IStructuredSelection ss = (IStructuredSelection) selection;
                    Object first = ss.getFirstElement();
                    // Only the first element counts, so a multi-selection across projects resolves
                    // to the first element's project.
                    if (first instanceof IResource) return ((IResource) first).getProject();
                }
            }
        }
        IResource resource = part.getAdapter(IResource.class);
        if (resource != null && resource.getType() != IResource.ROOT)
            return resource.getProject();
        return null;
    }

    private IProject getSelectedProjectFromSelection(ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection ss = (IStructuredSelection) selection;
            Object first = ss.getFirstElement();
            if (first != null) {
                // Direct resources are checked before adapting, so the adapter path serves only
                // other element types.
                if (first instanceof IResource) return ((IResource) first).getProject();
                if (first instanceof IAdaptable) {
                    IResource resource = ((IAdaptable) first).getAdapter(IResource.class);
                    if (resource != null) return resource.getProject();
                }
            }
        }
        // Empty, non-structured or non-resource selections give null, which the listeners treat as
        // no change.
        return null;
    }

    private IFile findLatestMapFile(IProject project) {
        if (project == null || !project.isAccessible()) return null;
        // One-element arrays let the anonymous visitor update the result, because captured locals
        // must be effectively final.
        final IFile[] latestFile = new IFile[1];
        // Starting at -1 lets any real timestamp win; IResource.NULL_STAMP is also -1, so a file
        // without a local timestamp is never chosen.
        final long[] latestTimestamp = new long[] { -1 };
        try {
            project.accept(new IResourceVisitor() {
                @Override
                public boolean visit(IResource resource) {
                    if (resource.getType() == IResource.FILE) {
                        IFile file = (IFile) resource;
                        if ("map".equalsIgnoreCase(file.getFileExtension())) {
                            long timestamp = resource.getLocalTimeStamp();
                            // The strict comparison keeps the first visited file on a tie: a.map
                            // at 100 and b.map at 200 gives b.map, but two files both at 200 give
                            // whichever was reached first.
                            if (timestamp > latestTimestamp[0]) {
                                latestTimestamp[0] = timestamp;
                                latestFile[0] = file;
                            }
                        }
                    }
                    // Returning true for every resource makes the visit cover the whole project
                    // tree, folders included.
                    return true;
                }
            });
        } catch (CoreException e) {
            // After a failed visit, the newest file found before the failure is returned, or null.
            e.printStackTrace();
        }
        return latestFile[0];
    }
}
