/*
 * A listener registry backed by a CopyOnWriteArrayList. Its static helpers hold listeners through
 * WeakReferences, so a registered object can still be garbage collected. Both weak helpers walk
 * the list and remove cleared references as they go, which the snapshot iteration allows.
 */
package com.telvovia.commonlib.utils;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Iteration runs over a snapshot, so a listener may add or remove listeners while being notified.
 */
public class Listeners<T> implements Iterable<T> {

    private final CopyOnWriteArrayList<T> mListeners = new CopyOnWriteArrayList<>();

    public boolean add(T listener) {
        // addIfAbsent compares by equals, so a listener already held is not added again and false
        // is returned.
        return mListeners.addIfAbsent(listener);
    }

    public boolean remove(T listener) {
        return mListeners.remove(listener);
    }

    @Override
    public Iterator<T> iterator() {
        return mListeners.iterator();
    }

    /**
     * A listener already held is not added twice. References cleared by the garbage collector are
     * dropped on the way.
     */
    public static <T> void addWeakListener(T listener, Listeners<WeakReference<T>> listeners) {
        boolean found = false;
        // Removing entries inside this loop is safe for the iteration, because the iterator works
        // on a snapshot of the list.
        for (WeakReference<T> ref : listeners) {
            final T item = ref.get();
            if (item == null) {
                listeners.remove(ref);
            } else if (item == listener) {
                found = true;
            }
        }
        if (!found) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    public static <T> void removeWeakListener(T listener, Listeners<WeakReference<T>> listeners) {
        for (WeakReference<T> ref : listeners) {
            final T item = ref.get();
            // Cleared references are removed here too, so a removal also tidies the list.
            if ((item == null) || (item == listener)) {
                listeners.remove(ref);
            }
        }
    }
}
