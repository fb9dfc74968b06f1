package shared.jinfohelper;

import java.io.File;

/**
 * Information about the running Java.
 */
public class JInfoHelper {
    /* Path of the running JVM's java launcher */
    public static String getJavaExecutablePath() {
        String exe = System.getProperty("os.name").startsWith("Windows") ? "java.exe" : "java";
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + exe;
    }

    /* Java info text: level 1 version and vendor, level 2 also VM, Java home and OS */
    public static String getJavaInfo(int level) {
        StringBuilder info = new StringBuilder();
        info.append("Java: ").append(System.getProperty("java.version"));
        info.append(" (").append(System.getProperty("java.vendor")).append(")");
        if (level >= 2) {
            info.append("\nVM: ").append(System.getProperty("java.vm.name")).append(" ").append(System.getProperty("java.vm.version"));
            info.append("\nJava home: ").append(System.getProperty("java.home"));
            info.append("\nOS: ").append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version"))
                    .append(" (").append(System.getProperty("os.arch")).append(")");
        }
        return info.toString();
    }
}
