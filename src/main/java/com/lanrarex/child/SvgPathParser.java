/*
 * Turns an SVG path data string into a list of PetSpecStore.PathCmd values, measures the list's
 * bounding box, and replays it into an android.graphics.Path with each point mapped through a
 * minimum, offset and scale. parse is the only code that builds commands. It keeps its read
 * position in the element field of a Ref.IntRef holder, which skipSep, hasNumber, nextFloat and nextFlag all
 * advance, and it keeps the current point and the subpath start in locals. computeBounds and
 * buildAndroidPath only read the list. Arcs are stored by their endpoints, radii and flags, and
 * only addSvgArc turns them into a centre and angles when drawing.
 */
package com.lanrarex.child;

import kotlin.jvm.internal.Intrinsics;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.List;

public final class SvgPathParser {
    /**
     * The constructor is private, so this shared instance is the only one; no method keeps state
     * in fields, so calls on it do not affect one another.
     */
    public static final SvgPathParser INSTANCE = new SvgPathParser();

    private SvgPathParser() {
    }

    /**
     * Reads a command letter, then takes as many number groups as follow it, so repeated
     * coordinates reuse the last letter; lowercase letters add the current point, and every
     * emitted point is absolute. For example "M10 20 l5 0 0 5 z" gives Move(10,20), Line(15,20),
     * Line(15,25) and Close, after which the current point is back at (10,20).
     */
    public final List<PetSpecStore.PathCmd> parse(String d) {
        List<PetSpecStore.PathCmd> cmds = new ArrayList<>();
        Ref.IntRef i = new Ref.IntRef();
        int n = d.length();
        // A space means no command letter has been read yet.
        char cmd = ' ';
        float curX = 0.0f;
        float curY = 0.0f;
        float startX = 0.0f;
        float startY = 0.0f;
        while (true) {
            skipSep(i, n, d);
            if (i.element >= n) break;

            char c = d.charAt(i.element);
            // These ranges are A to Z and a to z, since '[' and '{' come right after 'Z' and 'z'.
            if (('A' <= c && c < '[') || ('a' <= c && c < '{')) {
                i.element++;
                if (c == 'Z' || c == 'z') {
                    cmds.add(PetSpecStore.PathCmd.Close.INSTANCE);
                    // Closing puts the current point back at the last Move, so a relative command
                    // after z starts from the subpath's first point.
                    curX = startX;
                    curY = startY;
                    cmd = c;
                    continue;
                }
                cmd = c;
            } else if (cmd == ' ') {
                // 路径没有以命令字母开头时停止解析
                break;
            } else if (!hasNumber(i, n, d)) {
                // A stray character where a number should start is skipped.
                i.element++;
                continue;
            }

            if (cmd == 'M' || cmd == 'm') {
                if (hasNumber(i, n, d)) {
                    float x = nextFloat(i, n, d);
                    float y = nextFloat(i, n, d);
                    if (cmd == 'm') {
                        x += curX;
                        y += curY;
                    }
                    curX = x;
                    curY = y;
                    cmds.add(new PetSpecStore.PathCmd.Move(curX, curY));
                    // Only Move sets the subpath start that Close returns to.
                    startX = curX;
                    startY = curY;
                    // Later pairs are implicit line-tos, relative after m and absolute after M, so
                    // "M0 0 10 10" gives Move(0,0) and then Line(10,10).
                    cmd = (cmd == 'm') ? 'l' : 'L';
                }
                continue;
            }

            if (cmd == 'L' || cmd == 'l') {
                while (hasNumber(i, n, d)) {
                    float x = nextFloat(i, n, d);
                    float y = nextFloat(i, n, d);
                    if (cmd == 'l') {
                        x += curX;
                        y += curY;
                    }
                    curX = x;
                    curY = y;
                    cmds.add(new PetSpecStore.PathCmd.Line(curX, curY));
                }
                continue;
            }

            // H and V change one coordinate, keep the other from the current point, and still emit
            // a full Line.
            if (cmd == 'H' || cmd == 'h') {
                while (hasNumber(i, n, d)) {
                    float x = nextFloat(i, n, d);
                    if (cmd == 'h') x += curX;
                    curX = x;
                    cmds.add(new PetSpecStore.PathCmd.Line(curX, curY));
                }
                continue;
            }

            if (cmd == 'V' || cmd == 'v') {
                while (hasNumber(i, n, d)) {
                    float y = nextFloat(i, n, d);
                    if (cmd == 'v') y += curY;
                    curY = y;
                    cmds.add(new PetSpecStore.PathCmd.Line(curX, curY));
                }
                continue;
            }

            if (cmd == 'Q' || cmd == 'q') {
                while (hasNumber(i, n, d)) {
                    float x1 = nextFloat(i, n, d);
                    float y1 = nextFloat(i, n, d);
                    float x = nextFloat(i, n, d);
                    float y = nextFloat(i, n, d);
                    // For q, the control point and the end point are both offset from the same
                    // current point, the one before this segment.
                    if (cmd == 'q') {
                        x1 += curX; y1 += curY;
                        x += curX; y += curY;
                    }
                    curX = x;
                    curY = y;
                    cmds.add(new PetSpecStore.PathCmd.Quad(x1, y1, x, y));
                }
                continue;
            }

            if (cmd == 'A' || cmd == 'a') {
                while (hasNumber(i, n, d)) {
                    float rx = nextFloat(i, n, d);
                    float ry = nextFloat(i, n, d);
                    float rotate = nextFloat(i, n, d);
                    boolean largeArc = nextFlag(d, i, n);
                    boolean sweep = nextFlag(d, i, n);
                    float x = nextFloat(i, n, d);
                    float y = nextFloat(i, n, d);

                    // Only the end point is made absolute; the radii, rotation and flags are never
                    // offset.
                    if (cmd == 'a') {
                        x += curX;
                        y += curY;
                    }

                    // The arc stores the current point from before the update as its start,
                    // because addSvgArc needs both endpoints to find the centre.
                    cmds.add(new PetSpecStore.PathCmd.Arc(
                            curX, curY,
                            rx, ry,
                            rotate,
                            largeArc, sweep,
                            x, y
                    ));
                    curX = x;
                    curY = y;
                }
                continue;
            }

            // Reached for a letter with no branch, such as C, S or T: one character is skipped per
            // pass, so that command's numbers are passed over until the next letter.
            i.element++;
        }
        return cmds;
    }

