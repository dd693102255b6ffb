/*
 * Reads the cached numbers of a chart series or category range. Points are addressed by child
 * position, so callers walk all children and skip those whose getPointIndex is null. getPointValue
 * returns raw value text for series values, but for categories it passes the text through format,
 * which turns the format code into either a SimpleDateFormat for dates and times or a
 * DecimalFormat for numbers.
 */
package com.quaviza.chart.series;

import com.quaviza.node.ParsedNode;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A c:numCache: c:formatCode, c:ptCount and the c:pt points (idx, c:v).
 */
public class NumberCache extends ParsedNode
{
	public NumberCache(){
	}

	/**
	 * The c:formatCode text, or null.
	 */
	public String getFormatCode(){
		ParsedNode code = getChild("formatCode");
		return code == null ? null : code.text;
	}

	/**
	 * The idx of the child at i when it is a c:pt, else null.
	 */
	public String getPointIndex(int i){
		ParsedNode pt = getChildAt(i);
		// Non-point children such as formatCode or ptCount give null, which is how callers skip
		// them.
		return pt == null || !"pt".equals(pt.name) ? null : pt.getAttribute("idx");
	}

	/**
	 * The c:v text of the child at i, or null. A category is shown as text, so forCategory formats
	 * the number with the point's format code, else the cache's (dates, "0.0", "General"...).
	 */
	public String getPointValue(int i, boolean forCategory){
		ParsedNode pt = getChildAt(i);
		ParsedNode v = pt == null ? null : pt.getChild("v");
		String value = v == null ? null : v.text;
		if(forCategory && value != null){
			// A formatCode on the point itself overrides the cache-wide code.
			String code = pt.getAttribute("formatCode");
			value = format(value, code != null ? code : getFormatCode());
		}
		return value;
	}

	/**
	 * Text that is not a number comes back unchanged; a missing or "General" code, or a pattern
	 * that Java rejects, gives the plain decimal form.
	 */
	static String format(String value, String code){
		double d;
		try{
			d = Double.parseDouble(value.trim());
		}catch(NumberFormatException ex){
			return value;
		}
		if(code != null && !code.equalsIgnoreCase("General")){
			// The positive section only; brackets ([Red], [$-409]), padding (_x, *x) and backslashes
			// are dropped; quoted text stays literal ('...' in both pattern kinds).
			String c = code.split(";")[0].replaceAll("\\[[^\\]]*\\]|[_*].?|\\\\", "").replaceAll("\"([^\"]*)\"", "'$1'");
			// Quoted literals are removed only for the date test, so letters such as "d" inside
			// quoted text do not make a number look like a date.
			String bare = c.replaceAll("'[^']*'", "");
			try{
				// A y or d means a date; an m counts as a date only without digit placeholders, so
				// "mmm" is a date while "0.0" is a number.
				if(bare.matches(".*[yd].*") || (bare.indexOf('m') >= 0 && !bare.matches(".*[0#].*"))){
					// m is minutes after h or before s, else month; h is 0-23 without AM/PM.
					c = c.replaceAll("(?<!h:?m{0,3})m(?!m{0,3}:?s)", "M");
					// With AM/PM the h stays 1 to 12 and AM/PM becomes the a marker; otherwise h
					// becomes H, the 0 to 23 hour.
					SimpleDateFormat f = new SimpleDateFormat(c.contains("AM/PM") ? c.replace("AM/PM", "a") : c.replace('h', 'H'), Locale.US);
					f.setTimeZone(TimeZone.getTimeZone("UTC"));
					// The number counts days, with 25569 landing on millisecond 0 in UTC, so
					// 25569.5 is noon and "h:mm" formats it as "12:00".
					return f.format(new Date(Math.round((d - 25569) * 86400000)));
				}
				// US symbols keep the output the same on every device locale, e.g. "0.0" turns
				// 3.14159 into "3.1".
				return new DecimalFormat(c, DecimalFormatSymbols.getInstance(Locale.US)).format(d);
			}catch(IllegalArgumentException ex){
			}
		}
		// stripTrailingZeros and toPlainString give 2.50 as "2.5" and 1000.0 as "1000", not
		// "1E+3".
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}
}
