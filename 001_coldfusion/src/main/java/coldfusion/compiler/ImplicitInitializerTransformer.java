package coldfusion.compiler;

/** Splits implicit array and struct initializers out of the statements that use them. */
public class ImplicitInitializerTransformer {

    /** True if the assignment's right side is an initializer that must be split out. */
    public static boolean isInitNodeReqd(ASTcfscriptStatement statement) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Node pretransformInitializer(ASTcfscriptStatement statement) {
        throw new UnsupportedOperationException("not written yet");
    }
}
