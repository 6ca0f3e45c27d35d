// Stand-in for MPAndroidChart (not served by any registry): the corner description of a chart,
// which this replacement never draws.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
