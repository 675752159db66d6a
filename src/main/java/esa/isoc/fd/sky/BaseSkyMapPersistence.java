/*
 * Converts a SkyMap to XML text and back. getSkyMapAsString walks every bin row by row and writes
 * its visibility intervals; skyMapFromString parses the text with the JDK DOM parser, fills the
 * bins of a new SkyMap by their ra and dec indexes, and gives any bin without intervals an empty
 * array. Whatever goes wrong while reading surfaces as one ParseException.
 */
package esa.isoc.fd.sky;

import esa.isoc.util.sky.BinInterval;

import java.io.StringReader;
import java.text.ParseException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Writes a SkyMap as one XML element and reads it back:
 * <pre>
 * &lt;skyMap revolution="r"&gt;
 * &lt;bin ra="i" dec="j"&gt;&lt;interval revno="r" start="ms" end="ms" type="t" duration="s" saa="deg"/&gt;&lt;/bin&gt;
 * ...
 * &lt;/skyMap&gt;
 * </pre>
 * with times in milliseconds since 1970.
 */
public abstract class BaseSkyMapPersistence {

	public String getSkyMapAsString(SkyMap map) {
		StringBuilder sb = new StringBuilder();
		sb.append("<skyMap revolution=\"").append(map.getRevolution()).append("\">\n");
		for (SkyBin[] row : map.getSky()) {
			for (SkyBin bin : row) {
				sb.append("<bin ra=\"").append(bin.getRaIndex()).append("\" dec=\"").append(bin.getDecIndex()).append("\">");
				// A bin without an interval array is still written, as an empty bin element, and
				// reads back as an empty array.
				if (bin.getVisibleIntervals() != null) {
					for (BinInterval i : bin.getVisibleIntervals()) {
						// Start and end go out as Date.getTime() milliseconds, which the reader
						// turns back into Dates through Long.parseLong.
						sb.append("<interval revno=\"").append(i.getRevno())
								.append("\" start=\"").append(i.getStart().getTime())
								.append("\" end=\"").append(i.getEnd().getTime())
								.append("\" type=\"").append(i.getType())
								.append("\" duration=\"").append(i.getDuration())
								.append("\" saa=\"").append(i.getSaa()).append("\"/>");
					}
				}
				sb.append("</bin>\n");
			}
		}
		sb.append("</skyMap>\n");
		return sb.toString();
	}

	/**
	 * @throws ParseException if the text is not a skyMap element as written above
	 */
	public static SkyMap skyMapFromString(String s) throws ParseException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(s))).getDocumentElement();
			// A missing revolution attribute yields an empty string, so parseInt throws and the
			// catch below turns that into a ParseException.
			SkyMap map = new SkyMap(Integer.parseInt(root.getAttribute("revolution")), true);
			NodeList bins = root.getElementsByTagName("bin");
			for (int b = 0; b < bins.getLength(); b++) {
				Element bin = (Element) bins.item(b);
				// Searched within this bin element only, so each interval stays with its own bin.
				NodeList ivs = bin.getElementsByTagName("interval");
				BinInterval[] intervals = new BinInterval[ivs.getLength()];
				for (int i = 0; i < intervals.length; i++) {
					Element iv = (Element) ivs.item(i);
					intervals[i] = new BinInterval(Integer.parseInt(iv.getAttribute("revno")),
							new Date(Long.parseLong(iv.getAttribute("start"))), new Date(Long.parseLong(iv.getAttribute("end"))),
							Integer.parseInt(iv.getAttribute("type")), Integer.parseInt(iv.getAttribute("duration")),
							Double.parseDouble(iv.getAttribute("saa")));
				}
				map.getBin(Integer.parseInt(bin.getAttribute("ra")), Integer.parseInt(bin.getAttribute("dec")))
						.setVisibleIntervals(intervals);
			}
			// Bins that had no bin element in the text get an empty array rather than null, the
			// same as a written bin with no intervals.
			for (SkyBin[] row : map.getSky()) {
				for (SkyBin bin : row) {
					if (bin.getVisibleIntervals() == null) {
						bin.setVisibleIntervals(new BinInterval[0]);
					}
				}
			}
			return map;
		} catch (Exception e) {
			ParseException pe = new ParseException("Not a sky map: " + e.getMessage(), 0);
			pe.initCause(e);
			throw pe;
		}
	}
}