    /**
     * Grows a box that starts at plus and minus infinity. A move or line adds its point, a quad
     * adds its control point and end, and a Close adds nothing. A quad's start is the previous
     * command's point, which is already in the box.
     */
    public final PetSpecStore.SpecBox computeBounds(List<? extends PetSpecStore.PathCmd> cmds) {
        Ref.FloatRef minX = new Ref.FloatRef();
        minX.element = Float.POSITIVE_INFINITY;
        Ref.FloatRef minY = new Ref.FloatRef();
        minY.element = Float.POSITIVE_INFINITY;
        Ref.FloatRef maxX = new Ref.FloatRef();
        maxX.element = Float.NEGATIVE_INFINITY;
        Ref.FloatRef maxY = new Ref.FloatRef();
        maxY.element = Float.NEGATIVE_INFINITY;
        for (PetSpecStore.PathCmd cmd : cmds) {
            if (cmd instanceof PetSpecStore.PathCmd.Move) {
                PetSpecStore.PathCmd.Move m = (PetSpecStore.PathCmd.Move) cmd;
                expand(minX, minY, maxX, maxY, m.getX(), m.getY());
                continue;
            }
            if (cmd instanceof PetSpecStore.PathCmd.Line) {
                PetSpecStore.PathCmd.Line l = (PetSpecStore.PathCmd.Line) cmd;
                expand(minX, minY, maxX, maxY, l.getX(), l.getY());
                continue;
            }
            if (cmd instanceof PetSpecStore.PathCmd.Quad) {
                PetSpecStore.PathCmd.Quad q = (PetSpecStore.PathCmd.Quad) cmd;
                expand(minX, minY, maxX, maxY, q.getX1(), q.getY1());
                expand(minX, minY, maxX, maxY, q.getX(), q.getY());
                continue;
            }
            if (cmd instanceof PetSpecStore.PathCmd.Arc) {
                PetSpecStore.PathCmd.Arc a = (PetSpecStore.PathCmd.Arc) cmd;
                expand(minX, minY, maxX, maxY, a.getX0(), a.getY0());
                expand(minX, minY, maxX, maxY, a.getX(), a.getY());
                // An arc adds its endpoints and the corners of a box centred on the chord
                // midpoint, using the stored radii and ignoring the flags and rotation. For
                // example, endpoints (0,0) and (10,0) with rx = ry = 5 add the corners (0,-5) and
                // (10,5).
                float cx = (a.getX0() + a.getX()) * 0.5f;
                float cy = (a.getY0() + a.getY()) * 0.5f;
                expand(minX, minY, maxX, maxY, cx - a.getRx(), cy - a.getRy());
                expand(minX, minY, maxX, maxY, cx + a.getRx(), cy + a.getRy());
                continue;
            }
            if (Intrinsics.areEqual(cmd, PetSpecStore.PathCmd.Close.INSTANCE)) {
                continue;
            }
        }
        // expand sets all four values together, so a minimum that is still infinite means no point
        // was seen, as with an empty list or one holding only Close; the unit box (0,0,1,1) is
        // returned instead.
        if (Float.isInfinite(minX.element)) {
            return new PetSpecStore.SpecBox(0.0f, 0.0f, 1.0f, 1.0f);
        }
        return new PetSpecStore.SpecBox(minX.element, minY.element, maxX.element, maxY.element);
    }

