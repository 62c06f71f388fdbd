/*
 * Lets the user pick an undeployed .jar file, checks it, and then builds a deployment form inside
 * the shared main panel. The form shows the input path, an application name, a table of products,
 * an output path, and OK and Cancel buttons. Editing the name restarts a one-shot timer whose
 * listener checks the deployment license and refills the product table; pressing Enter checks at
 * once. OK saves the choices to preferences keyed by application and input jar, then passes a
 * command-line style argument array to JlmDeploy.deploy. The listeners share tablePane, okAction,
 * productPanel and errorLabel, so fillMainPanel must build these before any listener fires.
 */
package ilog.jlm.deploy;

import ilog.jlm.Jlm2;
import ilog.jlm.JlmClassInfo;
import ilog.jlm.JlmCombinatorics;
import ilog.jlm.JlmDeploySuccess;
import ilog.jlm.JlmDeployTagger;
import ilog.jlm.JlmError;
import ilog.jlm.JlmKey;
import ilog.jlm.JlmResult;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * The class providing the response to the user deploying a "*.jar" file.
 */
class DeployAction extends AbstractAction {
    /**
     * Used as the parent of dialogs, for status messages and for the recent-file list.
     */
    private MainFrame frame;
    /**
     * Emptied and rebuilt by proceedWithFile, and emptied again by Cancel and by a successful OK.
     */
    private JPanel mainPanel;
    /**
     * Created once and reused across deployments; its center holds either the product table or an
     * error label.
     */
    private JPanel productPanel;
    /**
     * Created only when a license check succeeds but no product row is deployable, then reused
     * with new text on later checks.
     */
    private JLabel errorLabel;
    /**
     * Built in fillMainPanel but attached to productPanel only by a successful license check; a
     * null parent means it is not currently shown.
     */
    private JScrollPane tablePane;
    /**
     * Enabled only by a successful license check, and disabled whenever the application name is
     * empty or the check fails.
     */
    private Action okAction;

    /**
     * Background for table rows whose product cannot be deployed.
     */
    private static Color grayColor = new Color(220, 220, 220);

    DeployAction(MainFrame frame, JPanel mainPanel) {
	super(I18N.getString("Deploy..."));
	putValue(LONG_DESCRIPTION, I18N.getString("Deploy a .jar file..."));
	// The tooltip reuses the long description, so both show the same localized text.
	putValue(SHORT_DESCRIPTION, getValue(LONG_DESCRIPTION));
	putValue(MNEMONIC_KEY, new Integer('D'));

	this.frame = frame;
	this.mainPanel = mainPanel;
	productPanel = new JPanel();
	productPanel.setLayout(new BorderLayout());
    }

    /**
     * Resets the per-deployment state, shows an open dialog starting in the remembered undeployed
     * directory, and passes the chosen file, or null on cancel, to proceedWithFile.
     */
    public void actionPerformed(ActionEvent ev) {
	frame.clearStatus();
	// Cleared so that a table or OK action left from an earlier deployment is never reused.
	tablePane = null;

	okAction = null;

	File f = null;
	JFileChooser fc =
	    new JFileChooser(Preferences.
			     getLastDirectory(Preferences.undeployedDirectoryKey));
	fc.setDialogTitle(I18N.getString("Choose .jar File to Deploy"));
	fc.setDialogType(JFileChooser.OPEN_DIALOG);
	fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	fc.setFileFilter(createJarFileFilter(new String[] { ".jar" },
			I18N.getString("Java Archives (*.jar)")));
	int returnVal = fc.showOpenDialog(frame);
	// Any result other than cancel or error counts as approval, and only then is the directory
	// remembered.
	switch (returnVal) {
	case JFileChooser.CANCEL_OPTION:
	case JFileChooser.ERROR_OPTION:
	    break;
	default:
	    Preferences.setLastDirectory(Preferences.undeployedDirectoryKey,
	        fc.getCurrentDirectory());
	    f = fc.getSelectedFile();
	    break;
	}
	fc.setVisible(false);
	// A null file is passed on deliberately so that proceedWithFile reports that no file was
	// chosen.
	proceedWithFile(f);
    }

