package app.chart;

/** One chart of a run recap: title, source note, y and x units, the points and where gaps start. */
public final class MapChartSeries {
    public final String title;
    public final String summary;
    public final String yUnit;
    public final String xUnit;
    public final double[] xs;
    public final double[] ys;
    public final boolean[] gaps;

    public MapChartSeries(String title, String summary, String yUnit, String xUnit, double[] xs, double[] ys, boolean[] gaps) {
        this.title = title;
        this.summary = summary;
        this.yUnit = yUnit;
        this.xUnit = xUnit;
        this.xs = xs;
        this.ys = ys;
        this.gaps = gaps;
    }
}
