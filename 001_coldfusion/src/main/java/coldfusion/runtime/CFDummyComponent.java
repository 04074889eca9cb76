package coldfusion.runtime;

/**
 * The component page that stands for a component that has no page of its own.
 */
public abstract class CFDummyComponent extends CFComponent {
}
