package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.tagext.GenericTag;

import java.util.Map;
import java.util.Random;

import javax.servlet.jsp.PageContext;

/**
 * The page context of a CFML request: the JSP page context plus the engine's own lookups (the
 * symbol table, the variables scope, the request's FusionContext).
 */
public abstract class NeoPageContext extends PageContext {

    public FusionContext getFusionContext() {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Resolves a dotted name given as its parts, e.g. {"form", "x"}; null when not found. */
    public Object SymTab_resolveSplitName(String[] nameParts) {
        throw new UnsupportedOperationException("not written yet");
    }

    public GenericTag getParentTag() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Random getRandomNumberGenerator() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Map getVariableScope() {
        throw new UnsupportedOperationException("not written yet");
    }
}
