/*
 * Keeps one undo history per engine in a static weak map: register creates it, callers push
 * snapshots onto the manager they get, and revert pops the newest and runs its restore. Nothing is
 * stored for an engine that was never registered, so get and revert give null for it.
 */
package com.quaviza.edit;

import com.quaviza.common.ReaderEngine;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The undo history of one engine, newest edit last.
 */
public class EditManager {
    /**
     * Weak keys let an engine's history go away once nothing else holds the engine; ReaderEngine
     * does not override equals, so keys match by identity.
     */
    private static final Map<ReaderEngine, EditManager> managers = new WeakHashMap<ReaderEngine, EditManager>();
    private final ArrayList<EditSnapshot> history = new ArrayList<EditSnapshot>();

    public static synchronized void register(ReaderEngine engine) {
        // Registering twice keeps the existing history instead of wiping it.
        if (!managers.containsKey(engine)) {
            managers.put(engine, new EditManager());
        }
    }

    /**
     * The engine's history, or null for an engine that was never registered.
     */
    public static synchronized EditManager get(ReaderEngine engine) {
        return managers.get(engine);
    }

    /**
     * Undoes the newest edit of the engine and returns it; null when there is none.
     */
    public static EditSnapshot revert(ReaderEngine engine) {
        EditManager manager = get(engine);
        if (manager == null) {
            return null;
        }
        EditSnapshot snapshot;
        // Only the pop is locked on the manager; restore runs after the lock is released, so other
        // threads are not held while text is put back.
        synchronized (manager) {
            if (manager.history.isEmpty()) {
                return null;
            }
            // Newest last makes this a stack: edits are undone in reverse order.
            snapshot = manager.history.remove(manager.history.size() - 1);
        }
        snapshot.restore();
        return snapshot;
    }

    /**
     * Instance method, so a caller needs the manager from get, which is null for an unregistered
     * engine.
     */
    public synchronized void push(EditSnapshot snapshot) {
        history.add(snapshot);
    }

    public synchronized int getRevertCount() {
        return history.size();
    }

    public synchronized void clear() {
        history.clear();
    }
}
