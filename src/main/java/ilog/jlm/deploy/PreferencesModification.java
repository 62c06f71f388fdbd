/*
 * Callback that edits a Properties object; modifyPreferences applies it to cached and stored
 * copies.
 */
package ilog.jlm.deploy;

import java.util.Properties;

interface PreferencesModification {
    void modify(Properties props);
}
