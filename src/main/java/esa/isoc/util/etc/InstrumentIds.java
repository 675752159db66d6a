package esa.isoc.util.etc;

/**
 * Instrument identifiers.
 */
public interface InstrumentIds {
}
