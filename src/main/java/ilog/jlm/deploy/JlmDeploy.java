/*
 * Turns an application jar into a deployed copy that carries a license descriptor entry named
 * deploy.txt. doMain either opens the Swing frame or calls deploy. deploy runs the steps in order:
 * parseArguments fills the static settings, the deployment license is checked, filterKeys keeps
 * only the keys to ship, getDeployBuffer renders the descriptor, checkJarReferences adds warnings,
 * and the handler sees those warnings. Only after that is the descriptor optionally encoded and
 * writeDeployedJar writes the output. All settings and the product list are static and are reset
 * by every parseArguments call.
 */
package ilog.jlm.deploy;

import ilog.jlm.Jlm2;
import ilog.jlm.JlmClassInfo;
import ilog.jlm.JlmDeployEnigma;
import ilog.jlm.JlmDeploySuccess;
import ilog.jlm.JlmDeployTagger;
import ilog.jlm.JlmKey;
import ilog.jlm.JlmResult;
import ilog.jlm.JlmTaggerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.swing.SwingUtilities;

/**
 * A run's settings live in the static fields below; deploy is synchronized, which serialises runs
 * that share them.
 */
public final class JlmDeploy
{
	private static final String appName = "jlmdeploy";
	private static final String toolTitle = "ILOG Java License Manager Deployment Tool";
	final static String toolVersion = "1.2";
	/**
	 * Root entry name that marks a jar as deployed: hasDeployEntry looks for it, writeDeployedJar
	 * writes it and readDeployDescriptor returns its text.
	 */
	private static final String deployDescriptorName = "deploy.txt";
	/**
	 * Entry left out when the input jar is copied, so the output never carries a keys file from
	 * the input.
	 */
	private static final String keysFileName = "keys.jlm";
	/**
	 * Chunk size for copying entries in writeDeployedJar and for reading the descriptor in
	 * readDeployDescriptor.
	 */
	private static final int bufferSize = 4096;

	/**
	 * Set by -w; ConsoleWarningHandler then turns any collected warning into a failure.
	 */
	private static boolean warningsErrors = false;
	/**
	 * Set by -k to a resource path starting with '/', used as the license file only during the
	 * license check in deploy.
	 */
	private static String	keysResource = null;
	/**
	 * Set by -crypt; the descriptor bytes then go through JlmDeployEnigma.encode before being
	 * written.
	 */
	private static boolean encrypt = false;
	private static boolean quiet = false;
	private static boolean verbose = false;
	private static String jarFileName = null;
	private static String outputFileName = null;
	/**
	 * Becomes true only once the output stream has been opened, so deleteOutputFile never removes
	 * a file this run did not start to write.
	 */
	private static boolean outputCreated = false;
	private static String applicationName = null;
	private static boolean showVersion = false;
	/**
	 * Messages gathered by warning(); created fresh by parseArguments and set to null in deploy
	 * once the handler has seen them.
	 */
	private static LinkedList warnings = null;
	/**
	 * Names given with -n; warnings about these names are left out in filterKeys and
	 * checkJarReferences.
	 */
	private static HashSet noWarningNames = null;

	private JlmDeploy()
	{ }
	
	/*---------------------------------------------------------------------------*/

	public static final void trace(String msg)
	{
		if (verbose)
			System.out.println ("ILOG deployer: " + msg);
	}

	/**
	 * Needs parseArguments to have run first, since the list is created there.
	 */
	public static final void warning(String msg)
	{
		warnings.add(msg);
	}
	
	/*---------------------------------------------------------------------------*/

	public static final String getDeployerVersion ()
	{
		return I18N.format ("{0} version {1}", new Object[]{ toolTitle, toolVersion });
	}

	/*---------------------------------------------------------------------------*/

	public static final boolean isWarningsErrors()
	{
		return warningsErrors;
	}

	/**
	 * Returns the field itself, not a copy, so callers see later additions.
	 */
	public static final Collection getWarnings()
	{
		return warnings;
	}

	/*--------------------------------------------------------------------
	 * Check if the ILOG Java license Manager deployment description exists 
	 * in this .jar file.
	 *--------------------------------------------------------------------*/
	static boolean hasDeployEntry(File file) throws IOException
	{
		JarFile jf = new JarFile (file);
		// The finally block closes the jar even when the loop returns early on a match.
		try {
			Enumeration entries = jf.entries ();
			String entryName;
			JarEntry entry;
	
			while (entries.hasMoreElements ()) 
			{
				entry = (JarEntry) entries.nextElement ();
				entryName = entry.getName ();
		
				// Only an exact root-level name matches; an entry such as a/deploy.txt does not
				// count.
				if (entryName.equals (deployDescriptorName))
					return true;
			}
		}
		finally {
			jf.close ();
		}
	
		return false;
	}

