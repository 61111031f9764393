package fr.garrinia.neoadmin.client;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;

/**
 * Statistiques de clics côté joueur : horodatages des 60 derniers clics
 * gauches, rapport toutes les 20 ticks (clics de la dernière seconde, nombre
 * d'échantillons, écart type des intervalles en dixièmes de milliseconde).
 */
final class TickStats {

    /**
     * Nanosecond timestamps from recordClick, oldest first, capped at 60 entries.
     */
    private static final ArrayDeque<Long> CLICK_TIMES = new ArrayDeque<>();
    private static int tickCounter;

    private TickStats() {}

    static void recordClick() {
        CLICK_TIMES.addLast(System.nanoTime());
        while (CLICK_TIMES.size() > 60) {
            CLICK_TIMES.removeFirst();
        }
    }

    static void reportStats(Minecraft minecraft) {
        // The counter only advances while a player exists; a report happens on every 20th such
        // tick.
        if (minecraft.player == null || ++tickCounter % 20 != 0) {
            return;
        }
        long now = System.nanoTime();
        // Entries older than 5 s are dropped first, so the sample count covers at most the last 5
        // s.
        while (!CLICK_TIMES.isEmpty() && now - CLICK_TIMES.peekFirst() > 5_000_000_000L) {
            CLICK_TIMES.removeFirst();
        }
        int cps = 0;
        for (long click : CLICK_TIMES) {
            // cps counts the clicks of the last second.
            if (now - click <= 1_000_000_000L) {
                cps++;
            }
        }
        // Aucun clic dans la dernière seconde : pas de rapport.
        if (cps == 0) {
            return;
        }
        int dispersion = 0;
        // Needs at least 10 samples (9 intervals), otherwise the value is 0. It is the population
        // standard deviation of the intervals in ms, times 10: 2.35 ms gives 24.
        if (CLICK_TIMES.size() >= 10) {
            Long[] samples = CLICK_TIMES.toArray(new Long[0]);
            double[] intervals = new double[samples.length - 1];
            double sum = 0;
            for (int i = 1; i < samples.length; i++) {
                intervals[i - 1] = (samples[i] - samples[i - 1]) / 1e6;
                sum += intervals[i - 1];
            }
            double average = sum / intervals.length;
            double variance = 0;
            for (double interval : intervals) {
                variance += (interval - average) * (interval - average);
            }
            dispersion = (int) Math.round(Math.sqrt(variance / intervals.length) * 10);
        }
        // Stats are computed even without a session but are only sent once a key exists.
        if (!AdminSession.hasSession()) {
            return;
        }
        // Three big-endian shorts: clicks in the last second, sample count, and dispersion capped
        // at 32000 so it fits a signed short.
        ByteBuffer payload = ByteBuffer.allocate(6);
        payload.putShort((short) cps);
        payload.putShort((short) CLICK_TIMES.size());
        payload.putShort((short) Math.min(dispersion, 32_000));
        AdminSession.sendPayload(AdminSession.TYPE_STATS, payload.array());
    }
}
