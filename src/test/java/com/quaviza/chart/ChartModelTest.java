/*
 * Checks the chart model built from chart XML written into a one-slide test deck. chart wraps a
 * plot-area fragment in a chart part, links it from the slide and loads the deck through
 * PptxDocumentLoader. Its ParseContext builds the chart model in createPage, while the slide is
 * live, and parks it in built. The string helpers assemble series XML with cached points, and each
 * test reads kinds, names, values, colours, labels and format codes back from the model.
 */
package com.quaviza.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quaviza.chart.style.ThemeStyleContext;
import com.quaviza.common.ReaderEngine;
import com.quaviza.graphics.Fill;
import com.quaviza.graphics.NoFill;
import com.quaviza.graphics.PictureFill;
import com.quaviza.graphics.SolidFill;
import com.quaviza.model.chart.ChartColors;
import com.quaviza.model.chart.ChartModel;
import com.quaviza.model.chart.DataLabels;
import com.quaviza.model.chart.SeriesModel;
import com.quaviza.model.chart.Trendline;
import com.quaviza.pptx.TestDecks;
import com.quaviza.pptx.loader.PptxDocumentLoader;
import com.quaviza.pptx.model.slide.SlideContext;
import com.quaviza.pptx.page.PageData;
import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.util.ChartValues;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChartModelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set as a side effect of getSlide(0) inside chart; it stays null if createPage never runs.
     */
    ChartModel built;

    /** A chart part whose plot area holds plot, loaded as a page does while its slide is live (Office theme). */
    private ChartModel chart(String plot) throws Exception {
        Map<String, Object> d = TestDecks.deck(1);
        TestDecks.addRel(d, "ppt/slides/_rels/slide1.xml.rels", "rId2", "chart", "../charts/c.xml");
        d.put("ppt/charts/c.xml", "<c:chartSpace xmlns:c='c'" + TestDecks.NS + "><c:chart><c:plotArea>" + plot + "</c:plotArea></c:chart></c:chartSpace>");
        // The chart part's own rels resolve rId1 to a one-byte image, which the scatter test uses
        // as a picture fill.
        d.put("ppt/charts/_rels/c.xml.rels", TestDecks.rels("rId1", "image", "../media/i.png"));
        d.put("ppt/media/i.png", new byte[1]);
        PptxDocumentLoader loader = new PptxDocumentLoader(new ReaderEngine());
        loader.setParseContext(new ParseContext(loader, null) {
            public PageData createPage(int index, SlideContext slide) {
                // The chart is reached through the slide's rId2 relationship and styled with that
                // slide's theme; no page is returned, since only the model matters here.
                built = loader.getSlideLayout("rId2").getChartModel(new ThemeStyleContext(getTheme(slide)));
                return null;
            }
        });
        loader.setOutputDir(tmp.newFolder().getPath());
        loader.load(TestDecks.write(tmp.newFile(), d).getPath());
        // Asking for slide 0 is what runs createPage, so built is filled before it is returned.
        loader.getSlide(0);
        return built;
    }

    private static String pts(String... values) {
        // pts("x", "y") gives a ptCount of 2 followed by points idx 0 and 1, each value inside a v
        // element.
        StringBuilder s = new StringBuilder("<c:ptCount val='" + values.length + "'/>");
        for (int i = 0; i < values.length; i++) {
            s.append("<c:pt idx='").append(i).append("'><c:v>").append(values[i]).append("</c:v></c:pt>");
        }
        return s.toString();
    }

    private static String num(String tag, String format, String... values) {
        // A numeric reference with a fixed formula, a format code and a cached point list.
        return "<c:" + tag + "><c:numRef><c:f>S!A1</c:f><c:numCache><c:formatCode>" + format + "</c:formatCode>"
                + pts(values) + "</c:numCache></c:numRef></c:" + tag + ">";
    }

    private static String str(String tag, String... values) {
        return "<c:" + tag + "><c:strRef><c:f>S!B1</c:f><c:strCache>" + pts(values) + "</c:strCache></c:strRef></c:" + tag + ">";
    }

    private static String fill(String color) {
        return "<c:spPr><a:solidFill>" + color + "</a:solidFill></c:spPr>";
    }

    private static int color(Fill fill) {
        // Throws ClassCastException for any fill other than SolidFill, so a colour assertion also
        // asserts the fill kind.
        return ((SolidFill) fill).color;
    }

    @Test
    public void barChartKeepsNamesCategoriesValuesFillsAndLabels() throws Exception {
        ChartModel model = chart("<c:barChart><c:barDir val='col'/><c:grouping val='clustered'/><c:varyColors val='0'/>"
                + "<c:ser><c:idx val='0'/><c:order val='0'/>" + str("tx", "North") + fill("<a:srgbClr val='112233'/>")
                + "<c:dPt><c:idx val='1'/>" + fill("<a:srgbClr val='FF0000'/>") + "</c:dPt>"
                + "<c:dLbls><c:dLbl><c:idx val='2'/><c:tx><c:rich><a:p><a:r><a:rPr sz='1400'><a:solidFill><a:srgbClr val='00FF00'/>"
                + "</a:solidFill></a:rPr><a:t>Best</a:t></a:r></a:p></c:rich></c:tx><c:showVal val='1'/></c:dLbl>"
                + "<c:txPr><a:bodyPr/><a:p><a:pPr><a:defRPr sz='900'/></a:pPr></a:p></c:txPr>"
                + "<c:dLblPos val='outEnd'/><c:showVal val='1'/><c:showCatName val='0'/></c:dLbls>"
                + str("cat", "Q1", "Q2", "Q3") + num("val", "General", "10", "20.5", "30") + "</c:ser>"
                + "<c:ser><c:idx val='1'/><c:order val='1'/><c:tx><c:v>South</c:v></c:tx>" + num("val", "0", "1", "2", "3")
                + "</c:ser></c:barChart>");
        ChartModel.Plot plot = model.plots.get(0);
        // barChart gives kind bar, and barDir and grouping are copied from their val attributes.
        assertEquals("bar", plot.kind);
        assertEquals("col", plot.barDirection);
        assertEquals("clustered", plot.grouping);
        SeriesModel north = plot.series.get(0);
        assertEquals("North", north.name);
        assertEquals("South", plot.series.get(1).name);
        // Three cached values give three points.
        assertEquals(3, north.getPointCount());
        assertEquals("Q2", north.getCategory(1));
        assertEquals(20.5, north.getValue(1), 0);
        assertEquals("General", north.valueFormatCode);
        // Point 0 has no dPt and shows the series fill; point 1 has a red dPt of its own.
        assertEquals(0xFF112233, color(north.getDataPoint(0).fill));
        assertEquals(0xFFFF0000, color(north.getDataPoint(1).fill));
        assertEquals("1", north.getDataPoint(1).index);
        // South has no spPr, so its fill comes from palette slot 1; its idx and order are both 1.
        assertEquals(ChartColors.getColor(1), color(plot.series.get(1).getDataPoint(0).fill));
        DataLabels labels = north.dataLabels;
        assertTrue(labels.showVal);
        assertFalse(labels.showCatName);
        // outEnd is index 6 in the table that ChartValues.parseLabelPosition searches.
        assertEquals(6, labels.position); // outEnd
        // sz counts hundredths of a point: 900 gives 9, and the label's own 1400 gives 14.
        assertEquals(9, labels.textProps.fontValue, 0);
        DataLabels.Label best = labels.getLabel(2);
        assertEquals("Best", best.text);
        assertTrue(best.show);
        assertEquals(14, best.textProps.fontValue, 0);
        assertEquals(0xFF00FF00, (int) best.textProps.color);
        // Only idx 2 has a label of its own.
        assertNull(labels.getLabel(0));
    }

    @Test
    public void lineChartKeepsMarkerAndTrendline() throws Exception {
        ChartModel model = chart("<c:lineChart><c:grouping val='standard'/><c:ser><c:idx val='0'/><c:order val='0'/>"
                + "<c:marker><c:symbol val='diamond'/><c:size val='7'/>" + fill("<a:srgbClr val='0000FF'/>") + "</c:marker>"
                + "<c:trendline><c:spPr><a:ln w='25400'><a:prstDash val='dash'/></a:ln></c:spPr><c:trendlineType val='poly'/>"
                + "<c:order val='2'/><c:dispRSqr val='1'/><c:dispEq val='0'/><c:trendlineLbl><c:layout><c:manualLayout>"
                + "<c:x val='0.1'/><c:y val='-0.05'/></c:manualLayout></c:layout><c:tx><c:v>fit</c:v></c:tx></c:trendlineLbl></c:trendline>"
                + str("cat", "a", "b") + num("val", "General", "5", "7") + "<c:smooth val='1'/></c:ser></c:lineChart>");
        ChartModel.Plot plot = model.plots.get(0);
        assertEquals("line", plot.kind);
        SeriesModel s = plot.series.get(0);
        assertEquals(1, s.smooth);
        assertEquals(7, s.getValue(1), 0);
        // The symbol name diamond sits at index 3 of the ChartValues symbol table.
        assertEquals(ChartValues.SYMBOL_DIAMOND, s.markerSymbol);
        assertEquals(7, s.marker.size);
        assertEquals(0xFF0000FF, color(s.marker.fill));
        Trendline t = (Trendline) s.trendlines.get(0);
        assertEquals(4, t.type); // poly
        // order and dispRSqr keep their val numbers.
        assertEquals(2, t.order);
        assertEquals(1, t.displayRSquared);
        assertEquals("fit", t.labelText);
        assertEquals(0.1f, t.labelLayout.x, 0);
        // The line width is 25400 EMU; at 12700 EMU per point that is 2.
        assertEquals(2f, t.line.width, 0);
        assertEquals("dash", t.line.dash);
        // The trendline's spPr gives no fill, so its line takes palette colour 0.
        assertEquals(ChartColors.getColor(0), t.line.lineFill.color);
    }

    @Test
    public void pieChartVariesColorsAndExplodesAPoint() throws Exception {
        ChartModel model = chart("<c:pieChart><c:varyColors val='1'/><c:ser><c:idx val='0'/><c:order val='0'/>"
                + "<c:dPt><c:idx val='0'/><c:explosion val='25'/></c:dPt><c:dPt><c:idx val='1'/><c:explosion val='12.5'/></c:dPt>"
                + num("val", "General", "1", "2", "3", "4", "5", "6", "7", "8") + "</c:ser><c:firstSliceAng val='90'/></c:pieChart>");
        ChartModel.Plot plot = model.plots.get(0);
        assertEquals("pie", plot.kind);
        assertEquals(1, plot.varyColors);
        assertEquals(90, plot.firstSliceAngle);
        SeriesModel s = plot.series.get(0);
        // An explosion of 25 percent is stored as the fraction 0.25.
        assertEquals(0.25f, s.getDataPoint(0).explosion, 0);
        // "12.5" is no whole-number percentage: the explosion stays as it was.
        assertEquals(0f, s.getDataPoint(1).explosion, 0);
        // Points without a dPt take the palette by position, wrapping past its end.
        assertEquals(ChartColors.getColor(2), color(s.getDataPoint(2).fill));
        assertEquals(ChartColors.getColor(0), color(s.getDataPoint(6).fill));
        assertEquals(ChartColors.getColor(1), color(s.getDataPoint(7).fill));
    }

    @Test
    public void scatterChartKeepsXAndYValues() throws Exception {
        ChartModel model = chart("<c:scatterChart><c:scatterStyle val='lineMarker'/><c:ser><c:idx val='0'/><c:order val='0'/>"
                + "<c:spPr><a:blipFill><a:blip r:embed='rId1'/></a:blipFill></c:spPr><c:pictureOptions><c:pictureFormat val='stackScale'/>"
                + "<c:pictureStackUnit val='2'/></c:pictureOptions>" + num("xVal", "General", "1.5", "2.5") + num("yVal", "0.00", "3", "4") + "</c:ser></c:scatterChart>");
        ChartModel.Plot plot = model.plots.get(0);
        assertEquals("scatter", plot.kind);
        assertEquals("lineMarker", plot.scatterStyle);
        SeriesModel s = plot.series.get(0);
        // xVal fills the x values, while yVal fills the values and their format code, so
        // valueFormatCode is 0.00 rather than General.
        assertEquals(2.5, s.getXValue(1), 0);
        assertEquals(4, s.getValue(1), 0);
        assertEquals("0.00", s.valueFormatCode);
        // Two cached points give two data points.
        assertEquals(2, s.dataPoints.length);
        // A picture saved through the chart's rels, scaled by its stack unit.
        PictureFill picture = (PictureFill) s.getDataPoint(1).fill;
        assertTrue(picture.imagePath.endsWith("i.png"));
        // A pictureStackUnit of 2 becomes the tile scale.
        assertEquals(2, picture.tileInfo.scaleX, 0);
    }

    @Test
    public void numericCategoriesWinAndAreFormatted() throws Exception {
        // The cat holds both a string cache and a numeric cache and the numeric one wins; 0.5625
        // of a day is 13.5 hours, so the first point ends in 13:30.
        SeriesModel s = chart("<c:barChart><c:ser><c:order val='0'/><c:cat><c:strRef><c:strCache>" + pts("x", "y")
                + "</c:strCache></c:strRef><c:numRef><c:numCache><c:formatCode>m/d/yyyy h:mm</c:formatCode>" + pts("43831.5625")
                + "<c:pt idx='1' formatCode='0\" days\"'><c:v>3</c:v></c:pt></c:numCache></c:numRef></c:cat>" + num("val", "General", "1", "2") + "</c:ser></c:barChart>").plots.get(0).series.get(0);
        // m next to h is minutes, else month; a point's own code wins, its quoted text kept as is.
        assertEquals("1/1/2020 13:30", s.getCategory(0));
        assertEquals("3 days", s.getCategory(1));
        // categoryFormatCode keeps the cache's code, not point 1's own.
        assertEquals("m/d/yyyy h:mm", s.categoryFormatCode);
    }

    @Test
    public void labelsNeedAnIdxAndShowUnlessShowValIsZero() throws Exception {
        DataLabels labels = chart("<c:barChart><c:ser><c:order val='0'/><c:dLbls><c:dLbl><c:idx val='0'/><c:delete val='1'/></c:dLbl>"
                + "<c:dLbl><c:idx val='1'/><c:showVal val='0'/></c:dLbl><c:dLbl><c:idx val='2'/><c:showVal val='2'/></c:dLbl>"
                + "<c:dLbl><c:idx val='x'/><c:showVal val='1'/></c:dLbl><c:dLbl><c:showVal val='1'/></c:dLbl><c:showVal val='0'/>"
                + "</c:dLbls>" + num("val", "General", "1", "2", "3") + "</c:ser></c:barChart>").plots.get(0).series.get(0).dataLabels;
        // The series-level showVal of 0 clears showVal, while per-point labels keep their own
        // settings.
        assertFalse(labels.showVal);
        assertEquals(6, labels.labels.length);
        // delete marks the label for removal and hides it; showVal 0 hides idx 1, and any non-zero
        // showVal, such as 2, shows idx 2 with empty text.
        assertTrue(labels.getLabel(0).remove);
        assertFalse(labels.getLabel(0).show);
        assertFalse(labels.getLabel(1).show);
        assertTrue(labels.getLabel(2).show);
        assertEquals("", labels.getLabel(2).text);
        // getLabel(-1) finds a shown label although no dLbl gives idx -1, and array slots 4 and 5
        // stay empty.
        assertTrue(labels.getLabel(-1).show);
        assertNull(labels.labels[4]);
        assertNull(labels.labels[5]);
    }

    @Test
    public void schemeColoursResolveThroughTheTheme() throws Exception {
        // The series fill is accent2 at lumMod 50000; points 0, 1, 3 and 4 have dPts, and point 2
        // has none, so it shows the series fill.
        SeriesModel s = chart("<c:areaChart><c:ser><c:order val='0'/>" + fill("<a:schemeClr val='accent2'><a:lumMod val='50000'/></a:schemeClr>")
                + "<c:dPt><c:idx val='0'/>" + fill("<a:schemeClr val='tx1'/>") + "</c:dPt>"
                + "<c:dPt><c:idx val='1'/>" + fill("<a:schemeClr val='accent9'/>") + "</c:dPt>"
                + "<c:dPt><c:idx val='3'/><c:spPr><a:noFill/></c:spPr></c:dPt>"
                + "<c:dPt><c:idx val='4'/><c:spPr><a:gradFill><a:gsLst><a:gs pos='0'><a:srgbClr val='102030'><a:alpha val='50000'/>"
                + "</a:srgbClr></a:gs><a:gs pos='100000'><a:srgbClr val='FFFFFF'/></a:gs></a:gsLst></a:gradFill></c:spPr></c:dPt>"
                + num("val", "General", "1", "2", "3", "4", "5") + "</c:ser></c:areaChart>").plots.get(0).series.get(0);
        // accent2 C0504D at half its luminance.
        assertEquals(0xFF632523, color(s.getDataPoint(2).fill));
        // tx1 on point 0 resolves to black through the theme.
        assertEquals(0xFF000000, color(s.getDataPoint(0).fill));
        // An unknown scheme colour resolves to nothing, so the point keeps the series fill.
        assertEquals(0xFF632523, color(s.getDataPoint(1).fill));
        // noFill paints nothing (no palette fallback); a gradient gives its first stop.
        assertTrue(s.getDataPoint(3).fill instanceof NoFill);
        // An alpha of 50000 is 50 percent, and 0.5 × 255 rounds to 0x80, taken over the first stop
        // 102030.
        assertEquals(0x80102030, color(s.getDataPoint(4).fill));
    }
}