    /**
     * Clears the main panel first, so any failed check leaves it empty. Checks run in order: the
     * file exists, it is readable, it can be read as a jar, and it carries no deploy entry yet.
     * Only a file that passes every check reaches the form.
     */
    public void proceedWithFile(File f) {
	mainPanel.removeAll();
	mainPanel.setLayout(new BorderLayout());
	mainPanel.revalidate();
	mainPanel.repaint();

	if (f != null) {
	    if (! f.exists()) {
	        frame.setStatus(I18N.getString("Error with input .jar file."));
		JOptionPane.showMessageDialog(
		    frame,
		    I18N.format("Cannot find file {0}.", new Object[] { f }),
		    I18N.getString("Error with Input .jar File."),
		    JOptionPane.ERROR_MESSAGE);
	    } else if (! f.canRead()) {
		frame.setStatus(I18N.getString("Error with input .jar file."));
		JOptionPane.showMessageDialog(
		    frame,
		    I18N.format("Cannot open file {0}.",new Object[] {f}),
		    I18N.getString("Error with Input .jar File."),
		    JOptionPane.ERROR_MESSAGE);
	    } else {
		frame.clearStatus();
		boolean hasDeployEntry;
		try {
		    // A read failure shows the exception message and returns at once, leaving the panel
		    // empty.
		    hasDeployEntry = JlmDeploy.hasDeployEntry(f);
		} catch (IOException iox) {
		    frame.setStatus(I18N.getString("Error reading input .jar file."));
		    JOptionPane.showMessageDialog(
			frame,
			iox.getMessage(),
			I18N.getString("Error Reading Input .jar File."),
			JOptionPane.ERROR_MESSAGE);
		    return;
		} 
		// A jar that already has a deploy entry is refused rather than deployed a second time.
		if (hasDeployEntry) {
		    frame.setStatus(I18N.getString("Error with input .jar file."));
		    JOptionPane.showMessageDialog(
			frame,
			I18N.format("{0} is already deployed.", new Object[] { f }),
			I18N.getString("Error with Input .jar File."),
			JOptionPane.ERROR_MESSAGE);
		} else {
		    // Only a file that passed every check is added to the recent-file list.
		    frame.addRecentFile(f.toString());
		    fillMainPanel(f);
		}
	    }
	} else {
	    frame.setStatus(I18N.getString("No .jar file was chosen."));
	}
    }

    /**
     * Builds the deployment form in mainPanel: header fields at the north, productPanel in the
     * center, and the output path and buttons at the south. It then prefills the application name
     * and wires the validation timer, listeners and OK action to it.
     */
    protected void fillMainPanel(File f) {
	mainPanel.setLayout(new BorderLayout());

	JPanel header = new JPanel();
	header.setLayout(new BoxLayout(header, BoxLayout.PAGE_AXIS));

	JPanel footer = new JPanel();
	footer.setLayout(new BoxLayout(footer, BoxLayout.PAGE_AXIS));

	// Scans the whole jar once, before any UI is built; the result decides which products start
	// checked when the user has no saved choice.
	String[] requiredProducts = collectRequiredProducts(f);

	JPanel inputJarPanel = new JPanel();
	inputJarPanel.setLayout(new BoxLayout(inputJarPanel, BoxLayout.LINE_AXIS));
	inputJarPanel.add(new JLabel(I18N.getString("Input .jar file:")));
	JTextField inputJarField = new JTextField(f.toString());
	inputJarField.setEditable(false);
	inputJarPanel.add(inputJarField);
	header.add(inputJarPanel);

	JPanel appnamePanel = new JPanel();
	appnamePanel.setLayout(new BoxLayout(appnamePanel, BoxLayout.LINE_AXIS));
	appnamePanel.add(new JLabel(I18N.getString("Application name:")));
	final JTextField appnameField = new JTextField();
	appnamePanel.add(appnameField);
	header.add(appnamePanel);

	mainPanel.add(header, BorderLayout.NORTH);

	// Create the table
	ProductsTableModel model = new ProductsTableModel();
	TableColumnModel columns = new DefaultTableColumnModel();
	// TableColumn takes a model index and a width. The view shows Use, Product and Version, which
	// are model columns 2, 0 and 1. Model column 3 (the proposed flag) and column 4 (the
	// deployable flag) are never shown.
	TableColumn useColumn = new TableColumn(2, 20);
	useColumn.setHeaderValue(I18N.getString("Use"));
	columns.addColumn(useColumn);
	TableColumn productColumn = new TableColumn(0, 300);
	productColumn.setHeaderValue(I18N.getString("Product"));
	columns.addColumn(productColumn);
	TableColumn versionColumn = new TableColumn(1, 60);
	versionColumn.setHeaderValue(I18N.getString("Version"));
	columns.addColumn(versionColumn);
	JTable table = new JTable(model, columns);
	// The default String and Boolean renderers are wrapped so that undeployable rows are grayed.
	Class[] columnClasses = new Class[] { String.class, Boolean.class };
	for (int i = 0; i < columnClasses.length; i++) {
	    Class columnClass = columnClasses[i];
	    // The renderer being replaced is handed to the wrapper, which still does the drawing for
	    // deployable rows.
	    table.setDefaultRenderer(
		columnClass,
		new ProductsTableCellRenderer(
		    table.getDefaultRenderer(columnClass)));
	}
	model.addTableModelListener(new ProductsTableModelListener());
	// The scroll pane is not added here; the validation listener attaches it once a license check
	// succeeds.
	tablePane = new JScrollPane(table);
	// Removes whatever an earlier deployment left in the reused product panel.
	productPanel.removeAll();

	// Fill in the central blank panel
	mainPanel.add(productPanel, BorderLayout.CENTER);

	JPanel outputJarPanel = new JPanel();
	outputJarPanel.setLayout(new BoxLayout(outputJarPanel, BoxLayout.LINE_AXIS));
	outputJarPanel.add(new JLabel(I18N.getString("Output .jar file:")));
	String defaultOutputJar;
	try {
	    // If no output name can be derived from the input path, the output field simply starts
	    // empty.
	    defaultOutputJar = JlmDeploy.deployedJarName(f.toString());
	} catch (JlmDeployParametersException jlpe) {
	    defaultOutputJar = "";
	}
	final JTextField outputJarField = new JTextField(defaultOutputJar);
	JButton outputJarBrowseButton =
	    new JButton(new BrowseOutputJarAction(outputJarField));
	outputJarPanel.add(outputJarField);
	outputJarPanel.add(outputJarBrowseButton);
	footer.add(outputJarPanel);

	// Must exist before updateDeployState and the validation listener run, because both call
	// setEnabled on okAction.
	okAction = new OKAction(f.toString(), appnameField, model,
				outputJarField);
	JPanel buttons = new JPanel();
	buttons.setLayout(new FlowLayout(FlowLayout.TRAILING));
	buttons.add(new JButton(okAction));
	buttons.add(new JButton(new CancelAction()));
	footer.add(buttons);

	mainPanel.add(footer, BorderLayout.SOUTH);

	// Fill in the default values for the fields
	Properties properties = Preferences.getProperties();
	// The remembered name for this input jar wins, then the last application used for any jar,
	// then an empty string. For input /x/a.jar the first key looked up is
	// "For-+-/x/a.jar-+-LastApplication".
	appnameField.setText(
	    (properties.getProperty(forApplicationKey(f.toString())) != null?
	    properties.getProperty(forApplicationKey(f.toString())) :
	    properties.getProperty(LAST_APPLICATION_KEY, "")));

	final ActionListener appnameListener = new AppnameIncrementalValidationListener(appnameField,f.toString(),model, requiredProducts);
	// Runs one validation synchronously, so the table for a prefilled name appears without waiting
	// for the timer.
	appnameListener.actionPerformed(new ActionEvent(appnameField, 0, null));
        // With an initial delay of 500 ms and no repeats, each restart postpones a single firing,
        // so validation runs 500 ms after the last edit.
        final Timer appnameIncrementalValidator =
	    new Timer(0, appnameListener);
	appnameIncrementalValidator.setInitialDelay(500);
	appnameIncrementalValidator.setRepeats(false);
	// Enter skips the delay: the listener stops the pending timer and validates at once.
	appnameField.addActionListener(new AppnameValidationListener(appnameIncrementalValidator, appnameListener));

	// Revalidate the application name while it is being edited
	Document document = appnameField.getDocument();
	DocumentListener appnameDocumentListener =
	    new AppnameDocumentListener(document, appnameIncrementalValidator);
	document.addDocumentListener(appnameDocumentListener);
	// The name was set before the document listener was added, so this call applies the empty-name
	// rule by hand and schedules a delayed validation.
	updateDeployState(document, appnameIncrementalValidator);

	// Display
	mainPanel.revalidate();
	mainPanel.repaint();

	// Give keyboard focus to the application name
	appnameField.requestFocus();
    }

