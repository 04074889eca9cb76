package coldfusion.runtime;

/**
 * A function expression: a UDF that keeps the scopes it was defined in.
 */
public class Closure extends UDFMethod {

    /** The function scopes and the variables scope where the closure was made. */
    public final NeoPageContext.Frame definedIn;
    public final LocalScope variables;

    /**
     * definedIn and variables are the scopes in which the function expression was evaluated, held
     * for the closure's calls.
     */
    public Closure(String name, Body body, TemplateProxy owner, NeoPageContext.Frame definedIn, LocalScope variables) {
        super(name, body, owner);
        this.definedIn = definedIn;
        this.variables = variables;
    }
}
