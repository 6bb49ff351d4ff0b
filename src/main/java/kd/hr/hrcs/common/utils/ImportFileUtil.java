/*
 * Confines import file paths to a per-type subfolder of the JVM temp directory. getDir names that
 * folder, and checkUrl returns a path's canonical form only when it lies inside that folder,
 * otherwise it raises a business exception.
 */
package kd.hr.hrcs.common.utils;

import java.io.File;
import java.io.IOException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 导入文件路径校验：本地文件必须位于该类型的临时目录（java.io.tmpdir/TYPE）下
 */
public final class ImportFileUtil {
    private ImportFileUtil() {
    }

    public static File getDir(String type) {
        return new File(System.getProperty("java.io.tmpdir"), type);
    }

    public static String checkUrl(String type, String path) {
        try {
            // Both sides are made canonical so that symbolic links and .. segments are resolved
            // before the prefix test. The trailing separator keeps a sibling such as tmp/tempfile2
            // from matching tmp/tempfile.
            String dir = getDir(type).getCanonicalPath() + File.separator;
            String file = new File(path).getCanonicalPath();
            if (file.startsWith(dir)) {
                return file;
            }
        } catch (IOException | RuntimeException e) {
            // not a valid path: reported below
        }
        throw new KDBizException(ResManager.loadKDString("文件路径不合法。", "ImportFileUtil_0", "hrmp-hrcs-common"));
    }
}