	/*----------------------------------------------------------------------------*/	
	public static final String getUsage ()
	{
		// Each line goes through I18N, with the tool name filled into the {0} placeholders.
		StringBuffer sb = new StringBuffer ();
		sb.append (I18N.format ("Usage: {0} [options] myappmain.jar", new Object[]{appName})).append ("\n");
		sb.append ("\n");
		sb.append (I18N.format ("The {0} command is actually a script:", new Object[]{appName})).append ("\n");
		sb.append (I18N.format ("  {0}\\run.bat                        on Windows", new Object[]{appName})).append ("\n");
		sb.append (I18N.format ("  {0}/run.sh                         on UNIX", new Object[]{appName})).append ("\n");
		sb.append ("\n");
		sb.append (I18N.getString ("The possible options are:")).append ("\n");
		sb.append (I18N.getString ("  -a|--application application_name  (required)")).append ("\n");
		sb.append (I18N.getString ("  -n|--no-warning product_name       (optional, can be repeated)")).append ("\n");
		sb.append (I18N.getString ("  -o|--output destination.jar        (optional)")).append ("\n");
		sb.append (I18N.getString ("  -p|--product product_name version  (optional, can be repeated)")).append ("\n");
		sb.append (I18N.getString ("  -w|--warnings-errors               (optional)")).append ("\n");
		sb.append ("\n");
		sb.append (I18N.getString ("  -l|--list destination.jar")).append ("\n");
		sb.append (I18N.getString ("  -v|--version")).append ("\n");
		sb.append (I18N.getString ("  -?|-h|--help")).append ("\n");
		return sb.toString ();
	}
	
	/**
	 * Rejects a value that looks like another option: in '-o -a', '-a' would become the output
	 * name, so it throws instead. An empty value passes through unchanged.
	 */
	private final static String requireValue(String option, String value)
		throws JlmDeployParametersException
	{
		if (value.length() > 0 && value.charAt (0) == '-')
			throw new JlmDeployParametersException
				(I18N.format ("parameter {0} is unexpected for {1}", new Object[]{value, option}));
		return value;
	}

	/**
	 * Replaces the last suffix, matched case-insensitively against '.jar', with '.deployed.jar'.
	 * For example, 'lib/app.JAR' gives 'lib/app.deployed.jar', while 'app' or 'app.zip' throws.
	 */
	final static String deployedJarName (String jarName)
		throws JlmDeployParametersException
	{
		final String dep = ".deployed.jar";
		int			   sfx = jarName.lastIndexOf ('.');

		if (sfx == -1 || jarName.substring (sfx).compareToIgnoreCase (".jar") != 0)
			throw new JlmDeployParametersException
				(I18N.format ("{0} has no ''.jar'' suffix.", new Object[] {jarName}));

		return jarName.substring (0, sfx) + dep;
	}

	/*----------------------------------------------------------------------------*/
	/*--- parseArguments() ---------------------------------------------------*/

