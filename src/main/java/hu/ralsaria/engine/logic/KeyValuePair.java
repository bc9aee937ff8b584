package hu.ralsaria.engine.logic;

/**
 * One allowed value of a reference column: the key written into the message and its meaning.
 */
public class KeyValuePair {

    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getKeyAndValue() {
        return key + " - " + value;
    }
}
