/*
 * Wraps the two client entry points, opening the admin screen and applying session data, so that
 * any Throwable from AdminScreen.handleOpen or AdminSession.applySession is logged instead of
 * reaching the caller.
 */
package fr.garrinia.neoadmin.client;

import org.slf4j.LoggerFactory;

import fr.garrinia.neoadmin.crypto.AdminOpenEvent;

/** Points d'entrée vers le client : les erreurs sont journalisées sans faire tomber le jeu. */
public final class ClientCalls {

    private ClientCalls() {}

    public static void dispatchOpen(AdminOpenEvent event) {
        try {
            AdminScreen.handleOpen(event);
        } catch (Throwable throwable) {
            LoggerFactory.getLogger("NeoAdmin").error("[NeoAdmin] Erreur client évitée", throwable);
        }
    }

    public static void dispatchData(byte[] data) {
        try {
            AdminSession.applySession(data);
        } catch (Throwable throwable) {
            LoggerFactory.getLogger("NeoAdmin").error("[NeoAdmin] Erreur client évitée", throwable);
        }
    }
}