	private static boolean parseArguments (String[] args, boolean printVersion)
		throws JlmDeployParametersException
	{
		// Returns true only when a deployment should follow; -v, -h and -l do their whole work
		// here and return false.
		int 					i = 0;
		int						len = args.length;
		String					arg;

		// Every setting is reset first, because the fields are static and would otherwise keep
		// values from an earlier call in the same JVM.
		outputFileName = null;
		outputCreated = false;
		applicationName = null;
		verbose = false;
		jarFileName = null;
		warnings = new LinkedList ();
		keysResource = null;
		noWarningNames = new HashSet ();
		warningsErrors = false;
		quiet = false;
		encrypt = false;
		// The product list is static too, so it is emptied with the other settings.
		JlmProduct.clear();

		while (i < len)
		{
			arg = args [i++];
			// Accept long options.
			if (arg.startsWith ("--")) arg = arg.substring(1);
			// A leading '--' is cut to '-', so '--list' and '-list' are the same option, while
			// short forms such as '-l' are matched separately. -v and -h must be the only
			// argument: 'jlmdeploy -v x.jar' throws.
			if (arg.compareTo ("-version") == 0 || arg.compareTo ("-v") == 0) {
				if (len != 1)
					throw new JlmDeployParametersException
						(I18N.format ("Cannot use {0} with other options.", new Object[]{arg}));
				if (printVersion)
					System.out.println (getDeployerVersion ());
				return false;
			}
			else if (arg.compareTo ("-help") == 0 || arg.compareTo ("-h") == 0 || arg.compareTo ("-?") == 0) {
				if (len != 1)
					throw new JlmDeployParametersException
						(I18N.format ("Cannot use {0} with other options.", new Object[]{arg}));
				System.out.println (getUsage ());
				return false;
			}
			else if (arg.compareTo ("-list") == 0 || arg.compareTo ("-l") == 0) {
				// -l takes exactly one jar name and nothing else. It prints the descriptor text,
				// or a notice when readDeployDescriptor returns null because the jar cannot be
				// opened or has no descriptor.
				if (len != 2)
					throw new JlmDeployParametersException
						(I18N.format ("Cannot use {0} with other options.", new Object[]{arg}));
				try {
					// This local name shadows the static field, so listing leaves the deployment
					// settings untouched.
					String jarFileName = requireValue(arg, args[i++]);
					String s = readDeployDescriptor (jarFileName);
					if (s == null) System.err.println (I18N.getString ("This .jar file has not been deployed."));
					else System.out.println (s);
				}
				catch (JlmDeployException e) {
					System.err.println (e.getMessage());
				}
				return false;
			}
			else if (arg.compareTo ("-output") == 0 || arg.compareTo ("-o") == 0) {
				if (i < len)
					outputFileName = requireValue(arg, args [i++]);
				else
					throw new JlmDeployParametersException
						(I18N.getString ("Missing output .jar file name."));
			}
			else if (arg.compareTo ("-application") == 0 || arg.compareTo ("-a") == 0) {
				if (i < len)
					applicationName = requireValue(arg, args [i++]);
				else
					throw new JlmDeployParametersException
						(I18N.getString ("Missing application .jar file name."));
			}
			else if (arg.compareTo ("-crypt") == 0) {
				encrypt = true;
			}
			else if (arg.compareTo ("-keys") == 0 || arg.compareTo ("-k") == 0) {
				if (i < len) {
					keysResource = requireValue(arg, args [i++]);
					if (keysResource == null || keysResource.charAt(0) != '/')
						throw new JlmDeployParametersException
							(I18N.format ("{0} resource does not start with {1}.", new Object[]{keysResource, "'/'"}));
				}
				else
					throw new JlmDeployParametersException
						(I18N.getString ("--keys expects a resource."));
			}
			else if (arg.compareTo ("-no-warning") == 0 || arg.compareTo ("-n") == 0) {
				if (i < len) {
					noWarningNames.add(requireValue(arg, args [i++]));
				}
				else
					throw new JlmDeployParametersException
						(I18N.getString ("--no-warning expects a name."));
			}
			else if (arg.compareTo ("-warnings-errors") == 0 || arg.compareTo ("-w") == 0) {
				warningsErrors = true;
			}
			else if (arg.compareTo ("-product") == 0 || arg.compareTo ("-p") == 0) {
				// -p consumes two values, a name and a number: '-p Foo 2.5' adds product Foo at
				// 2.5, while '-p Foo' alone or '-p Foo v2' throws. The version skips requireValue,
				// so '-p Foo -1' is accepted.
				if (i + 1 < len) {
					String prod = requireValue(arg, args [i++]);
					String version = args [i++];
					double productVersion;
					try {
						 productVersion = Double.parseDouble (version);
					}
					catch (NumberFormatException e) {
						throw new JlmDeployParametersException
							(I18N.format ("Number expected, found {0}.", new Object[]{version}));
					}
					JlmProduct.add(new JlmProduct (prod, productVersion));
				}
				else
					throw new JlmDeployParametersException
						(I18N.getString ("Wrong '--product' option."));
			}
			else if (arg.compareTo ("-verbose") == 0) {
				verbose = true;
			}
			else if (arg.compareTo ("-q") == 0) {
				// -q clears verbose, but a later -verbose sets it again, so '-q -verbose' still
				// traces.
				quiet = true;
				verbose = false;
			}
			else {
				// The first argument not starting with '-' becomes the input jar; a second such
				// argument throws.
				if (arg.length() > 0 && arg.charAt(0) == '-') {
					throw new JlmDeployParametersException
						(I18N.format ("Unknown option: {0}", new Object[]{arg}));
				}
				else if (jarFileName == null)
					jarFileName = arg;
				else
					throw new JlmDeployParametersException
						(I18N.getString ("Invalid arguments."));
			}
		}

		/* 
		Check arguments consistency.
		 */

		if (jarFileName == null)
			throw new JlmDeployParametersException (I18N.getString ("Missing .jar file name."));
		if (applicationName == null)
			throw new JlmDeployParametersException (I18N.getString ("Missing application name."));

		// The default output sits beside the input, e.g. 'app.jar' becomes 'app.deployed.jar'.
		if (outputFileName == null) {
			outputFileName = deployedJarName (jarFileName);
			trace ("deploy " + jarFileName + " on " + outputFileName);
		}
		
		// Absolute paths are compared, so 'app.jar' and its full path are seen as the same file.
		if (new File (jarFileName).getAbsoluteFile().compareTo (new File 
													(outputFileName).getAbsoluteFile()) == 0) {
			// Clearing the name before throwing means deleteOutputFile, which doMain calls on
			// failure, cannot touch the input jar.
			outputFileName = null;
			throw new JlmDeployParametersException 
				(I18N.getString ("Cannot deploy on the same .jar file."));
		}

		return true;
	}

