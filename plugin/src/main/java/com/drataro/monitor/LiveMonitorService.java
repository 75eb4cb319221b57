/*
 * Keeps two bounded, timestamped in-memory logs, one for join events and one for alerts, that
 * several threads can share. Each add puts the current instant in front of the message and appends
 * it while holding the list's own lock. Once the cap is passed it drops the oldest entry. The
 * snapshot getters copy a list under the same lock, so readers get a stable, unmodifiable view.
 */
package com.drataro.monitor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class LiveMonitorService {
    private final int maxJoinEntries;
    private final int maxAlertEntries;
    private final List<String> joinEvents;
    private final List<String> alerts;

    public LiveMonitorService(int maxJoinEntries, int maxAlertEntries) {
        // Caps below 20 are raised to 20, so a requested cap of 5 becomes 20.
        this.maxJoinEntries = Math.max(20, maxJoinEntries);
        this.maxAlertEntries = Math.max(20, maxAlertEntries);
        this.joinEvents = Collections.synchronizedList(new ArrayList<>());
        this.alerts = Collections.synchronizedList(new ArrayList<>());
    }

    public void addJoinEvent(String message) {
        append(joinEvents, maxJoinEntries, message);
    }

    public void addAlert(String message) {
        append(alerts, maxAlertEntries, message);
    }

    public List<String> getJoinEventsSnapshot() {
        synchronized (joinEvents) {
            return List.copyOf(joinEvents);
        }
    }

    public List<String> getAlertsSnapshot() {
        synchronized (alerts) {
            return List.copyOf(alerts);
        }
    }

    private void append(List<String> target, int maxEntries, String message) {
        String entry = "[" + Instant.now() + "] " + Objects.requireNonNull(message, "message");
        synchronized (target) {
            target.add(entry);
            if (target.size() > maxEntries) {
                target.remove(0);
            }
        }
    }
}