    /**
     * Replays the commands in list order. tx and ty pass each coordinate, with that axis's
     * minimum, the scale and the offset, to (v - min) * scale + offset. Arcs go to addSvgArc with the same values,
     * and Close closes the current contour.
     */
    public final Path buildAndroidPath(List<? extends PetSpecStore.PathCmd> cmds, final float minX, final float minY, final float offX, final float offY, final float scale) {
        Path p = new Path();
        for (PetSpecStore.PathCmd cmd : cmds) {
            if (cmd instanceof PetSpecStore.PathCmd.Move) {
                PetSpecStore.PathCmd.Move m = (PetSpecStore.PathCmd.Move) cmd;
                p.moveTo(tx(offX, minX, scale, m.getX()), ty(offY, minY, scale, m.getY()));
                continue;
            }
            if (cmd instanceof PetSpecStore.PathCmd.Line) {
                PetSpecStore.PathCmd.Line l = (PetSpecStore.PathCmd.Line) cmd;
                p.lineTo(tx(offX, minX, scale, l.getX()), ty(offY, minY, scale, l.getY()));
                continue;
            }
            if (cmd instanceof PetSpecStore.PathCmd.Quad) {
                PetSpecStore.PathCmd.Quad q = (PetSpecStore.PathCmd.Quad) cmd;
                p.quadTo(tx(offX, minX, scale, q.getX1()), ty(offY, minY, scale, q.getY1()), tx(offX, minX, scale, q.getX()), ty(offY, minY, scale, q.getY()));
                continue;
            }
            if (cmd instanceof PetSpecStore.PathCmd.Arc) {
                addSvgArc(p, (PetSpecStore.PathCmd.Arc) cmd, minX, minY, offX, offY, scale);
                continue;
            }
            if (Intrinsics.areEqual(cmd, PetSpecStore.PathCmd.Close.INSTANCE)) {
                p.close();
            }
        }
        return p;
    }

    private static float tx(float offX, float minX, float scale, float x) {
        return (x - minX) * scale + offX;
    }

    private static float ty(float offY, float minY, float scale, float y) {
        return (y - minY) * scale + offY;
    }

    /**
     * Java cannot update the caller's float locals, so the four bounds live in Ref.FloatRef holders whose element
     * field changes here.
     */
    private static void expand(Ref.FloatRef minX, Ref.FloatRef minY, Ref.FloatRef maxX, Ref.FloatRef maxY, float x, float y) {
        if (x < minX.element) minX.element = x;
        if (y < minY.element) minY.element = y;
        if (x > maxX.element) maxX.element = x;
        if (y > maxY.element) maxY.element = y;
    }