	/**
	 * Returns false when parseArguments handled -v, -h or -l, and true once the output jar is
	 * written; every other outcome throws. Warnings reach the handler before anything is written,
	 * so a handler that throws stops the run with no output.
	 */
	public static synchronized boolean deploy (String[] args, boolean printInfo, JlmDeployWarningHandler handler)
	throws JlmDeployException
	{
		showVersion = printInfo;
		if (!parseArguments (args, printInfo))
			return false;
		
		File file = new File (jarFileName);
        // -q overrides the printInfo argument for the banner.
        if (quiet) printInfo = false;
        if (printInfo) System.out.println (I18N.format ("ILOG runtime license deployment tool v{0}.", new Object[]{toolVersion}));

		if (!file.exists ())
			throw new JlmDeployJarException (I18N
				.format ("Cannot find {0}.", new Object[]{ file }));
	
		if (!file.canRead ())
			throw new JlmDeployJarException (I18N
				.format ("Cannot open .jar file {0}.", new Object[]{ file }));

		try {
			// An input that already holds deploy.txt is refused, so a jar is never deployed twice.
			if (hasDeployEntry (file))
				throw new JlmDeployJarException (I18N
					.format ("{0} is already deployed.", new Object[]{ file }));
		}
		catch (IOException e) {
			throw new JlmDeployJarException (I18N
				.format ("Error reading {0}: {1}", new Object[]{ file, e.getMessage() }));
		}

		JlmResult result = null;
		String oldfile = null;
		
		/* Save the current license file; it is restored after the check. */
		 
		oldfile = JlmDeployTagger.getLicenseFile();  
	
		// The finally block puts back the saved license file even when the check throws, so a -k
		// resource only affects this one check.
		try {
			if (keysResource != null) 
				JlmDeployTagger.setLicenseFile (new String (keysResource));
	
			result = JlmDeployTagger.checkValidDeploymentLicense (applicationName);
		} finally {
			JlmDeployTagger.setLicenseFile (oldfile);
		}

		// Any result other than JlmDeploySuccess ends the run with the result's message.
		if (result instanceof JlmDeploySuccess)
		{
			/* 
			Build the list of valid license keys.
			And check if a key is missing for a given JLM product.
			 */
			 
			Jlm2 jlm = filterKeys (((JlmDeploySuccess) result).getJlm());
			String jlmFileContents ="";

			// The filtered key set, not the full one returned by the check, is what goes into the
			// descriptor.
			JlmDeploySuccess deploymentSuccess = new JlmDeploySuccess 	
						(applicationName, jlm);
	
			try {
				jlmFileContents = JlmDeployTagger.getDeployBuffer (jarFileName,
					applicationName, deploymentSuccess);
				if (verbose)
					System.out.println (jlmFileContents);
			}
			catch (JlmTaggerException e) {
				throw new JlmDeployJarException (e.getMessage());
			}
	
			// This scan only adds warnings; it never throws.
			checkJarReferences (jarFileName);

			Collection warns = getWarnings();
			if (warns != null && !warns.isEmpty()) {
				handler.handleWarnings (warns);
			}
			// The next parseArguments call creates a new list.
			warnings = null;

			// String.getBytes uses the platform default charset, and readDeployDescriptor decodes
			// with the default charset as well.
			byte[] registryBuffer = jlmFileContents.getBytes();

			/* Encrypt the deployment resource if the -crypt option is set. */

			if (encrypt) {
				try {
					registryBuffer = JlmDeployEnigma.encode (registryBuffer);
				}
				catch (IOException e) {
					throw new JlmDeployJarException (e.getMessage());
				}
			}
	
			/* Write out the deployed file. */
				
			writeDeployedJar (jarFileName, outputFileName, registryBuffer);
			return true;
		}
		else
		{
			throw new JlmDeployJarException (result.getMessage());
		}
	}

	/**
	 * Returns the key with the highest module version among the named module's keys of type 2 or
	 * 8, or also type 1 when allowRuntime is set. It returns null if none has a version above 0.
	 * Ties keep the first key found: versions 3.0, 5.0, 5.0 give the first 5.0 key.
	 */
	private static JlmKey findKeyForModule (Jlm2 jlm, String name, boolean allowRuntime)
	{
		JlmKey				 key;
		int					 type;
		double				 version = 0.0;
		JlmKey				 latestKey = null;

		for (Iterator i = jlm.getKeys().iterator(); i.hasNext(); )
		{
			key = (JlmKey) i.next();
			type = key.getLicenseType();
			// Development (SITE or NODE) keys, and type 1 keys when allowed.
			if (type != 2 && type != 8 &&
				(! allowRuntime || type != 1))
				continue;
			if (name.compareTo (key.getModuleName()) != 0)
				continue;
			if (key.getModuleVersion() > version)
			{
				version = key.getModuleVersion();
				latestKey = key;
			}
		}

		return latestKey;
	}

	/*--- copyRuntimeKey -----------------------------------------------------
	 * Copies the type 4 keys of the given module into deployedKeys when
	 * keepKey is set, skipping keys whose version is lower than the
	 * requested product version. Returns the last key copied.
	 * ---------------------------------------------------------------------*/ 

	static JlmKey copyRuntimeKey (Jlm2 jlm, String name, JlmProduct product, 
		boolean keepKey, Jlm2 deployedKeys)
	{
		// When keepKey is false nothing is copied and null is returned.
		JlmKey			  lic;
		JlmKey			  rt = null;
		Iterator		  i;

		for (i = jlm.getKeys().iterator(); i.hasNext(); )
		{
			lic = (JlmKey) i.next();
			if (lic.getLicenseType() != 4 ||
				lic.getModuleName().compareTo (name) != 0)
				continue;
			// Only whole version numbers are compared: product 3.5 keeps a 3.0 key, since 3 > 3 is
			// false, while product 4.0 skips a 3.9 key.
			if (product != null && (int) product.getVersion() > 
				(int) lic.getModuleVersion())
				continue;
			if (keepKey)
			{
				// Identity, not equals, decides whether the key object is already in deployedKeys,
				// so the same key is never added twice.
				boolean alreadyThere = false;
				
				/* Check if the key is already in the deployed keys or not. */
				
				for (Iterator k = deployedKeys.getKeys().iterator(); k.hasNext(); )
					if (k.next() == lic)
					{
						alreadyThere = true;
						break;
					}
				if (! alreadyThere)
					deployedKeys.add (lic);
				rt = lic;
			}
		}

		return rt;
	}