    /**
     * Runs on every edit of the application name. An empty name removes the products and disables
     * OK at once, without waiting for the timer. Any name, empty or not, restarts the timer;
     * typing "abc" quickly restarts it three times but validates only once.
     */
    void updateDeployState(Document document,
				   Timer appnameIncrementalValidator) {
	frame.clearStatus();
	String appname;
	try {
	    // Reading the document's own full range is not expected to fail; if it does, the name is
	    // treated as empty.
	    appname = document.getText(0, document.getLength());
	} catch (BadLocationException ble) {
	    ble.printStackTrace(); // unexpected
	    appname = "";
	}
	if (appname.equals("")) {
	    productPanel.removeAll();
	    okAction.setEnabled(false);
	    productPanel.revalidate();
	    productPanel.repaint();
	}
	appnameIncrementalValidator.restart();
    }

    /**
     * Returns a JFileChooser file filter that accepts files whose
     * extension is included in the <CODE>extensionVector</CODE> array,
     * and whose description is the <CODE>description</CODE> string.
     * 
     * @param extensionVector a vector of strings denoting the extensions for
     * file names
     * @param description the description that will appear in the file
     * filter
     */
    private FileFilter createJarFileFilter(final String[] extensionVector,
		    final String description) {
	// Directories are always accepted so that the user can navigate. The extension is taken from
	// the last dot onwards and compared case-sensitively. "x.tar.jar" yields ".jar" and is shown,
	// "lib.JAR" yields ".JAR" and is hidden, and a name with no dot is hidden.
	return new FileFilter() {
	    public boolean accept(File f) {
		if (f.isDirectory()) {
		    return true;
		}
		String fName = f.getName();
		int dotIndex = fName.lastIndexOf('.');
		String ext;
		if (dotIndex >= 0) {
		    ext = fName.substring(dotIndex);
		    for (int i = 0; i < extensionVector.length; i++) {
			if (extensionVector[i].equals(ext)) {
			    return true;
			}
		    }
		}
		return false;
	    }

	    public String getDescription() {
		return description;
	    }
	};
    }

    /**
     * Shows the messages in a scrollable, read-only text pane instead of a plain string, so long
     * or many-line messages stay inside the screen.
     */
    private void showMessage(String[] messages, String title, int messageType) {
	JOptionPane.showMessageDialog(frame, new Object[] {createMessagePane(messages)}, title, messageType);
    }

