/*
 * Finds image files under a classpath directory, renames each one in place to a sequence number
 * with a .png suffix, and returns one map per image. Separately, it collects classpath resource
 * paths that match a prefix, from both file-system roots and jar files. readImageFiles filters
 * with getExtension and renames through renameFile. scanResources hands directory roots to
 * scanDirectory and reads jar entries itself. No state is kept between calls.
 */
package kd.ai.chatbi.common.utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ImageReader {

    private static final Log log = LogFactory.getLog(ImageReader.class);

    public static List<Map<String,String>> readImageFiles(String dirPath, boolean recursive) throws IOException, URISyntaxException {
        // Extensions include the leading dot and are compared after lower-casing.
        Set<String> imageExtensions = new HashSet<>(Arrays.asList(
                ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".tiff", ".webp", ".svg"
        ));
        ClassLoader classLoader = ImageReader.class.getClassLoader();
        // getResource returns null for a missing resource, which makes getPath throw. Only a
        // file-system directory passes the check below, because a resource inside a jar does not
        // give an existing directory path.
        String resourcePath = classLoader.getResource(dirPath).getPath();

        File directory = new File(resourcePath);

        // 验证目录有效性
        if (!directory.exists() || !directory.isDirectory()) {
            throw new IllegalArgumentException("无效的目录路径: " + resourcePath);
        }

        // The counter gives names 0.png, 1.png and so on in walk order. It advances even when a
        // rename fails.
        AtomicInteger number = new AtomicInteger();
        List<Map<String,String>> imagePaths = new ArrayList<>();

        // A depth of 1 visits only direct children; Integer.MAX_VALUE walks the whole tree.
        Files.walk(directory.toPath(), recursive ? Integer.MAX_VALUE : 1)
                .filter(path -> {
                    String fileName = path.getFileName().toString().toLowerCase();
                    return Files.isRegularFile(path) && imageExtensions.contains(getExtension(fileName));
                })
                .forEach(path -> {
                    String oldfileName = path.toString();
                    // Every image gets a .png name whatever its real format, e.g. photo.jpg
                    // becomes 0.png.
                    String fileName = number.getAndIncrement() +
                            ".png";

                    // 在原文件所在目录内按序号重命名
                    String newFielname = path.resolveSibling(fileName).toString();
                    // If the rename is refused or fails, the reported fileName falls back to the
                    // original name.
                    if (!renameFile(oldfileName,newFielname)) {
                        fileName = path.getFileName().toString();
                    }

                    // "path" and "desc" hold the original path and file name from before the
                    // rename; only "fileName" carries the new name.
                    imagePaths.add(MapUtils.of("path",path.toString(),"desc",path.getFileName().toString(),"fileName",fileName));
                });

        return imagePaths;
    }

    /**
     * Returns false without moving anything if the source is missing or the target already exists,
     * and returns false after logging any IOException. Because existing targets are rejected
     * first, REPLACE_EXISTING only matters if a target appears between the check and the move.
     */
    public static boolean renameFile(String oldPath, String newPath) {
        try {
            Path source = Paths.get(oldPath)
                    .toAbsolutePath()
                    .normalize();
            Path target = Paths.get(newPath)
                    .toAbsolutePath()
                    .normalize();

            // 校验路径有效性
            if (!Files.exists(source)) {
                log.error("源文件不存在: " + source);
                return false;
            }

            if (Files.exists(target)) {
                log.warn("目标文件已存在: " + target);
                return false;
            }

            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);

            log.info("文件重命名成功: " + oldPath + " -> " + newPath);
            return true;
        } catch (IOException e) {
            log.error("文件重命名失败: " + e.getMessage(), e);
            return false;
        }
    }

    public static Set<String> scanResources(String prefix)
            throws IOException, URISyntaxException {
        Set<String> resourcePaths = new HashSet<>();
        ClassLoader classLoader = ImageReader.class.getClassLoader();
        // Asking for the empty name enumerates the classpath roots, each one either a directory or
        // a jar.
        Enumeration<URL> resources = classLoader.getResources("");

        while (resources.hasMoreElements()) {
            URL url = resources.nextElement();
            String protocol = url.getProtocol();

            // 文件系统扫描
            if ("file".equals(protocol)) {
                File dir = new File(url.toURI());
                if (dir.exists() && dir.isDirectory()) {
                    scanDirectory(dir, prefix, resourcePaths);
                }
            }
            // JAR 包扫描
            else if ("jar".equals(protocol)) {
                // For a URL such as jar:file:/x/app.jar!/, getPath gives "file:/x/app.jar!/", and
                // the text before '!' is the jar's own file URL.
                String jarPath = url.getPath().split("!")[0];
                try (JarFile jar = new JarFile(new File(new URL(jarPath).toURI()))) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        log.info("jar entry: " + entry.getName());
                        // Jar entries are matched by startsWith against names relative to the jar
                        // root. This differs from the absolute paths collected by scanDirectory.
                        if (entry.getName().startsWith(prefix) &&
                                !entry.isDirectory()) {
                            resourcePaths.add(entry.getName());
                        }
                    }
                }
            }
        }
        return resourcePaths;
    }

    /**
     * The prefix is matched with contains against the absolute path, after backslashes become
     * slashes, and a directory is only entered if its own path contains the prefix. So with prefix
     * "img/a", a directory ending in "/img" is not entered, even though "/img/a/x.png" beneath it
     * would match.
     */
    private static void scanDirectory(File dir, String prefix, Set<String> result) {
        File[] files = dir.listFiles();
        // listFiles returns null when the directory cannot be read.
        if (files == null) return;
        for (File file : files) {
            String path = file.getPath().replace("\\", "/");
            if (path.contains(prefix)) {
                if (!file.isDirectory()) {
                    result.add(path);
                } else {
                    scanDirectory(file, prefix, result);
                }
            }
        }
    }

    /**
     * Returns the last extension with its dot, e.g. "a.tar.png" gives ".png"; a name without a dot
     * gives "", which no image extension matches.
     */
    private static String getExtension(String fileName) {
        int lastDotIndex = fileName.lastIndexOf('.');
        return lastDotIndex == -1 ? "" : fileName.substring(lastDotIndex).toLowerCase();
    }
}
