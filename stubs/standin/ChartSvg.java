// Draws the SVG that WFC_RenderChart returns, from logged values in the asked span, in the structure
// FragmentChart's CSS targets: <svg symcon="1" class="line|bar|bool[ multi]">, g.grid > line.gridLine,
// g.graphs > g.background|g.outline|g.point > g.<kind>[.min|.max|.avg|.hd|.raw], g.axis.x|y > g.labels.
package standin;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class ChartSvg {

    /** One variable to draw: kind "line", "bar" or "bool", its log and its profile's range and format. */
    record Series(String kind, List<ObjectTree.LogEntry> log, double min, double max, int digits, String suffix) { }

    /** One drawn value: the time span it covers and its average, minimum and maximum. */
    private record Point(long from, long to, double avg, double min, double max) { }

    private static final int LEFT = 44, RIGHT = 8, TOP = 8, BOTTOM = 20;

    private ChartSvg() { }

    static String render(List<Series> series, long start, int timeSpan, int density, boolean extrema, boolean dynamic,
                         int width, int height, ZoneId zone, long now, boolean multi) {
        int w = width < 50 ? 320 : width, h = height < 50 ? 200 : height;
        ZonedDateTime s = Instant.ofEpochSecond(start).atZone(zone);
        ZonedDateTime e = switch (timeSpan) {
            case 0 -> s.plusHours(1);
            case 1 -> s.plusDays(1);
            case 2 -> s.plusWeeks(1);
            case 3 -> s.plusMonths(1);
            case 4 -> s.plusYears(1);
            default -> s.plusYears(10);
        };
        long end = e.toEpochSecond();
        long limit = Math.min(end, now + 1);

        List<List<Point>> points = new ArrayList<>();
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE, pMin = Double.MAX_VALUE, pMax = -Double.MAX_VALUE;
        Set<String> kinds = new LinkedHashSet<>();
        for (Series one : series) {
            List<Point> p = points(one, start, end, limit, one.kind().equals("bool") ? 2 : density);
            points.add(p);
            kinds.add(one.kind());
            if (!one.kind().equals("bool")) {
                for (Point q : p) {
                    lo = Math.min(lo, extrema ? q.min() : q.avg());
                    hi = Math.max(hi, extrema ? q.max() : q.avg());
                }
                if (one.max() > one.min()) {
                    pMin = Math.min(pMin, one.min());
                    pMax = Math.max(pMax, one.max());
                }
            }
        }
        if (lo > hi) { lo = 0; hi = 1; }
        double yMin, yMax;
        if (dynamic || pMin > pMax) {
            double pad = hi > lo ? (hi - lo) * 0.05 : 1;
            yMin = lo - pad;
            yMax = hi + pad;
            if (!dynamic) { yMin = Math.min(yMin, 0); yMax = Math.max(yMax, 0); }
        } else {
            yMin = Math.min(pMin, lo);
            yMax = Math.max(pMax, hi);
        }

        Mapper m = new Mapper(start, end, yMin, yMax, w, h);
        StringBuilder svg = new StringBuilder();
        svg.append("<svg symcon=\"1\" xmlns=\"http://www.w3.org/2000/svg\" class=\"").append(String.join(" ", kinds))
                .append(multi ? " multi" : "").append("\" width=\"").append(w).append("\" height=\"").append(h)
                .append("\" viewBox=\"0 0 ").append(w).append(' ').append(h).append("\">");

        // grid: horizontal lines at the y ticks (the bottom one is the first line), vertical at the x ticks
        List<Object[]> xTicks = xTicks(s, e, timeSpan);
        svg.append("<g class=\"grid\">");
        for (int i = 0; i <= 4; i++) {
            double y = m.y(yMin + (yMax - yMin) * i / 4);
            svg.append(line("gridLine" + (i == 0 ? " firstLine" : ""), LEFT, y, w - RIGHT, y));
        }
        for (int i = 0; i < xTicks.size(); i++) {
            double x = m.x((Long) xTicks.get(i)[0]);
            svg.append(line("gridLine x" + (i == 0 ? " firstLine" : ""), x, TOP, x, h - BOTTOM));
        }
        svg.append("</g>");

        // graphs, one group per series in each layer (the app styles series i through g:nth-of-type(i+1))
        String hd = density == 1 ? " hd" : density == 2 ? " raw" : "";
        StringBuilder background = new StringBuilder(), outline = new StringBuilder(), dots = new StringBuilder();
        for (int k = 0; k < series.size(); k++) {
            String kind = series.get(k).kind();
            List<Point> p = points.get(k);
            double base = m.y(Math.max(yMin, Math.min(yMax, 0)));
            if (kind.equals("bool")) {
                background.append("<g class=\"bool\">");
                StringBuilder d = new StringBuilder();
                for (Point q : p) {
                    double x0 = m.x(q.from()), x1 = m.x(q.to());
                    if (q.avg() > 0)
                        background.append(String.format(Locale.ROOT, "<rect x=\"%.1f\" y=\"%d\" width=\"%.1f\" height=\"%d\"/>", x0, TOP, x1 - x0, h - TOP - BOTTOM));
                    double y = q.avg() > 0 ? TOP : h - BOTTOM;
                    d.append(d.length() == 0 ? "M" : " L").append(fmt(x0)).append(',').append(fmt(y)).append(" L").append(fmt(x1)).append(',').append(fmt(y));
                }
                background.append("</g>");
                outline.append("<g class=\"bool\">").append(path(d)).append("</g>");
            } else if (kind.equals("bar")) {
                StringBuilder area = new StringBuilder(), top = new StringBuilder();
                for (Point q : p) {
                    double x0 = m.x(q.from()) + 0.5, x1 = Math.max(x0 + 1, m.x(q.to()) - 0.5), y = m.y(q.avg());
                    area.append(String.format(Locale.ROOT, "M%.1f,%.1f L%.1f,%.1f L%.1f,%.1f L%.1f,%.1f Z ", x0, base, x0, y, x1, y, x1, base));
                    top.append(String.format(Locale.ROOT, "M%.1f,%.1f L%.1f,%.1f ", x0, y, x1, y));
                }
                background.append("<g class=\"bar").append(extrema ? " avg" : "").append("\">").append(path(area)).append("</g>");
                outline.append("<g class=\"bar\">").append(path(top)).append("</g>");
                if (extrema) {
                    outline.append("<g class=\"bar min\">").append(path(polyline(p, m, Point::min))).append("</g>");
                    outline.append("<g class=\"bar max\">").append(path(polyline(p, m, Point::max))).append("</g>");
                }
            } else {
                StringBuilder d = polyline(p, m, Point::avg);
                StringBuilder area = new StringBuilder();
                if (!p.isEmpty())
                    area.append(d).append(String.format(Locale.ROOT, " L%.1f,%.1f L%.1f,%.1f Z", m.x(mid(p.get(p.size() - 1))), base, m.x(mid(p.get(0))), base));
                background.append("<g class=\"line").append(extrema ? " avg" : "").append(hd).append("\">").append(path(area)).append("</g>");
                outline.append("<g class=\"line").append(hd).append("\">").append(path(d)).append("</g>");
                if (extrema) {
                    outline.append("<g class=\"line min\">").append(path(polyline(p, m, Point::min))).append("</g>");
                    outline.append("<g class=\"line max\">").append(path(polyline(p, m, Point::max))).append("</g>");
                }
                dots.append("<g class=\"line").append(hd).append("\">");
                for (int i = p.size() > 60 ? p.size() - 1 : 0; i < p.size(); i++)
                    dots.append(String.format(Locale.ROOT, "<circle cx=\"%.1f\" cy=\"%.1f\" r=\"2\"/>", m.x(mid(p.get(i))), m.y(p.get(i).avg())));
                dots.append("</g>");
            }
        }
        svg.append("<g class=\"graphs\"><g class=\"background\">").append(background).append("</g><g class=\"outline\">")
                .append(outline).append("</g><g class=\"point\">").append(dots).append("</g></g>");

        // axes
        svg.append("<g class=\"axis x\"><g class=\"labels\">");
        for (Object[] tick : xTicks)
            svg.append(String.format(Locale.ROOT, "<text x=\"%.1f\" y=\"%d\">%s</text>", m.x((Long) tick[0]), h - 5, tick[1]));
        svg.append("</g></g><g class=\"axis y\"><g class=\"labels left\">");
        Series first = series.isEmpty() ? null : series.get(0);
        for (int i = 0; i <= 4; i++) {
            double v = yMin + (yMax - yMin) * i / 4;
            String label = first == null ? "" : String.format(Locale.ROOT, "%." + Math.max(0, Math.min(first.digits(), 3)) + "f", v) + first.suffix();
            svg.append(String.format(Locale.ROOT, "<text x=\"%d\" y=\"%.1f\">%s</text>", LEFT - 4, m.y(v) + 4, escape(label)));
        }
        svg.append("</g></g></svg>");
        return svg.toString();
    }

    /** Raw values (density 2), or 48 / 192 buckets (density 0 / 1) with average, minimum and maximum. */
    private static List<Point> points(Series series, long start, long end, long limit, int density) {
        List<ObjectTree.LogEntry> log = series.log();
        List<Point> out = new ArrayList<>();
        Double carried = null;
        int i = 0;
        while (i < log.size() && log.get(i).time() < start)
            carried = number(log.get(i++).value());
        if (density == 2) {
            long t = start;
            double v = carried == null ? Double.NaN : carried;
            for (; i < log.size() && log.get(i).time() < limit; i++) {
                if (!Double.isNaN(v) && log.get(i).time() > t)
                    out.add(new Point(t, log.get(i).time(), v, v, v));
                t = log.get(i).time();
                v = number(log.get(i).value());
            }
            if (!Double.isNaN(v) && limit > t)
                out.add(new Point(t, limit, v, v, v));
            return out;
        }
        int buckets = density == 1 ? 192 : 48;
        double width = (end - start) / (double) buckets;
        for (int b = 0; b < buckets; b++) {
            long from = start + Math.round(b * width), to = start + Math.round((b + 1) * width);
            if (from >= limit)
                break;
            double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            int n = 0;
            for (; i < log.size() && log.get(i).time() < to; i++) {
                double v = number(log.get(i).value());
                sum += v; n++;
                min = Math.min(min, v);
                max = Math.max(max, v);
                carried = v;
            }
            if (n > 0)
                out.add(new Point(from, Math.min(to, limit), sum / n, min, max));
            else if (carried != null)
                out.add(new Point(from, Math.min(to, limit), carried, carried, carried));
        }
        return out;
    }

    private static List<Object[]> xTicks(ZonedDateTime s, ZonedDateTime e, int timeSpan) {
        ZonedDateTime t;
        long amount;
        ChronoUnit unit;
        String pattern;
        switch (timeSpan) {
            case 0 -> { t = s.truncatedTo(ChronoUnit.HOURS); amount = 10; unit = ChronoUnit.MINUTES; pattern = "HH:mm"; }
            case 1 -> { t = s.truncatedTo(ChronoUnit.DAYS); amount = 3; unit = ChronoUnit.HOURS; pattern = "HH:mm"; }
            case 2 -> { t = s.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)); amount = 1; unit = ChronoUnit.DAYS; pattern = "EEE"; }
            case 3 -> { t = s.truncatedTo(ChronoUnit.DAYS); amount = 5; unit = ChronoUnit.DAYS; pattern = "d"; }
            case 4 -> { t = s.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1); amount = 1; unit = ChronoUnit.MONTHS; pattern = "MMM"; }
            default -> { t = s.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1); amount = 1; unit = ChronoUnit.YEARS; pattern = "yyyy"; }
        }
        DateTimeFormatter format = DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH);
        List<Object[]> ticks = new ArrayList<>();
        for (; t.isBefore(e); t = t.plus(amount, unit))
            if (!t.isBefore(s))
                ticks.add(new Object[]{t.toEpochSecond(), format.format(t)});
        return ticks;
    }

    private static StringBuilder polyline(List<Point> p, Mapper m, java.util.function.ToDoubleFunction<Point> value) {
        StringBuilder d = new StringBuilder();
        for (Point q : p)
            d.append(d.length() == 0 ? "M" : " L").append(fmt(m.x(mid(q)))).append(',').append(fmt(m.y(value.applyAsDouble(q))));
        return d;
    }

    private static long mid(Point q) {
        return (q.from() + q.to()) / 2;
    }

    private static double number(Object value) {
        if (value instanceof Boolean)
            return (Boolean) value ? 1 : 0;
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    private static String line(String cssClass, double x1, double y1, double x2, double y2) {
        return String.format(Locale.ROOT, "<line class=\"%s\" x1=\"%.1f\" y1=\"%.1f\" x2=\"%.1f\" y2=\"%.1f\"/>", cssClass, x1, y1, x2, y2);
    }

    private static String path(CharSequence d) {
        return "<path d=\"" + d.toString().trim() + "\"/>";
    }

    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Maps time and value to pixels inside the plot area. */
    private record Mapper(long start, long end, double yMin, double yMax, int w, int h) {
        double x(long t) {
            return LEFT + (t - start) * (double) (w - LEFT - RIGHT) / Math.max(1, end - start);
        }

        double y(double v) {
            return TOP + (1 - (v - yMin) / (yMax - yMin == 0 ? 1 : yMax - yMin)) * (h - TOP - BOTTOM);
        }
    }
}
