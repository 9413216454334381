/*
 * Stand-in for the SegmentedBarView library's Segment (mobi.gspd.segmentedbarview), because no
 * registry here serves it. One coloured range [min, max] of a SegmentedBarView with its description.
 */
package mobi.gspd.segmentedbarview;

public class Segment {

    private final float minValue;
    private final float maxValue;
    private final String descriptionText;
    private final int color;

    public Segment(float minValue, float maxValue, String descriptionText, int color) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.descriptionText = descriptionText;
        this.color = color;
    }

    float getMinValue() {
        return minValue;
    }

    float getMaxValue() {
        return maxValue;
    }

    String getDescriptionText() {
        return descriptionText;
    }

    int getColor() {
        return color;
    }
}
