/*
 * Stand-in for WilliamChart 2.5's com.db.chart.model.LineSet, because no registry here serves that
 * version. A line's entries (labels and values) and its look: line, fill and dots colours, thickness,
 * dash intervals, and the entries drawn (from beginAt, inclusive, to endAt, exclusive).
 */
package com.db.chart.model;

public class LineSet {

    private final String[] labels;
    private float[] values;
    private int color = 0xff000000;
    private int fill;
    private boolean hasFill;
    private int dotsColor;
    private boolean hasDots;
    private float thickness = 4;
    private float[] dashed;
    private int begin;
    private int end;

    public LineSet(String[] labels, float[] values) {
        this.labels = labels;
        this.values = values;
        end = values.length;
    }

    public LineSet setColor(int color) {
        this.color = color;
        return this;
    }

    public LineSet setFill(int color) {
        fill = color;
        hasFill = true;
        return this;
    }

    public LineSet setDotsColor(int color) {
        dotsColor = color;
        hasDots = true;
        return this;
    }

    public LineSet setThickness(float thickness) {
        this.thickness = thickness;
        return this;
    }

    public LineSet setDashed(float[] intervals) {
        dashed = intervals;
        return this;
    }

    public LineSet beginAt(int index) {
        begin = index;
        return this;
    }

    public LineSet endAt(int index) {
        end = index;
        return this;
    }

    /**
     * Takes any array as given. WilliamChart's LineSet throws IllegalArgumentException when the
     * new values' count differs from its entries' count.
     */
    public void updateValues(float[] newValues) {
        values = newValues;
    }

    public String[] getLabels() {
        return labels;
    }

    public float[] getValues() {
        return values;
    }

    public int getColor() {
        return color;
    }

    public boolean hasFill() {
        return hasFill;
    }

    public int getFill() {
        return fill;
    }

    public boolean hasDots() {
        return hasDots;
    }

    public int getDotsColor() {
        return dotsColor;
    }

    public float getThickness() {
        return thickness;
    }

    public float[] getDashed() {
        return dashed;
    }

    public int getBegin() {
        return begin;
    }

    public int getEnd() {
        return Math.min(end, values.length);
    }
}