    /**
     * Joins the messages one per line, then limits the preferred size to 80% of the default
     * screen. On a 1280x1024 screen that is at most 1024 by 819 pixels.
     */
    private static JComponent createMessagePane(String[] messages) {
	StringBuffer messageBuffer = new StringBuffer();
	for (int i = 0; i < messages.length; i++) {
	    messageBuffer.append(messages[i]);
	    messageBuffer.append('\n');
	}
	JTextArea ta = new JTextArea(messageBuffer.toString());
	ta.setEditable(false);
	ta.setFont(Font.decode(I18N.getString("Dialog-BOLD-12")));
	// A new dialog's background is borrowed so that the text area blends into the option pane.
	ta.setBackground((new JDialog()).getBackground());
	JScrollPane taContainer = new JScrollPane(ta);
	taContainer.setBorder(null);
        GraphicsConfiguration gc =
	    GraphicsEnvironment.getLocalGraphicsEnvironment().
	    getDefaultScreenDevice().getDefaultConfiguration();
	Rectangle screenRect = gc.getBounds();
	int maxWidth = (int)(0.8*screenRect.width);
	int maxHeight = (int)(0.8*screenRect.height);
	int prefWidth = ta.getPreferredSize().width;
	int prefHeight = ta.getPreferredSize().height;
	// Is it wider than maxWidth?
	if (prefWidth > maxWidth) {
	    prefWidth = maxWidth;
	    prefHeight += 20;
	}
	// Is it taller than maxHeight?
	if (prefHeight > maxHeight) {
	    prefHeight = maxHeight;
	    prefWidth += 20;
	    if (prefWidth > maxWidth) {
		prefWidth = maxWidth;
	    }
	}
	taContainer.setPreferredSize(new Dimension(prefWidth, prefHeight));
	return taContainer;
    }

    /**
     * Opens the jar without verification and reads each entry as class info. Each package rule
     * whose prefix starts any referenced method or field name is marked. The product lists of the
     * marked rules are then reduced by JlmCombinatorics.minimalRepresentatives. If the jar cannot
     * be opened, the result is empty and no product counts as required.
     */
    private String[] collectRequiredProducts(File inputJarFile) {
	JarFile jarFile;
	try {
	    jarFile = new JarFile(inputJarFile, false);
	} catch (IOException ioxx) {
	    return new String[0];
	}
	JlmDeployConfiguration.PackageRule[] rules =
	    (new JlmDeployConfiguration()).getPackageRules();
	// Parallel to rules: foundRules[i] records whether rule i's prefix was ever referenced.
	boolean[] foundRules = new boolean[rules.length];
	Enumeration entries = jarFile.entries();
	try {
// An IOException or SecurityException while parsing an entry ends the whole scan, and the rules
// marked so far still count.
Classes:    while (entries.hasMoreElements()) {
		JarEntry entry = (JarEntry) entries.nextElement();
		InputStream is = jarFile.getInputStream(entry);
		JlmClassInfo ci;
		try {
		    ci = new JlmClassInfo(is);
		    // With no rules the entries are still parsed, but nothing can be marked.
		    if (rules.length > 0) {
			for (Iterator it = ci.getMethodReferences();
			     it.hasNext(); ) {
			    String methodName = (String) it.next();
			    for (int i = 0; i < rules.length; i++) {
			        // Every rule is tested, so one reference can mark several rules.
			        if (methodName.startsWith(rules[i].packagePrefix)) {
				    foundRules[i] = true;
				}
			    }
			}
			for (Iterator it = ci.getFieldReferences();
			     it.hasNext(); ) {
			    String fieldName = (String) it.next();
			    for (int i = 0; i < rules.length; i++) {
			        if (fieldName.startsWith(rules[i].packagePrefix)) {
				    foundRules[i] = true;
				}
			    }
			}
		    }
		} catch (IOException iox) {
		    break Classes;
		} catch (SecurityException sex) {
		    break Classes;
		}
		is.close();
	    }
	} catch (IOException iox) {
	    // Fall through
	} catch (SecurityException ioxx) {
	    // Fall through
	}
	try {
	    jarFile.close();
	} catch (IOException iox) {
	    // ignore
	}
	// Collects the product arrays of marked rules in rule order, as input for the reduction below.
	ArrayList packageAccessed = new ArrayList();
	for (int i = 0; i < rules.length; i++) {
	    if (foundRules[i]) {
		packageAccessed.add(rules[i].products);
	    }
	}
	String[][] packageAccessedArray =
	    (String[][]) packageAccessed.toArray(new String[0][]);
	Object[] minimalPackages =
	    JlmCombinatorics.minimalRepresentatives(packageAccessedArray);
	// The Object[] from the reduction is copied into a String[], because callers compare each
	// entry with product names.
	String[] requiredProducts = new String[minimalPackages.length];
	System.arraycopy(
	    minimalPackages, 0, requiredProducts, 0, minimalPackages.length);
	return requiredProducts;
    }

