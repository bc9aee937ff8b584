package hu.ralsaria.engine.logic;

/**
 * The kinds of converter messages.
 */
public enum ConverterMessageType {

    INFO, SUCCESS, ERROR
}
