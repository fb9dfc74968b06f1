package shared.classpathhelper;

import java.io.File;
import java.security.CodeSource;

/**
 * Tells where a class was loaded from.
 */
public class JClassPathHelper {
    /**
     * Where the object's class was loaded from: the jar file or classes folder, or with folder set
     * the folder that holds the jar. Null when unknown.
     */
    public static String getClassPath(Object object, boolean folder) {
        try {
            CodeSource source = object.getClass().getProtectionDomain().getCodeSource();
            File file = new File(source.getLocation().toURI());
            if (folder && file.isFile()) {
                file = file.getParentFile();
            }
            return file.getPath();
        } catch (Exception e) {
            return null;
        }
    }
}