    /**
     * Recomputes the product table for the current application name. The delayed timer runs it,
     * Enter runs it, and fillMainPanel calls it once directly.
     */
    class AppnameIncrementalValidationListener implements ActionListener {
        private JTextComponent appnameField;
        private String f;
        private ProductsTableModel model;
        private String[] requiredProducts;

        AppnameIncrementalValidationListener(JTextComponent appnameField,String f,
                          ProductsTableModel model,
                          String[] requiredProducts) {
            this.appnameField = appnameField;
            this.f = f;
            this.model = model;
            this.requiredProducts = requiredProducts;
        }

        public void actionPerformed(ActionEvent ev) {

            String appname = appnameField.getText();
            // Compute the products of this application
            if (! appname.equals("")) {
                // A JlmDeploySuccess carries the Jlm whose keys become table rows; any other
                // result is treated as a JlmError and shown as a message.
                JlmResult result = JlmDeployTagger.checkValidDeploymentLicense(appname);
                // Rows are cleared before either branch, so products from an earlier name never
                // survive a new check.
                model.setRowCount(0);
                if (result instanceof JlmDeploySuccess) {
                    // The table is attached only when absent, which happens the first time and
                    // again after an error or an empty name removed it.
                    if (tablePane.getParent() == null) {
                        productPanel.removeAll();
                        productPanel.add(tablePane,
                            BorderLayout.CENTER); // Show the table of products
                    }
                    Jlm2 jlm = ((JlmDeploySuccess) result).getJlm();

                    ArrayList keys = new ArrayList(); 
                    Collection jlmKeys = jlm.getKeys();
                    // Keeps one key per module name and version, skipping license type 4. Two keys
                    // for A 1.0 give one row; A 1.0 and A 2.0 give two rows.
                    for (Iterator moduleit = jlmKeys.iterator();
                         moduleit.hasNext(); ) { // collect the distinct keys of license type other than 4
                        JlmKey key = (JlmKey) moduleit.next();
                        if (key.getLicenseType() != 4) {
                            String moduleName = key.getModuleName();
                            double moduleVersion = key.getModuleVersion();
                            // Does this key duplicate another?
                            boolean absent = true;
possibleDups:
                            for (int i = 0; i < keys.size(); i++) {
                                JlmKey akey = (JlmKey) keys.get(i);
                                if (akey.getModuleName().equals(moduleName) &&
                                    akey.getModuleVersion() == moduleVersion) {
                                    absent = false;
                                    break possibleDups;
                                }
                            }
                            if (absent) {
                                keys.add(key);
                            }
                        }
                    }

                    Properties properties = Preferences.getProperties();
                    String lastUsedOnApp;
                    int deployableRows = 0;
                    int unDeployableRows = 0;
                    for (Iterator moduleit = keys.iterator();
                        moduleit.hasNext(); ) {
                        JlmKey key = (JlmKey) moduleit.next();
                        String moduleName = key.getModuleName();
                        double moduleVersion = key.getModuleVersion();
                        boolean required = false;
                        for (int i = 0; i < requiredProducts.length; i++) {
                            if (moduleName.equals(requiredProducts[i])) {
                                required = true;
                            }
                        }
                        // A product counts as deployable when JlmDeploy.copyRuntimeKey returns
                        // non-null for it, tried against an empty copy of the Jlm.
                        boolean deployable = (JlmDeploy.copyRuntimeKey(jlm, moduleName, null, true, jlm.getEmptyCopy()) != null);
                        // If this input jar has a remembered application, the per-jar key is read;
                        // otherwise the per-application key is read. For name "demo", product "P"
                        // and no per-jar entry, the key is "LastUsed-+-demo-+-P".
                        lastUsedOnApp = (properties.getProperty(forApplicationKey(f)) != null?
                                                applicationProductKey(f, appname, moduleName) :
                                                lastUsedKey(appname, moduleName));
                        // A product that cannot be deployed is never checked. Otherwise a saved
                        // "true" or "false" decides, and with no saved value the product is
                        // checked only if the jar scan found it required.
                        boolean use = (deployable &&
                                                       (properties.getProperty(lastUsedOnApp) != null?
                                                        "true".equals(properties.getProperty(lastUsedOnApp)) :
                                                           required));
                        // Deployable rows are inserted at index deployableRows and the others at
                        // the end, so deployable products stay on top in arrival order. The
                        // sequence D, U, D is inserted at 0, 1 and 1, giving D, D, U.
                        model.insertRow ((deployable ? deployableRows :
                                          deployableRows+unDeployableRows),
                                          new Object[] {
                                              moduleName,
                                              new Double(moduleVersion),
                                              (use ? Boolean.TRUE : Boolean.FALSE),
                                              (use ? Boolean.TRUE : Boolean.FALSE),
                                              (deployable ? Boolean.TRUE : Boolean.FALSE)
                                          });
                        if (deployable) {
                            deployableRows++;
                        } else {
                            unDeployableRows++;
                        }
                    }
                    // With any deployable row the error label is removed; with none, the message
                    // is placed above the table.
                    if (deployableRows > 0) {
                        if (errorLabel != null &&
                            errorLabel.getParent() != null) {
                            productPanel.remove(errorLabel);
                        }
                    } else { // tell the user
                        String errorMessage = I18N.format("No valid deployment license for application {0} found for any of these products:",
                                     new Object[] { "'" + appname + "'"});
                        if (errorLabel == null) {
                            errorLabel = new JLabel(errorMessage);
                        } else {
                            errorLabel.setText(errorMessage);
                        }
                        if (errorLabel.getParent() == null) {
                            productPanel.add(errorLabel, BorderLayout.NORTH);
                        }
                    }
                    // OK is enabled after any successful license check, even when no row is
                    // deployable.
                    okAction.setEnabled(true);


                } else { // Put in a label
                    // This local label is separate from the errorLabel field; it replaces
                    // everything in the product panel, table included.
                    JLabel errorLabel =
                        new JLabel(((JlmError) result).getMessage());
                    errorLabel.setHorizontalAlignment(SwingConstants.LEADING);
                    errorLabel.setVerticalAlignment(SwingConstants.TOP);
                    productPanel.removeAll();
                    productPanel.add(errorLabel, BorderLayout.CENTER);
                    okAction.setEnabled(false);
                }
            } else {
                // An empty name clears the product area and blocks OK, mirroring
                // updateDeployState.
                productPanel.removeAll();
                okAction.setEnabled(false);
            }
            productPanel.revalidate();
            productPanel.repaint();
        }
    }
    /**
     * Wraps a default renderer so that rows which cannot be deployed get a gray background and
     * show an empty Use cell instead of a checkbox.
     */
    private static class ProductsTableCellRenderer
        implements TableCellRenderer {
        private TableCellRenderer delegateRenderer;
        private TableCellRenderer emptyRenderer =
            new DefaultTableCellRenderer();
        ProductsTableCellRenderer(TableCellRenderer delegateRenderer) {
            this.delegateRenderer = delegateRenderer;
        }
        public Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
            // Reads the row's deployable flag from model column 4, whichever column is being
            // drawn.
            boolean deployable =
                ((Boolean) (table.getModel().getValueAt(row, 4))).booleanValue();
            // The model index is compared with 2, so the Use cell is found even though it is the
            // first column in the view.
            Component component =
                ((!deployable && table.convertColumnIndexToModel(column) == 2) ?
                    emptyRenderer.getTableCellRendererComponent(table, "",
                        isSelected, hasFocus, row, column) :
                    delegateRenderer.getTableCellRendererComponent(table,
                        value, isSelected, hasFocus, row, column));
            // The selection color takes priority over the gray background.
            component.setBackground(isSelected ?
                        table.getSelectionBackground() :
                        deployable ?
                            table.getBackground() : grayColor);
            ((JComponent) component).setOpaque(true);
            return component;
        }
    }
    
    /**
     * A model for the table of products used by an application.
     */
    static class ProductsTableModel extends DefaultTableModel {
        ProductsTableModel() {
            super(0, 5);
        }
        public Class getColumnClass(int colno) {
            switch (colno) {
            case 0:
            case 1:
                return String.class;
            case 2:
            case 3:
            case 4:
                return Boolean.class;
            }
            return super.getColumnClass(colno);
        }
        /**
         * Only the Use column can be edited, and only in rows whose column 4 says the product is
         * deployable.
         */
        public boolean isCellEditable(int row, int col) {
            return (col == 2) && (((Boolean) getValueAt(row, 4)).booleanValue());
        }
    }
    /**
     * Sends every insert, remove or attribute change in the name field to updateDeployState, which
     * debounces the validation.
     */
    class AppnameDocumentListener implements DocumentListener {
	private Document document;
	private Timer appnameIncrementalValidator;

	AppnameDocumentListener(Document document, Timer appnameIncrementalValidator) {
	    this.document = document;
	    this.appnameIncrementalValidator = appnameIncrementalValidator;
	}

	public void insertUpdate(DocumentEvent ev) {
	    updateDeployState(document, appnameIncrementalValidator);
	}

	public void removeUpdate(DocumentEvent ev) {
	    updateDeployState(document, appnameIncrementalValidator);
	}

	public void changedUpdate(DocumentEvent ev) {
	    updateDeployState(document, appnameIncrementalValidator);
	}
    }
    /**
     * Stops any pending timer firing, so a name is not validated a second time after Enter.
     */
    class AppnameValidationListener implements ActionListener {
        private Timer appnameIncrementalValidator;
        private ActionListener appnameListener;

        AppnameValidationListener(Timer appnameIncrementalValidator, ActionListener appnameListener) {
            this.appnameIncrementalValidator = appnameIncrementalValidator;
            this.appnameListener = appnameListener;
        }
        public void actionPerformed(ActionEvent ev) {
            appnameIncrementalValidator.stop();
            appnameListener.actionPerformed(ev);
        }
    }

    /**
     * Shows advice when a product that started checked (column 3) is unchecked (column 2). Rows
     * added or cleared by the validation listener fire insert or delete events, so they are not
     * checked here. A header-row first index of -1 is clamped to 0.
     */
    private class ProductsTableModelListener implements TableModelListener {
	public void tableChanged(TableModelEvent ev) {
	    frame.clearStatus();
	    if (ev.getType() == TableModelEvent.UPDATE &&
		(ev.getColumn() == 2 || ev.getColumn() == TableModelEvent.ALL_COLUMNS)) {
		// A product has been checked or unchecked, or all products
		// have been checked or unchecked
		ProductsTableModel model = (ProductsTableModel) ev.getSource(); 
		int firstRow = ev.getFirstRow();
		int lastRow = ev.getLastRow();
		if (firstRow < 0) {
		    firstRow = 0;
		}
		for (int i = firstRow; i <= lastRow; i++) {
		    String productName = (String) model.getValueAt(i, 0); 
		    boolean use = ((Boolean) model.getValueAt(i, 2)).booleanValue();
		    boolean proposed = ((Boolean) model.getValueAt(i, 3)).booleanValue();
		    // Only the change from proposed to unused shows advice; re-checking a product, or
		    // checking one that was not proposed, is silent.
		    if (! use && proposed) {
			JOptionPane.showMessageDialog(
			    frame,
			    I18N.format("Please test your application after deployment to verify that it does not need the {0} product.",
				new Object[] { productName }),
			    I18N.getString("Advice"),
			    JOptionPane.INFORMATION_MESSAGE);
		    }
		}
	    }
	}
    }
    /**
     * Abandons the form without saving preferences, leaving an empty main panel and a status note.
     */
    class CancelAction extends AbstractAction {
	CancelAction() {
	    super(I18N.getString("Cancel"));
	    putValue(LONG_DESCRIPTION, I18N.getString("Cancel this deployment."));
	}
	public void actionPerformed(ActionEvent ev) {
	    frame.setStatus(I18N.getString("Deployment canceled."));
	    mainPanel.removeAll();
	    mainPanel.setLayout(new BorderLayout());
	    mainPanel.revalidate();
	    mainPanel.repaint();
	}
    }
    

    /**
     * Saves the user's choices, builds the deployment arguments from the form and runs the
     * deployment. Preferences are written before deploying, so they are kept even if deployment
     * fails.
     */
    class OKAction extends AbstractAction {
	private String f;
	private JTextComponent appnameField;
	private ProductsTableModel model;
	private JTextComponent outputJarField;

	OKAction(String f,
		 JTextComponent appnameField, ProductsTableModel model,
		 JTextComponent outputJarField) {
	    super(I18N.getString("OK"));
	    putValue(LONG_DESCRIPTION,
		I18N.getString("Accept the settings and deploy the .jar file."));
	    this.f = f;
	    this.appnameField = appnameField;
	    this.model = model;
	    this.outputJarField = outputJarField;
	}
	public void actionPerformed(ActionEvent ev) {
	    // Save user settings to preferences
	    final String appname = appnameField.getText();
            frame.clearStatus();
	    // Writes LastApplication and a global key per deployable product, then this jar's
	    // application name and a per-jar key per deployable product. Rows that cannot be deployed
	    // are never saved, so they keep falling back to the required rule.
	    Preferences.modifyPreferences(new PreferencesModification() {
		public void modify(Properties properties) {
		    properties.put(LAST_APPLICATION_KEY, appname);
		    for (int i = 0; i < model.getRowCount(); i++) {
			String product = (String) model.getValueAt(i, 0);
			Boolean selected = (Boolean) model.getValueAt(i, 2);
			boolean deployable = ((Boolean) model.getValueAt(i, 4)).booleanValue();
			if (deployable) {
			    // For "demo" and product "P" this stores "LastUsed-+-demo-+-P" as "true" or
			    // "false".
			    properties.put(lastUsedKey(appname, product),
			      (selected.booleanValue() ? "true" : "false"));
			}
		    }
		    properties.put(forApplicationKey(f), appname);
		    for (int i = 0; i < model.getRowCount(); i++) {
			String product = (String) model.getValueAt(i, 0);
			Boolean selected = (Boolean) model.getValueAt(i, 2);
			boolean deployable = ((Boolean) model.getValueAt(i, 4)).booleanValue();
			if (deployable) {
			    properties.put(
			      DeployAction.applicationProductKey(f, appname, product),
			      (selected.booleanValue() ? "true" : "false"));
			}
		    }
		}
	    });
	    // Build the array of product arguments
	    ArrayList arguments = new ArrayList();
	    arguments.add("--application");
	    arguments.add(appname);
	    for (int i = 0; i < model.getRowCount(); i++) {
		String product = (String) model.getValueAt(i, 0);
		Double version = (Double) model.getValueAt(i, 1);
		Boolean selected = (Boolean) model.getValueAt(i, 2);
		if (selected.booleanValue()) {
		    arguments.add("--product");
		    arguments.add(product); 
		    arguments.add(version.toString());
		}
	    }
	    arguments.add("--output");
	    arguments.add(outputJarField.getText()); 
	    arguments.add(f);
	    String[] argArray = (String[]) arguments.toArray(new String[0]);
	    try {
		// Bad parameters and deployment errors are shown in a dialog. A warnings exception, which
		// WarningHandler raises when the user cancels, only sets the status. Each failure returns,
		// so the form stays open for correction.
		JlmDeploy.deploy(argArray, false, new WarningHandler());
	    } catch (JlmDeployParametersException jlpe) {
		frame.setStatus(I18N.getString("Invalid deployment parameters."));
		showMessage(
		    new String[] { jlpe.getMessage() },
		    I18N.getString("Invalid Deployment Parameters"),
		    JOptionPane.ERROR_MESSAGE);
		return;
	    } catch (JlmDeployWarningsException jlpe) {
		frame.setStatus(jlpe.getMessage());
		return;
	    } catch (JlmDeployException jlpe) {
		frame.setStatus(I18N.getString("Error during deployment."));
		showMessage(
		    new String[] { jlpe.getMessage() },
		    I18N.getString("Error during Deployment."),
		    JOptionPane.ERROR_MESSAGE);
		return;
	    }
	    // Only a completed deployment clears the form.
	    frame.setStatus(I18N.getString("The .jar file was successfully deployed."));
	    mainPanel.removeAll();
	    mainPanel.setLayout(new BorderLayout());
	    mainPanel.revalidate();
	    mainPanel.repaint();
	}
    }

    /**
     * Shows the deployment warnings in a scrollable pane with Continue and Cancel, with Cancel as
     * the default. Choosing Cancel (index 1) or closing the dialog throws, which aborts the
     * deployment; Continue lets it proceed.
     */
    class WarningHandler implements JlmDeployWarningHandler {
	public void handleWarnings(Collection warnings) throws JlmDeployWarningsException {
	    String continueChoice = I18N.getString("Continue");
	    String cancelChoice = I18N.getString("Cancel");
	    int choice = JOptionPane.showOptionDialog(
		null,
		new Object[] { createMessagePane((String[])
			    warnings.toArray(new String[0])) },
		I18N.format("{0,choice,0#Warnings|1#Warning|2#Warnings} During Deployment",
		    new Object[] { new Integer(warnings.size()) }),
		JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
		null, 
		new Object[] { continueChoice, cancelChoice },
		cancelChoice);
	    switch (choice) {
	    case JOptionPane.CLOSED_OPTION:
		// Fall through
	    case 1:
		throw new JlmDeployWarningsException(
		    I18N.getString("Operation canceled by the user."));
	    default:
		return;
	    }
	}
    }
    

    /**
     * Lets the user pick the output path with a save dialog that starts in the remembered deployed
     * directory. On approval the directory is remembered and the field is overwritten; on cancel
     * the field is left unchanged.
     */
    class BrowseOutputJarAction extends AbstractAction {
	private JTextComponent outputJarField;

	BrowseOutputJarAction(JTextComponent outputJarField) {
	    super(I18N.getString("Browse..."));
	    putValue(LONG_DESCRIPTION,
		I18N.getString("Choose output .jar file..."));
	    putValue(MNEMONIC_KEY, new Integer('B'));
	    this.outputJarField = outputJarField;
	}

	public void actionPerformed(ActionEvent ev) {
	    File f = null;
	    JFileChooser fc =
		new JFileChooser(
		    Preferences.getLastDirectory(
			Preferences.deployedDirectoryKey));
	    fc.setDialogTitle(
		I18N.getString("Choose Where to Store the Deployed .jar File"));
	    fc.setDialogType(JFileChooser.SAVE_DIALOG);
	    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    fc.setFileFilter(
		createJarFileFilter(new String[] { ".jar" },
		    I18N.getString("Java Archives (*.jar)")));
	    int returnVal = fc.showSaveDialog(frame);
	    switch (returnVal) {
	    case JFileChooser.CANCEL_OPTION:
	    case JFileChooser.ERROR_OPTION:
		break;
	    default:
		Preferences.setLastDirectory(Preferences.deployedDirectoryKey,
		    fc.getCurrentDirectory());
		f = fc.getSelectedFile();
		break;
	    }
	    fc.setVisible(false);
	    if (f != null) {
		outputJarField.setText(f.toString());
	    }
	}
    }
    
    /**
     * Global preferences key holding the application name from the last deployment.
     */
    private static final String LAST_APPLICATION_KEY = "LastApplication";

    /**
     * Return the preferences key used for storing the last application
     * used for a particular input .jar file.
     */
    private static String forApplicationKey(String f) {
	// For input /x/a.jar this gives "For-+-/x/a.jar-+-LastApplication".
	return "For-+-" + f + "-+-" + LAST_APPLICATION_KEY;
    }

    /**
     * Return the preferences key used for storing whether a product was
     * last used for an application.
     */
    private static String lastUsedKey(String appname, String product) {
	// For "demo" and "P" this gives "LastUsed-+-demo-+-P"; the key does not depend on the input
	// jar.
	return "LastUsed-+-" + appname + "-+-" + product;
    }

    /**
     * Return the preferences key used for storing whether a product was
     * last used for an application when deploying a particular input
     * .jar file.
     */
    private static String applicationProductKey(String f,
						String appname,
						String product) {
	// Prefixes the per-application key with the input path, giving for example
	// "For-+-/x/a.jar-+-LastUsed-+-demo-+-P".
	return "For-+-" + f + "-+-" + lastUsedKey(appname, product);
    }
}
