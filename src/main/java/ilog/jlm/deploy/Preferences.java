/*
 * Keeps the program's settings in a properties file below the user's home directory. An in-memory
 * cache is loaded by initPreferences and served by getProperties. Changes go through
 * modifyPreferences, which applies the same callback to the cache and to a freshly read copy of
 * the file, then writes that copy back. This keeps keys written to the file by other writers since
 * startup. Reading never creates directories, while writing creates the directory first, and I/O
 * failures are caught and printed or ignored.
 */
package ilog.jlm.deploy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;
import java.util.Properties;

class Preferences {
    /**
     * Returns null when user.home is unset, when create is set and the directory cannot be made,
     * or when URL building or a security check fails; callers treat null as no file.
     */
    private static URL getPreferencesUrl(boolean create) {
        try {
            String userHome = System.getProperty("user.home");
            if (userHome == null)
                return null;
            // On Windows, or when os.name is unknown, the file is
            // "<home>\Application Data\ILOG\java\JViews\jlmdeploy.prf". Otherwise it is
            // "<home>/.ILOG/java/JViews/jlmdeploy.prf".
            String osName = System.getProperty("os.name");
            String appDir = osName == null || osName.indexOf("Windows") >= 0 ? File.separator + "Application Data" : "";
            String hiddenDir = osName == null || osName.indexOf("Windows") >= 0 ? "" : ".";
            File dir = new File(userHome + appDir + File.separator + hiddenDir + "ILOG" + File.separator + "java" + File.separator + "JViews");
            if (create && !dir.exists()) {
                dir.mkdirs();
                // mkdirs can fail without throwing, so existence is checked again.
                if (!dir.exists())
                    return null;
            }
            File file = new File(dir, "jlmdeploy.prf");
            return file.toURL();
        } catch (MalformedURLException exception) {
            exception.printStackTrace();
        } catch (AccessControlException exception) {
            exception.printStackTrace();
        } catch (SecurityException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    private static InputStream openPreferencesStream(URL url) throws IOException {
        if ("file".equals(url.getProtocol()) && !"".equals(url.getHost()))
            return new BufferedInputStream(new FileInputStream("//" + url.getHost() + url.getPath()));
        InputStream stream = url.openStream();
        if (stream != null)
            return stream;
        throw new FileNotFoundException(url.toString());
    }

    private static Properties loadProperties(URL url) {
        if (url != null) {
            try {
                InputStream stream = openPreferencesStream(url);
                try {
                    Properties props = new Properties();
                    props.load(stream);
                    return props;
                } finally {
                    stream.close();
                }
            } catch (FileNotFoundException exception) {
                // ignore
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // The result is never null; it is empty when nothing could be loaded.
        return new Properties();
    }

    private static void storeProperties(URL url, Properties preferences) {
        // Only file URLs are written; null or any other protocol is skipped.
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                File file = new File(url.getPath());
                OutputStream stream = new FileOutputStream(file);
                try {
                    preferences.store(stream, " ILOG jlmdeploy Preferences");
                } catch (IOException exception) {
                    stream.close();
                    // A failed write deletes the file so a later read finds no file rather than a
                    // partial one.
                    file.delete();
                }
                try {
                    stream.close();
                } catch (IOException exception) {
                    file.delete();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    private static Properties readPreferences() {
        // Passes false so that merely loading never creates directories.
        return loadProperties(getPreferencesUrl(false));
    }

    private static void writePreferences(Properties preferences) {
        storeProperties(getPreferencesUrl(true), preferences);
    }

    static void initPreferences() {
        cache = readPreferences();
    }

    static Properties getProperties() {
        return cache; // must not be modified!
    }

    static void modifyPreferences(PreferencesModification modification) {
        // run modification on cache
        modification.modify(cache);
        // run modification on fresh preference props
        Properties props = readPreferences();
        // The callback runs once on each copy, so it must give the intended result when applied to
        // each independently.
        modification.modify(props);
        writePreferences(props);
    }

    static File getLastDirectory(String key) {
        String dirName = getProperties().getProperty(key);
        if (dirName == null) {
            // Falls back to the working directory when no directory is stored under the key.
            dirName = System.getProperty("user.dir");
        }
        return new File(dirName);
    }

    static void setLastDirectory(final String key, final File dir) {
        modifyPreferences(new PreferencesModification() {
            public void modify(Properties props) {
                // Going through modifyPreferences writes the choice to the file at once, not only
                // to the cache.
                props.setProperty(key, dir.toString());
            }
        });
    }

    /**
     * Null until initPreferences runs; getProperties hands out this same object.
     */
    private static Properties cache;
    final static String undeployedDirectoryKey = "LastDirectoryForUndeployedJars";
    final static String deployedDirectoryKey = "LastDirectoryForDeployedJars";
}
