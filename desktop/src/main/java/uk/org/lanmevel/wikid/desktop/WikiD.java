package uk.org.lanmevel.wikid.desktop;

import java.awt.Desktop;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import uk.org.lanmevel.wikid.common.EmbeddedResourceHelper;
import uk.org.lanmevel.wikid.common.HistoryManager;
import uk.org.lanmevel.wikid.common.IHistoryManagerListener;
import uk.org.lanmevel.wikid.common.MarkupParser;
import uk.org.lanmevel.wikid.common.Page;
import uk.org.lanmevel.wikid.common.StyleManager;
import uk.org.lanmevel.wikid.common.parsers.LinkPreParser;
import uk.org.lanmevel.wikid.common.undo.IUndoRedoStateChangeListener;
import uk.org.lanmevel.wikid.common.undo.UndoManager;
import uk.org.lanmevel.wikid.desktop.ui.HideWidgetComposite;
import uk.org.lanmevel.wikid.desktop.ui.MarkupReference;
import uk.org.lanmevel.wikid.desktop.ui.preferences.PreferencePage;
import uk.org.lanmevel.wikid.desktop.ui.preferences.WikiDDesktopPreferences;

public class WikiD {

	/** For determining if the event on the View widget location change is real */
	private static boolean isIgnoreLocationChangeEvent = false;

	private static final Display display = new Display();
	private static final Shell shell = new Shell(display);

	/** Also called the view widget */
	private static Browser viewWidget = null;
	private static StyledText editWidget = null;
	private static UndoManager undoManager = null;
	private static HistoryManager historyManager = new HistoryManager();

	private static MenuItem editToggleMenuItem = null;
	private static MenuItem undoMenuItem = null;
	private static MenuItem redoMenuItem = null;
	private static MenuItem selectAllItem = null;

	private static ToolItem itemEdit = null;
	private static Image editIcon = null;
	private static Image editIconHot = null;
	private static Image viewIcon = null;
	private static Image viewIconHot = null;

	private static ToolItem itemBack = null;
	private static ToolItem itemForward = null;
	private static ToolItem itemHome = null;

	private static HideWidgetComposite mainComposite = null;

	private static Page currentPage = null;
	private static boolean isEditMode = true;

	private static Timer autoSaveTimer = null;
	private static TimerTask autoSaveTask = null;

	// Preferences retrieval and saving
	private static WikiDDesktopPreferences prefs = new WikiDDesktopPreferences();

	public static WikiDDesktopPreferences getPrefs() {
		return prefs;
	}

