package com.renverel.catalog;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

/**
 * Waits for the catalog's background work, and finds components inside its panels.
 */
public class TestSupport {

    /** Runs on the event thread and returns the result. */
    public static <T> T onEdt(final Callable<T> work) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result.set(work.call());
                } catch (Exception e) {
                    failure.set(e);
                }
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Polls the condition on the event thread for up to ten seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(onEdt(condition))) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out waiting for " + what);
    }

    /** Waits for the catalog's count label to read the text. */
    public static void waitForLabel(final CatalogPanel panel, final String text) throws Exception {
        waitFor("count label '" + text + "'", new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(countLabel(panel));
            }
        });
    }

    /** The first component of the type inside the container, depth first. */
    public static <T> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses and releases the mouse on the component, on the event thread. */
    public static void pressAndRelease(final Component component) throws Exception {
        onEdt(new Callable<Object>() {
            public Object call() {
                component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
                component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
                return null;
            }
        });
    }

    /** The text of the catalog's count label. */
    public static String countLabel(CatalogPanel panel) {
        return find(panel, NavPanel.class).getCountLabel().getText();
    }
}
