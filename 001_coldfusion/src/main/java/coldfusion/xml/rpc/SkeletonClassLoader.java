package coldfusion.xml.rpc;

/**
 * Names of the skeleton classes generated for components.
 */
public class SkeletonClassLoader {

    /**
     * A component's name ("a.my-app.Cart") as a Java class name: in each dotted part a character
     * that Java does not allow becomes "_", and a part that is empty, starts with a digit or is a
     * Java keyword gets a leading "_".
     */
    public static String getSafeJavaName(String name) {
        StringBuilder result = new StringBuilder();
        String[] parts = name.split("\\.", -1);
        for (int i = 0; i < parts.length; i++) {
            StringBuilder part = new StringBuilder();
            for (char c : parts[i].toCharArray()) {
                part.append(Character.isJavaIdentifierPart(c) ? c : '_');
            }
            if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))
                    || javax.lang.model.SourceVersion.isKeyword(part)) {
                part.insert(0, '_');
            }
            result.append(i > 0 ? "." : "").append(part);
        }
        return result.toString();
    }
}
