package coldfusion.xml.rpc;

import javax.lang.model.SourceVersion;

/**
 * Names of the skeleton classes generated for components.
 */
public class SkeletonClassLoader {

    /**
     * The dotted component name as a Java class name: in each part a character that cannot be in
     * a Java name becomes '_', a part starting with a digit gets a leading '_', a keyword a
     * trailing one.
     */
    public static String getSafeJavaName(String name) {
        String[] parts = name.split("\\.", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            StringBuilder part = new StringBuilder();
            for (int j = 0; j < parts[i].length(); j++) {
                char c = parts[i].charAt(j);
                part.append(Character.isJavaIdentifierPart(c) ? c : '_');
            }
            if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
                part.insert(0, '_');
            }
            if (SourceVersion.isKeyword(part)) {
                part.append('_');
            }
            sb.append(i > 0 ? "." : "").append(part);
        }
        return sb.toString();
    }
}
