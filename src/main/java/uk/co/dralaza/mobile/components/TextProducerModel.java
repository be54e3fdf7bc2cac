package uk.co.dralaza.mobile.components;

/**
 * Minimalist model interface for components that produce text ie strings and resulting outputs.
 */
public interface TextProducerModel {
    /**
     * Maximum desired field length.
     */
    static final int MAX_FIELD_LENGTH = 4000;
    
}
