/*
 * Shows an Eclipse view where the user sets an executable, a flow facts file, a script, a CPU
 * clock and an overall WCET limit, and keeps a table of functions held in the shared
 * AnalysisValuesProvider list. Actions and double-clicks run the command-line tools oswa and mkffx
 * through ProcessBuilder, passing the current field texts as arguments, then parse the printed
 * text into each AnalysisValues entry and echo it to a named console. getOverallWCET sums the
 * stored per-function WCETs, converts cycles to time with the clock, and colors the estimate
 * against the limit. Sessions are saved to and loaded from a line file of three-letter tags.
 * createPartControl must build the widgets and actions before any listener, action or menu can
 * run, because all of them read those fields.
 */
package soltavex.views;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Scanner;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;

import soltavex.AnalysisValues;
import soltavex.AnalysisValuesProvider;

/**
 * This Class implements the view for the WCET Analysis plugin.
 */

public class WCETAnalysis extends ViewPart {

	// ID of the view
	public static final String ID = "soltavex.views.WCETAnalysis";
	
    // the names of the default file references for the settings below
    private final static String initialExecutable = "main.elf";
    /**
     * Default names are relative, so the tools receive them as given and resolve them against the
     * working directory of the Eclipse process.
     */
    private final static String initialFlowFacts  = "flowfacts.ffx";
    private final static String initialScript     = "xmc4500.osx";
    /**
     * Target name used only by createFlowFactsFile, which places it in the executable's directory
     * and refuses to overwrite it once it has content.
     */
    private final static String generatedFlowFacts  = "flowfacts_generated.ffx"; 
    /**
     * Name of the session file that the save action writes beside the executable; loading uses a
     * file dialog, so any file in the same tag format can be read back.
     */
    private final static String analysisConfigFile = "analysis.properties";

	/**
	 * Its input is the provider's live list, so every change to that list becomes visible only
	 * after a refresh.
	 */
	private TableViewer viewer;
	
	/**
	 * The settings text fields are read at the moment each tool runs, so an edit takes effect at
	 * the next analysis with no separate apply step.
	 */
	private Text ExecText;
	private Text FlowFactsText;
	private Text ScriptText;
	/**
	 * Holds a number with an optional unit letter run such as "500 us"; getOverallWCET parses it
	 * on each recomputation.
	 */
	private Text OverallWCETLimitText;
	/**
	 * Read-only output whose background color carries the limit check: white for no check, green
	 * within the limit, red above it.
	 */
	private Text OverallWCET;
	/**
	 * Clock in MHz; dividing a cycle count by it gives microseconds, which both the table and
	 * getOverallWCET rely on.
	 */
	private Text CPUClockText;

	private Action actionAddFunction;
	private Action actionRemoveFunction;
	private Action actionEditFunctionsWCET;
	private Action actionCalcWCET;
	private Action actionGenerateFlowFacts;
	private Action actionCalcWCETOfAll;
	/**
	 * Bound only to the table's double-click listener and added to no menu or tool bar.
	 */
	private Action actionDoubleClick;
	private Action actionSaveAnalysisValues;
	private Action actionLoadAnalysisValues;
    
	/**
	 * Assigned first in createPartControl; every tool report and error message of the view is
	 * printed through it.
	 */
	private MessageConsoleStream out;

