// Stand-in for the file-sync toolkit's DefaultFileSynchronizer: only the members this code calls.
package com.zoho.toolkit.filesync;

import com.zoho.toolkit.filesync.configurations.SyncDirectory;
import com.zoho.toolkit.filesync.configurations.SyncEntities;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;
import com.zoho.toolkit.filesync.internal.FileSynchronizer;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Pushes files to the peer node. The peer is another machine that is not here: the destination
 * path (the peer's installation directory, as rsync would reach it over ssh) is a folder on this
 * machine standing for it, so the files are really copied. A mirrored directory is made equal to
 * the source: files copied, files the source lacks deleted, the excluded ones neither copied nor
 * deleted (as rsync --delete --exclude does). Parts that fail are reported in the Result with
 * rsync's exit value for a partial transfer, 23. Robocopy (a Windows share) is not on this machine.
 */
public class DefaultFileSynchronizer implements FileSynchronizer {
    private static final Logger LOGGER = Logger.getLogger(DefaultFileSynchronizer.class.getName());
    private static final int PARTIAL_TRANSFER = 23;

    public Result sync(SynchronizationBuilder job) throws Exception {
        Object config = job.getFileSyncConfig().getConfig();
        if (!(config instanceof RsyncConfig)) {
            throw new IllegalStateException("Only rsync pushes run on this machine; robocopy needs a Windows share");
        }
        RsyncConfig rsync = (RsyncConfig) config;
        if (rsync.isUseCredentials() && !Files.exists(Paths.get(rsync.getPemFilePath()))) {
            throw new IOException("PEM file " + rsync.getPemFilePath() + " does not exist");
        }
        Path source = Paths.get(job.getSourcePath()).toAbsolutePath().normalize();
        Path destination = Paths.get(job.getDestinationPath()).toAbsolutePath().normalize();
        LOGGER.log(Level.INFO, "Pushing {0} to {1}@{2}:{3}", new Object[]{source, rsync.getUsername(), job.getFileSyncConfig().getMachineName(), destination});
        SyncEntities entities = job.getEntities();
        Result result = new Result();
        for (String file : entities.getFiles()) {
            try {
                Path target = destination.resolve(file);
                Files.createDirectories(target.getParent());
                Files.copy(source.resolve(file), target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            } catch (IOException e) {
                LOGGER.warning("Cannot push " + file + ": " + e);
                result.getFileResultMap().put(file, new SyncFailResult(PARTIAL_TRANSFER, List.of(file)));
            }
        }
        for (SyncDirectory dir : entities.getMirrorDir()) {
            List<String> failed = mirror(source.resolve(dir.getName()), destination.resolve(dir.getName()), dir);
            if (!failed.isEmpty()) {
                result.getDirResultMap().put(dir, new SyncFailResult(PARTIAL_TRANSFER, failed));
            }
        }
        return result;
    }

    private static List<String> mirror(Path from, Path to, SyncDirectory dir) throws IOException {
        List<String> failed = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path path : (Iterable<Path>) walk::iterator) {
                Path rel = from.relativize(path);
                if (isExcluded(path, rel, from, dir) || excludedParent(rel, from, dir)) {
                    continue;
                }
                Path target = to.resolve(rel.toString());
                try {
                    if (Files.isDirectory(path)) {
                        Files.createDirectories(target);
                    } else {
                        Files.createDirectories(target.getParent());
                        Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                } catch (IOException e) {
                    LOGGER.warning("Cannot push " + path + ": " + e);
                    failed.add(rel.toString());
                }
            }
        }
        if (Files.isDirectory(to)) {
            List<Path> extra = new ArrayList<>();
            try (Stream<Path> walk = Files.walk(to)) {
                for (Path path : (Iterable<Path>) walk::iterator) {
                    Path rel = to.relativize(path);
                    if (!rel.toString().isEmpty() && !Files.exists(from.resolve(rel.toString()))
                            && !isExcluded(from.resolve(rel.toString()), rel, from, dir) && !excludedParent(rel, from, dir)) {
                        extra.add(path);
                    }
                }
            }
            extra.sort(Comparator.reverseOrder());
            for (Path path : extra) {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    failed.add(to.relativize(path).toString());
                }
            }
        }
        return failed;
    }

    /** Whether a directory above rel (within the mirrored directory) is excluded. */
    private static boolean excludedParent(Path rel, Path from, SyncDirectory dir) {
        for (Path parent = rel.getParent(); parent != null; parent = parent.getParent()) {
            if (matches(dir.getExcludeDirList(), from.resolve(parent.toString()), parent)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExcluded(Path path, Path rel, Path from, SyncDirectory dir) {
        if (rel.toString().isEmpty()) {
            return false;
        }
        boolean isDir = Files.isDirectory(path);
        return matches(isDir ? dir.getExcludeDirList() : dir.getExcludeFileList(), path, rel);
    }

    /** An entry is an absolute path, a pattern on the path from the mirrored directory (with '/'), or a pattern on the name. */
    private static boolean matches(String[] entries, Path path, Path rel) {
        for (String entry : entries) {
            String e = entry.trim();
            if (e.isEmpty()) {
                continue;
            }
            if (Paths.get(e).isAbsolute()) {
                if (Paths.get(e).normalize().equals(path.toAbsolutePath().normalize())) {
                    return true;
                }
            } else if (FileSystems.getDefault().getPathMatcher("glob:" + e).matches(e.contains("/") ? rel : rel.getFileName())) {
                return true;
            }
        }
        return false;
    }
}
