// Stand-in for MPAndroidChart (not served by any registry): the legend, which this replacement
// never draws; it only keeps its switch.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
