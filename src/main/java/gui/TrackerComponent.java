package gui;

import java.awt.Component;

/**
 * The component a MediaTracker needs while an image loads; it is never shown.
 */
final class TrackerComponent extends Component {
}