	/**
	 * Builds the key set to deploy, starting from an empty copy of jlm. For each type 2 or 8 key
	 * of a selected module, it adds the module's type 4 keys that pass the version filter and the
	 * module's newest development key. With -p products given, modules outside them are skipped,
	 * and any product left unused makes the method throw. The oops and tooHigh sets keep each
	 * warning to once per module name.
	 */
	private static Jlm2 filterKeys (Jlm2 jlm)
		throws JlmDeployException
	{
		Iterator				i;
		JlmKey					lic;
		JlmKey					dev;
		Jlm2					keysNew = jlm.getEmptyCopy();
		String					name;
		int						role;
		JlmKey					run;
		JlmProduct				prod;
		HashSet				    tooHigh = new HashSet();
		HashSet				    oops = new HashSet();
		boolean					dev_p;
		double					rtVersion;
		
		for (Iterator iter = jlm.getKeys().iterator(); iter.hasNext(); )
		{
			lic = (JlmKey) iter.next();
			role = lic.getLicenseType();
			name = lic.getModuleName();
			prod = JlmProduct.findProduct (name);
			dev_p = false;
			rtVersion = 0.0;
			
			// With -p given, only keys of listed modules count; without it every module is
			// considered.
			if (JlmProduct.size() > 0 && prod == null)
				continue;
			// Keys of any type other than 1, 2 or 8 are ignored; a type 1 key only records its
			// version in rtVersion.
			if (role == 1) {
				dev_p = false;
				rtVersion = lic.getModuleVersion();
			}
			else if (role == 2 || role == 8)
				dev_p = true;
			else
				continue;

			/* 
			Copy the matching runtime keys into the new JLM 
			object if needed.
			 */
			 
			JlmKey rt = copyRuntimeKey (jlm, name, prod, dev_p, keysNew);
			// A name given with -n suppresses both warnings below for this module.
			boolean doTest = ! noWarningNames.contains (name);
			// rt is null when no type 4 key of the module passes the version filter, or when dev_p
			// is false. The warning is given only when no -p product was named, since named
			// products are reported by the check after the loop.
			if (rt == null) {
				if (JlmProduct.size() == 0 && 
					doTest && ! oops.contains (name)) {
					oops.add (name);
					warning 
						(I18N.format ("Cannot deploy {0} with {1} product.", 
							new Object[]{"'" + applicationName + "'", name}));
				}
				continue;
			}
			else if (dev_p) {
				dev = findKeyForModule (jlm, name, false);
				// dev is the module's newest development key; run is the newest among its
				// development and type 1 keys.
				run = findKeyForModule (jlm, name, true);

				// Same identity test as in copyRuntimeKey, so a module with several development
				// keys adds its newest one only once.
				boolean alreadyThere = false;
				for (Iterator k = keysNew.getKeys().iterator(); k.hasNext(); )
					if (k.next() == dev)
					{
						alreadyThere = true;
						break;
					}
				if (! alreadyThere)
					keysNew.add (dev);

				// Warns once per module when the newest key's whole version is above that of the
				// last copied type 4 key, e.g. run 5.0 against rt 4.2 gives 5 > 4.
				if (doTest &&
					! tooHigh.contains (name) && 
					((int) (run.getModuleVersion()) > (int) (rt.getModuleVersion()) ||
					 	(int) rtVersion > (int) (rt.getModuleVersion()))) {
					tooHigh.add (name);
					warning (I18N.format
						("At least one {0} development key is allowed for a higher version.", 
							new Object[]{name}));
				}
				
				if (prod != null)
				{
					// Marks the product as covered; the check after the loop reports every product
					// still unmarked.
					prod.setDeployed (true);
				}
			}
		}

		//----- Check if all products have been used for the deployment. -----//
	
		if (JlmProduct.size() > 0) 
		{
			String msg = "";
				
			// If a product name was given twice, findProduct only ever returns the first entry, so
			// the second stays undeployed and is reported here.
			for (i = JlmProduct.iterator(); i.hasNext(); )
			{
				prod = (JlmProduct) i.next();
				if (! prod.isDeployed())
				{
					boolean found = false;
					
					// found becomes true if any key of jlm, of any module, has type 2 or 8; it
					// only picks which of the two messages is used.
					for (Iterator kIter = jlm.getKeys().iterator(); kIter.hasNext(); )
					{
						lic = (JlmKey) kIter.next();
						role = lic.getLicenseType();
						if (role == 2 || role == 8)
						{
							found = true;
							break;
						}
					}
				
					if (! found) msg += I18N.format 
						("Cannot deploy {0} with {1} v{2} product.\nA development key (SITE or NODE) is missing for this product.\n", 
							new Object[]{"'" + applicationName + "'", prod.getProduct(), new Double (prod.getVersion())});
					else msg +=  I18N.format 
						("Cannot deploy {0} with {1} v{2} product.\nA RUNTIME key is missing for this product.\n", 
							new Object[]{"'" + applicationName + "'", prod.getProduct(), new Double (prod.getVersion())});
				}
			}

			// All unmarked products are reported together in one exception.
			if (msg.length() > 0) throw new JlmDeployJarException(msg);
		}

		return keysNew;
	}

	
	/**
	 * Reads method and field references from each jar entry through JlmClassInfo. It adds a
	 * warning when no configured registration method is called, and another when a configured
	 * package is referenced but none of its products was given with -p or -n. If the jar cannot be
	 * opened, or any entry raises an IOException or SecurityException, the method returns with no
	 * warnings added.
	 */
	private final static void checkJarReferences (String sourceFileName)
	{
		File jarFile = new File (sourceFileName);
		JarFile inputJarFile;

		try {
			inputJarFile = new JarFile (jarFile, false);
		}
		catch (IOException e) {
			return;
		}

		JlmDeployConfiguration conf = new JlmDeployConfiguration ();
		final String[] rFuncs = conf.getRegisterFunctions ();
		final JlmDeployConfiguration.PackageRule[] pkgs = conf.getPackageRules ();

		/* 
		 Scan all entries and search calls to registration function,
		 and references to license clients packages.
		 If no register function is present, a warning is emitted.
		 If a package is referenced and no product is specified through
		 the "--product" option, a warning is emitted.					
		 */

		boolean registerCalled = false;
		
		// pkgRefs[i] records whether any reference starts with the prefix of pkgs[i].
		boolean[] pkgRefs = new boolean [pkgs.length];

		/* Iterate over all entry for this .jar file */

		// The jar, and with it an entry stream left open, is closed however the scan ends.
		try {
			Enumeration 			inEnumerator = inputJarFile.entries ();
			JarEntry				inEntry;
			while (inEnumerator.hasMoreElements ()) 
			{
				inEntry = (JarEntry) inEnumerator.nextElement ();
				try {
					InputStream in = inputJarFile.getInputStream(inEntry);
					try { 
						// Every entry, not only .class files, is handed to JlmClassInfo.
						JlmClassInfo inCls = new JlmClassInfo (in);

						// ----- Scan class entries for API call. ----- //

						if (rFuncs.length > 0) {
							Iterator iterator = inCls.getMethodReferences ();
							while (iterator.hasNext ()) {
								String ref = (String) iterator.next();
								for (int i = 0; i < rFuncs.length; i++) {
									if (ref.equals (rFuncs [i]))
										registerCalled = true;
								}
							}
						}

						// ----- Scan class entries for package referenced. ----- //

						if (pkgs.length > 0) {
							// Method references are walked a second time for prefixes, because the
							// first pass only runs when register functions exist.
							Iterator iterator = inCls.getMethodReferences ();
							while (iterator.hasNext ()) {
								String ref = (String) iterator.next();
								for (int i = 0; i < pkgs.length; i++) {
									if (ref.startsWith (pkgs [i].packagePrefix))
										pkgRefs [i] = true;
								}
							}
							iterator = inCls.getFieldReferences ();
							while (iterator.hasNext ()) {
								String ref = (String) iterator.next();
								for (int i = 0; i < pkgs.length; i++) {
									if (ref.startsWith (pkgs [i].packagePrefix))
										pkgRefs [i] = true;
								}
							}
						}
					}
					catch (IOException e) {
						return;
					} catch (SecurityException e) {
						// Do nothing, return.
						return;
					}

					/* Close the uncompressed InputStream */

					in.close ();
				} catch (IOException e) {
					return;
				} catch (SecurityException e) {
					// Do nothing, return.
					return;
				}
			}
		}
		finally {
			try {
				inputJarFile.close ();
			} 
			catch (IOException ioe) { }
		}

		// A call to any one of the configured functions is enough; the message wording depends on
		// whether there is one function or several.
		if (! registerCalled && rFuncs.length > 0) {
			if (rFuncs.length == 1)
				warning (I18N.format 
					 ("The method {0} is not called by this .jar file. The deployed .jar file might not work.\nPlease consider adding a call to {0}.",
						new Object[] {"'" + rFuncs [0] + "'"}));
			else
				warning (I18N.format 
					 ("The methods {0} are not called by this .jar file. The deployed .jar file might not work.\nPlease consider adding a call to one of them.",
						new Object[] {quoteAndJoin (rFuncs)}));
		}
		for (int i = 0; i < pkgs.length; i++) 
		{
			if (pkgRefs [i]) 
			{
				boolean prodFound = false;
				// prodFound is true when any product tied to this package was given with -p.
				for (int j = 0; j < pkgs[i].products.length; j++) 
				{
					String ref = pkgs[i].products [j];
					boolean found = false;
					for (Iterator iter = JlmProduct.iterator(); iter.hasNext(); )
					{
						JlmProduct prod = (JlmProduct) iter.next();
						if (prod.getProduct().equals (ref))
							found = true;
					}
					if (found)
						prodFound = true;
				}
				if (! prodFound) 
				{
					boolean any = false;
					for (int k = 0; k < pkgs[i].products.length; k++) 
					{
						if (noWarningNames.contains (pkgs[i].products [k]))
							any = true;
					}
					if (! any) 
					{
						String pkgName = pkgs[i].packagePrefix;

						/* 
						Remove terminal '.';
						i.e. "package.name." -> "package.name".
						 */
												 	
						String displayPkgName = pkgName.substring (0, pkgName.length() - 1);
						warning ((pkgs[i].products.length == 1 ? 
							I18N.format("The .jar file makes use of the package {0}, but the product {1} was not specified for deployment.",
								new Object[]{ "'" + displayPkgName + "'", "'" + pkgs[i].products [0] + "'"}) :
							I18N.format("The .jar file makes use of the package {0}, but none of the products {1} was specified for deployment.",
								new Object[]{ "'" + displayPkgName + "'", quoteAndJoin (pkgs[i].products) })) +
							"\n" + I18N.getString ("The deployed .jar file might not work."));
					}
				}
			}
		}
	}

