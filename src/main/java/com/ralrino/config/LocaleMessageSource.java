/*
 * A Spring message bean that reads the "messages" resource bundle and looks up codes in the JVM's
 * default locale through a varargs shortcut. An unknown code makes Spring throw
 * NoSuchMessageException.
 */
package com.ralrino.config;

import java.util.Locale;

import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Component;

@Component
public class LocaleMessageSource extends ResourceBundleMessageSource {

    public LocaleMessageSource() {
        setBasename("messages");
    }

    public String getMessage(String code, Object... args) {
        return getMessage(code, args, Locale.getDefault());
    }
}