	/**
	 * Lays out a nine-column grid: each settings row fills exactly nine cells (label, text
	 * spanning six, then buttons or an empty filler label), the clock/limit/estimate row uses
	 * 1+1+1+1+1+4 cells, and the table spans all nine. The actions are made before the menus, tool
	 * bar and double-click hook are attached, since those add the action fields and would
	 * otherwise receive null.
	 */
	public void createPartControl(Composite parent) {
		// Reuses the console of this name when it already exists, so reopening the view keeps
		// writing to one console.
		MessageConsole myConsole = findConsole("WCET Console");
		out = myConsole.newMessageStream();
		GridLayout layout = new GridLayout(2,false);
		layout.verticalSpacing = 0;
		// The nine columns set here are the count in effect; the row cell counts below are
		// computed against nine.
		layout.numColumns=9;
	    parent.setLayout(layout);
	    
	    GridData gridDataForTexts = new GridData(SWT.FILL, SWT.FILL, true, false);
	    // A span of six leaves three cells per row: the label before the text and two after it.
	    gridDataForTexts.horizontalSpan = 6;
	    
	    Label ExecLabel = new Label(parent, SWT.NONE);
	    ExecLabel.setAlignment(SWT.LEFT);
	    ExecLabel.setText("Executable: ");
	    
		ExecText = new Text(parent, SWT.BORDER);
	    ExecText.setText(initialExecutable);
		ExecText.setLayoutData(gridDataForTexts);
	    
		final Button ExecSelectButton = new Button(parent, SWT.NONE);
		ExecSelectButton.setText("...");
		ExecSelectButton.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// The dialog opens at the workspace root; cancelling returns null and leaves the field
			// unchanged, while a chosen file is stored as an absolute path.
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(ExecSelectButton.getShell(), SWT.OPEN);
					dlg.setText("Open");
				IWorkspace workspace= ResourcesPlugin.getWorkspace();    
					dlg.setFilterPath(workspace.getRoot().getLocation().toString()); 
				String path = dlg.open();
				if (path == null) {
					return;
				} else {
					ExecText.setText(path);
				}
			}
		});

		// An empty label takes the ninth cell so the next label starts a new row.
		@SuppressWarnings("unused")
        Label filler0 = new Label(parent, SWT.NONE);
		filler0.setText("");	    
		
		Label FlowFactsLabel = new Label(parent, SWT.NONE);
		FlowFactsLabel.setText("FlowFacts: ");
	    
		FlowFactsText = new Text(parent, SWT.BORDER);
	    FlowFactsText.setText(initialFlowFacts);
	    FlowFactsText.setLayoutData(gridDataForTexts);
	    
	    final Button FlowFactsSelectButton = new Button(parent, SWT.NONE);
		FlowFactsSelectButton.setText("...");
		FlowFactsSelectButton.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(FlowFactsSelectButton.getShell(), SWT.OPEN);
			        // getAbsoluteFile resolves a bare name such as the default "main.elf" against
			        // the working directory, so the dialog then opens in that directory.
			        File execFile = new File(ExecText.getText());
			        dlg.setFilterPath(execFile.getAbsoluteFile().getParentFile().getAbsolutePath()); 
					dlg.setText("Open");
				String path = dlg.open();
				if (path == null) {
					return;
				} else {
				FlowFactsText.setText(path);
				}
			}
		});
	
		Button FlowFactsEditButton = new Button(parent, SWT.NONE);
		FlowFactsEditButton.setText("edit");
		FlowFactsEditButton.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Opens the flow facts file in a workbench editor only when it exists as a regular
			// file; otherwise the click does nothing, and an editor that fails to open is ignored.
			public void widgetSelected(SelectionEvent e) {
				File fileToOpen = new File(FlowFactsText.getText());
				if (fileToOpen.exists() && fileToOpen.isFile()) {
					IFileStore fileStore = EFS.getLocalFileSystem().getStore(fileToOpen.toURI());
					IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					try {
						IDE.openEditorOnFileStore( page, fileStore );
					} catch ( PartInitException e1 ) {
					}
				}
			}
		});
		
		Label ScriptLabel = new Label(parent, SWT.NONE);
		ScriptLabel.setText("OTAWA Script: ");
		
		ScriptText = new Text(parent, SWT.BORDER);
	    ScriptText.setText(initialScript);
	    ScriptText.setLayoutData(gridDataForTexts);

	    final Button ScriptSelectButton = new Button(parent, SWT.NONE);
		ScriptSelectButton.setText("...");
	    
		ScriptSelectButton.addSelectionListener(new SelectionListener(){
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
					// Asks the config tool for its script directory; runCMDOneStream ends every
					// line with "\n", so dropping the last character turns "/x/scripts\n" into
					// "/x/scripts" for the dialog.
					String scriptpath = runCMDOneStream("otawa-config --scripts");
					if (scriptpath != null && !scriptpath.isEmpty()) scriptpath = scriptpath.substring(0, scriptpath.length()-1);
					FileDialog dlg = new FileDialog(ScriptSelectButton.getShell(), SWT.OPEN);
					dlg.setText("Open");
					dlg.setFilterPath(scriptpath);
					String filePath = dlg.open();
					if (filePath == null) {
						return;
					} else {
						// Only the name after the last separator is kept, so the analysis tool is
						// given a script name rather than a path.
						String scriptName = filePath.substring(filePath.lastIndexOf(System.getProperty("file.separator"))+1);
						ScriptText.setText(scriptName);
						viewer.refresh();
					}
			}
		});
	    
        @SuppressWarnings("unused")
        Label filler1 = new Label(parent, SWT.NONE);
        filler1.setText("");	    
        
        Label CPUClockLabel = new Label(parent, SWT.NONE);
        CPUClockLabel.setText("Clock [MHz]:");
        
        CPUClockText = new Text(parent, SWT.BORDER);
        CPUClockText.setToolTipText("CPU clock rate in MHz");
        CPUClockText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        CPUClockText.addVerifyListener(new VerifyListener(){
			// Whole typed or pasted text that parses as a double is accepted at once; anything
			// else falls back to the single key character.
			public final void verifyText(VerifyEvent inputEvent){
				try {
					String inputString = inputEvent.text;
					@SuppressWarnings("unused")
					double freq = Double.parseDouble(inputString);
					inputEvent.doit = true;
				} catch (Exception e) {
						char input = inputEvent.character;
						// Deletions arrive with empty text, which fails to parse, so backspace and
						// delete are listed to keep them allowed; digits and the point are the
						// only other keys accepted.
						if (Character.isDigit(input) || (input == '\b') || (input == '\177') || (input == '.')) {
							inputEvent.doit = true;
						} else {
							inputEvent.doit = false;
						}
				}
			}
        });
        CPUClockText.addModifyListener(new ModifyListener(){
            public void modifyText(ModifyEvent inputEvent) {
                // With checkOnly set, only the stored WCETs are summed and recolored for the new
                // clock; no tool is run on each keystroke.
                getOverallWCET(true, false);
            }
         });
        
        Label OverallWCETLimitLabel = new Label(parent, SWT.NONE);
        OverallWCETLimitLabel.setText("WCET Limit:");
        
        OverallWCETLimitText = new Text(parent, SWT.BORDER);
        OverallWCETLimitText.setToolTipText("max. allowed WCET of all Tasks (in cycles/s/ms/us)");        
        OverallWCETLimitText.setMessage("clock cycles or time"); 
        OverallWCETLimitText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        OverallWCETLimitText.addVerifyListener(new VerifyListener(){
			// An integer passes at once; otherwise every character must be a digit, blank,
			// backspace, delete or one of u, m, s, so "500 us" or "2ms" are accepted while a point
			// is rejected.
			public final void verifyText(VerifyEvent inputEvent){
				String inputString = inputEvent.text;
				try {
					@SuppressWarnings("unused")
					int i = Integer.parseInt(inputString);
					inputEvent.doit = true;
				} catch (Exception e) {
					// An empty insertion, as on deletion, skips this loop and keeps the event's
					// default of accepting the change.
					for (int i = 0; i < inputString.length(); i++) {
	                    char input = inputString.charAt(i);
	                    if (Character.isDigit(input) || (input == '\b') || (input == '\177') || (input == ' ') 
	                            || (input == 'u') || (input == 'm') || (input == 's')) {
	                    	inputEvent.doit = true;
						} else {
							inputEvent.doit = false;
							break;
						}    
					}
				}
			}
        });
        OverallWCETLimitText.addModifyListener(new ModifyListener(){
            public void modifyText(ModifyEvent inputEvent) {
                // Each limit edit recolors the estimate against the new limit without running any
                // tool.
                getOverallWCET(true, false);
            }
         });
        
        Label OverallWCETLabel = new Label(parent, SWT.NONE);
        OverallWCETLabel.setText("Est. WCET:");
        
        OverallWCET = new Text(parent, SWT.NONE);
        OverallWCET.setToolTipText("estimated WCET of all Tasks (in cycles/s/ms/us)");
        GridData gridDataForOverallWCET = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridDataForOverallWCET.horizontalSpan = 4;
        OverallWCET.setLayoutData(gridDataForOverallWCET);
        OverallWCET.setEditable(false);

		// Several rows can be selected, but the actions read only the first selected element.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL);
	    GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
	    gridData.horizontalAlignment = GridData.FILL;
	    gridData.verticalAlignment = GridData.FILL;
	    gridData.horizontalSpan = 9;
		viewer.getControl().setLayoutData(gridData);

		// Create the table and columns
		TableViewerColumn colFunctionName = new TableViewerColumn(viewer,SWT.NONE);
		colFunctionName.getColumn().setWidth(200);
		colFunctionName.getColumn().setResizable(true);
		colFunctionName.getColumn().setText("Function Name");
		colFunctionName.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				// Each element is cast to AnalysisValues because the input is the provider's list
				// of them.
				AnalysisValues p = (AnalysisValues) element;
				return p.getFunctionName();
			}
		});
		TableViewerColumn colAddress = new TableViewerColumn(viewer,SWT.NONE);
		colAddress.getColumn().setWidth(160);
		colAddress.getColumn().setResizable(true);
		colAddress.getColumn().setText("Address");
		colAddress.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				AnalysisValues p = (AnalysisValues) element;
				// Start and end addresses are strings that getWCETandBasicBlockTimes fills from
				// the basic blocks found by the tool.
				return p.getStartAddress() + ":" + p.getEndAddress();
			}
		});
		TableViewerColumn colWcetTime = new TableViewerColumn(viewer,SWT.NONE);
		colWcetTime.getColumn().setWidth(125);
		colWcetTime.getColumn().setResizable(true);
		colWcetTime.getColumn().setText("WCET[cycles]/[t]");
		colWcetTime.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				AnalysisValues p = (AnalysisValues) element;
				try {
					// Cycles divided by MHz give microseconds; for example, 48000 cycles at 120
					// MHz is 400, shown as "48000 / 400 us", while 2400000 cycles gives 20000 and
					// is shown as "20 ms".
					double freq = Double.parseDouble(CPUClockText.getText());
					double time = p.getWCET()/freq;
					DecimalFormat df = new DecimalFormat("#.##");
					if (time >= 1000000) {  // in seconds
						return Integer.toString(p.getWCET()) + " / " +	df.format(time/1000000) + " s";
					} else if (time >= 1000.0) { // in milliseconds
						return Integer.toString(p.getWCET()) + " / " +	df.format(time/1000.0) + " ms";
					} else { // in microseconds
						return Integer.toString(p.getWCET()) + " / " +	df.format(time) + " us";
					}					
				} catch (Exception e) {
					return Integer.toString(p.getWCET()) + " / " +	"n/a";
				}
			}
		});
		
        TableViewerColumn colWcsuTime = new TableViewerColumn(viewer,SWT.NONE);
        colWcsuTime.getColumn().setWidth(100);
        colWcsuTime.getColumn().setResizable(true);
        colWcsuTime.getColumn().setText("WCSU[bytes]");
        colWcsuTime.setLabelProvider(new ColumnLabelProvider() {
            public String getText(Object element) {
                AnalysisValues p = (AnalysisValues) element;
                int stack = p.getWCSU();
                // -1 is the stack marker shown as "n/a".
                if (stack == -1) {
                    return "n/a";
                } else {
                    return Integer.toString(p.getWCSU());
                }
            }
        });
        
		TableViewerColumn colWCETRatio = new TableViewerColumn(viewer,SWT.NONE);
		colWCETRatio.getColumn().setWidth(80);
		colWCETRatio.getColumn().setResizable(true);
		colWCETRatio.getColumn().setText("Ratio");
		colWCETRatio.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				AnalysisValues p = (AnalysisValues) element;
				float ratio = p.getExecutionTimeRatio();
				// Rounds half-up to two places, then strips zeros: 33.333 gives "33.33%", and
				// 10.00 gives "10%" because toPlainString prints the stripped value without
				// exponent notation.
				return BigDecimal.valueOf(ratio).setScale(2,BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString() + "%";
		}
		});
		
		TableViewerColumn colBasicBlocks = new TableViewerColumn(viewer,SWT.NONE);
		colBasicBlocks.getColumn().setWidth(100);
		colBasicBlocks.getColumn().setResizable(true);
		colBasicBlocks.getColumn().setText("Basic Blocks");
		colBasicBlocks.setLabelProvider(new ColumnLabelProvider() {
			public String getText(Object element) {
				AnalysisValues p = (AnalysisValues) element;
				return p.getBasicBlocksOwnAndCount();
			}
		});
		
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		viewer.setContentProvider(new ArrayContentProvider());
		// ArrayContentProvider shows the provider's list itself; adds, removes and loads change
		// that list, and each caller refreshes the viewer afterwards.
		viewer.setInput(AnalysisValuesProvider.INSTANCE.getFunctions());

		PlatformUI.getWorkbench().getHelpSystem().setHelp(viewer.getControl(), "wcet.viewer");
		// Make the selection available
		getSite().setSelectionProvider(viewer);

        // The order matters: makeActions fills the action fields that the three following calls
        // add to menus and listeners.
        makeActions();
        hookContextMenu();
        hookDoubleClickAction();
        contributeToActionBars();
	}

	/**
	 * setRemoveAllWhenShown empties the menu before each showing, so fillContextMenu rebuilds it
	 * every time; registering it lets other plug-ins add entries at the "additions" separator.
	 */
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				WCETAnalysis.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * The view menu is the only place offering all actions, including Edit WCET and session save
	 * and load.
	 */
	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(actionAddFunction);
		manager.add(actionRemoveFunction);
		manager.add(new Separator());
        manager.add(actionGenerateFlowFacts);
        manager.add(new Separator());
		manager.add(actionEditFunctionsWCET);
		manager.add(actionCalcWCET);
		manager.add(actionCalcWCETOfAll);
		manager.add(new Separator());
		manager.add(actionSaveAnalysisValues);
		manager.add(actionLoadAnalysisValues);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(actionAddFunction);
		manager.add(actionRemoveFunction);
		manager.add(actionGenerateFlowFacts);
		manager.add(actionEditFunctionsWCET);
		manager.add(actionCalcWCET);
		manager.add(actionCalcWCETOfAll);
		// Other plug-ins can contribute there actions here
		manager.add(new Separator("additions"));
	}

	/**
	 * Offers no Edit WCET entry; that action is reached through the view menu or the context menu.
	 */
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(actionAddFunction);
		manager.add(actionRemoveFunction);
		manager.add(actionGenerateFlowFacts);
		manager.add(actionCalcWCET);
		manager.add(actionCalcWCETOfAll);	
		manager.add(actionSaveAnalysisValues);
		manager.add(actionLoadAnalysisValues);
	}

	/**
	 * Builds each action as an anonymous subclass whose run method works on the provider list and
	 * the selected row; most actions then call getOverallWCET and refresh the viewer, so the table
	 * and the estimate match the list.
	 */
	private void makeActions() {
		actionAddFunction = new Action()  {
			public void run() {
			    InputDialog input = new InputDialog(viewer.getControl().getShell(), "Add Function", "Function:", "Name", null);
			    if(input.open() == Window.OK) {
			    	String tempFuncName = input.getValue();
			    	// An empty name is ignored; a new entry starts with WCET -1, which marks it as
			    	// not yet calculated.
			    	if(!tempFuncName.isEmpty()) {
    			        AnalysisValuesProvider.INSTANCE.add(tempFuncName, -1);
    			        // resetOnly clears the estimate, since a row with WCET -1 keeps the total
    			        // unavailable until it is calculated.
    			        getOverallWCET(true, true);
    					viewer.refresh();
			    	}
			    }
			}
		};
		actionAddFunction.setText("Add Function");
		actionAddFunction.setToolTipText("Add Function to List");
		actionAddFunction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));

		actionRemoveFunction = new Action() {
			public void run() {
				ISelection selection = viewer.getSelection();
				// Only the first selected row is removed, even when several are selected.
				AnalysisValues obj = (AnalysisValues) ((IStructuredSelection) selection).getFirstElement();
				AnalysisValuesProvider.INSTANCE.remove(obj);
                getOverallWCET(true, false);
				viewer.refresh();
			}
		};
		actionRemoveFunction.setText("Remove Function");
		actionRemoveFunction.setToolTipText("Remove Function from List");
		actionRemoveFunction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));

		actionEditFunctionsWCET = new Action() {
			public void run() {
				ISelection selection = viewer.getSelection();
				AnalysisValues obj = (AnalysisValues) ((IStructuredSelection) selection).getFirstElement();
				// With no selection the action ends before any dialog is shown.
				if (obj == null) return;
                InputDialog input = new InputDialog(viewer.getControl().getShell(),
                                         "Edit WCET of " + obj.getFunctionName(), "WCET:", Integer.toString(obj.getWCET()), null);
                if(input.open() == Window.OK) {
                    String tempWCET = input.getValue();
                    if(!tempWCET.isEmpty()) {
                        try {
                            // Text that is not an integer ends the action without recomputation; a
                            // cancelled dialog still reaches the recomputation below, with values
                            // unchanged.
                            int i = Integer.parseInt(tempWCET);
                            obj.setWCET(i);
                        } catch(NumberFormatException e) {
                           return;
                        }
                    }
                }
                getOverallWCET(true, false);
                viewer.refresh();
			}
		};
		actionEditFunctionsWCET.setText("Edit WCET");
		actionEditFunctionsWCET.setToolTipText("Edit WCET");


		actionCalcWCET = new Action() {
			public void run() {
				ISelection selection = viewer.getSelection();
				AnalysisValues obj = (AnalysisValues) ((IStructuredSelection) selection).getFirstElement();
				if (obj == null) return;
				// Runs the full tool analysis for the first selected row only, then recomputes the
				// total from stored values.
				getWCETandBasicBlockTimes(obj);
                getOverallWCET(true, false);
				viewer.refresh();
			}
		};
		actionCalcWCET.setText("Calc WCET");
		actionCalcWCET.setToolTipText("Calculate the WCET of selected Tasks");
		actionCalcWCET.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_FORWARD));

        actionGenerateFlowFacts = new Action() {
            public void run() {
                createFlowFacts();
            }
        };
        actionGenerateFlowFacts.setText("Gen. FlowFacts");
        actionGenerateFlowFacts.setToolTipText("Generate FlowFacts template for all defined Tasks");
        actionGenerateFlowFacts.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ELEMENT));

		actionCalcWCETOfAll = new Action() {
			public void run() {
                // checkOnly false makes getOverallWCET run the tool for every listed function
                // before summing and printing the overall WCET.
                getOverallWCET(false, false);
			}
		};
		actionCalcWCETOfAll.setText("Calc WCET of all defined Tasks");
		actionCalcWCETOfAll.setToolTipText("Calculate the WCET all defined Tasks");
		actionCalcWCETOfAll.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ELCL_SYNCED));

		actionDoubleClick = new Action() {
			public void run() {
				ISelection selection = viewer.getSelection();
				// Does the same steps as Calc WCET for the first selected row.
				AnalysisValues obj = (AnalysisValues) ((IStructuredSelection) selection).getFirstElement();
				getWCETandBasicBlockTimes(obj);
                getOverallWCET(true, false);
				viewer.refresh();
			}
		};
		
		actionSaveAnalysisValues = new Action() {
		    public void run() {
		        try {
		            File execFile = new File(ExecText.getText());
		            // The session file is always written beside the executable; a bare file name
		            // lies in the working directory, where the tools look for it too.
		            File outputFile = new File(execFile.getAbsoluteFile().getParentFile().getAbsolutePath() + System.getProperty("file.separator") + analysisConfigFile);
		            FileWriter outFW = new FileWriter(outputFile);
		            ListIterator<AnalysisValues> list = AnalysisValuesProvider.INSTANCE.getFunctions().listIterator();
		            // tags at the beginning of a line:
		            // ELF = executable, FFS = flow facts, SCR = script, CLK = clock, OAW = overall WCET limit
		            String header = "ELF:" + ExecText.getText() + "\n" + "FFS:" + FlowFactsText.getText() + "\n" + "SCR:" + ScriptText.getText() + "\n" +
		                            "CLK:" + CPUClockText.getText() + "\n" + "OAW:" + OverallWCETLimitText.getText() + "\n";
		            outFW.write(header);
		            outFW.flush();
	                while (list.hasNext()) {
	                    AnalysisValues obj = list.next();
	                    outFW.write(obj.getDataForConfig());
	                    outFW.flush();
	                }
	                outFW.close();
		        } catch (Exception e) {
		            // Any failure, such as an unwritable directory, is reported on the console
		            // instead of in a dialog.
		            out.println("Analysis session not saved: " + e.getMessage());
	                }
		    }
        };
        actionSaveAnalysisValues.setText("Save Analysis Session");
        actionSaveAnalysisValues.setToolTipText("Saves Current Session");
        actionSaveAnalysisValues.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_SAVE_EDIT));

        actionLoadAnalysisValues = new Action() {
            public void run() {
                // A temporary shell parents the dialog and is disposed once a path is chosen or
                // the dialog is cancelled.
                Shell shell = new Shell();
                FileDialog dlg = new FileDialog(shell, SWT.OPEN);
                IWorkspace workspace= ResourcesPlugin.getWorkspace();    
                dlg.setFilterPath(workspace.getRoot().getLocation().toString());
                dlg.setText("Open Analysis Configuration");
                String path = dlg.open();
                shell.dispose();
                if (path == null) {
                    return;
                } else {
                    // The current list is emptied through the provider before reading, so a loaded
                    // session replaces the functions instead of being merged with them.
                    while (!AnalysisValuesProvider.INSTANCE.getFunctions().isEmpty()) {
                        AnalysisValuesProvider.INSTANCE.remove(AnalysisValuesProvider.INSTANCE.getFunctions().get(0));
                    }
                    File inputFile = new File(path);
                    try (BufferedReader inputBR = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)))) {
                        String line = "";
                        while ((line = inputBR.readLine()) != null) {
                            // The first three characters select the field and the value starts at
                            // index 4, after the colon; "CLK:120" sets the clock to "120".
                            String tmp = line.substring(0,3);
                            switch (tmp) {
                            case "ELF": ExecText.setText(line.substring(4,line.length())); break;
                            case "FFS": FlowFactsText.setText(line.substring(4,line.length())); break;
                            case "SCR": ScriptText.setText(line.substring(4,line.length())); break;
                            // Setting the clock or limit fires its modify listener, which
                            // recomputes with the functions loaded so far.
                            case "CLK": CPUClockText.setText(line.substring(4,line.length())); break;
                            case "OAW": OverallWCETLimitText.setText(line.substring(4,line.length())); break;
                            case "FUN": 
                                // FUN:<FunctionName>,<start>,<end>,<WCET>
                                String[] funcParameters = line.substring(4).split(",");
                                // Only lines with exactly four comma-separated fields are added;
                                // "FUN:main,A,B,1520" adds main with addresses A and B and WCET
                                // 1520.
                                if(funcParameters.length == 4) {
                                    AnalysisValuesProvider.INSTANCE.add(funcParameters[0], funcParameters[1], funcParameters[2], Integer.parseInt(funcParameters[3]));
                                }
                                break;
                            default: 
                                // Lines with an unknown tag are echoed to the console and
                                // otherwise skipped.
                                out.println(line);
                                break;
                            }
                        }
                        // Recomputes once more after the last line, so the estimate and color
                        // include every loaded function.
                        getOverallWCET(true, false);
                        viewer.refresh();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
       };
       actionLoadAnalysisValues.setText("Load Analysis Session");
       actionLoadAnalysisValues.setToolTipText("Load Session");
       actionLoadAnalysisValues.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FOLDER));
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				actionDoubleClick.run();
			}
		});
	}

	@SuppressWarnings("unused")
	private void showMessage(String message) {
		MessageDialog.openInformation(viewer.getControl().getShell(), "WCETAnalysis",
				message);
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}
	
	/**
	 * Recomputes the estimate and its color from the provider list. checkOnly true only sums the
	 * stored WCETs, false first reruns the tool for each function; resetOnly skips summing and
	 * clears the display. A total exists only when every WCET is zero or more, and an empty list
	 * sums to 0. The limit is then converted to cycles with the clock and its unit, so that the
	 * cycle sum can be compared with it.
	 */
	void getOverallWCET(boolean checkOnly, boolean resetOnly) {
        boolean overallWCETAvailable = false;
        int overallWCET = 0;
        if(!resetOnly) {
            ListIterator<AnalysisValues> list = AnalysisValuesProvider.INSTANCE.getFunctions().listIterator();
            overallWCETAvailable = true;
            while (list.hasNext()) {
                AnalysisValues obj = list.next();
                if (!checkOnly) getWCETandBasicBlockTimes(obj);
                // One negative WCET, such as -1 for a function not yet calculated, makes the total
                // unavailable, which blanks the estimate below.
                if (obj.getWCET() >= 0) overallWCET += obj.getWCET();
                else overallWCETAvailable = false;
                // Refreshing after each function makes its row show the values just computed.
                viewer.refresh();
            }
        }
        
        if (overallWCETAvailable) {
            // The overall line is printed only when the tools were run, not on the recomputations
            // caused by typing.
            if (!checkOnly) out.println("WCET[OVERALL] = " + overallWCET);
            double overallLimit = 0.0;
            try { // first try if the Text contains a valid number (without trailing time specification)
                overallLimit = Double.parseDouble( OverallWCETLimitText.getText() ); 
            } catch (Exception e) { // if not, extract all leading digits (a single point is allowed) into limit
                boolean point = false;
                int i = 0;
                char input;
                StringBuilder limit = new StringBuilder();
                // Scans the limit text: "1.5ms" gives "1.5", and "500 us" gives "500" because the
                // blank is skipped and the scan stops at 'u'.
                for (i = 0; i < OverallWCETLimitText.getCharCount(); i++) {
                    input = OverallWCETLimitText.getText().charAt(i);
                    if (Character.isDigit(input)) limit.append(input); 
                    else
                        if((input == '.') && !point) {  
                            limit.append(input);
                            point = true;
                        } else if (input == ' ') { // blanks are ignored
                        } else break; // now, assume the rest is the time specification
                }
                // With no leading digits, such as for "ms", the limit stays 0.0.
                if(limit.length() > 0) overallLimit = Double.parseDouble(limit.toString());
            }
            // A limit of zero, or one with no leading digits, turns off the check entirely: the
            // estimate is cleared and the method returns before the clock is read. An empty limit
            // shows the estimate without a check.
            if (overallLimit == 0.0 && !OverallWCETLimitText.getText().isEmpty()) {
                OverallWCET.setText("");
                OverallWCET.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE) );
                return;
            } 
            // overall limit is nonzero, so interpret the time string and multiply the limit by the CPU frequency
            double freq = 0.0;
            try { // if no frequency is given, the WCET is shown in cycles
                freq = Double.parseDouble( CPUClockText.getText() );
            } catch (Exception e) { 
                    OverallWCET.setText(Integer.toString(overallWCET) + "cycles");
                }
 
            if (freq > 0.0) { // Frequency is ok.
                // Cycles over MHz give microseconds, the base unit that the three display branches
                // rescale.
                double time = overallWCET/freq;
                DecimalFormat df = new DecimalFormat("#.##");
                // "us" and "ms" are tested before the plain "s", because "s" is contained in both
                // of them; the estimate display is the same in every unit branch.
                if (OverallWCETLimitText.getText().contains("us") || OverallWCETLimitText.getText().contains(" us")) { // limit in microseconds
                    // A limit in microseconds times MHz gives cycles: 500 us at 120 MHz is 60000
                    // cycles.
                    overallLimit *= freq;
                    if (time >= 1000000) {  // in seconds
                        OverallWCET.setText(df.format(time/1000000) + " s");
                    } else if (time >= 1000.0) { // in milliseconds
                        OverallWCET.setText(df.format(time/1000.0) + " ms");
                    } else { // in microseconds
                        OverallWCET.setText(df.format(time) + " us");
                    }
                } else if (OverallWCETLimitText.getText().contains("ms") || OverallWCETLimitText.getText().contains(" ms")) { // limit in milliseconds
                    // Milliseconds are scaled by a thousand first: 2 ms at 120 MHz is 240000
                    // cycles.
                    overallLimit *= 1000.0*freq;
                    if (time >= 1000000) {  // in seconds
                        OverallWCET.setText(df.format(time/1000000) + " s");
                    } else if (time >= 1000.0) { // in milliseconds
                        OverallWCET.setText(df.format(time/1000.0) + " ms");
                    } else { // in microseconds
                        OverallWCET.setText(df.format(time) + " us");
                    }
                } else if (OverallWCETLimitText.getText().contains("s") || OverallWCETLimitText.getText().contains(" s")) { // limit in seconds
                    // Seconds are scaled by a million: 1 s at 120 MHz is 120000000 cycles.
                    overallLimit *= 1000000*freq;
                    if (time >= 1000000) {  // in seconds
                        OverallWCET.setText(df.format(time/1000000) + " s");
                    } else if (time >= 1000.0) { // in milliseconds
                        OverallWCET.setText(df.format(time/1000.0) + " ms");
                    } else { // in microseconds
                        OverallWCET.setText(df.format(time) + " us");
                    }
                } else {
                    // A limit with no unit letters, such as "60000", is already in cycles, so the
                    // estimate is shown in cycles too.
                    OverallWCET.setText(Integer.toString(overallWCET) + "cycles");
                }
            }
        
            if ( OverallWCETLimitText.getText().isEmpty() ) { 
                OverallWCET.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE) );
                return;
            } else if (overallWCET <= overallLimit) {
                OverallWCET.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GREEN) );
            } else {
                OverallWCET.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_RED) );
            }
        } else {
            OverallWCET.setText("");
            OverallWCET.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE) );
        }
	}

	/**
	 * Reads standard output only.
	 */
	public String runCMDOneStream(String command) {
		return runCMDOneStream(command,false);
	}
	
	/**
	 * Runs a command and returns one of its streams as text, with "\n" after each line; the
	 * command is split at single blanks, so no argument may contain a blank. A start or read
	 * failure prints the stack trace and returns whatever was read, never null.
	 */
	public String runCMDOneStream(String command, boolean errorstream) {
		StringBuffer output = new StringBuffer();
		String[] commandArray = command.split(" ");
		try {
			ProcessBuilder pb = new ProcessBuilder(commandArray);
			// The stream that is not read is discarded, so that it cannot fill up and block the tool.
			if (errorstream) pb.redirectOutput(ProcessBuilder.Redirect.DISCARD); else pb.redirectError(ProcessBuilder.Redirect.DISCARD);
			Process p = pb.start();
			BufferedReader reader;
			if (errorstream)
				reader = new BufferedReader(new InputStreamReader(p
						.getErrorStream()));
			else
				reader = new BufferedReader(new InputStreamReader(p
						.getInputStream()));
			String line = "";
			while ((line = reader.readLine()) != null) {
				// Every line, the last included, is followed by "\n", which the script button
				// strips from its result.
				output.append(line + "\n");
			}
			// Waits only after the stream reached its end, so the process has closed its output
			// before the result is built.
			p.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		return output.toString();
	}
	

	/**
	 * uses the ProcessBuilder to call command line tools. the error
	 * stream is read by a second thread while the input stream is read,
	 * so that neither pipe fills up and blocks the tool. As a result,
	 * the outputs of both streams are NOT timestamp ordered.
	 * 
	 * @param commandArray	the tool name and its parameters, one each
	 * @return	the output of the input stream [0] and of the error stream [1]
	 */
	public String[] runCMD(String... commandArray) {
        // Slot 0 receives standard output and slot 1 standard error; both are always set, on
        // success and on failure.
        String[] outputStreams = new String[2];
		StringBuffer tempInput = new StringBuffer();
		// A StringBuffer is used because the second thread appends to it while this thread later
		// reads it.
		StringBuffer tempError = new StringBuffer();
		String line = "";
		// If starting or reading fails, the exception is printed and given as an "error:" line of
		// the error stream, which the callers report as a failure.
		try {
			// Each array element becomes one argument, so paths containing blanks are passed
			// intact.
			ProcessBuilder pb = new ProcessBuilder(commandArray);
			Process p = pb.start();
			Thread errorThread = new Thread() {
				public void run() {
					try {
						String errorLine = "";
						BufferedReader errorReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
						while ((errorLine = errorReader.readLine()) != null) {
							tempError.append(errorLine + "\n");
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			errorThread.start();
			BufferedReader inputReader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while ((line = inputReader.readLine()) != null) {
				tempInput.append(line + "\n");
			}
			// Joining before reading tempError ensures all error output is collected before it is
			// returned.
			errorThread.join();
			p.waitFor();
			outputStreams[0] = tempInput.toString();
			outputStreams[1] = tempError.toString();
			return outputStreams;
		} catch (Exception e) {
			e.printStackTrace();
			outputStreams[0] = tempInput.toString();
			// The appended "error:" text trips the callers' failure test, so a tool that cannot
			// start is reported as failed.
			outputStreams[1] = tempError.toString() + "error: " + e.getMessage() + "\n";
		}
		
		return outputStreams;
	}
	
	/**
	 * Runs oswa for one function with the executable, script and flow facts fields and returns its
	 * WCET in cycles, or -1. On macOS the tool is called by its absolute path in /usr/local/bin,
	 * elsewhere by name through the PATH. Failure is judged only by error or assert markers in
	 * standard error.
	 */
	public int getWCET(String fname) {
		String os = System.getProperty("os.name").toLowerCase();
		String tool = "oswa";
		if (os.contains("mac") || os.contains("darwin")) {
			tool = "/usr/local/bin/oswa";
		}
		String[] command = {tool, ExecText.getText(), fname, "-s", ScriptText.getText(), "-f", FlowFactsText.getText(), "--wcet"};
		String[] owcet = runCMD(command);
		if (owcet[1].contains("error:") || owcet[1].contains("ERROR:") || owcet[1].contains("assert:") || owcet[1].contains("ASSERT:") ) {
			out.println("WCET calculation for function " + fname + " failed!");
			out.println(String.join(" ", command));
			out.print(owcet[1] + "\n\n");
			return -1;
		}
		else {
			String wcet="";
			try{
			// Expects "WCET[<fname>] = <n> cycles": for "WCET[main] = 1520 cycles", 0 + 5 + 4 + 4
			// gives index 13, the start of "1520", and the end is the first " cycles" in the
			// output, which must therefore end the WCET line.
			wcet = owcet[0].substring((owcet[0].indexOf("WCET[")+5+fname.length()+4),owcet[0].indexOf(" cycles"));
		    out.print(owcet[0]);
			return Integer.parseInt(wcet);
			}
			catch(Exception e){
				// Missing or non-numeric WCET text makes substring or parseInt throw, so the
				// function is reported as unknown with -1.
				out.println("WCET[" + fname +"] = " + "unknown");
				out.println(owcet[1]);
				return -1;
			}
		}
	}
	
    /**
     * Runs oswa with basic block times, WCET and stack usage for one entry and writes the results
     * into it: WCET and WCSU, the parsed basic blocks, which blocks belong to the function, its
     * start and end addresses, and the own-block count. Returns 0 when at least one basic block
     * was kept, otherwise -1; a parse failure after setWCET leaves the new WCET stored.
     */
    public int getWCETandBasicBlockTimes(AnalysisValues obj) {
        String os = System.getProperty("os.name").toLowerCase();
        String tool = "oswa";
        if (os.contains("mac") || os.contains("darwin")) {
            tool = "/usr/local/bin/oswa";
        }
        String fname = obj.getFunctionName();
        String[] command = {tool, ExecText.getText(), fname, "-s", ScriptText.getText(), "-f",
                        FlowFactsText.getText(), "--bbtimes-all", "--wcet", "--stack"};
        String[] owcet = runCMD(command);
        if (owcet[1].contains("error:") || owcet[1].contains("ERROR:") || owcet[1].contains("assert:") || owcet[1].contains("ASSERT:")) {
            out.println("BasicBlock extraction of function " + fname + " failed!");
            out.println(String.join(" ", command));
            out.print(owcet[1] + "\n\n");
            return -1;
        } else {
            try {
                // Uses the same offset rule as getWCET: "WCET[", the name, then four characters "]
                // = " before the number.
                String wcet = owcet[0].substring(
                                (owcet[0].indexOf("WCET[") + 5 + fname.length() + 4), owcet[0].indexOf(" cycles"));
                obj.setWCET(Integer.parseInt(wcet));
                out.println("WCET[" + fname + "] = " + wcet + "cycles");
                
                // Stack usage follows the same pattern, "WCSU[<fname>] = <n> bytes", with the
                // value ending at the first " bytes" in the output.
                String wcsu = owcet[0].substring(
                        (owcet[0].indexOf("WCSU[") + 5 + fname.length() + 4), owcet[0].indexOf(" bytes"));
                obj.setWCSU(Integer.parseInt(wcsu));
                out.println("WCSU[" + fname + "] = " + wcsu + "bytes");
                
                // new result -> so reset basic block attributes in the analysis values
                obj.resetBasicBlocks();
                // Each block line reads "BB[start:end][file:function:lines] time"; for
                // "BB[0800:081c][m.c:main:12] 42", start is "0800", end is "081c", lines is
                // "m.c:main:12" and time is 42.
                String line, startAdr, endAdr, lines;
                Scanner scannerBB = new Scanner(owcet[0]);
                int id = 0;
                while (scannerBB.hasNextLine()) {
                    line = scannerBB.nextLine();
                    if (line.startsWith("BB[")) {
                        startAdr = line.substring(3, line.indexOf(":"));
                        // The end address runs from the first colon to the first "]", so colons
                        // inside the lines part do not disturb it.
                        endAdr = line.substring(line.indexOf(":") + 1, line.indexOf("]"));
                        lines = "";
                        // The lines part is optional; without "][" it stays empty.
                        if (line.indexOf("][") != -1) lines = line.substring(line.indexOf("][") + 2, line.lastIndexOf("]"));
                        // Blocks whose start contains "00000000" are skipped and get no id, so ids
                        // number only the kept blocks, in output order from 0.
                        if (!startAdr.contains("00000000")) {
                            int bbwcet = 0;
                            try {
                                bbwcet = Integer.parseInt(line.substring(line.lastIndexOf("]") + 2));
                                obj.updateBasicBlock(startAdr, endAdr, lines, bbwcet, id);
                            } catch (Exception e) {
                                // ok, maybe we haven't run the timing analysis of basic blocks,
                                // so it's okay to have no basic block times available
                                obj.updateBasicBlock(startAdr, endAdr, lines, 0, id);
                            }
                            // The id rises only for a stored block, matching the order that
                            // sortBasicBlocksByID restores below.
                            id++;
                        }
                    }
                }
                scannerBB.close();
                int i = 0, j = 0, bbCount = obj.getBasicBlocksCount();
                // The first block is taken as the function entry: its start becomes the function
                // start and it is marked inside whatever its lines part says.
                if (bbCount > 0) { // initialize the start address of the object with the first basic block's start address
                    obj.setStartAddress(obj.getBasicBlocks().get(0).getStartAddress());
                    obj.getBasicBlocks().get(0).setIsInsideFunction(true);
                    i = 1; // pointer to next basic block
                    j = 1; // number of found basic blocks of own function
                    while (i < bbCount) { // mark the basic blocks belonging to the own function
                        // Later blocks count as inside only when the function name in their lines
                        // part equals fname exactly; j starts at 1 for the entry block.
                        if (obj.getBasicBlocks().get(i).getFunctionNameFromLines().equals(fname)) {
                            obj.getBasicBlocks().get(i).setIsInsideFunction(true);
                            j++;
                        }
                        i++;
                    }
                    obj.setOwnBasicBlocks(j); // update number of found basic blocks
                    i = 1;
                    j = 0;
                    String endAddressTemp = obj.getBasicBlocks().get(0).getEndAddress();
                    String temp = "";
                    while (i < bbCount) { // now search for a maximum end address in inside blocks
                        if (obj.getBasicBlocks().get(i).getIsInsideFunction()) {
                            temp = obj.getBasicBlocks().get(i).getEndAddress();
                            // The highest end address is found by case-insensitive string order,
                            // which matches numeric order only for hex strings of equal length,
                            // such as "0800011c" before "0800020A".
                            if (endAddressTemp.compareToIgnoreCase(temp) < 0) {
                                endAddressTemp = temp;
                                j = i;
                            }
                        }
                        i++;
                    }
                    obj.setEndAddress(endAddressTemp);
                    if (bbCount > 0) { // now give feedback
                        // Sorted by time for the console listing of the costliest blocks, then
                        // returned to id order for the table and later updates.
                        obj.sortBasicBlocksByExecutionTimeDescending();
                        out.println("most time spent in:\nBB[StartAdr:EndAdr][file:function:lines] ET\n" + obj.getBasicBlocksAsString(5) + "\n");
                        obj.sortBasicBlocksByID();
                        return 0;
                    }
                }
                // Reached when no block was kept, even though WCET and WCSU may already be stored.
                return -1;
            } catch (Exception e) {
                out.println("WCET[" + fname + "] = " + "unknown");
                out.println(owcet[1]);
                return -1;
            }
        }
    }
    
    /**
     * Runs mkffx on the executable with "-r", "-f" and the flow facts field, followed by every
     * function name in the list, so all listed functions are covered in one run. Standard error is
     * printed on success as well, and true is returned whenever it holds no error or assert
     * marker.
     */
    public boolean createFlowFacts() {
        String os = System.getProperty("os.name").toLowerCase();
        String tool = "mkffx";
        if (os.contains("mac") || os.contains("darwin")) {
            tool = "/usr/local/bin/mkffx";
        }
        List<String> command = new ArrayList<>(List.of(tool, ExecText.getText(), "-r", "-f", FlowFactsText.getText()));
        command.addAll(AnalysisValuesProvider.INSTANCE.getFunctionNamesAsList());
        String[] mkff = runCMD(command.toArray(new String[0]));
        if (mkff[1].contains("error:") || mkff[1].contains("ERROR:") || mkff[1].contains("assert:") || mkff[1].contains("ASSERT:")) {
            out.println("Generating FlowFacts failed!");
            out.println(String.join(" ", command));
            out.println(mkff[1]);
            return false;
        } else {
            out.println(mkff[1]);
            return true;
        }
    }
    
    /**
     * Runs mkff with the executable and every listed function name, then hands its standard output
     * to createFlowFactsFile; returns true only when the tool reports no error marker and the file
     * is written.
     */
    public boolean createFlowFactsOld() {
        String os = System.getProperty("os.name").toLowerCase();
        String tool = "mkff";
        if (os.contains("mac") || os.contains("darwin")) {
            tool = "/usr/local/bin/mkff";
        }
        List<String> command = new ArrayList<>(List.of(tool, ExecText.getText()));
        command.addAll(AnalysisValuesProvider.INSTANCE.getFunctionNamesAsList());
        String[] mkff = runCMD(command.toArray(new String[0]));
        if (mkff[1].contains("error:") || mkff[1].contains("ERROR:") || mkff[1].contains("assert:") || mkff[1].contains("ASSERT:")) {
            out.println("Generating FlowFacts failed!");
            out.println(String.join(" ", command));
            out.print(mkff[1] + "\n\n");
            return false;
        } else {
            if (createFlowFactsFile(mkff[0])) {
                out.println("FlowFacts generated and saved!");
                return true;
            } else {
                out.println(mkff[0]);
                return false;
            }
        }
    }
    
    /**
     * Writes the given text as the generated flow facts file in the executable's directory and
     * then points the flow facts field at its absolute path, so the next analysis uses it. An
     * existing file with content is left untouched and false is returned; an existing empty file
     * is made writable and filled. Any I/O failure is reported and returns false.
     */
    private boolean createFlowFactsFile(String input) {
        File flowfactsFile = null;
        try {
            File execFile = new File(ExecText.getText());
            flowfactsFile = new File(execFile.getAbsoluteFile().getParentFile().getAbsolutePath() + System.getProperty("file.separator") + generatedFlowFacts);
            if (flowfactsFile.exists() && (flowfactsFile.length() > 0)) {
                out.println("File already exists and is not empty!");
                return false;
            } else {
                // createNewFile does nothing when the file exists, and the FileWriter then
                // truncates the empty file before writing.
                if(flowfactsFile.exists() && !flowfactsFile.canWrite()) flowfactsFile.setWritable(true);
                flowfactsFile.createNewFile();
                FileWriter writeFF = new FileWriter(flowfactsFile);
                writeFF.write(input);
                writeFF.flush();
                writeFF.close();
                FlowFactsText.setText(flowfactsFile.getAbsolutePath());
                viewer.refresh();
                return true;
            }
        } catch  (Exception excep1) {
            out.println("FlowFacts not created!");
            excep1.printStackTrace();
        }
        return false;
    }

	/**
	 * Looks up a console by name among those registered and creates and registers a new
	 * MessageConsole only when none matches; a match is cast to MessageConsole.
	 */
	private MessageConsole findConsole(String name) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();
		IConsole[] existing = conMan.getConsoles();
		for (int i = 0; i < existing.length; i++)
			if (name.equals(existing[i].getName()))
				return (MessageConsole) existing[i];
		// no console found, so create a new one
		MessageConsole myConsole = new MessageConsole(name, null);
		// Registering the console with the manager makes it visible and findable by name on the
		// next lookup.
		conMan.addConsoles(new IConsole[] { myConsole });
		return myConsole;
	}
}