	/**
	 * Responds to preference changed. This will be what happens on application
	 * launch, as the wiki_location preference will be "changed" from null to
	 * the location. So, code for after launch can go in here.
	 */
	private static IPropertyChangeListener propertyChangeListener = new IPropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent event) {

			// On launch this branch runs with a null old value, so everything needed after startup
			// happens here.
			if ("wiki_location".equals(event.getProperty())) {

				// Ensure that old page is saved
				if (currentPage != null && isEditMode) {
					currentPage.setMarkup(editWidget.getText());
				}

				// If it's never been launched before then create the welcome
				// page
				if (prefs.getBoolean("first_launch_ever")) {
					prefs.putBoolean("first_launch_ever", false);
					// Runs before scanDirectory so that a newly written home.txt is included in
					// the scan.
					createWelcomePage();
				}

				prefs.scanDirectory(new File((String) event.getNewValue()));

				// Create home page
				currentPage = new Page(Page.HOME_PAGE_NAME, prefs);

				// Loading HTML fires a location change. The flag makes the link listener ignore it
				// rather than treat it as a click.
				isIgnoreLocationChangeEvent = true;
				viewWidget.setText(currentPage.getHtml());
				isIgnoreLocationChangeEvent = false;

				// Show the view (non-editable)
				mainComposite.hide(editWidget, true);
				mainComposite.hide(viewWidget, false);

				// Update menu buttons to their correct states
				editToggleMenuItem.setText("&Edit\tCtrl+E");
				itemEdit.setToolTipText("Edit");
				itemEdit.setImage(editIcon);
				itemEdit.setHotImage(editIconHot);

				// Stop the old manager and detach it, so it no longer reports undo state for the
				// edit widget.
				if (undoManager != null) {
					undoManager.stopManager();
					undoManager.removeUndoRedoStateChangeListener(undoRedoStateListener);
				}
				undoManager = new UndoManager(new StyledTextUndoWrapper(editWidget));
				undoManager.addUndoRedoStateChangeListener(undoRedoStateListener);
				undoMenuItem.setEnabled(false);
				redoMenuItem.setEnabled(false);

				// Cancel autosave, as leaving edit mode does; entering edit mode starts it again.
				if (autoSaveTask != null) {
					autoSaveTask.cancel();
					autoSaveTask = null;
				}

				// Set after the UI has been switched to view, matching the labels set above.
				isEditMode = false;
				// History from the previous location refers to pages that may not exist in the new
				// one.
				historyManager.clearHistory();

				updateWindowTitle();

			} else if ("space_character".equals(event.getProperty())) {
				reRenderPage();
			} else if ("wiki_style".equals(event.getProperty())) {
				reRenderPage();
			} else if ("auto_save".equals(event.getProperty())) {
				if (prefs.getBoolean("auto_save")) {
					autoSaveTimer = new Timer();
					// In view mode only the timer is created. The task is scheduled when edit mode
					// is next entered.
					if (isEditMode) {
						// The preference is in minutes. For example, 5 gives 5 * 60 * 1000 =
						// 300000 ms for both the first delay and the period.
						long autoSaveDelayMs = prefs.getInt("auto_save_delay") * 60 * 1000;
						autoSaveTask = new SaveTimerTask();
						autoSaveTimer.schedule(autoSaveTask, autoSaveDelayMs, autoSaveDelayMs);
					}
				} else {
					autoSaveTimer.cancel();
					autoSaveTask = null;
					autoSaveTimer = null;
				}
			} else if (event.getProperty().compareTo("markup_type") == 0) {
				// Parsers are re-declared before rendering so the new markup type takes effect.
				MarkupParser.declareParsers(prefs);
				reRenderPage();
			}
		}
	};

	private static void createWelcomePage() {
		// An existing home.txt is never overwritten. Write and close errors are ignored, leaving
		// no welcome page.
		File welcomeHomepage = new File(prefs.getString("wiki_location"), "home.txt");
		if (!welcomeHomepage.exists()) {
			BufferedWriter output = null;
			try {
				output = new BufferedWriter(new FileWriter(welcomeHomepage));
				output.write(EmbeddedResourceHelper.readResource("/welcome_page.txt"));
			} catch (IOException e) {

			} finally {
				try {
					if (output != null) {
						output.close();
					}
				} catch (IOException e1) {

				}
			}
		}
	}

	// An UndoManagerListener has methods triggered when undo/redo
	// state changes occur
	private static IUndoRedoStateChangeListener undoRedoStateListener = new IUndoRedoStateChangeListener() {
		// Keeps the Undo and Redo menu items in step with what the current UndoManager can do.
		public void stateChanged(boolean undoPossible, boolean redoPossible) {
			undoMenuItem.setEnabled(undoPossible);
			redoMenuItem.setEnabled(redoPossible);
		}
	};

	public static void main(String[] args) {

		// Add a listener to respond to preference changes
		prefs.preferenceStore.addPropertyChangeListener(propertyChangeListener);

		// Declare the parsers
		MarkupParser.declareParsers(prefs);

		// Print the location of the class and the code source
		URL url = WikiD.class.getResource(WikiD.class.getSimpleName() + ".class");
		System.out.println("Please work: " + url.getPath());
		System.out.println(WikiD.class.getProtectionDomain().getCodeSource().getLocation().getPath());

		// Install default css if necessary
		if (prefs.getBoolean("first_launch_ever")) {
			StyleManager styleManager = new StyleManager(prefs);
			if (styleManager.getStyleNames().length == 1) {
				styleManager.installEmbeddedCss(false);
			}
		}

		// Create the main UI
		GridLayout gridLayout = new GridLayout();
		shell.setLayout(gridLayout);

		Image wikidTinyIcon = ImageDescriptor.createFromFile(WikiD.class, "/icons/WikiD_icon_tiny.png").createImage(display);
		shell.setImage(wikidTinyIcon);

		// This listener checks to see if the current page has been modified
		// prior to the app shutting down and prompts the user to save changes,
		// abort shutdown, or discard changes
		shell.addListener(SWT.Close, event -> {

			// If the page was modified but not saved
			if (isEditMode && currentPage != null && !currentPage.getMarkup().equals(editWidget.getText())) {
				MessageBox msgBox = new MessageBox(shell, SWT.YES | SWT.NO | SWT.CANCEL | SWT.ICON_QUESTION);
				msgBox.setText("Page Modified");
				msgBox.setMessage("The current page has been modified.  Do you wish to save it before exiting?");

				int userResponse = msgBox.open();

				// Save changes
				if (userResponse == SWT.YES) {
					currentPage.setMarkup(editWidget.getText());
				} else if (userResponse == SWT.CANCEL) {
					// Clearing doit cancels the close. NO closes without saving.
					event.doit = false;
				}
			}
		});

		createMenu(shell);
		createToolBar();

		// Only the timer is created here. Tasks are scheduled on entry to edit mode.
		if (prefs.getBoolean("auto_save")) {
			autoSaveTimer = new Timer();
		}

		historyManager.addHistoryButtonStateChangedListener(new historyManagerListener());

		HideWidgetComposite editViewComposite = new HideWidgetComposite(shell, SWT.NONE);
		mainComposite = editViewComposite;

		// Create the view/edit widgets
		try {
			Browser browser = new Browser(editViewComposite, SWT.NONE);
			viewWidget = browser;
			viewWidget.setMenu(new Menu(shell, SWT.POP_UP));

			GridData activeWidgetData = new GridData();

			editViewComposite.setLayout(new FillLayout());

			activeWidgetData.horizontalAlignment = SWT.FILL;
			activeWidgetData.verticalAlignment = SWT.FILL;
			activeWidgetData.grabExcessHorizontalSpace = true;
			activeWidgetData.grabExcessVerticalSpace = true;
			editViewComposite.setLayoutData(activeWidgetData);

			editWidget = new StyledText(editViewComposite, SWT.WRAP | SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);

			// The edit widget starts hidden, so the browser view is shown first.
			editViewComposite.hide(editWidget, true);

			if (browser != null) {
				browser.addLocationListener(new LocationListener() {
					public void changed(LocationEvent event) {
					}

					public void changing(LocationEvent event) {

						// If the event was caused by a real click (e.g. not
						// setText event in code)...
						if (!isIgnoreLocationChangeEvent) {

							// about:blank is let through so that setText content can load.
							if (!"about:blank".equals(event.location)) {

								// All other navigation is blocked. Wiki links are rendered by the
								// app, and other links go to the system browser.
								event.doit = false;

								String locationUrl = event.location;

								try {
									// Decoding first means the page name taken from the URL has
									// spaces and other characters restored.
									locationUrl = URLDecoder.decode(locationUrl, "UTF-8");
								} catch (UnsupportedEncodingException e1) {

									// At least substitute all encoded space
									// characters
									locationUrl = locationUrl.replaceAll("\\%20", " ");
								}

								try {
									// The decoded text is re-encoded as a whole so that the URI
									// constructor accepts characters such as spaces.
									URI uri = new URI(URLEncoder.encode(locationUrl, "UTF-8"));

									String schemeSpecificPart = uri.getSchemeSpecificPart();

									// For example, ".../wikidpage.htm?id=My Page" gives the page
									// name "My Page", which is everything after the id= prefix.
									if (schemeSpecificPart.contains("wikidpage.htm?")) {
										int index = locationUrl.indexOf(LinkPreParser.INTERNAL_PAGE_LINK_PREFIX);
										String pageName = locationUrl
												.substring(index + LinkPreParser.INTERNAL_PAGE_LINK_PREFIX.length());
										// History is updated before the page loads, so the back
										// and forward buttons reflect the move.
										historyManager.navigateToPage(pageName);
										WikiD.navigateToPage(pageName);
									} else if (Desktop.isDesktopSupported()) {
										Desktop desktop = Desktop.getDesktop();
										try {
											// External links use the original, undecoded location.
											desktop.browse(new URI(event.location));
										} catch (IOException e) {
											System.out.println("Scheme not recognised");
											e.printStackTrace();
										}
									} else {
										System.out.println("No Desktop");
									}
								} catch (URISyntaxException e) {
									e.printStackTrace();
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}

							}
						} else {
							// A stray ignored event resets the flag here as well as at the setText
							// call sites.
							isIgnoreLocationChangeEvent = false;
						}

					}
				});
			}
		} catch (SWTError e) {
			// Without the page view the program cannot run, so say why and end.
			MessageBox msgBox = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
			msgBox.setText("Page view not available");
			msgBox.setMessage("The page view could not be created: " + e.getMessage());
			msgBox.open();
			System.exit(1);
		}

		// Open window
		shell.open();

		shell.requestLayout();

		// It is possible that the "wiki_location" preference was not set to
		// a valid location, therefore ensure this has been set to be valid
		// before allowing the user to continue.
		if (prefs.wikiLocationIsValid()) {
			propertyChangeListener
					.propertyChange(new PropertyChangeEvent(new Object(), "wiki_location", null, prefs.getString("wiki_location")));
		} else {
			// Loops until the preference dialog yields a valid location. Cancel exits the process.
			while (!prefs.wikiLocationIsValid()) {
				MessageBox msgBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
				msgBox.setText("Wiki Location not set");
				msgBox.setMessage("The directory containing the wiki must be set in the preferences before you can use this application");
				if (msgBox.open() == SWT.OK) {
					new PreferencePage(prefs).run();
				} else {
					System.exit(0);
				}
			}
		}

		mainComposite.setFocus();

		// Set up the event loop
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		// Cancelling the timer stops its background thread, which could otherwise keep the JVM
		// alive after the display is disposed.
		if (autoSaveTimer != null) {
			autoSaveTimer.cancel();
		}

		display.dispose();
	}

	/**
	 * Creates the toolbar and its buttons.
	 */
	private static void createToolBar() {
		ToolBar toolBar = new ToolBar(shell, SWT.FLAT | SWT.WRAP | SWT.HORIZONTAL | SWT.BORDER);
		toolBar.setLocation(0, 0);

		GridData toolBarData = new GridData();
		toolBarData.horizontalAlignment = SWT.FILL;
		toolBarData.grabExcessHorizontalSpace = true;
		toolBar.setLayoutData(toolBarData);

		// Back, forward and home start disabled. The history listener enables them as history
		// changes.
		itemBack = getDisabledToolItem(toolBar, "Back", "/icons/back_button.png", "/icons/back_button_onfocus.png");
		itemBack.addListener(SWT.Selection, event -> navigateToPage(historyManager.back()));

		itemForward = getDisabledToolItem(toolBar, "Forward", "/icons/forward_button.png", "/icons/forward_button_onfocus.png");
		itemForward.addListener(SWT.Selection, event -> navigateToPage(historyManager.forward()));

		itemHome = getDisabledToolItem(toolBar, "Home", "/icons/home_button.png", "/icons/home_button_onfocus.png");
		itemHome.addListener(SWT.Selection, event -> {
			historyManager.navigateToPage(Page.HOME_PAGE_NAME);
			WikiD.navigateToPage(Page.HOME_PAGE_NAME);
		});

		itemEdit = getEnabledToolItem(toolBar, "Edit", "/icons/edit_button.png", "/icons/edit_button_onfocus.png");
		itemEdit.addListener(SWT.Selection, event -> toggleEditMode());
		// The edit and view icon pairs are kept so toggleEditMode can swap the button's images.
		editIcon = getScaledImage("/icons/edit_button.png");
		editIconHot = getScaledImage("/icons/edit_button_onfocus.png");
		viewIcon = getScaledImage("/icons/view_button.png");
		viewIconHot = getScaledImage("/icons/view_button_onfocus.png");

	}

	private static ToolItem getEnabledToolItem(ToolBar parent, String toolTipText, String imageResourcePath,
			String hotImageResourcePath) {
		ToolItem toolItem = new ToolItem(parent, SWT.PUSH);
		toolItem.setToolTipText(toolTipText);
		toolItem.setImage(getScaledImage(imageResourcePath));
		toolItem.setHotImage(getScaledImage(hotImageResourcePath));
		return toolItem;
	}

	private static ToolItem getDisabledToolItem(ToolBar parent, String toolTipText, String imageResourcePath,
			String hotImageResourcePath) {
		ToolItem toolItem = getEnabledToolItem(parent, toolTipText, imageResourcePath, hotImageResourcePath);
		toolItem.setEnabled(false);
		return toolItem;
	}

	/**
	 * Loads an embedded image and scales it to a fixed physical size, using
	 * the display's DPI.
	 */
	private static Image getScaledImage(String resourcePath) {

		// Scale to 14 mm width and 6 mm height.
		int desiredWidthMillimeters = 14;
		int desiredHeightMillimeters = 6;

		Point dpi = shell.getDisplay().getDPI();

		int width = (int) ((dpi.x * desiredWidthMillimeters) / 25.4);
		int height = (int) ((dpi.y * desiredHeightMillimeters) / 25.4);

		Image rawImage = ImageDescriptor.createFromFile(WikiD.class, resourcePath).createImage(shell.getDisplay());

		Image scaledImage = new Image(Display.getDefault(), width, height);
		GC gc = new GC(scaledImage);
		gc.setAntialias(SWT.ON);
		gc.setInterpolation(SWT.HIGH);
		// The whole source image is stretched to the target size, and the aspect ratio is not
		// kept.
		gc.drawImage(rawImage, 0, 0, rawImage.getBounds().width, rawImage.getBounds().height, 0, 0, width, height);
		gc.dispose();
		// The unscaled image is only needed while drawing and is released here. The caller owns
		// the returned image.
		rawImage.dispose();

		return scaledImage;
	}

	/**
	 * Builds the menubar and adds listeners.
	 */
	private static void createMenu(Shell shell) {

		// Create the menu and the menu items
		// WARNING: Menu items are added to the menu bar in the order in which
		// they are declared

		Menu bar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(bar);

		// FILE menu options
		MenuItem fileItem = new MenuItem(bar, SWT.CASCADE);
		fileItem.setText("&File");
		Menu submenu = new Menu(shell, SWT.DROP_DOWN);
		fileItem.setMenu(submenu);

		editToggleMenuItem = new MenuItem(submenu, SWT.PUSH);
		editToggleMenuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				WikiD.toggleEditMode();
			}
		});
		editToggleMenuItem.setText("&Edit\tCtrl+E");
		// MOD1 is Ctrl on most platforms and Command on macOS.
		editToggleMenuItem.setAccelerator(SWT.MOD1 + 'E');

		MenuItem exitMenuItem = new MenuItem(submenu, SWT.PUSH);
		exitMenuItem.setText("E&xit\tAlt+F4");
		exitMenuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				shell.close();
			}
		});

		// EDIT menu options
		MenuItem editItem = new MenuItem(bar, SWT.CASCADE);
		editItem.setText("&Edit");
		Menu editSubmenu = new Menu(shell, SWT.DROP_DOWN);
		editItem.setMenu(editSubmenu);

		undoMenuItem = new MenuItem(editSubmenu, SWT.PUSH);
		undoMenuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				undoManager.undo();
			}
		});
		undoMenuItem.setText("Undo\tCtrl+Z");
		undoMenuItem.setAccelerator(SWT.MOD1 + 'Z');
		undoMenuItem.setEnabled(false);

		redoMenuItem = new MenuItem(editSubmenu, SWT.PUSH);
		redoMenuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				undoManager.redo();
			}
		});
		redoMenuItem.setText("Redo\tCtrl+Y");
		redoMenuItem.setAccelerator(SWT.MOD1 + 'Y');
		redoMenuItem.setEnabled(false);

		new MenuItem(editSubmenu, SWT.SEPARATOR);

		selectAllItem = new MenuItem(editSubmenu, SWT.PUSH);
		selectAllItem.setText("Select &All\tCtrl+A");
		selectAllItem.setAccelerator(SWT.MOD1 + 'A');
		selectAllItem.setEnabled(false);
		selectAllItem.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Select All applies only to the editor. The menu item is disabled in view mode as
				// well.
				if (isEditMode) {
					editWidget.selectAll();
				}
			}
		});

		// Tools menu
		MenuItem toolsItem = new MenuItem(bar, SWT.CASCADE);
		toolsItem.setText("&Tools");
		Menu toolsSubmenu = new Menu(shell, SWT.DROP_DOWN);
		toolsItem.setMenu(toolsSubmenu);

		MenuItem preferencesMenuItem = new MenuItem(toolsSubmenu, SWT.PUSH);
		preferencesMenuItem.setText("&Preferences");
		preferencesMenuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				new PreferencePage(prefs).run();
			}
		});

		// Help menu
		MenuItem helpItem = new MenuItem(bar, SWT.CASCADE);
		helpItem.setText("&Help");
		submenu = new Menu(shell, SWT.DROP_DOWN);
		helpItem.setMenu(submenu);

		MenuItem markupReferenceMenuItem = new MenuItem(submenu, SWT.PUSH);
		markupReferenceMenuItem.setText("&Markup reference\tF1");
		markupReferenceMenuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				new MarkupReference().showReference(shell, prefs);
			}
		});
		markupReferenceMenuItem.setAccelerator(SWT.F1);
	}

	private static void updateWindowTitle() {
		// Requires currentPage to be set.
		shell.setText("WikiD: " + currentPage.getPageName() + (isEditMode ? " (Editing)" : ""));
	}

	/**
	 * Leaves edit mode if necessary, loads the named page and displays its
	 * HTML in the view widget. The UndoManager is replaced and the window
	 * title is updated.
	 *
	 * @param pageName The page to navigate to
	 */
	private static void navigateToPage(String pageName) {

		// Leaving edit mode first saves the editor text into the current page before it is
		// replaced.
		if (isEditMode) {
			toggleEditMode();
		}

		currentPage = new Page(pageName, prefs);

		String htmlContent = currentPage.getHtml();

		// Display the HTML page in the view control
		isIgnoreLocationChangeEvent = true;
		viewWidget.setText(htmlContent);
		isIgnoreLocationChangeEvent = false;

		// A fresh UndoManager is created so undo cannot reach across pages.
		if (undoManager != null) {
			undoManager.stopManager();
			undoManager.removeUndoRedoStateChangeListener(undoRedoStateListener);
		}
		undoManager = new UndoManager(new StyledTextUndoWrapper(editWidget));
		undoManager.addUndoRedoStateChangeListener(undoRedoStateListener);
		undoMenuItem.setEnabled(false);
		redoMenuItem.setEnabled(false);

		updateWindowTitle();
	}

	public static void saveCurrentPage() {
		// Can be called from the auto-save timer thread. syncExec runs the widget access on the UI
		// thread and blocks until it finishes.
		display.syncExec(new Runnable() {
			public void run() {
				// The timer may fire after the window has closed.
				if (!editWidget.isDisposed()) {
					currentPage.setMarkup(editWidget.getText());
				}
			}
		});
	}

	private static void toggleEditMode() {

		if (isEditMode) {
			// We are making the page read-only (e.g. view mode)

			// Save changes made
			currentPage.setScrollLocationEdit(editWidget.getSelection().x);
			// TODO - get full visible line at top of screen to avoid clipping
			currentPage.setMarkup(editWidget.getText());

			// Cancel autosave
			if (autoSaveTask != null) {
				autoSaveTask.cancel();
				autoSaveTask = null;
			}

			// Use signal to prevent this case being log as a page link
			// being clicked in a page since the control is being updated, not by
			// a user action
			isIgnoreLocationChangeEvent = true;

			String html = currentPage.getHtml();

			viewWidget.setText(html);

			isIgnoreLocationChangeEvent = false;

			mainComposite.hide(editWidget, true);
			mainComposite.hide(viewWidget, false);

			mainComposite.setFocus();

			// Update UI components
			editToggleMenuItem.setText("&Edit\tCtrl+E");

			itemEdit.setToolTipText("Edit");
			itemEdit.setImage(editIcon);
			itemEdit.setHotImage(editIconHot);

			selectAllItem.setEnabled(false);
			undoMenuItem.setEnabled(false);
			redoMenuItem.setEnabled(false);

		} else {
			// We are making the page editable

			// Start autosave if auto_save preference is selected
			if (prefs.getBoolean("auto_save") && autoSaveTimer != null) {
				long autoSaveDelayMs = prefs.getInt("auto_save_delay") * 60 * 1000;
				autoSaveTask = new SaveTimerTask();
				autoSaveTimer.schedule(autoSaveTask, autoSaveDelayMs, autoSaveDelayMs);
			}

			// The manager is stopped while the markup is loaded, so loading is not recorded as an
			// undoable edit. It is restarted once the text is in place.
			undoManager.stopManager();

			editWidget.setText(currentPage.getMarkup());

			mainComposite.hide(viewWidget, true);
			mainComposite.hide(editWidget, false);

			editWidget.setFocus();
			// TODO test this scrolls properly...
			editWidget.setSelection(currentPage.getScrollLocationEdit());
			undoManager.startManager();

			editToggleMenuItem.setText("&View\tCtrl+E");

			itemEdit.setToolTipText("View");
			itemEdit.setImage(viewIcon);
			itemEdit.setHotImage(viewIconHot);

			selectAllItem.setEnabled(true);
			undoMenuItem.setEnabled(undoManager.undoIsPossible());
			redoMenuItem.setEnabled(undoManager.redoIsPossible());
		}

		// Flipped last, so both branches above test the mode being left.
		isEditMode = !isEditMode;

		updateWindowTitle();
	}

	/** Re-displays the current page, perhaps in new styling or markup. */
	public static void reRenderPage() {
		// Toggling to edit and back regenerates the HTML with the current style and parser. In
		// edit mode nothing is re-rendered until the user returns to view.
		if (!isEditMode) {
			toggleEditMode();
			toggleEditMode();
		}
	}

	private static class historyManagerListener implements IHistoryManagerListener {

		public void backButtonEnabledChanged(boolean newEnabledValue) {
			itemBack.setEnabled(newEnabledValue);
		}

		public void forwardButtonEnabledChanged(boolean newEnabledValue) {
			itemForward.setEnabled(newEnabledValue);
		}

		public void homeButtonEnabledChanged(boolean newEnabledValue) {
			itemHome.setEnabled(newEnabledValue);
		}
	}

}