	/**
	 * Quotes each element and joins them with ', ': {"a", "b"} gives 'a', 'b'. The loop returns
	 * after the last element, so the array must hold at least one.
	 */
	private static String quoteAndJoin (String[] elmts)
	{
		StringBuffer s = new StringBuffer ();
		int i = 0;
		while (true) {
			s.append ("'");
			s.append (elmts [i++]);
			s.append ("'");
			if (i == elmts.length)
				return s.toString ();
			s.append (", ");
		}
	}

	/*--------------------------------------------------------------------
	 * Write a deployed .jar file.
	 * If the method succeeds, <code>true</code> is returned and a deployed
	 * [output] .jar file is created.
	 * Note: if the <code>-crypt</code> option is used, the deployment 
	 * descriptor is encrypted in the .jar (in entry <code>deploy.txt</code>).
	 *--------------------------------------------------------------------*/
	
	private final static boolean writeDeployedJar (String sourceFileName,
		String targetFileName, byte[] deployDescriptionResource)
		throws JlmDeployException
	{
		// Only checks that '.jar' appears somewhere in the name, case-insensitively, so
		// 'a.jar.bak' passes.
		if (sourceFileName.toLowerCase ().indexOf (".jar") == -1)
			throw new JlmDeployJarException (I18N
				.getString ("Can only deploy .jar file with .jar suffix."));

		trace ("deploy " + sourceFileName + " on " + targetFileName);

		File outputFile = new File (targetFileName);
		File inputFile = new File (sourceFileName);
		JarFile inputJarFile = null;
		JarOutputStream	outputJarFile = null;
	
		// If the input cannot be opened, the method returns false and no output is created.
		try {
			inputJarFile = new JarFile (inputFile);
		}
		catch (IOException e) {
			return false;
		}
			
		trace (sourceFileName + " opened.");

		boolean success = false;
		try {
			outputJarFile = new JarOutputStream(new FileOutputStream (outputFile));
			outputCreated = true;
			byte[] buffer = new byte[bufferSize];	
			int saved;
		
			try { 
				JarEntry entry;
				/*
				Copy all entries from original .jar file.
				Except the deployment descriptor and the keys file.
				 */
				 
				Enumeration e = inputJarFile.entries ();
				while (e.hasMoreElements ()) {
					entry = (JarEntry) e.nextElement ();
					final String entryName = entry.getName();
					// Any old descriptor or keys entry is left out. The new descriptor is written
					// after the loop, and a second entry with the same name would make
					// putNextEntry fail.
					if (entryName.equals (deployDescriptorName) ||
						entryName.equals (keysFileName))
						continue;
					InputStream in = inputJarFile.getInputStream (entry);
					// Copying the entry keeps its name, time and other metadata. The compressed
					// size is reset to -1 because the data is compressed again and the old size
					// would not match.
					entry = new JarEntry (entry);
					entry.setCompressedSize(-1);
					outputJarFile.putNextEntry (entry);
					while ((saved = in.read (buffer)) != -1)
						outputJarFile.write (buffer, 0, saved);
				}

				/* 
				Write out the deployment resource.
				 */

				entry = new JarEntry (deployDescriptorName);
				outputJarFile.putNextEntry (entry);
				outputJarFile.write (deployDescriptionResource, 0,
					deployDescriptionResource.length);
				trace (entry.getName() + " added.");
				
				success = true;
			}
			catch (Exception e)
			{
				// Any failure while copying or writing becomes a JlmDeployJarException, and
				// success stays false.
				throw new JlmDeployJarException (e.getMessage());
			}
			finally
			{
				outputJarFile.close ();
			}
		}
		catch (IOException e) {
			trace (sourceFileName + " closed.");
			throw new JlmDeployJarException (e.getMessage());
		}
		finally {
			try {
				inputJarFile.close ();
				trace (targetFileName + " closed.");
			}
			catch (IOException e2) { 
				throw new JlmDeployJarException (e2.getMessage());
			}
			trace (sourceFileName + " closed.");
			// Without success the partly written output is removed. deleteOutputFile uses the
			// static outputFileName, which deploy has set to the same file as targetFileName.
			if (!success)
			{
				deleteOutputFile();
				trace (targetFileName + " deleted.");
			}
		}

		if (success)
		{
			trace (sourceFileName + " is deployed on " +
				targetFileName);
			return true;
		}
		return false;
	}
	
