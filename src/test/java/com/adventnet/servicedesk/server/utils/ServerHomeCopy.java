package com.adventnet.servicedesk.server.utils;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Test support: a copy of the server home's conf made SDDataManager's standalone root, and swaps of static fields. */
public final class ServerHomeCopy {
    private ServerHomeCopy() {
    }

    /** Copies server/conf into home/conf and makes home the root; returns the root to give back to restore. */
    public static String use(Path home) throws Exception {
        String saved = SDDataManager.getInstance().getRootDir();
        Path conf = Files.createDirectories(home.resolve("conf"));
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("server.home"), "conf"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, conf.resolve(file.getFileName()), REPLACE_EXISTING);
            }
        }
        rootAt(home.toString());
        return saved;
    }

    public static void restore(String savedRoot) {
        rootAt(savedRoot.substring(0, savedRoot.length() - 1));
    }

    private static void rootAt(String dir) {
        String savedDir = System.getProperty("server.dir");
        System.setProperty("server.dir", dir);
        SDDataManager.setStandAlone(true);
        if (savedDir == null) {
            System.clearProperty("server.dir");
        } else {
            System.setProperty("server.dir", savedDir);
        }
    }

    /** Sets a private static field and returns the value it had. */
    public static Object swapStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }
}
