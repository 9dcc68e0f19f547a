/*
 * Draws a corner HUD panel with the auto-mute state: the on/off flag, the count of pending
 * suspicions, up to four alert lines and a short-lived status message. Status text arrives through
 * the synchronized pushStatus, and render reads it under the same class lock. The rest of the
 * state comes from an AutoMuteManager snapshot, fetched at most every 180 ms and cached in static
 * fields that only render and its sync helper write. Nothing is drawn when auto mode is off,
 * nothing is pending and no status is live.
 */
package ru.mitanex.minehelper;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class AutoMuteHudOverlay {
    /**
     * Caps the snapshot request and the alert lines drawn, and sizes cachedAlertLines.
     */
    private static final int HUD_ALERT_LIMIT = 4;
    private static final long HUD_SYNC_INTERVAL_MS = 180L;

    private static String statusText = "";
    private static int statusColor = 0xFFFFD86B;
    /**
     * Expiry time of the status; the initial 0 means no status is ever live until pushStatus runs.
     */
    private static long statusUntilMs = 0L;
    /**
     * Starts at 0 so the first render always pulls a snapshot.
     */
    private static long nextHudSyncMs = 0L;
    private static boolean cachedEnabled = false;
    private static int cachedPendingCount = 0;
    private static List<AutoMuteManager.AutoMuteAlert> cachedAlerts = List.of();
    /**
     * Reused across syncs; only the first cachedVisibleAlertLines slots are drawn.
     */
    private static final String[] cachedAlertLines = new String[HUD_ALERT_LIMIT];
    private static int cachedVisibleAlertLines = 0;

    private AutoMuteHudOverlay() {
    }

    /**
     * Null text becomes empty and the duration is raised to at least 700 ms, so a 200 ms request
     * still shows for 700 ms.
     */
    public static synchronized void pushStatus(String text, int color, long durationMs) {
        statusText = text == null ? "" : text;
        statusColor = withOpaqueAlpha(color);
        statusUntilMs = System.currentTimeMillis() + Math.max(700L, durationMs);
    }

    public static void render(class_310 client, class_332 context) {
        if (client == null || context == null) {
            return;
        }
        if (!class_310.method_1498()) {
            return;
        }

        long now = System.currentTimeMillis();
        String localStatus;
        int localStatusColor;
        synchronized (AutoMuteHudOverlay.class) {
            // An expired status reads as blank; copying text and colour under the lock keeps the
            // pair consistent with a concurrent pushStatus.
            localStatus = now <= statusUntilMs ? statusText : "";
            localStatusColor = statusColor;
        }
        syncHudStateIfNeeded(now);
        if (!cachedEnabled && cachedPendingCount == 0 && localStatus.isBlank()) {
            return;
        }

        int width = 360;
        int x = context.method_51421() - width - 8;
        int y = 8;
        // Base height plus 11 per alert line and 12 for a live status, e.g. 3 alerts with a status
        // give 70 + 33 + 12 = 115.
        int boxHeight = 70 + cachedVisibleAlertLines * 11;
        if (!localStatus.isBlank()) {
            boxHeight += 12;
        }
        context.method_25294(x, y, x + width, y + boxHeight, 0xB0000000);
        context.method_25294(x, y, x + width, y + 1, 0x80FFFFFF);

        context.method_25303(client.field_1772, "MineHelper Auto • " + (cachedEnabled ? "ON" : "OFF"), x + 8, y + 8, 0xFFFFFFFF);
        context.method_25303(
            client.field_1772,
            "Подозрений: " + cachedPendingCount,
            x + 8,
            y + 20,
            cachedPendingCount == 0 ? 0xFF9FA8B0 : 0xFFFFD86B
        );
        context.method_25303(
            client.field_1772,
            "RALT: открыть панель • ЛКМ: наказать • X: отмена",
            x + 8,
            y + 31,
            0xFFA8B9CA
        );

        int lineY = y + 45;
        for (int i = 0; i < cachedVisibleAlertLines; i++) {
            context.method_25303(client.field_1772, cachedAlertLines[i], x + 8, lineY, 0xFFD9E8F7);
            lineY += 11;
        }
        // Reports alerts beyond those drawn, e.g. 7 pending with 4 visible shows "+3".
        if (cachedPendingCount > cachedVisibleAlertLines) {
            context.method_25303(client.field_1772, "+" + (cachedPendingCount - cachedVisibleAlertLines) + " ещё в очереди", x + 8, lineY, 0xFFA8B9CA);
            lineY += 11;
        }

        if (!localStatus.isBlank()) {
            context.method_25303(client.field_1772, localStatus, x + 8, lineY + 1, localStatusColor);
        }
    }

    /**
     * Does nothing until nextHudSyncMs; otherwise copies the snapshot fields and rebuilds the
     * alert lines.
     */
    private static void syncHudStateIfNeeded(long now) {
        if (now < nextHudSyncMs) {
            return;
        }

        AutoMuteManager.HudSnapshot snapshot = AutoMuteManager.getHudSnapshot(HUD_ALERT_LIMIT);
        cachedEnabled = snapshot.enabled();
        cachedPendingCount = snapshot.pendingCount();
        cachedAlerts = snapshot.topAlerts();
        // Also guards against a snapshot returning more alerts than requested.
        cachedVisibleAlertLines = Math.min(HUD_ALERT_LIMIT, cachedAlerts.size());

        // Every slot is reset, so no line from a larger earlier snapshot survives.
        for (int i = 0; i < HUD_ALERT_LIMIT; i++) {
            cachedAlertLines[i] = "";
        }

        for (int i = 0; i < cachedVisibleAlertLines; i++) {
            AutoMuteManager.AutoMuteAlert alert = cachedAlerts.get(i);
            String trigger = alert.triggerText() == null ? "" : alert.triggerText().trim();
            String line = alert.nick() + " • " + alert.ruleId() + " • " + alert.reasonLabel();
            if (!trigger.isBlank()) {
                line += " • " + trigger;
            }
            // Long lines are cut to 56 characters plus "...", so a 70-character line becomes 59.
            if (line.length() > 56) {
                line = line.substring(0, 56) + "...";
            }
            cachedAlertLines[i] = line;
        }

        nextHudSyncMs = now + HUD_SYNC_INTERVAL_MS;
    }

    /**
     * Only a zero alpha byte is replaced: 0x00FF0000 becomes 0xFFFF0000, while 0x80FFFFFF is kept
     * as is.
     */
    private static int withOpaqueAlpha(int color) {
        return (color & 0xFF000000) == 0 ? (0xFF000000 | color) : color;
    }
}
