/*
 * Starts each task on its own new thread, with no pool and no handle for the result.
 */
package ru.vallera.viki.executors;

public final class CoreExecutor {

    private CoreExecutor() {
    }

    /**
     * Runs the task on a daemon thread named after its owner and name.
     */
    public static void runAsync(Runnable task, Class<?> owner, String name) {
        Thread thread = new Thread(task, owner.getSimpleName() + "-" + name);
        // As a daemon, the thread never keeps the JVM running after the main thread ends.
        thread.setDaemon(true);
        thread.start();
    }
}
