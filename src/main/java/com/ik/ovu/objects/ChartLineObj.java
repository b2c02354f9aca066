/*
 * Holds the data for one chart line: a color value, the y values with their x-axis labels, and an
 * optional list of ovulation day positions.
 */
package com.ik.ovu.objects;

import java.util.List;

public class ChartLineObj {

    public int colorHex;
    public float[] chartValues;
    public String[] chartXValues;
    public List<Integer> ovulationDays;

    public ChartLineObj(int colorHex, float[] chartValues, String[] chartXValues, List<Integer> ovulationDays) {
        this.colorHex = colorHex;
        this.chartValues = chartValues;
        this.chartXValues = chartXValues;
        this.ovulationDays = ovulationDays;
    }

    /**
     * This constructor leaves ovulationDays null, so code reading it must allow for a missing
     * list.
     */
    public ChartLineObj(int colorHex, float[] chartValues, String[] chartXValues) {
        this.colorHex = colorHex;
        this.chartValues = chartValues;
        this.chartXValues = chartXValues;
    }
}
