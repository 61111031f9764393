// Stand-in for Rinku (not served here): the shared browser client, its display handlers and open browsers.
package de.keksuccino.rinku;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefDisplayHandler;

public class RinkuClient {

    private final List<CefDisplayHandler> displayHandlers = new CopyOnWriteArrayList<>();
    private final List<RinkuBrowser> browsers = new CopyOnWriteArrayList<>();

    RinkuBrowser open(String url, boolean transparent) {
        RinkuBrowser browser = new RinkuBrowser(url, transparent, this);
        browsers.add(browser);
        return browser;
    }

    void closed(RinkuBrowser browser) {
        browsers.remove(browser);
    }

    public void addDisplayHandler(CefDisplayHandler handler) {
        displayHandlers.add(handler);
    }

    public void removeDisplayHandler(CefDisplayHandler handler) {
        displayHandlers.remove(handler);
    }

    /** Host: a message that the page of the newest open browser logs to its console, handed to the display handlers. */
    public void consoleMessage(String message) {
        if (browsers.isEmpty()) {
            System.out.println("[navigateur] aucune page ouverte");
            return;
        }
        RinkuBrowser browser = browsers.get(browsers.size() - 1);
        CefBrowser source = (CefBrowser) Proxy.newProxyInstance(CefBrowser.class.getClassLoader(), new Class<?>[]{CefBrowser.class},
                (proxy, method, arguments) -> method.getName().equals("getIdentifier") ? browser.getIdentifier() : null);
        for (CefDisplayHandler handler : displayHandlers) {
            if (handler.onConsoleMessage(source, CefSettings.LogSeverity.LOGSEVERITY_INFO, message, browser.getUrl(), 1)) {
                return;
            }
        }
        System.out.println("[console " + browser.getIdentifier() + "] " + message);
    }
}
