/*
 * Builds a JSON inventory of the client's mods on a background thread and sends it as a TYPE_MODS
 * payload through AdminSession. collectReport receives the word list from
 * AdminSession.applySession and gathers loaded mod ids with versions (minecraft and neoforge
 * excluded), one line per jar found up to three levels under the mods folder, and the selected
 * resource pack ids. scanJar reads each jar as a zip, counts matches of the words in entry names
 * and class bytes without loading any class, and computeSha256Prefix fingerprints the whole file.
 * The send is posted back to the client thread, where sendPayload drops it if no session key is
 * set by then.
 */
package fr.garrinia.neoadmin.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Inventaire des mods sans charger de classe : mods chargés, jars du dossier
 * mods (empreinte, displayName du toml, occurrences des identifiants demandés)
 * et packs de ressources sélectionnés.
 */
final class ModReport {

    /**
     * Captures 1 to 60 characters between the quotes after displayName =, e.g. displayName = "Foo
     * Mod" gives Foo Mod.
     */
    private static final Pattern displayNamePattern = Pattern.compile("displayName\\s*=\\s*\"([^\"]{1,60})\"");

    private ModReport() {}

    static void collectReport(List<String> codeWords) {
        Thread scanner = new Thread(() -> {
            try {
                JsonObject report = new JsonObject();
                JsonArray mods = new JsonArray();
                for (IModInfo info : ModList.get().getMods()) {
                    String id = info.getModId();
                    if (id.equals("minecraft") || id.equals("neoforge")) {
                        continue;
                    }
                    mods.add(id + "@" + info.getVersion());
                }
                report.add("mods", mods);

                JsonArray files = new JsonArray();
                // Character budget for the jar lines: each line costs its length plus 4, e.g. a
                // 96-character line uses 100, and the line that would drive it below 0 ends the
                // scan without being added.
                int budget = 27_000;
                try (var walk = Files.walk(FMLPaths.MODSDIR.get(), 3)) {
                    // The stream keeps only .jar paths, at most 150, and is iterated lazily
                    // through the Iterable cast so that try-with-resources still closes the walk.
                    for (Path jar : (Iterable<Path>) walk.filter(path -> path.toString().endsWith(".jar")).limit(150)::iterator) {
                        String info = scanJar(jar, codeWords);
                        // Taille totale bornée : on s'arrête au premier dépassement.
                        if ((budget -= info.length() + 4) < 0) {
                            break;
                        }
                        files.add(info);
                    }
                } catch (IOException | UncheckedIOException ignored) {
                    // répertoire illisible : rapport partiel.
                }
                report.add("files", files);

                JsonArray packs = new JsonArray();
                try {
                    Minecraft.getInstance().getResourcePackRepository().getSelectedIds()
                            .forEach(packs::add);
                } catch (RuntimeException ignored) {
                    // métadonnée optionnelle.
                }
                report.add("packs", packs);

                String json = report.toString();
                // Posted to the client thread, where sendPayload encrypts with the key current at
                // that moment.
                Minecraft.getInstance().execute(
                        () -> AdminSession.sendPayload(AdminSession.TYPE_MODS, json.getBytes(StandardCharsets.UTF_8)));
            } catch (RuntimeException | Error exception) {
                // Rapport au mieux : l'échec est seulement journalisé.
                org.slf4j.LoggerFactory.getLogger("NeoAdmin")
                        .warn("Rapport de mods impossible", exception);
            }
        }, "neoadmin-modscan");
        scanner.start();
    }

    /** nom.jar | sha256 (16 hex) | displayName | id1=occurrences,id2=... */
    private static String scanJar(Path jar, List<String> codeWords) {
        String displayName = "";
        Map<String, Integer> hits = new java.util.LinkedHashMap<>();
        long classBytes = 0;
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            int scanned = 0;
            // scanned++ is compared before incrementing, so at most 30,000 entries per jar are
            // examined.
            while (entries.hasMoreElements() && scanned++ < 30_000) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName().toLowerCase(Locale.ROOT);
                for (String word : codeWords) {
                    // Entry names count too. An entry whose lower-case path contains the word
                    // scores one hit, and its class bytes can add another.
                    if (name.contains(word)) {
                        hits.merge(word, 1, Integer::sum);
                    }
                }
                // Only the first mods.toml match counts, and at most 20,000 bytes of it are read.
                if (name.equals("meta-inf/neoforge.mods.toml") && displayName.isEmpty()) {
                    String toml = new String(zip.getInputStream(entry).readNBytes(20_000), StandardCharsets.UTF_8);
                    Matcher matcher = displayNamePattern.matcher(toml);
                    if (matcher.find()) {
                        // "|" is the field separator of the jar line, so it is replaced inside the
                        // name.
                        displayName = matcher.group(1).replace("|", "/");
                    }
                } else if (name.endsWith(".class") && entry.getSize() > 0 && entry.getSize() < 2_000_000
                        && classBytes < 300_000_000) {
                    // Contenu binaire de la classe lu en ISO-8859-1 : on y
                    // cherche les identifiants demandés.
                    String content = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.ISO_8859_1)
                            .toLowerCase(Locale.ROOT);
                    // ISO-8859-1 maps each byte to one char, so the string length equals the
                    // number of bytes read.
                    classBytes += content.length();
                    for (String word : codeWords) {
                        if (content.contains(word)) {
                            hits.merge(word, 1, Integer::sum);
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException exception) {
            // Counts gathered before the failure are kept, and "(illisible)" is used only when no
            // display name was found yet.
            displayName = displayName.isEmpty() ? "(illisible)" : displayName;
        }
        StringBuilder found = new StringBuilder();
        // Words appear in the order of their first hit, for example "foo=3,bar=1".
        hits.forEach((word, count) -> found.append(found.length() > 0 ? "," : "").append(word).append('=').append(count));
        // Line layout: file name, 16 hex digest characters or "?", display name, then the word
        // counts, each separated by "|".
        return jar.getFileName() + "|" + computeSha256Prefix(jar) + "|" + displayName + "|" + found;
    }

    private static String computeSha256Prefix(Path jar) {
        try (InputStream in = Files.newInputStream(jar)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65_536];
            int read;
            // read returns -1 at end of file, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            // The first 16 hex characters, i.e. the first 8 of the 32 digest bytes.
            return HexFormat.of().formatHex(digest.digest()).substring(0, 16);
        } catch (IOException | NoSuchAlgorithmException exception) {
            // "?" stands in the hash field when the file cannot be read.
            return "?";
        }
    }
}
