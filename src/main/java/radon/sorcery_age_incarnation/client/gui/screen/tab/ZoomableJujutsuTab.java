/*
 * Declares zoom operations for a tab: reading the zoom, changing it by scroll delta, resetting it,
 * and mapping mouse coordinates.
 */
package radon.sorcery_age_incarnation.client.gui.screen.tab;

public interface ZoomableJujutsuTab {
    float sorceryAgeIncarnation$getZoom();

    boolean sorceryAgeIncarnation$changeZoom(double scrollDelta);

    boolean sorceryAgeIncarnation$resetZoom();

    double sorceryAgeIncarnation$toContentX(double mouseX);

    double sorceryAgeIncarnation$toContentY(double mouseY);
}
