package uk.co.dralaza.mobile.components;

/**
 * Declares no members beyond MediaComponent; implementing it only tags the type.
 */
public interface MediaProducerComponent extends MediaComponent {
   // Marker interface for components that produce media.
}