    /**
     * Skips separators first, so it also moves the position. A sign, digit or dot counts as the
     * start of a number, which lets the command loops stop at the next letter.
     */
    private static boolean hasNumber(Ref.IntRef i, int n, String d) {
        skipSep(i, n, d);
        if (i.element >= n) return false;
        char c = d.charAt(i.element);
        return ('0' <= c && c < ':') || c == '-' || c == '+' || c == '.';
    }

    /**
     * Reads an optional sign, then digits with at most one dot, and parses that slice. No
     * separator is needed, so "10-5" reads 10 and then -5, and "1.5.3" reads 1.5 and then .3. If
     * there are no digits, the slice is empty or a lone sign and Float.parseFloat throws
     * NumberFormatException.
     */
    private static float nextFloat(Ref.IntRef i, int n, String d) {
        skipSep(i, n, d);
        int start = i.element;
        if (i.element < n && (d.charAt(i.element) == '-' || d.charAt(i.element) == '+')) {
            i.element++;
        }
        boolean hasDot = false;
        while (i.element < n) {
            char c = d.charAt(i.element);
            if ('0' <= c && c < ':') {
                i.element++;
            } else if (c == '.' && !hasDot) {
                hasDot = true;
                i.element++;
            } else {
                break;
            }
        }
        return Float.parseFloat(d.substring(start, i.element));
    }

    /**
     * Reads one character after the separators, so flags may be packed, as in "a5 5 0 115 5"; only
     * '1' is true.
     */
    private static boolean nextFlag(String d, Ref.IntRef i, int n) {
        skipSep(i, n, d);
        char c = d.charAt(i.element);
        i.element++;
        return c == '1';
    }

    private static void skipSep(Ref.IntRef i, int n, String d) {
        while (i.element < n) {
            char c = d.charAt(i.element);
            if (c == ' ' || c == ',' || c == '\t' || c == '\n' || c == '\r') {
                i.element++;
            } else {
                return;
            }
        }
    }

