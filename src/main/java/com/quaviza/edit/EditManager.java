package com.quaviza.edit;

import com.quaviza.common.Context2;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The undo history of one engine, newest edit last.
 */
public class EditManager {
    private static final Map<Context2, EditManager> managers = new WeakHashMap<Context2, EditManager>();
    private final ArrayList<EditSnapshot> history = new ArrayList<EditSnapshot>();

    public static synchronized void register(Context2 engine) {
        if (!managers.containsKey(engine)) {
            managers.put(engine, new EditManager());
        }
    }

    /**
     * The engine's history, or null for an engine that was never registered.
     */
    public static synchronized EditManager get(Context2 engine) {
        return managers.get(engine);
    }

    /**
     * Undoes the newest edit of the engine and returns it; null when there is none.
     */
    public static EditSnapshot revert(Context2 engine) {
        EditManager manager = get(engine);
        if (manager == null) {
            return null;
        }
        EditSnapshot snapshot;
        synchronized (manager) {
            if (manager.history.isEmpty()) {
                return null;
            }
            snapshot = manager.history.remove(manager.history.size() - 1);
        }
        snapshot.restore();
        return snapshot;
    }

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