	/*---------------------------------------------------------------------------*/
	
	final static String readDeployDescriptor (String sourceFileName)
		throws JlmDeployException
	{
		// Returns the text of deploy.txt, or null if the jar cannot be opened or holds no such
		// entry; -l relies on this null.
		if (sourceFileName.toLowerCase ().indexOf (".jar") == -1)
			throw new JlmDeployJarException (I18N
				.getString ("Can only deploy .jar file with .jar suffix."));

		File inputFile = new File (sourceFileName);
		JarFile inputJarFile = null;
	
		try {
			inputJarFile = new JarFile (inputFile);
		}
		catch (IOException e) {
			return null;
		}
		
		char[] cbuf = new char [bufferSize];
		String returnValue = null;
		try { 
			JarEntry entry;
			/*
			Look for the deployment descriptor entry and read it.
			 */
				 
			Enumeration e = inputJarFile.entries();
			while (e.hasMoreElements())
			{
				entry = (JarEntry) e.nextElement ();
				String entryName = entry.getName();
				// Stops at the first entry named exactly deploy.txt.
				if (entryName.compareTo (deployDescriptorName) != 0)
					continue;
				
				InputStream in = inputJarFile.getInputStream (entry);
				InputStreamReader in_r = new InputStreamReader (in);
				BufferedReader bf_in = new BufferedReader (in_r);
				 
				StringBuffer buffer = new StringBuffer ();
				int red;
				
				// Reads in bufferSize chunks until end of stream, so a descriptor of any length is
				// read whole.
				while ((red = bf_in.read (cbuf, 0, bufferSize)) != -1)
					buffer.append (cbuf, 0, red); 
				in_r.close ();
				bf_in.close ();

				returnValue = buffer.toString ();
				break;
			}
		}
		catch (IOException e) {
			throw new JlmDeployJarException (e.getMessage());
		}
		finally {
			try {
				inputJarFile.close ();
			}
			catch (IOException e) { 
				throw new JlmDeployJarException (e.getMessage());
			}
			
		}

		return returnValue;
	}

