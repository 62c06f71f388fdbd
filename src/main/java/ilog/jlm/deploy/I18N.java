package ilog.jlm.deploy;

import java.text.MessageFormat;

/**
 * The texts shown by the deploy tool. No translation ships, so a text is shown as it is written.
 */
class I18N {
    static String translate(String text) {
        return text;
    }

    static String getString(String text) {
        return translate(text);
    }

    static String format(String pattern, Object[] arguments) {
        return MessageFormat.format(translate(pattern), arguments);
    }
}
