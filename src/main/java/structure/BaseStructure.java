package structure;

/**
 * Base of every field of a message structure
 */
public abstract class BaseStructure {

    protected final String fieldName;

    public BaseStructure(String fieldName) {
        this.fieldName = fieldName;
    }
}