	/*----------------------------------------------------------------------------*/

	private static void deleteOutputFile()
	{
		// Only an output that this run has started to write is deleted.
		if (outputFileName == null || ! outputCreated)
			return;
		File outputFile = new File (outputFileName);
		if (! outputFile.exists())
			return;
		try
		{
			// A SecurityException is ignored, and the result of delete is not checked.
			outputFile.delete();
		}
		catch (SecurityException e)
		{
		}
	}

	/**
	 * With arguments, runs deploy with console output and returns false after printing any failure
	 * to stderr and removing partial output. Without arguments, it shows MainFrame on the Swing
	 * event thread and returns true.
	 */
	public static boolean doMain (String[] args)
	{
		if (args.length > 0)
		{
			try {
				JlmDeploy.deploy (args, true, new ConsoleWarningHandler());
			}
			catch (JlmDeployParametersException e) {
				// Parameter errors also print the usage text.
				deleteOutputFile();
				System.err.println (I18N.format ("ILOG deployer argument error: {0}", new Object[]{e.getMessage()}));
				System.err.println (getUsage ());
				return false;
			}
			catch (JlmDeployWarningsException e) {
				deleteOutputFile();
				System.err.println (e.getMessage());
				return false;
			}
			catch (JlmDeployException e) {
				deleteOutputFile();
				System.err.println (I18N.format ("ILOG license deployment tool error: {0}", new Object[]{e.getMessage()}));
				return false;
			} 
		}
		else
		{
			final MainFrame frame = new MainFrame();
			SwingUtilities.invokeLater (new Runnable()
			{
				public void run()
				{
					frame.setVisible (true);
				}
			});
		}
		return true;
	}

	public static void main (String[] args)
	{
		// A false result ends the JVM with status 1; after the frame has been opened main just
		// returns and the window keeps running.
		if (! doMain (args))
			System.exit(1);
	}
	
	/**
	 * Prints every warning to stderr with a WARNING prefix and then, if -w was given, throws so
	 * deploy stops before the output jar is written.
	 */
	static class ConsoleWarningHandler implements JlmDeployWarningHandler
	{
		public void handleWarnings (Collection warnings)
			throws JlmDeployWarningsException
		{
			Iterator i = warnings.iterator();		
			String warning;

			while (i.hasNext ()) {
				warning = (String) i.next();
				System.err.println (I18N.format ("WARNING: {0}", new Object[]{warning}));
			}

			if (isWarningsErrors ())
				throw new JlmDeployWarningsException
					(I18N.getString ("Stop because of --warnings-errors flag."));
		}
	}
	
	/**
	 * One -p entry: a module name, a requested version, and whether filterKeys found keys for it.
	 * The static products list is filled by parseArguments and read by filterKeys and
	 * checkJarReferences.
	 */
	final static class JlmProduct
	{
		private String productName;
		private double version;
		private boolean deployed;

		/**
		 * Insertion order is kept, which decides which of two same-named entries findProduct
		 * returns.
		 */
		private static LinkedList products = new LinkedList();
		
		public static void clear()
		{
			products = new LinkedList();
		}
		
		public static void add (JlmProduct prod)
		{
			products.add (prod);
		}

		public static Iterator iterator()
		{
			return products.iterator();
		}

		public JlmProduct (String product, double version)
		{
			this.productName = product;
			this.version = version;
			this.deployed = false;
		}

		/*--- size () ------------------------------------------------------------*/
		
		public final static int size ()
		{
			return products.size ();
		}

		/*------------------------------------------------------------------------*/
 
		public final String getProduct ()
		{
			return this.productName;
		}
	
		/*------------------------------------------------------------------------*/
	
		public final double getVersion ()
		{
			return this.version;
		}

		/*------------------------------------------------------------------------*/
	
		public final boolean isDeployed ()
		{
			return this.deployed;
		}

		/*------------------------------------------------------------------------*/
	
		public final void setDeployed (boolean deployed)
		{
			this.deployed = deployed;
		}

		/*-- findProduct -------------------------------------------------------------------------------------*/

		final static JlmProduct findProduct (String moduleName)
		{
			// Linear search for an exact, case-sensitive name; the first match wins, and null is
			// returned if there is none.
			Iterator i = iterator();
			JlmProduct p;
			while (i.hasNext())
			{
				p = (JlmProduct) i.next();
				if (p.getProduct().compareTo (moduleName) == 0)
					return p;
			}
			return null;
		}
	}
}
