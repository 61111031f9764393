package fr.garrinia.neoadmin.crypto;

/** État reçu du serveur : le JSON d'état et la demande d'ouverture de l'écran. */
public interface AdminOpenEvent {

    String state();

    boolean isOpenRequested();
}
