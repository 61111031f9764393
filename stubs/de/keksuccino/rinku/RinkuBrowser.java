// Stand-in for Rinku (not served here): a browser that keeps its url and prints what it is given.
package de.keksuccino.rinku;

import net.minecraft.resources.Identifier;

public class RinkuBrowser {

    private static int nextId = 1;

    private final int id = nextId++;
    private final String url;
    private final Renderer renderer;
    private final RinkuClient client;

    RinkuBrowser(String url, boolean transparent, RinkuClient client) {
        this.url = url;
        this.renderer = new Renderer(transparent);
        this.client = client;
    }

    public int getIdentifier() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public boolean isTextureReady() {
        return true;
    }

    public Identifier getTextureIdentifier() {
        return Identifier.fromNamespaceAndPath("rinku", "browser_" + id);
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void resize(int width, int height) {
        print("taille " + width + "x" + height);
    }

    /**
     * This stub runs nothing: it only prints the code and ignores sourceUrl and line. A real
     * browser, as with CEF's executeJavaScript of the same signature, runs the code in the page.
     */
    public void executeJavaScript(String code, String sourceUrl, int line) {
        print("js " + code);
    }

    public void sendMousePress(int x, int y, int button) {
        print("souris appui " + x + " " + y + " bouton " + button);
    }

    public void sendMouseRelease(int x, int y, int button) {
        print("souris relâche " + x + " " + y + " bouton " + button);
    }

    public void sendMouseMove(int x, int y) {
        print("souris " + x + " " + y);
    }

    public void sendMouseWheel(int x, int y, double amount, int modifiers) {
        print("molette " + x + " " + y + " " + amount);
    }

    public void sendKeyPress(int key, int scancode, int modifiers) {
        print("touche appui " + key);
    }

    public void sendKeyRelease(int key, int scancode, int modifiers) {
        print("touche relâche " + key);
    }

    public void sendKeyTyped(char character, int modifiers) {
        print("caractère " + character);
    }

    public void setFocus(boolean focus) {
        print("focus " + focus);
    }

    public void close() {
        client.closed(this);
        print("fermé");
    }

    private void print(String what) {
        System.out.println("[navigateur " + id + "] " + what);
    }

    public record Renderer(boolean isTransparent) {}
}
