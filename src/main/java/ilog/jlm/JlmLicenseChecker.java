/*
 * Checks license keys held in a Jlm2 container against a module name and version, today's date,
 * accepted license types, host, maintenance and application restrictions, and records applications
 * found through a stack trace. registerDeployedApplication walks the trace to the archive holding
 * the calling class, validates a marker entry in it and appends an AppRegistration to a shared
 * static list. checkLicense first tries each registration in order, then falls back to the key
 * file at jlmLocation or to embedded bytes passed in a filter. For each candidate container it
 * calls checkKeys, which yields JlmSuccess when any key passes and JlmError with merged flag bits
 * otherwise. The jar statistics helpers sum entry sizes so the size recorded in a marker can be
 * compared with the archive, and most entry points synchronize on the class because the static
 * state is shared.
 */
package ilog.jlm;

import ilog.views.util.internal.IlvClassLoaderUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Has only static members; the private constructor below prevents instances.
 */
final class JlmLicenseChecker implements JlmParameters
{
    /**
     * 86,400,000 milliseconds, which still fits in an int; used to turn a millisecond difference
     * into a day count.
     */
    private static final int MILLIS_PER_DAY = 24*60*60*1000;

    /**
     * Built at class load by decodeString. markerEntryName marks a deployed archive and is left
     * out of every size sum. licenseEntryName is left out of the smallest sum and also forms the
     * default jlmLocation.
     */
    private static final String markerEntryName = decodeString("uvgcfp.kok");
    private static final String licenseEntryName = decodeString("bvpj.acd");
    private static final String reservedName = decodeString("rk ");
    
    /**
     * Added to the floor of a key's module version before comparing with the requested version.
     * Example: a key at 5.7 gives 5 + .999 = 5.999, so a request for 5.9 passes and a request for
     * 6.0 sets bit 19.
     */
    private static final double VERSION_TOLERANCE = .999;

    /**
     * Read by Jlm2.loadFromLocation in checkLicense whenever the local key file is needed;
     * setJlmLocation replaces it.
     */
    private static String jlmLocation = "/" + licenseEntryName;
    /**
     * Set by registerDeployedApplication when no deployed archive is found, cleared by
     * clearRegistration and swapped for one call by checkLicenseForApplication.
     */
    private static String registeredApplicationName = null;
    
    private static Jlm2 currentJlm = null;

    /**
     * One immutable record per successful registerDeployedApplication call; a null jlm tells
     * checkLicense to use the local key file with the registered name instead.
     */
    private static final class AppRegistration
    {
        private final String   applicationName;
        private final URL      url;
        private final Jlm2     jlm;       // non-null only for a deployed application.
        
        AppRegistration(String applicationName, URL url, Jlm2 jlm)
        {
            this.applicationName = applicationName;
            this.url = url;
            this.jlm = jlm;
        }
        
        final Jlm2 getJlm()
        {
            return this.jlm;
        }
        
        final String getApplicationName()
        {
            return this.applicationName;
        }
        
        final URL getUrl()
        {
            return this.url;
        }
    };
    
    /**
     * Set to true at the start of every registration attempt, even one that then throws; only
     * clearRegistration resets it.
     */
    private static boolean registering = false;
    /**
     * AppRegistration entries in call order. checkLicense returns the first success in this order,
     * and clearRegistration does not empty the list.
     */
    private static LinkedList registrations = new LinkedList();

    /**
     * Rotates each ASCII letter nine places forward in the alphabet and keeps its case, so 'a'
     * becomes 'j' and 'Z' becomes 'I'. Every other character comes back unchanged.
     */
    static String decodeString(String s)
    {
        StringBuffer txt = new StringBuffer(s);
        for (int i = 0; i < txt.length(); i++)
        {
            char c = txt.charAt(i);
            // Bit 5 (value 32) is the ASCII case bit. Clearing it folds lower case onto upper
            // case, so one range test covers both cases. OR-ing the saved bit back restores the
            // case, and non-letters get their own bit back, so they pass through unchanged.
            int lower = (c & 32);
            c &= ~32;
            c = ((c >= 'A') && (c <= 'Z')) ? 
                (char)(((c - 'A' + 9) % 26 + 'A') | lower) : (char)(c | lower);
            txt.setCharAt(i, c);
        }
        return txt.toString();
    }

    /**
     * Synchronized like the setter, so a reader never sees the location halfway through an update
     * by another thread.
     */
    static final synchronized String getJlmLocation()
    {
        return jlmLocation;
    }

    static final synchronized void setJlmLocation(String s)
    {
        jlmLocation = s;
    }

    static final synchronized String getRegisteredApplicationName()
    {
        return registeredApplicationName;
    }

