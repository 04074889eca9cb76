package coldfusion.runtime;

/**
 * Base class of a compiled component (.cfc) page.
 */
public abstract class CFComponent extends CFPage {
}
