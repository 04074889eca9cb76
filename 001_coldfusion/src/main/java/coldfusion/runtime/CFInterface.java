package coldfusion.runtime;

/**
 * Base class of a compiled component interface (cfinterface) page.
 */
public abstract class CFInterface extends CFPage {
}