    /**
     * Turns the endpoint form into a centre, radii and start and sweep angles in degrees, then
     * draws on an oval in scaled coordinates. Worked case: from (0,0) to (10,0) with rx = ry = 2,
     * no rotation and both flags false gives radii of 5, centre (5,0), start 180 and sweep -180.
     */
    private final void addSvgArc(Path path, PetSpecStore.PathCmd.Arc arc, float minX, float minY, float ox, float oy, float scale) {
        double x1 = arc.getX0();
        double y1 = arc.getY0();
        double x2 = arc.getX();
        double y2 = arc.getY();
        // Equal endpoints draw nothing, not even a line.
        if (x1 == x2 && y1 == y2) return;

        double rx = Math.abs(arc.getRx());
        double ry = Math.abs(arc.getRy());
        // A zero radius becomes a straight line to the endpoint, computed inline here rather than
        // through tx and ty.
        if (rx == 0.0 || ry == 0.0) {
            path.lineTo(ox + (arc.getX() - minX) * scale, oy + (arc.getY() - minY) * scale);
            return;
        }

        double phi = Math.toRadians(arc.getXAxisRot());
        double cosPhi = Math.cos(phi);
        double sinPhi = Math.sin(phi);

        // Half the chord, rotated by -phi into the ellipse's own axes, is the start point measured
        // from the chord midpoint; the end point is its negation.
        double dx2 = (x1 - x2) * 0.5;
        double dy2 = (y1 - y2) * 0.5;
        double x1p = cosPhi * dx2 + sinPhi * dy2;
        double y1p = -sinPhi * dx2 + cosPhi * dy2;

        double rx2 = rx * rx;
        double ry2 = ry * ry;
        double x1p2 = x1p * x1p;
        double y1p2 = y1p * y1p;

        // A value above 1 means the radii cannot reach both endpoints. Scaling both radii by the
        // square root makes lam equal 1; in the worked case 6.25 gives a factor of 2.5.
        double lam = x1p2 / rx2 + y1p2 / ry2;
        if (lam > 1.0) {
            double sqrtLam = Math.sqrt(lam);
            rx *= sqrtLam;
            ry *= sqrtLam;
            rx2 = rx * rx;
            ry2 = ry * ry;
        }

        double den = rx2 * y1p2 + ry2 * x1p2;
        double coef = 0.0;
        if (den != 0.0) {
            // Rounding can push the numerator slightly below zero after the radii grow, so it is
            // clamped before the square root; a zero den leaves coef at 0.
            double num = Math.max(0.0, rx2 * ry2 - den);
            coef = Math.sqrt(num / den);
        }
        // Two centres fit the endpoints, and flipping the sign when the large-arc and sweep flags
        // match selects the other one.
        if (arc.getLargeArc() == arc.getSweep()) coef = -coef;

        double cxp = coef * (rx * y1p / ry);
        double cyp = coef * (-ry * x1p / rx);

        // The centre is rotated back by phi and moved from the midpoint into path coordinates.
        double cx = cosPhi * cxp - sinPhi * cyp + (x1 + x2) * 0.5;
        double cy = sinPhi * cxp + cosPhi * cyp + (y1 + y2) * 0.5;

        // u and v are the start and end points seen from the centre, divided by the radii so that
        // they lie on a unit circle.
        double ux = (x1p - cxp) / rx;
        double uy = (y1p - cyp) / ry;
        double vx = (-x1p - cxp) / rx;
        double vy = (-y1p - cyp) / ry;

        double th1 = vecAngle(1.0, 0.0, ux, uy);
        double delta = vecAngle(ux, uy, vx, vy);

        // vecAngle gives a value from -pi to pi. A full turn is added or removed so that the sign
        // follows the sweep flag: negative when the flag is false, positive when it is true. In
        // the worked case, pi becomes -pi.
        if (!arc.getSweep() && delta > 0.0) {
            delta -= 2.0 * Math.PI;
        } else if (arc.getSweep() && delta < 0.0) {
            delta += 2.0 * Math.PI;
        }

        float startAngle = (float) Math.toDegrees(th1);
        float sweepAngle = (float) Math.toDegrees(delta);

        float cxS = ((float) cx - minX) * scale + ox;
        float cyS = ((float) cy - minY) * scale + oy;
        // Both radii are multiplied by the same scale, with no offset.
        float rxS = (float) rx * scale;
        float ryS = (float) ry * scale;

        RectF oval = new RectF(cxS - rxS, cyS - ryS, cxS + rxS, cyS + ryS);
        // Without rotation the arc continues the current contour; arcTo with forceMoveTo false
        // adds a line from the current point if the arc starts elsewhere.
        if (arc.getXAxisRot() == 0.0f) {
            path.arcTo(oval, startAngle, sweepAngle, false);
            return;
        }

        // With rotation, the arc is built unrotated in its own Path, rotated by xAxisRot degrees
        // about the scaled centre, and added as a separate piece.
        Path seg = new Path();
        seg.addArc(oval, startAngle, sweepAngle);
        Matrix m = new Matrix();
        m.postRotate(arc.getXAxisRot(), cxS, cyS);
        seg.transform(m);
        path.addPath(seg);
    }

    // 两个向量之间的有符号夹角（弧度）
    private static double vecAngle(double ux, double uy, double vx, double vy) {
        double dot = uy * vy + ux * vx;
        double len = Math.sqrt((vy * vy + vx * vx) * (uy * uy + ux * ux));
        // A zero-length vector gives cos 1, so the angle is 0.
        double cos = len == 0.0 ? 1.0 : dot / len;
        // Rounding can push dot/len just outside -1..1, where Math.acos would return NaN.
        if (cos < -1.0) {
            cos = -1.0;
        } else if (cos > 1.0) {
            cos = 1.0;
        }
        double angle = Math.acos(cos);
        // The sign of the cross product sets the direction; when it is zero the positive value is
        // kept, so opposite vectors give +pi.
        return ux * vy - uy * vx < 0.0 ? -angle : angle;
    }
}