    /**
     * SimpleDateFormat is not thread-safe. It is only reached through daysUntilDate from
     * checkKeys, which runs under checkLicense's class lock.
     */
    private static final DateFormat expiryDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);

    private JlmLicenseChecker()
    {
    }

    static final synchronized JlmKey[] getJlmKeys()
    {
        return currentJlm.getKeyArray();
    }
    
    /**
     * Takes an eight-digit yyyyMMdd integer. Zero or an unparsable value means no limit and gives
     * Integer.MAX_VALUE. The time is moved to 23:59:59 so the whole target day counts, and the
     * floor makes noon on that very day give 0 (half a day), the next day's date give 1 and an
     * earlier date give a negative count.
     */
    private static final int daysUntilDate(int date)
    {
    	if (date == 0)
    		return Integer.MAX_VALUE;
        Date dt = null;
        try { dt = expiryDateFormat.parse(Integer.toString(date)); }
        catch (ParseException pe) { return Integer.MAX_VALUE; }
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(dt);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        dt = cal.getTime();
        Date now = new Date();
        return (int) Math.floor((dt.getTime() - now.getTime()) / (double) MILLIS_PER_DAY);
    }

    /**
     * Keeps keys that carry no application name or exactly applicationName. With a null
     * applicationName only keys without an application survive, because equals(null) is false.
     */
    private static Jlm2 filterByApplication(Jlm2 jlm, String applicationName)
    {
        Jlm2 filteredJlm = jlm.getEmptyCopy();
        Collection keys = jlm.getKeys();
        for (Iterator it = keys.iterator(); it.hasNext(); )
        {
            JlmKey key = (JlmKey) it.next();
            String keyApp = key.getApplicationName();
            if (keyApp == null || keyApp.equals(applicationName))
                filteredJlm.add(key);
        }
        return filteredJlm;
    }
    
    /**
     * Merges the error sets of the rejected keys. A set that contains every bit of another set is
     * dropped, so each reported failure belongs to a key that failed the fewest checks. The
     * remaining sets are then OR-ed together.
     */
    private static long combineErrorFlags(Collection errorSet)
    {
        // eliminate supersets before or-ing all the bits
        HashSet unionSet = new HashSet(errorSet);
        Iterator it, it2;
        for (it = errorSet.iterator(); it.hasNext(); )
        {
            Long flags1 = (Long) it.next();
            if (!unionSet.contains(flags1)) continue;
            for (it2 = errorSet.iterator(); it2.hasNext(); )
            {
                Long flags2 = (Long) it2.next();
                if (!unionSet.contains(flags2)) continue;
                long f1 = flags1.longValue(), f2 = flags2.longValue();
                if (f1 != f2)
                {
                    // f1 == f1 & f2 means every bit of f1 is also in f2, so f2 is the larger set
                    // and is removed. Example: {0x8000, 0x48000} leaves 0x8000, while disjoint
                    // sets {0x8000, 0x40000} are both kept and give 0x48000.
                    long fa = f1 & f2;
                    if (fa != 0 && f1 == fa) // f1 is a superset
                        while (unionSet.remove(flags2)) ; // remove all f2s
                }
            }
        }
        long totalErrorFlags = 0;
        for (it = unionSet.iterator(); it.hasNext(); )
        {
            Long flags = (Long) it.next();
            totalErrorFlags |= flags.longValue();
        }
        return totalErrorFlags;
    }

    /**
     * Tests each key independently and records the failed checks as bits in one long per key. Bit
     * 15 is expiry, 18 host, 19 version, 20 and 24 application, 21 and 26 maintenance, 23 module
     * and 25 type. A key with no bits set counts as valid, and the valid keys are combined into
     * the widest expiry, the latest maintenance end, banner permission and the list of allowed
     * applications.
     */
    private static final JlmResult checkKeys(Jlm2 jlm, String myName, double ilvVersion, int today, String applicationName, String myProvider, String myOemName, int acceptedTypes, boolean arrayError, boolean allowsAllModules, boolean arrayRestrict)
    {
        LinkedList keyRestriction = new LinkedList();
        HashSet errorSet = new HashSet();
        JlmKey[] keys = jlm.getKeyArray();
        long totalErrorFlags = 0;
        long expDays = -1;
        int maintExpDate = -1;
        boolean foundValid = false;
        boolean allowsBanner = true;
        Jlm2 validKeysJlm = jlm.getEmptyCopy();
        // Taken once so every key is compared with the same instant; only needed when there are
        // keys.
        Date now = null;
        if (keys.length > 0)
            now = new Date();
        for (int i = 0; i < keys.length; i++)
        {
            JlmKey key = keys[i];
            long errorFlags = 0;
            // The bit is set but never recorded because of the continue. Such keys leave no trace,
            // and if every key is like this the result is the same as an empty container: bit 16.
            if (!key.isSignatureValid())
            {
                // such a key is skipped without being reported
                errorFlags |= 1 << 11;
                continue;
            }
            if (!key.isNotExpired())
                errorFlags |= 1 << 15;
            // acceptedTypes is a bit mask; the default 15 accepts any type sharing a bit with 0–3,
            // and after StrictFilter only types with bit 2 pass. The rejected type value is stored
            // from bit 32 upward.
            if ((key.getLicenseType() & acceptedTypes) == 0)
                errorFlags |= 1 << 25 | ((long) key.getLicenseType()) << 32;
            // Skipped for "*" checks, which accept keys of every module. The version test only
            // runs when the module name matches.
            if (!allowsAllModules)
            {
                if (!myName.equals(key.getModuleName()))
                    errorFlags |= 1 << 23;
                else if ((Math.floor(key.getModuleVersion()) + VERSION_TOLERANCE) < ilvVersion)
                    errorFlags |= 1 << 19;
            }
            String keyApp = key.getApplicationName();
            // With an application registered, only keys for another application fail. With none
            // registered, any application-bound key fails with bit 24.
            if (arrayRestrict)
            {
                if (applicationName != null)
                {
                    if (keyApp != null && !keyApp.equals(applicationName))
                        errorFlags |= 1 << 20;
                }
                else
                {
                    if (keyApp != null) 
                        errorFlags |= 1L << 24;
                }
            }
              
            if (!key.isHostValid())
                errorFlags |= 1 << 18;
            int myExpDate = key.getMaintenanceEnd();
            // today and the maintenance end are compared as yyyyMMdd integers, so today == 0 (as
            // passed by checkLicenseForApplication) never triggers this. The date is kept from bit
            // 38, where an eight-digit value still fits below bit 63.
            if (myExpDate != 0 && myExpDate < today)
                errorFlags |= (key.isMaintenanceStrict() ? 1L << 26 : 1L << 21) | ((long) myExpDate) << 38;
            Date keyExpirationDate = key.getExpirationDate();
            // An expiration date equal to now or earlier counts as expired, with the same bit as
            // isNotExpired.
            if (keyExpirationDate != null && !keyExpirationDate.after(now))
                errorFlags |= 1 << 15;
            if (errorFlags != 0)
            {
                errorSet.add(new Long(errorFlags));
                totalErrorFlags |= errorFlags;
            }
            else
            {
                // Keys of license type 1 never add an application name to the restriction list.
                if (key.getLicenseType() != 1)
                {
                    if ((keyApp != null) && (keyRestriction != null))
                        if (!keyRestriction.contains(keyApp))
                            keyRestriction.add(keyApp);
                }
                foundValid = true;
                // null means no application restriction. Once a valid key without an application
                // is seen, the guard at the add keeps the list null for the rest of the loop.
                if (keyApp == null) keyRestriction = null;
                validKeysJlm.add(key);
                // A key without a maintenance end (0) sets the value to 0 when it is not already
                // 0; otherwise any larger date replaces the current value.
                if (myExpDate == 0 && maintExpDate != 0)
                    maintExpDate = 0;
                else if (myExpDate > maintExpDate) // keep the latest maintenance end
                    maintExpDate = myExpDate;
                if (!key.getBannerFlag())
                    allowsBanner = false;
                // Keeps the largest day count. A key without an expiration date sets
                // Integer.MAX_VALUE, which no later key can exceed.
                if (keyExpirationDate == null)
                    expDays = Integer.MAX_VALUE;
                else
                {
                    long keyExpDays = (long) Math.floor((keyExpirationDate.getTime() - now.getTime()) / (double) MILLIS_PER_DAY);
                    if (expDays < keyExpDays)
                        expDays = keyExpDays;
                }
            }
        }

        JlmResult errCaseRes;

        if (foundValid == false)
        {
            // No valid key and no recorded flags covers an empty container or one with only bad
            // signatures; bit 16 reports it.
            if (totalErrorFlags == 0)
            {
                totalErrorFlags = 1L << 16;
            }
            else
            {
                totalErrorFlags = combineErrorFlags(errorSet);
            }

            errCaseRes = new JlmError(totalErrorFlags,
                                      acceptedTypes, today, 
                                      jlm, null, applicationName, myProvider, myOemName);
        }
        else
            errCaseRes = new JlmSuccess((int)expDays, daysUntilDate(maintExpDate), 
                                        keyRestriction, allowsBanner,
                                        validKeysJlm, arrayError);

        return errCaseRes;
    }
    
    /**
     * Filters are applied in list order, so order matters. StrictFilter overwrites acceptedTypes
     * with 4, so an OverrideBit4Filter after it leaves 0 and every key fails the type test, while
     * one before it has no effect. LocalTypeMaskFilter narrows only the local-file check, and
     * EmbeddedJlmFilter replaces both the registrations and the key file.
     */
    static final synchronized JlmResult checkLicense(String userConditionOption, double ilvVersion, int today, List filters)
    {
        byte[] embeddedJlm = null;
        // Bits 0–3 accepted unless a filter narrows them.
        int acceptedTypes = 15;     // force 0x0F for the moment
        // All bits set, so by default the mask leaves acceptedTypes unchanged at the local check.
        final int DEFAULT_LIC_TYPE_MASK = -1;
        int licenseTypesMask = DEFAULT_LIC_TYPE_MASK;
        String myProvider = null;
        String myOemName = null;
        boolean arrayRestrict = true;
        boolean userHasLicense = false;

        if (filters != null)
        {
        	Iterator it = filters.iterator();
        	while (it.hasNext())
        	{
        		Object filter = it.next();
        		
        		if (filter instanceof StrictFilter)
        			acceptedTypes = 4;

        		else if (filter instanceof OverrideBit4Filter)
        			acceptedTypes &= ~4;

        		else if (filter instanceof OverrideBit1Filter)
        			acceptedTypes &= ~1;

        		else if (filter instanceof LocalTypeMaskFilter)
        			licenseTypesMask &= ~4;

        		else if (filter instanceof NoApplicationRestrictionFilter)
        			arrayRestrict = false;
        		
        		else if (filter instanceof ProviderFilter)
        			myProvider = ((ProviderFilter)filter).getProvider();
        		
        		else if (filter instanceof OemNameFilter)
        			myOemName = ((OemNameFilter)filter).getOemName();

        		else if (filter instanceof EmbeddedJlmFilter)
        			embeddedJlm = ((EmbeddedJlmFilter)filter).getJlmData();
        	}
        }
        
        boolean allowsAllModules = false;
        
        // "*" checks every module of the local file for the registered application. Without a
        // registered name there is nothing to match, so bit 16 is returned at once.
        if (userConditionOption.equals("*") == true)
        {
            if (registeredApplicationName == null)
            {
                return new JlmError(1L << 16,
                                    acceptedTypes, today, 
                                    null, null, registeredApplicationName, myProvider, myOemName);
            }
            // at this point we're supposed to find a match in the local jlm,
            // if there is one (we know that registeredApplicationName is defined).
            allowsAllModules = true;
        }
        
        JlmResult res = null;
        
        // Registrations are skipped for "*" checks and when embedded bytes were given.
        // userHasLicense starts true and turns false at the first registration without a deployed
        // container. Deployed entries after that are checked with arrayError false, and the local
        // path below runs again if none succeeds.
        if (registrations.size() != 0 && (allowsAllModules == false) && embeddedJlm == null)
        {
            userHasLicense = true;
            // Attempt to verify licenses against each deployed application.
            Jlm2  localJlm = null;
            for (Iterator i = registrations.iterator(); i.hasNext(); )
            {
                AppRegistration reg = (AppRegistration)i.next();
                Jlm2 jlm = reg.getJlm();  // non null only for a deployed application.
                if (jlm == null)
                {
                    // Loaded at most once per call and shared by every local registration in the
                    // list.
                    if (localJlm == null)
                        localJlm = Jlm2.loadFromLocation(jlmLocation, false, 0, true);
                    jlm = localJlm;
                    userHasLicense = false;
                    res = checkKeys(jlm, userConditionOption, ilvVersion, today, registeredApplicationName, myProvider, myOemName, acceptedTypes, userHasLicense, allowsAllModules, arrayRestrict);
                }
                else
                    res = checkKeys(jlm, userConditionOption, ilvVersion, today, reg.getApplicationName(), myProvider, myOemName, acceptedTypes, userHasLicense, allowsAllModules, arrayRestrict);
                // The first success wins. Otherwise the result of the last registration tried is
                // kept.
                if (res instanceof JlmSuccess)
                    return res;
            }
        }
        if (!userHasLicense)
        {
        	Jlm2 jlm;
        	
        	// The bytes come from EmbeddedJlmFilter and are handed to loadFromUrl with a fixed
        	// file URL, or with null if that URL cannot be built.
        	if (embeddedJlm != null)
        	{
        		URL fakeLocation;
        		
        		try
        		{
        			fakeLocation = new URL("file:embedded.jlm");
        		}
        		catch (MalformedURLException mue)
        		{
        			fakeLocation = null;
        		}
        		
        		jlm = Jlm2.loadFromUrl(fakeLocation, embeddedJlm, false, 0, false);
        	}
        	else
        		jlm = Jlm2.loadFromLocation(jlmLocation, false, 0, true);
        	
        	/*
        	 * Fixme: when selecting jlm keys according to registeredApplicationName,
        	 * we do not have any provision for an application "" (empty string).
        	 */
            if (jlm.getErrorCode() != 0)
                return new JlmError(jlm.getErrorCode(),
                                    acceptedTypes, today, 
                                    null, jlm.getErrorDetail(), registeredApplicationName, myProvider, myOemName);
            // With no registered application, keys bound to any application are accepted.
            if (registeredApplicationName == null)
                arrayRestrict = false;
            // licenseTypesMask is applied only here, so LocalTypeMaskFilter does not affect
            // deployed registrations.
            res = checkKeys(jlm, userConditionOption, ilvVersion, today, registeredApplicationName, myProvider, myOemName, acceptedTypes & licenseTypesMask, userHasLicense, allowsAllModules, arrayRestrict);
            // For "*", a success is narrowed to the keys usable by the registered application and
            // returned as a deployment success rather than the plain JlmSuccess.
            if (allowsAllModules && res instanceof JlmSuccess)
            {
                Jlm2 localJlm = ((JlmSuccess)res).getJlm();
                Jlm2 filteredJlm = filterByApplication(localJlm, registeredApplicationName);
                if (filteredJlm == null)
                    return new JlmError(1L << 16,
                                        acceptedTypes, today, 
                                        localJlm, null, registeredApplicationName, myProvider, myOemName);
                return new JlmDeploySuccess(registeredApplicationName, filteredJlm);
            }
        }
        else if (res == null)
        {
            res = new JlmError(1L << 16,
                               acceptedTypes, today, 
                               null, null, registeredApplicationName, myProvider, myOemName);
        }
        return res;    
    }

        
    /**
     * Clear the registration state.
     * The JLM location is not modified.
     */
    static final synchronized void clearRegistration()
    {
        // The registrations list is left unchanged, so earlier deployed registrations still take
        // part in checkLicense.
        registeredApplicationName = null;
        registering = false;
    }
    
    /**
     * t's stack trace locates the frame of methodName, given as class.method, and the frame after
     * it is the caller. The caller's class resource URL is turned into an archive URL, and the
     * marker at addInMarkerPath is read. The marker is checked for size, checksum and application
     * name before keys are loaded from it. Without such an archive the name becomes the registered
     * local name, and a different name registered earlier throws. A registration is appended on
     * every non-throwing path.
     */
    static final synchronized void registerDeployedApplication(Throwable t, String methodName, String applicationName, String addInMarkerPath) throws JlmDeployException
    {
        registering = true; // Set to true immediately.

        String regName = JlmApplicationName.normalize(applicationName);
        StackTraceElement[] stack = t.getStackTrace();
        URL jarList = null;
        Jlm2 jlm = null;
        
        // After a frame is handled and skipped with continue, the scan resumes after the caller
        // and looks for another frame of methodName.
        for (int i = 0; i < stack.length; i++)
        {
            String methodMapped = stack[i].getClassName() + "." + stack[i].getMethodName();
            if (methodMapped.equals(methodName) == false)
                continue;

            // the caller of the registering method
            i++;
            if (i >= stack.length)
                break;
                
            String className = stack[i].getClassName();
            // a.b.C becomes /a/b/C.class. Nested classes keep their $ suffix, which matches their
            // class file name.
            String classToFileName = "/" + className.replace('.', '/') + ".class";

            // add-in bundle class location
            URL fileUrl = Jlm2.findResource(classToFileName);
            if (fileUrl == null)
                continue;

            // platform: and bundle: URLs are resolved through the platform's static resolve(URL)
            // method, found by reflection. If no loader can supply that class, or the call fails,
            // this frame is skipped.
            if (fileUrl.getProtocol().equals("platform") || fileUrl.getProtocol().startsWith("bundle"))
            {
                // Case of OSGi dynamic loading.
                try
                {
                    /*
                     * Resolve under Eclipse.
                     * Expected call to org.eclipse.core.runtime.Platform.resolve(platform:URL):(file|jar):URL
                     * The class is looked up by reflection in the available class loaders.
                     */
                    Class platformResolverClass = null;
            		ArrayList loaders;
                    try
                	{
                		// If the utility class cannot be linked at run time, only the context
                		// loader and this package's loader are tried.
                		loaders = new ArrayList(IlvClassLoaderUtil.getRegisteredClassLoaders());
                	} 
                	catch (NoClassDefFoundError err)
                	{
                		loaders = new ArrayList();                   		
                	}
            		// The context loader is tried first and the loader of Jlm2 last.
            		loaders.add(0, Thread.currentThread().getContextClassLoader());
                    loaders.add((jlm2ClassCache == null ? (jlm2ClassCache = class$("ilog.jlm.Jlm2")) : jlm2ClassCache).getClassLoader());
                    
                    for (int loaderIndex = 0; loaderIndex < loaders.size(); loaderIndex++)
                    {
                    	try
                    	{
                    		ClassLoader loader = (ClassLoader) loaders.get(loaderIndex);
                    		// A null context loader falls back to Class.forName with this class's
                    		// own loader.
                    		if (loader == null)
		                        platformResolverClass = Class.forName("org.eclipse.core.runtime.Platform");
                    		else
                    			platformResolverClass = Class.forName("org.eclipse.core.runtime.Platform", true, loader);
                    	}
                    	catch (ClassNotFoundException cnfere)
                    	{ // try another one..
                    	}
                    	catch (ClassFormatError cfe)
                    	{
                    	}
                    	if (platformResolverClass != null)
                    		break;
                    }
                           
                    if (platformResolverClass == null)
                    {
                        continue;
                    }

                    URL tmpUrl = null;
                    
                    Method methodToResolve = platformResolverClass.getMethod("resolve", new Class[] {urlClassCache == null ? (urlClassCache = class$("java.net.URL")): urlClassCache });
                    // resolve is static, so the target object is null.
                    tmpUrl = (URL)methodToResolve.invoke(null, new Object[] { fileUrl });
                    fileUrl = tmpUrl;
                }
                catch (SecurityException e)
                {
                    continue;
                }
                catch (NoSuchMethodException e)
                {
                    continue;
                }
                catch (IllegalAccessException e)
                {
                    continue;
                }
                catch (IllegalArgumentException e)
                {
                    continue;
                }
                catch (InvocationTargetException e)
                {
                    continue;
                }
            }
            // Some loaders expose a getLocations() method whose elements print as "[path
            // archive]". Each such archive is opened, and the first one holding the class file
            // gives a jar:file: URL.
            if (fileUrl.getProtocol().equals("classloader"))
            {
            	/*
            	 * A location like classloader:[file://folder/something.jar archive]/a/b/c/c.class
            	 * is resolved through the "getLocations" method of the class loaders.
            	 */
            	URL embedUrl = null;
            	ArrayList loaders;
                try
            	{
            		loaders = new ArrayList(IlvClassLoaderUtil.getRegisteredClassLoaders());
            	} 
            	catch (NoClassDefFoundError err)
            	{
            		loaders = new ArrayList();                   		
            	}
        		loaders.add(0, Thread.currentThread().getContextClassLoader());
                loaders.add((jlm2ClassCache == null ? (jlm2ClassCache = class$("ilog.jlm.Jlm2")) : jlm2ClassCache).getClassLoader());
                
                for (int loaderIndex = 0; loaderIndex < loaders.size(); loaderIndex++)
                {
                    ClassLoader loader = (ClassLoader) loaders.get(loaderIndex);
            		if (loader == null)
            			continue;
					Method locator;
					try
					{
						// A null parameter list selects the no-argument overload.
						locator = loader.getClass().getMethod("getLocations", null);
					} catch (NoSuchMethodException nsme)
					{
						continue;
					} catch (SecurityException sere)
					{
						continue;
					}
					Object errReturn;
					try
					{
						errReturn = locator.invoke(loader, null);
					} catch (IllegalAccessException e)
					{
						continue;
					} catch (IllegalArgumentException e)
					{
						continue;
					} catch (InvocationTargetException e)
					{
						continue;
					}
					try
					{
						Object[] location = (Object[]) errReturn;
						for (int j = 0; j < location.length; j++)
						{
							String uri = location[j].toString();
							if (!uri.startsWith("[") || !uri.endsWith(" archive]"))
								continue;
							// "[/x/y.jar archive]" becomes "/x/y.jar".
							String stringjarUrl = uri.substring(1, uri.length() - " archive]".length());
							JarFile jar;
							try
							{
								jar = new JarFile(stringjarUrl);
							} catch (IOException ioe)
							{
								continue;
							}
							try
							{
								// Jar entry names have no leading slash, hence substring(1).
								if (jar.getJarEntry(classToFileName.substring(1)) == null)
									continue;
							} finally
							{
								try
								{
									jar.close();
								} catch (IOException e)
								{
								}
							}
							try
							{
								embedUrl = new URL("jar:file:" + stringjarUrl + "!" + classToFileName);
							} catch (MalformedURLException mue)
							{
								continue;
							}
							break;
						}
					} catch (ClassCastException cce)
					{
						continue;
					}
					if (embedUrl != null)
						break;
                }
                if (embedUrl != null)
                	fileUrl = embedUrl;
            }
            // code-source:/x/y.jar!/a/C.class becomes jar: plus the file URL of /x/y.jar, followed
            // by "!//a/C.class". Only the text up to '!' is used afterwards. If the jar: URL
            // cannot be built, fileUrl keeps its code-source form.
            if (fileUrl.getProtocol().equals("code-source"))
            {
                String codeSourceLocation = fileUrl.toString().substring("code-source:".length());
                String localJarAbsoluteURL = "";
                int jarSeparation = codeSourceLocation.indexOf('!');
                if (jarSeparation >= 0)
                {
                    localJarAbsoluteURL = "!/" +codeSourceLocation.substring(jarSeparation + 1);
                    codeSourceLocation = codeSourceLocation.substring(0, jarSeparation);
                }
                String literalUrl;
                try
                {
                    literalUrl = new File(codeSourceLocation).toURL().toString();
                } catch (MalformedURLException mue)
                {
                    literalUrl = "file:" + codeSourceLocation;
                }
                try
                {
                    fileUrl = new URL("jar:" + literalUrl + localJarAbsoluteURL);
                } catch (MalformedURLException mue)
                {
                }
            }
            // add-in bundle jar location
            String locationString = fileUrl.toString();

            // Without '!' the class was not loaded from an archive, so there is no marker to read.
            int exclamationIndex = locationString.indexOf('!');
            if (exclamationIndex < 0)
                continue;

            // Keeps the archive part up to and including '!' and appends the marker path, for
            // example jar:file:/x/y.jar! plus /marker-name.
            String jarListEntry = locationString.substring(0, exclamationIndex + 1) + addInMarkerPath;
            try
            {
                jarList = new URL(jarListEntry);

                String markerContent;
                try
                {
                	DeployMarkerReader markerReader = new DeployMarkerReader(jarList, true);
                    // A missing marker means this archive is not deployed and the scan continues;
                    // a marker that exists but is empty is an error.
                    if (!markerReader.hasContent())
                    {
                        if (!markerReader.exists())
                        	continue;
						throw new JlmDeployException(JlmReferences.format("{0} is empty.", new Object[] {jarListEntry }));
                    }
                    markerContent = markerReader.getContent();
                }
                catch (IOException ioe)
                {
                	throw new JlmDeployException(JlmReferences.format("{0} could not be read: {1}", new Object[] {jarListEntry, ioe.toString()}));
                }

                // Removes the jar:, wsjar: or zip: prefix to get a URL for the archive itself. A
                // zip: path is a plain file path and is turned into a file: URL.
                String jarPath = locationString.substring(0, exclamationIndex);
                if (jarPath.startsWith("jar:"))
                	jarPath = jarPath.substring(4);
                else if (jarPath.startsWith("wsjar:"))
                	jarPath = jarPath.substring(6);
                else if (jarPath.startsWith("zip:"))
                {
                	jarPath = jarPath.substring(4);
                	try
                	{
                		jarPath = new File(jarPath).toURL().toString();
                		if (jarPath.startsWith("file:") == false)
                			jarPath = "file:" + jarPath;
                	}
                	catch (MalformedURLException mue)
                	{
                		jarPath = "file:" + jarPath;
                	}
                }
                
                int[] jarStats;
                try
                {
                	jarStats = computeJarStats(new URL(jarPath), jarList);
                }
                catch (IOException ioe)
                {
                	throw new JlmDeployException(JlmReferences.format("{0} could not be read: {1}", new Object[] {jarPath, ioe.toString()}));
                }
                JlmDeployTagger tagger = new JlmDeployTagger(markerContent);
                // The marker's size may match any of the three sums: entries except the license
                // entry and META-INF, entries except META-INF, or all entries. The marker entry is
                // excluded from each sum. The message reports only the first sum.
                if (tagger.getSize() != jarStats[0] && tagger.getSize() != jarStats[1] && tagger.getSize() != jarStats[2])
                    throw new JlmDeployException(JlmReferences.format("{0}: Size mismatch, found {1} bytes, {2} was expected.", new Object[] {jarPath, new Integer(jarStats[0]), new Integer(tagger.getSize())}));
                // Both values come from the tagger, which computes one checksum and parses the
                // other from the marker.
                if (tagger.getExpectedChecksum() != tagger.getComputedChecksum())
                    throw new JlmDeployException(JlmReferences.format("{0}: Checksum mismatch, {1} was expected.", new Object[] {jarPath, Integer.toHexString(tagger.getExpectedChecksum())}));
                if (!tagger.getApplicationName().equals(regName))
                    throw new JlmDeployException(JlmReferences.format("{0}: Application name mismatch, found {1}, {2} was expected.", new Object[] {jarPath, tagger.getApplicationName(), regName}));
                String tagVersion = tagger.getValue("ILOG-DEPLOY v");
                // A version tag of exactly "1.0" selects format argument 0 for loadFromUrl; any
                // other version selects 1.
                boolean arrayVersion = tagVersion.equals("1.0") == true;

                jlm = Jlm2.loadFromUrl(jarList, null, true, arrayVersion == true? 0 : 1, true);
                // The first archive that passes every check ends the stack scan.
                break;
            }
            catch (MalformedURLException mue)
            {
            }
            continue; // Scan for another location
        }
       
        // No deployed archive found: the name is recorded as the local application, and the keys
        // will come from the local file.
        if (jlm == null)
        {
            // Not running deployed (e.g., IDE).
            if (registeredApplicationName == null)
                registeredApplicationName = regName;
            else if (registeredApplicationName.equals(regName) == false)
                throw new JlmDeployException(JlmReferences.format("{0}: Another application name \"{1}\" was already registered before.", new Object[] {methodName, registeredApplicationName}));
        }

        registrations.add(new AppRegistration(regName, jarList, jlm));
    }

    /**
     * Return the statistics of interest for a given Jar.
     * @param url          location of the Jar file.
     * @param connection   optional URL whose Jar file connection is tried first.
     * @return the computed values, or an array of 3 zeros when the Jar is not marked.
     */
    static int[] computeJarStats(URL url, URL connection) throws IOException
    {
        int[] jarSizes = null;
        // 0-2: number of bytes in descending order; 3: a flag, which is true when the jar is marked and checked.

        if (connection != null)
        {
            URLConnection urlConnection = connection.openConnection();
            if (urlConnection instanceof JarURLConnection)
            {
                try
                {
                    JarFile jarFile = ((JarURLConnection) urlConnection).getJarFile();
                    if (jarFile != null)
                    {
                        jarSizes = computeJarFileStats(jarFile);
                        if (jarSizes[3] > 0)
                            return jarSizes;
                    }
                } 
                catch (IOException ioe)
                {
                }
            }
        }

        // computeJarStreamStats closes the stream it is given.
        jarSizes = computeJarStreamStats(openUrlStream(url));
        if (jarSizes[3] > 0)
            return jarSizes;
        
		// Only local files can be opened with RandomAccessFile for the executable search.
		if (!"file".equals(url.getProtocol()))
		{
			return new int[3];
		}

		// Look for a Jar appended to a Windows executable file.
		try
		{
			RandomAccessFile raf = new RandomAccessFile(url.getFile(), "r");
			try
			{
				// 'M', 'Z' signature
				raf.seek(0);
				byte[] intBuffer = new byte[2];
				raf.readFully(intBuffer);
				if (intBuffer[0] != 'M' || intBuffer[1] != 'Z')
				{
					return new int[3];
				}
				// offset of the PE header
				raf.seek(0x3c);
				intBuffer = new byte[4];
				raf.readFully(intBuffer);
				int pePointer = (intBuffer[0] & 0xFF)
						+ ((intBuffer[1] & 0xFF) << 8)
						+ ((intBuffer[2] & 0xFF) << 16)
						+ ((intBuffer[3] & 0xFF) << 24);

				raf.seek(pePointer);
				intBuffer = new byte[4];
				raf.readFully(intBuffer);
				if (intBuffer[0] != 'P' || intBuffer[1] != 'E' || intBuffer[2]!=0x00 || intBuffer[3]!=0x00)
				{
					return new int[3];
				}

				/*
				 * Search the end of central directory record backwards
				 * from the end of the file.
				 */
				long cdHeaderStart = raf.length() - 22;
				long cdDirectoryOffset;
				long cdDirectoryLength;

				long startBnd = Math.max(cdHeaderStart - 65535, 0);

				int oneByte;
				for (long offset = cdHeaderStart; offset >= startBnd; offset--)
				{
					raf.seek(offset);
					oneByte = raf.readByte();
					// The bytes 80, 75, 5, 6 are the ZIP end-of-central-directory signature.
					if (oneByte != 80)
						continue;

					oneByte = raf.readByte();
					if (oneByte != 75)
						continue;

					oneByte = raf.readByte();
					if (oneByte != 05)
						continue;

					oneByte = raf.readByte();
					if (oneByte != 06)
						continue;

					// current disk number, disk with central directory
					if (raf.readShort() != 0)
						continue;
					if (raf.readShort() != 0)
						continue;

					// number of entries on this disk and in total
					oneByte = raf.readShort();
					if (raf.readShort() != oneByte)
						continue;

					// values are stored in the little endian order.
					intBuffer = new byte[4];
					raf.readFully(intBuffer);
					cdDirectoryLength = ((long) (intBuffer[0] & 0xFF))
							+ ((long) (intBuffer[1] & 0xFF) << 8)
							+ ((long) (intBuffer[2] & 0xFF) << 16)
							+ ((long) (intBuffer[3] & 0xFF) << 24);

					intBuffer = new byte[4];
					raf.readFully(intBuffer);
					cdDirectoryOffset = ((long) (intBuffer[0] & 0xFF))
							+ ((long) (intBuffer[1] & 0xFF) << 8)
							+ ((long) (intBuffer[2] & 0xFF) << 16)
							+ ((long) (intBuffer[3] & 0xFF) << 24);

					// Offsets in the record are relative to the start of the archive, so the
					// archive begins this far into the file. Example: record at 150000, directory
					// length 2000 and directory offset 48000 give 100000.
					long fileOffset = offset - cdDirectoryOffset - cdDirectoryLength;
					if (fileOffset > 0)
					{
						InputStream jarInputStream = openUrlStream(url);
						// Skip fileOffset bytes
						long toSkip = fileOffset;
						// skip may skip fewer bytes than asked; a zero return ends the loop early.
						while (toSkip > 0)
						{
							long oneSkip = jarInputStream.skip(toSkip);
							toSkip -= oneSkip;
							if (oneSkip == 0)
								break;
						}
						// A stream that could not reach the offset is closed, and the search goes
						// on further back for another signature.
						if (toSkip == 0)
						{
							jarSizes = computeJarStreamStats(jarInputStream);
							if (jarSizes[3] > 0)
								return jarSizes;
						}
						else
						{
							jarInputStream.close();
						}
					}
				}
			} finally
			{
				raf.close();
			}
		} catch (IOException ioe)
		{
		}

		return new int[3];

    }
    
    /**
     * The first 3 elements are the byte counts in descending order,
     * the 4th one is 1 when the marker entry is contained.
     */
    static int[] computeJarFileStats(JarFile jarFile) throws IOException
    {
        boolean markerContained = false;      
        int charCount = 0;
        int totalCharCount = 0;
        int licenseCount = 0;
        for (Enumeration it = jarFile.entries(); it.hasMoreElements(); )
        {
            JarEntry entry = (JarEntry) it.nextElement();
            if (entry.getName().equals(markerEntryName))
            {
                markerContained = true;
                continue;
            }
            totalCharCount += entry.getSize();
            if (entry.getName().startsWith("META-INF/"))
                continue;
            charCount += entry.getSize();
            if (entry.getName().equals(licenseEntryName))
                continue;
            licenseCount += entry.getSize();
        }
        return new int[]{licenseCount, charCount, totalCharCount, markerContained ? 1: 0};
    }


    /**
     * Unlike computeJarStats, reads only the stream over url, with no JarFile attempt and no
     * executable search.
     */
    static int[] computeUrlStats(URL url) throws IOException
    {
        InputStream jarInputStream = openUrlStream(url);
        return computeJarStreamStats(jarInputStream);
    }

    /**
     * Same statistics as computeJarFileStats, read from a stream which is closed afterwards.
     */
    private static int[] computeJarStreamStats(InputStream jarInputStream) throws IOException
    {
        JarInputStream jarStream = null;
        jarStream = new JarInputStream(jarInputStream);
        JarEntry entry = null;
        int licenseCount = 0;
        int charCount = 0;
        int totalCharCount = 0;
        boolean markerContained = false;
        for (entry = jarStream.getNextJarEntry(); entry != null; entry = jarStream.getNextJarEntry())
        {
            // Reading to the end of the entry lets ZipInputStream fill in a size that the local
            // header left unset, which the sums below rely on.
            jarStream.closeEntry(); // Important.
            if (entry.getName().equals(markerEntryName))
            {
                markerContained = true;
                continue;
            }
            totalCharCount += entry.getSize();
            if (entry.getName().startsWith("META-INF/"))
                continue;
            charCount += entry.getSize();
            if (entry.getName().equals(licenseEntryName))
                continue;
            licenseCount += entry.getSize();
        }
        jarStream.close();
        return new int[]{licenseCount, charCount, totalCharCount, markerContained ? 1: 0};
    }

    /**
    * null is returned in case of failure.
    */
    static int[] computeZipStats(URL url)
    {
        ZipInputStream zipStream;
        try
        {
            zipStream = new ZipInputStream(openUrlStream(url));
            ZipEntry entry = null;
            int licenseCount = 0;
            int charCount = 0;
            int totalCharCount = 0;
            for (entry = zipStream.getNextEntry(); entry != null; entry = zipStream.getNextEntry())
            {
                zipStream.closeEntry(); // Important.
                // Marker should not be counted.
                if (entry.getName().equals(markerEntryName))
                    continue;
                totalCharCount += entry.getSize();
                if (entry.getName().startsWith("META-INF/"))
                    continue;
                charCount += entry.getSize();
                if (entry.getName().equals(licenseEntryName))
                    continue;
                licenseCount += entry.getSize();
            }
            return new int[]{licenseCount, charCount, totalCharCount};
        } catch (IOException ioe)
        {
            return null;
        }
    }
    
    /**
     * Opens a stream on the URL; a file URL with a host is read as a UNC path.
     */
    private static InputStream openUrlStream(URL url) throws IOException
    {
        String path = url.getPath();
        InputStream jarInputStream;
        if ("file".equals(url.getProtocol()) && !"".equals(url.getHost()))
        {
            jarInputStream = new BufferedInputStream(new FileInputStream("//" + url.getHost() + path));
        }
        else
        {
            jarInputStream = url.openStream();
        }
        return jarInputStream;
    }
    
    /**
     * Looks for the marker at the root of the caller's archive.
     */
    static final void registerDeployedApplicationAtDefaultPath(Throwable t, String methodName, String applicationName) throws JlmDeployException
    {
        registerDeployedApplication(t, methodName, applicationName, "/" + markerEntryName);
    }
    
    static final synchronized boolean isRegistering()
    {
        return registering;
    }
    
    /**
     * Returns true as soon as one non-directory URL names an archive whose marker entry can be
     * opened. URLs ending in a slash or backslash are treated as directories and skipped. Open
     * failures and malformed URLs just move on to the next URL.
     */
    static final boolean containsDeployedJar(List urls)
    {
        for (Iterator it = urls.iterator(); it.hasNext(); )
        {
            URL url = (URL) it.next();
            String urlString = url.toString();
            if (!urlString.endsWith("/") && !urlString.endsWith("\\"))
            {
                String jarEntryName = "jar:" + urlString + '!' + "/" + markerEntryName;
                try
                {
                    URL jarUrl = new URL(jarEntryName);
                    InputStream jarInputStream;
                    try
                    {
                        jarInputStream = openUrlStream(jarUrl);                      
                        try { jarInputStream.close(); } catch (IOException ioe) {}
                        return true;
                    }
                    catch (IOException ioe)
                    {
                    }
                }
                catch (MalformedURLException mue)
                {
                }
            }
        }
        return false;
    }
    
    /**
     * Works on a copy, so the caller's list is never modified; the new filter goes last.
     */
    private static final List appendFilter(List previous, JlmFilter filter)
    {
        List result;
        
        if (previous == null)
        	result = new LinkedList();
        else
        	result = new LinkedList(previous);
        result.add(filter);
        
        return result;    	
    }
    
    static final JlmResult checkLicenseWithFilter(String userConditionOption, double ilvVersion, int today, JlmFilter filter)
    {
    	return checkLicense(userConditionOption, ilvVersion, today, appendFilter(null, filter));
    }
    
    /**
     * The bit-0 override is appended after the filters in previous, so it clears bit 0 from
     * whatever value those filters left.
     */
    static final JlmResult checkLicenseOverridingBit1(String userConditionOption, double ilvVersion, int today, List previous)
    {
    	return checkLicense(userConditionOption, ilvVersion, today, appendFilter(previous, new OverrideBit1Filter()));
    }

    static final JlmResult checkLicenseOverridingBit4(String userConditionOption, double ilvVersion, int today, List previous)
    {
    	return checkLicense(userConditionOption, ilvVersion, today, appendFilter(previous, new OverrideBit4Filter()));
    }    	

    /**
     * Appended last, StrictFilter resets acceptedTypes to 4 and undoes any type narrowing done by
     * earlier filters in previous.
     */
    static final JlmResult checkLicenseStrict(String userConditionOption, double ilvVersion, int today, List previous)
    {
    	return checkLicense(userConditionOption, ilvVersion, today, appendFilter(previous, new StrictFilter()));
    }

    
    /**
    * Checks all modules of the local jlm as if the given application
    * name was registered; the registered name is restored afterwards.
    */
    static final JlmResult checkLicenseForApplication(String appName)
    {
        String previousAppName = registeredApplicationName;
        try
        {
            registeredApplicationName = appName;
            return JlmLicenseChecker.checkLicense("*", 0, 0, (List) null);
        }
        finally
        {
            registeredApplicationName = previousAppName;
        }
    }

	/**
	 * Filled on first use by registerDeployedApplication, so the class lookup is done at most once
	 * each.
	 */
	static Class jlm2ClassCache;
	static Class urlClassCache;
    
	/**
	 * Turns a failed lookup into NoClassDefFoundError, keeping the original exception as its
	 * cause.
	 */
	static Class class$(String className) 
	{
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) 
		{
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe);
		}
	}


}
