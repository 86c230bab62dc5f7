// Stands in for the native engine My3D (libMy3D.so), the app's 3D modeller and raytracer: one
// scene of bodies, points, faces and corners, shared by all callers. stubs/my3d/my3d.c forwards
// every native method of the app to the static method of the same name here.
package my3d;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public final class My3D {

	// A body (record K) with its points (P), faces (F) and their corners (E). mask 8 marks a
	// light, mask 16 a copy made by insertCopy. Points are relative to the body's position.
	static final class Body {
		int nr, parent = 1;
		String name;
		long mask, color, par, order;
		double x, y, z, iu, iv, iw, cu, cv, cw, rfl, rfr = 1;
		final TreeMap<Integer, double[]> pts = new TreeMap<>(); // point -> {mask, x, y, z}
		final TreeMap<Integer, Face> faces = new TreeMap<>();

		Body(int nr, String name) {
			this.nr = nr;
			this.name = name;
		}

		Body(Body o, int nr) {
			this(nr, o.name);
			parent = o.parent; mask = o.mask; color = o.color; par = o.par; order = o.order;
			x = o.x; y = o.y; z = o.z; iu = o.iu; iv = o.iv; iw = o.iw; cu = o.cu; cv = o.cv; cw = o.cw;
			rfl = o.rfl; rfr = o.rfr;
			for (Map.Entry<Integer, double[]> e : o.pts.entrySet())
				pts.put(e.getKey(), e.getValue().clone());
			for (Map.Entry<Integer, Face> e : o.faces.entrySet()) {
				Face f = new Face(e.getValue().mask, e.getValue().color, e.getValue().par);
				for (Map.Entry<Integer, long[]> c : e.getValue().corners.entrySet())
					f.corners.put(c.getKey(), c.getValue().clone());
				faces.put(e.getKey(), f);
			}
		}
	}

	static final class Face {
		long mask, color, par;
		final TreeMap<Integer, long[]> corners = new TreeMap<>(); // corner -> {point, mask}

		Face(long mask, long color, long par) {
			this.mask = mask;
			this.color = color;
			this.par = par;
		}
	}

	// A body as seen: its faces in view space and, for a light, its position.
	static final class Part {
		final Body b;
		final double[] pos;
		final ArrayList<Poly> faces = new ArrayList<>();
		double[] mid;
		double radius;

		Part(Body b, double[] pos) {
			this.b = b;
			this.pos = pos;
		}
	}

	static final class Poly {
		final Body b;
		final int nr;
		final Face f;
		final double[][] v;
		final double[] n = new double[3];
		double depth;

		Poly(Body b, int nr, Face f, double[][] v) {
			this.b = b;
			this.nr = nr;
			this.f = f;
			this.v = v;
			for (int i = 0; i < v.length; i++) {
				double[] p = v[i], q = v[(i + 1) % v.length];
				n[0] += (p[1] - q[1]) * (p[2] + q[2]);
				n[1] += (p[2] - q[2]) * (p[0] + q[0]);
				n[2] += (p[0] - q[0]) * (p[1] + q[1]);
				depth += p[1] / v.length;
			}
			unit(n);
		}
	}

	static final String[] ORDERS = { "wvu", "wuv", "vwu", "vuw", "uwv", "uvw" };
	static final double STEP = 5; // degrees per turn_u / turn_w step
	static final long[] PALETTE = { 0x4080C0, 0xC06040, 0x50A050, 0xC0A030, 0x9050B0 };

	static final TreeMap<Integer, Body> scene = new TreeMap<>();
	static short width, height;
	static int nummer, faktor, turnU, turnW, augen, riss, ambient = 0x7F7F7F, depth = 4, selBody, selFace;
	static boolean lipos;
	static String schutz;
	static double[] eye = new double[3], axis = new double[3], light = new double[6];
	static double[] view = move(0, 0, 0);
	static ArrayList<String> records;
	static ArrayList<Part> parts;
	static ArrayList<int[]> sections;
	static int[] result = new int[0];
	static double hitT;

	// screen

	public static synchronized void init(short w, short h) {
		width = w;
		height = h;
	}

	public static synchronized short breite() { return width; }
	public static synchronized short hoehe() { return height; }
	public static synchronized short brhalb() { return (short) (width / 2); }
	public static synchronized short hohalb() { return (short) (height / 2); }

	// view state: the eye, the turn centre offset, the light direction (x, y, z, vector); riss and
	// schutz are only kept

	public static synchronized void riss(int mode) { riss = mode; }
	public static synchronized void eyes(double x, double y, double z) { eye = new double[] { x, y, z }; }
	public static synchronized void axes(double x, double y, double z) { axis = new double[] { x, y, z }; }
	public static synchronized void licht(double x, double y, double z, double xVector, double yVector, double zVector) {
		light = new double[] { x, y, z, xVector, yVector, zVector };
	}
	public static synchronized void faktor(int wert) { faktor = wert; }
	public static synchronized int get_faktor() { return faktor; }
	public static synchronized void turn_u(int wert) { turnU += wert; }
	public static synchronized void turn_w(int wert) { turnW += wert; }
	public static synchronized void augen(int wert) { augen += wert; }
	public static synchronized boolean setlipos(boolean bool) { return lipos = bool; }
	public static synchronized void set_schutz(String value) { schutz = value; }
	public static synchronized void set_nummer(int num) { nummer = num; records = null; }
	public static synchronized void transfer(int ambientLight, short maxRays) { ambient = ambientLight; depth = maxRays; }

	// Drops what the view steps computed.
	public static synchronized void freiscen() {
		parts = null;
		sections = null;
		result = new int[0];
	}

	// View steps, called in this order before vector(): the turn, the bodies in view space, the
	// faces far to near, the light points.

	public static synchronized void thai() {
		double cx = width / 2 + axis[0], cy = axis[1], cz = height / 2 + axis[2];
		view = mul(move(cx, cy, cz), mul(rot(0, turnW * STEP), mul(rot(2, turnU * STEP), move(-cx, -cy, -cz))));
	}

	public static synchronized void einzel() {
		parts = new ArrayList<>();
		for (Body b : scene.values()) {
			double[] m = place(b), lo = { 1e18, 1e18, 1e18 }, hi = { -1e18, -1e18, -1e18 };
			Part q = new Part(b, apply(m, 0, 0, 0));
			for (Map.Entry<Integer, Face> e : b.faces.entrySet()) {
				double[][] v = new double[e.getValue().corners.size()][];
				int i = 0;
				for (long[] c : e.getValue().corners.values()) {
					double[] p = b.pts.get((int) c[0]);
					v[i] = apply(m, p[1], p[2], p[3]);
					for (int k = 0; k < 3; k++) {
						lo[k] = Math.min(lo[k], v[i][k]);
						hi[k] = Math.max(hi[k], v[i][k]);
					}
					i++;
				}
				q.faces.add(new Poly(b, e.getKey(), e.getValue(), v));
			}
			q.mid = new double[] { (lo[0] + hi[0]) / 2, (lo[1] + hi[1]) / 2, (lo[2] + hi[2]) / 2 };
			q.radius = Math.sqrt(sq(hi[0] - lo[0]) + sq(hi[1] - lo[1]) + sq(hi[2] - lo[2])) / 2;
			parts.add(q);
		}
	}

	// Each face becomes [n, material, a, r, g, b, x1, y1 … xn, yn], shaded by the light direction.
	// Material 0 is plain, 1 a face of the selected body, 2 its selected face.
	public static synchronized void ergebnis() {
		ArrayList<Poly> all = new ArrayList<>();
		for (Part q : parts)
			all.addAll(q.faces);
		all.sort((p, q) -> Double.compare(q.depth, p.depth));
		double[] l = unit(new double[] { light[3], light[4], light[5] });
		sections = new ArrayList<>();
		faces:
		for (Poly p : all) {
			int[] s = new int[6 + 2 * p.v.length];
			for (int i = 0; i < p.v.length; i++) {
				double[] q = screen(p.v[i]);
				if (q[2] < 1)
					continue faces;
				s[6 + 2 * i] = (int) Math.round(q[0]);
				s[7 + 2 * i] = (int) Math.round(q[1]);
			}
			double shade = .55 + .45 * Math.abs(dot(p.n, l));
			s[0] = p.v.length;
			s[1] = p.b.nr != selBody ? 0 : p.nr == selFace ? 2 : 1;
			s[2] = 255 - (int) (p.f.color >> 24 & 255);
			for (int k = 0; k < 3; k++)
				s[3 + k] = (int) (ch(p.f.color, k) * shade);
			sections.add(s);
		}
	}

	// Lights show as points (material 3) while lipos is on; then the sections are joined.
	public static synchronized void noveks() {
		for (Part q : parts) {
			double[] s = screen(q.pos);
			if (lipos && (q.b.mask & 8) != 0 && s[2] >= 1)
				sections.add(new int[] { 1, 3, 255, ch(q.b.color, 0), ch(q.b.color, 1), ch(q.b.color, 2),
						(int) Math.round(s[0]), (int) Math.round(s[1]) });
		}
		int n = 0;
		for (int[] s : sections)
			n += s.length;
		result = new int[n];
		n = 0;
		for (int[] s : sections) {
			System.arraycopy(s, 0, result, n, s.length);
			n += s.length;
		}
	}

	public static synchronized int[] vector() {
		return result;
	}

	// elements

	// Rows "@f@f…@<br>"; typ 1 bodies (replacing the scene), 2 points, 3 faces, 4 corners.
	public static synchronized boolean setElements(String data, short typ) {
		if (data == null)
			return false;
		if (typ == 1) {
			scene.clear();
			selBody = 0;
		}
		for (String row : data.split("<br>")) {
			if (row.length() < 2)
				continue;
			String[] f = row.substring(1).split("@", -1);
			if (typ == 1) {
				Body b = new Body(i(f[0]), f[2]);
				b.parent = i(f[1]); b.mask = l(f[3]); b.color = l(f[4]);
				b.x = d(f[5]); b.y = d(f[6]); b.z = d(f[7]);
				b.iu = d(f[8]); b.iv = d(f[9]); b.iw = d(f[10]);
				b.cu = d(f[11]); b.cv = d(f[12]); b.cw = d(f[13]);
				b.par = l(f[14]); b.rfl = d(f[15]); b.order = l(f[16]); b.rfr = d(f[17]);
				scene.put(b.nr, b);
			} else if (typ == 2)
				scene.get(i(f[0])).pts.put(i(f[1]), new double[] { l(f[2]), d(f[3]), d(f[4]), d(f[5]) });
			else if (typ == 3)
				scene.get(i(f[0])).faces.put(i(f[1]), new Face(l(f[2]), l(f[3]), l(f[4])));
			else
				scene.get(i(f[0])).faces.get(i(f[1])).corners.put(i(f[2]), new long[] { l(f[3]), l(f[4]) });
		}
		changed();
		return true;
	}

	// count slots from start: records first, then nulls.
	public static synchronized String[] getBodies(short start, short count) {
		String[] page = new String[count];
		for (int k = 0; k < count && start + k < records().size(); k++)
			page[k] = records().get(start + k);
		return page;
	}

	public static synchronized long get_memory() {
		return bytes(records());
	}

	// "@name@x@y@z@dx@dy@dz@u@v@w@xyt@zt@tt@": boxes (0 to 3), globes (4, cut 6, 7, 10, 11),
	// tori (5, sliced 8, 9), tiles (12, 13 over the screen), turned profiles xs/ys (14, 15).
	// Odd cut or sliced shapes stay open, the others get lids.
	public static synchronized boolean insertBody(String namen, long tting, short shap, double[] xs, double[] ys) {
		String[] f = namen.substring(1).split("@");
		int id = free();
		if (id == 0)
			return false;
		Body b = new Body(id, f[0]);
		b.x = d(f[1]); b.y = d(f[2]); b.z = d(f[3]);
		b.iu = d(f[7]); b.iv = d(f[8]); b.iw = d(f[9]);
		b.order = tting;
		b.color = PALETTE[id % PALETTE.length];
		b.par = 64 << 16 | 192 << 8 | 64;
		double dx = d(f[4]), dy = d(f[5]), dz = d(f[6]);
		int seg = i(f[10]), rows = i(f[11]), tt = i(f[12]);
		switch (shap) {
		case 4: case 6: case 7: case 10: case 11: {
			int from = shap > 9 ? tt : 0, to = shap == 4 ? rows : rows - tt;
			double[] r = new double[to - from + 1], z = new double[r.length];
			for (int k = from; k <= to; k++) {
				r[k - from] = dz * Math.sin(Math.PI * k / rows);
				z[k - from] = -dz * Math.cos(Math.PI * k / rows);
			}
			revolve(b, r, z, false, seg, seg, shap == 6 || shap == 10);
			break;
		}
		case 5: case 8: case 9: {
			double[] r = new double[rows], z = new double[rows];
			for (int k = 0; k < rows; k++) {
				r[k] = dz + dx * Math.cos(2 * Math.PI * k / rows);
				z[k] = dx * Math.sin(2 * Math.PI * k / rows);
			}
			revolve(b, r, z, true, seg, shap == 5 ? seg : seg - tt, shap == 8);
			break;
		}
		case 12: case 13:
			tiles(b, seg, rows, shap == 12 ? dx : (double) width / seg, shap == 12 ? dz : (double) height / rows);
			break;
		case 14: case 15: {
			double[] r = new double[shap == 14 ? rows + 1 : rows], z = new double[r.length];
			for (int k = 0; k < r.length; k++) {
				r[k] = Math.max(0, ys[k]) + (shap == 15 ? dz : 0);
				z[k] = xs[k];
			}
			revolve(b, r, z, shap == 15, seg, shap == 14 ? seg : seg - tt, true);
			break;
		}
		default:
			int[] p = new int[8];
			for (int k = 0; k < 8; k++)
				p[k] = point(b, ((k & 1) - .5) * dx, ((k >> 1 & 1) - .5) * dy, ((k >> 2) - .5) * dz);
			for (int[] s : new int[][] { { 0, 1, 3, 2 }, { 4, 5, 7, 6 }, { 0, 1, 5, 4 }, { 2, 3, 7, 6 }, { 0, 2, 6, 4 }, { 1, 3, 7, 5 } })
				face(b, p[s[0]], p[s[1]], p[s[2]], p[s[3]]);
		}
		scene.put(id, b);
		changed();
		return true;
	}

	// selection

	// Picks the face seen at (x, y up), else the face drawn nearest to it.
	public static synchronized void select(float x, float y) {
		Poly p = hit(new double[] { eye[0], eyeY(), eye[2] }, ray(x, y));
		double best = Double.MAX_VALUE;
		if (p == null)
			for (Part q : parts())
				for (Poly f : q.faces) {
					double[] c = new double[3];
					for (double[] v : f.v)
						for (int k = 0; k < 3; k++)
							c[k] += v[k] / f.v.length;
					double[] s = screen(c);
					if (s[2] >= 1 && sq(s[0] - x) + sq(s[1] - y) < best) {
						best = sq(s[0] - x) + sq(s[1] - y);
						p = f;
					}
				}
		selBody = p == null ? 0 : p.b.nr;
		selFace = p == null ? 0 : p.nr;
	}

	public static synchronized String[] getObject() {
		Body b = scene.get(selBody);
		if (b == null)
			return null;
		Face f = b.faces.get(selFace);
		double[] lo = { 1e18, 1e18, 1e18 }, hi = { -1e18, -1e18, -1e18 };
		for (double[] p : b.pts.values())
			for (int k = 0; k < 3; k++) {
				lo[k] = Math.min(lo[k], p[k + 1]);
				hi[k] = Math.max(hi[k], p[k + 1]);
			}
		return new String[] { "&name=" + b.name + "&nr=" + b.nr + "&dif=" + b.color + "&x=" + fmt(b.x) + "&y=" + fmt(b.y)
				+ "&z=" + fmt(b.z) + "&sort=" + selFace + "&col=" + f.color + "&mask=" + b.mask + "&sx=" + fmt(hi[0] - lo[0])
				+ "&sy=" + fmt(hi[1] - lo[1]) + "&sz=" + fmt(hi[2] - lo[2]) + "&par=" + f.par + "&end" };
	}

	// 0 cancel, 1 away (delete), 3 next body, 5 merge into the nearest other body.
	public static synchronized boolean set_select(int cod) {
		Body b = scene.get(selBody), t = null;
		if (cod == 0) {
			selBody = 0;
			return true;
		}
		if (b == null)
			return false;
		if (cod == 1) {
			remove(b, 1);
			return true;
		}
		for (Body o : scene.values())
			if (o != b && (o.mask & 8) == 0 && (cod == 3 ? t == null || o.nr > b.nr && t.nr < b.nr
					: t == null || sq(o.x - b.x) + sq(o.y - b.y) + sq(o.z - b.z) < sq(t.x - b.x) + sq(t.y - b.y) + sq(t.z - b.z)))
				t = o;
		if (t == null)
			return false;
		if (cod == 5) {
			// b's points into t's frame (own turns only), its faces after t's
			double[] m = mul(invert(local(t)), local(b));
			TreeMap<Integer, Integer> to = new TreeMap<>();
			for (Map.Entry<Integer, double[]> e : b.pts.entrySet()) {
				double[] p = apply(m, e.getValue()[1], e.getValue()[2], e.getValue()[3]);
				to.put(e.getKey(), t.pts.isEmpty() ? 1 : t.pts.lastKey() + 1);
				t.pts.put(to.get(e.getKey()), new double[] { e.getValue()[0], p[0], p[1], p[2] });
			}
			for (Face f : b.faces.values()) {
				for (long[] c : f.corners.values())
					c[0] = to.get((int) c[0]);
				t.faces.put(t.faces.isEmpty() ? 1 : t.faces.lastKey() + 1, f);
			}
			remove(b, t.nr);
		}
		selBody = t.nr;
		selFace = t.faces.firstKey();
		changed();
		return true;
	}

	// "@name@rate@x@y@z@dim@calcoa@buul@X|N@x|n@": act 2 changes the selected body, act 4 a new
	// copy of it. rate scales it in percent, dim is its colour, calcoa and buul the selected face's.
	public static synchronized boolean setBody(String set, short act) {
		String[] f = set.substring(1).split("@");
		Body b = scene.get(selBody);
		if (b == null)
			return false;
		if (act == 4) {
			if (free() == 0)
				return false;
			b = new Body(b, free());
			scene.put(b.nr, b);
			selBody = b.nr;
		}
		b.name = f[0];
		for (double[] p : b.pts.values())
			for (int k = 1; k < 4; k++)
				p[k] *= d(f[1]) / 100;
		b.x = d(f[2]); b.y = d(f[3]); b.z = d(f[4]);
		if (l(f[5]) != b.color)
			for (Face a : b.faces.values())
				a.color = l(f[5]);
		b.color = l(f[5]);
		b.faces.get(selFace).color = l(f[6]);
		b.faces.get(selFace).par = l(f[7]);
		b.mask = b.mask & ~0x480000L | (f[8].equals("X") ? 0x80000 : 0) | (f[9].equals("x") ? 0x400000 : 0);
		changed();
		return true;
	}

	// copies

	// Bodies that can be copied, with their number of copies.
	public static synchronized String[] getCopies() {
		ArrayList<String> r = new ArrayList<>();
		for (Body b : scene.values())
			if ((b.mask & 24) == 0)
				r.add("&name=" + b.name + "&nr0=" + b.nr + "&nr1=" + copies(b.nr).size() + "&end");
		return r.toArray(new String[0]);
	}

	// A copy of body nr turned by the angles (order uhr) about the body's position.
	public static synchronized void insertCopy(short nr, float[] matrix, long uhr, short uvw_moduli) {
		if (free() == 0)
			return;
		Body c = new Body(scene.get((int) nr), free());
		c.parent = nr;
		c.mask |= 16;
		c.iu = matrix[0]; c.iv = matrix[1]; c.iw = matrix[2];
		c.cu = c.cv = c.cw = 0;
		c.order = uhr;
		scene.put(c.nr, c);
		changed();
	}

	// Removes copy number index (from 1) of body id.
	public static synchronized void copy_delete(short id, short index) {
		ArrayList<Body> c = copies(id);
		if (index > 0 && index <= c.size())
			remove(c.get(index - 1), 1);
	}

	public static synchronized void freicopy() {
		for (Body b : new ArrayList<>(scene.values()))
			if ((b.mask & 16) != 0)
				remove(b, 1);
	}

	public static synchronized long get_copory() {
		long n = 0;
		for (Body b : scene.values())
			if ((b.mask & 16) != 0)
				n += bytes(records(b));
		return n;
	}

	// angles: u, v, w turn a body about its position, xu, yv, zw about the body it is "from"
	// (nr1, 1 = the world), whose own turn it follows.

	public static synchronized String[] getAngles() {
		ArrayList<String> r = new ArrayList<>();
		for (Body b : scene.values())
			if ((b.mask & 8) == 0)
				r.add("&name=" + b.name + "&nr0=" + b.nr + "&nr1=" + b.parent + "&u=" + fmt(b.iu) + "&v=" + fmt(b.iv)
						+ "&w=" + fmt(b.iw) + "&xu=" + fmt(b.cu) + "&yv=" + fmt(b.cv) + "&zw=" + fmt(b.cw)
						+ "&uvw=" + b.order + "&end");
		return r.toArray(new String[0]);
	}

	// "@name@nr@u@v@w@xu@yv@zw@order@", then "nr@from@u@v@w@xu@yv@zw@order@" per further body.
	public static synchronized void setAngles(String angles) {
		String[] f = angles.substring(1).split("@");
		scene.get(i(f[1])).name = f[0];
		for (int k = 0; k + 9 <= f.length; k += 9) {
			Body b = scene.get(i(f[k == 0 ? 1 : k]));
			if (k > 0)
				b.parent = i(f[k + 1]);
			b.iu = d(f[k + 2]); b.iv = d(f[k + 3]); b.iw = d(f[k + 4]);
			b.cu = d(f[k + 5]); b.cv = d(f[k + 6]); b.cw = d(f[k + 7]);
			b.order = l(f[k + 8]);
		}
		changed();
	}

	// colours and lights

	public static synchronized String[] getColors() {
		ArrayList<String> r = new ArrayList<>();
		for (Body b : scene.values())
			r.add("&name=" + b.name + "&nr0=" + b.nr + "&nr1=" + b.parent + "&mask=" + b.mask + "&dif=" + b.color
					+ "&par=" + b.par + "&rfl=" + fmt(b.rfl) + "&rfr=" + fmt(b.rfr) + "&x=" + fmt(b.x) + "&y=" + fmt(b.y)
					+ "&z=" + fmt(b.z) + "&end");
		return r.toArray(new String[0]);
	}

	// "@" then ten values per row: a light "id@1@name@over@x@y@z@r@g@b@", a body
	// "id@0@refraction@amb@spe@tra@dif@…@…@…@"; the body's four go to it and all its faces.
	public static synchronized void setColors(String coldata) {
		String[] f = coldata.substring(1).split("@");
		for (int k = 0; k + 10 <= f.length; k += 10) {
			Body b = scene.get(i(f[k]));
			if (f[k + 1].equals("1")) {
				b.name = f[k + 2];
				b.parent = i(f[k + 3]);
				b.x = d(f[k + 4]); b.y = d(f[k + 5]); b.z = d(f[k + 6]);
				b.color = l(f[k + 7]) << 16 | l(f[k + 8]) << 8 | l(f[k + 9]);
			} else {
				b.rfr = d(f[k + 2]);
				b.par = l(f[k + 5]) << 24 | l(f[k + 4]) << 16 | l(f[k + 6]) << 8 | l(f[k + 3]);
				for (Face a : b.faces.values())
					a.par = b.par;
			}
		}
		changed();
	}

	// A white light over body 2; returns its id, 0 when no id is left.
	public static synchronized short insertLight(String name) {
		int id = free();
		if (id > 0) {
			Body b = new Body(id, name);
			b.parent = 2;
			b.mask = 8;
			b.color = 0xFFFFFF;
			scene.put(id, b);
			changed();
		}
		return (short) id;
	}

	public static synchronized boolean deleteLight(short bodyid) {
		Body b = scene.get((int) bodyid);
		if (b == null || (b.mask & 8) == 0)
			return false;
		remove(b, 1);
		return true;
	}

	public static synchronized boolean findBody(short bodyid) {
		return scene.containsKey((int) bodyid);
	}

	// 0xRRGGBB seen at pixel (x, y up): the nearest face lit by the light direction and the lights
	// (ambient, diffuse, specular from its parameters), seen through by its transparency up to
	// depth faces; the ambient colour where nothing is.
	public static synchronized long raytrace(short x, short y) {
		parts();
		return trace(new double[] { eye[0], eyeY(), eye[2] }, ray(x, y), depth);
	}

	// helpers

	static int trace(double[] o, double[] d, int left) {
		Poly p = hit(o, d);
		if (p == null)
			return ambient;
		double[] at = { o[0] + hitT * d[0], o[1] + hitT * d[1], o[2] + hitT * d[2] }, e = unit(d.clone()), n = p.n.clone();
		if (dot(n, e) > 0)
			n = new double[] { -n[0], -n[1], -n[2] };
		long par = p.f.par;
		double tra = (par >> 24 & 255) / 255., dif = (par >> 8 & 255) / 255., spe = par >> 16 & 255;
		double[] rgb = new double[3];
		for (int k = 0; k < 3; k++)
			rgb[k] = (par & 255) / 255. * ch(ambient, k) * ch(p.f.color, k) / 255;
		ArrayList<double[]> lamps = new ArrayList<>();
		lamps.add(new double[] { light[3], light[4], light[5], 0xFFFFFF });
		for (Part q : parts)
			if ((q.b.mask & 8) != 0)
				lamps.add(new double[] { q.pos[0] - at[0], q.pos[1] - at[1], q.pos[2] - at[2], q.b.color });
		for (double[] lamp : lamps) {
			double[] l = unit(lamp);
			double cos = dot(n, l), shine = Math.pow(Math.max(0, -dot(e, new double[] { 2 * cos * n[0] - l[0],
					2 * cos * n[1] - l[1], 2 * cos * n[2] - l[2] })), 16);
			for (int k = 0; k < 3 && cos > 0; k++)
				rgb[k] += (dif * cos * ch(p.f.color, k) + spe * shine) * ch((long) lamp[3], k) / 255;
		}
		if (tra > 0 && left > 1) {
			int behind = trace(at, d, left - 1);
			for (int k = 0; k < 3; k++)
				rgb[k] = rgb[k] * (1 - tra) + tra * ch(behind, k);
		}
		return (int) Math.min(255, rgb[0]) << 16 | (int) Math.min(255, rgb[1]) << 8 | (int) Math.min(255, rgb[2]);
	}

	// The nearest face the ray o + t·d meets (t in hitT), or null.
	static Poly hit(double[] o, double[] d) {
		Poly best = null;
		hitT = Double.MAX_VALUE;
		for (Part q : parts()) {
			double[] w = { q.mid[0] - o[0], q.mid[1] - o[1], q.mid[2] - o[2] };
			double t = dot(w, d) / dot(d, d);
			if (sq(w[0] - t * d[0]) + sq(w[1] - t * d[1]) + sq(w[2] - t * d[2]) > sq(q.radius))
				continue;
			for (Poly p : q.faces)
				for (int i = 1; i + 1 < p.v.length; i++) {
					t = triangle(o, d, p.v[0], p.v[i], p.v[i + 1]);
					if (t > 1e-3 && t < hitT) {
						hitT = t;
						best = p;
					}
				}
		}
		return best;
	}

	static double triangle(double[] o, double[] d, double[] a, double[] b, double[] c) {
		double[] e1 = { b[0] - a[0], b[1] - a[1], b[2] - a[2] }, e2 = { c[0] - a[0], c[1] - a[1], c[2] - a[2] };
		double[] p = cross(d, e2), s = { o[0] - a[0], o[1] - a[1], o[2] - a[2] }, q = cross(s, e1);
		double det = dot(e1, p), u = dot(s, p) / det, v = dot(d, q) / det;
		return det == 0 || u < 0 || v < 0 || u + v > 1 ? -1 : dot(e2, q) / det;
	}

	static ArrayList<Part> parts() {
		if (parts == null)
			einzel();
		return parts;
	}

	// The eye moves towards the scene with augen; the picture plane stays at y = 0, scaled by faktor.
	static double eyeY() {
		return eye[1] * Math.pow(.9, augen);
	}

	static double[] screen(double[] v) {
		double d = v[1] - eyeY(), k = -eye[1] * Math.pow(1.1, faktor) / d;
		return new double[] { eye[0] + (v[0] - eye[0]) * k, eye[2] + (v[2] - eye[2]) * k, d };
	}

	static double[] ray(double x, double y) {
		double k = -eye[1] * Math.pow(1.1, faktor);
		return new double[] { (x - eye[0]) / k, 1, (y - eye[2]) / k };
	}

	// Body points to view space: its own turn and position, then for each body it is from, the
	// turn about that body and that body's own turn, then the view turn.
	static double[] place(Body b) {
		double[] m = local(b);
		Body c = b, f;
		for (int k = 0; k < 64 && (f = scene.get(c.parent)) != null && f != c; k++, c = f)
			m = mul(turn(f.order, f.iu, f.iv, f.iw, f.x, f.y, f.z), mul(turn(c.order, c.cu, c.cv, c.cw, f.x, f.y, f.z), m));
		return mul(view, m);
	}

	static double[] local(Body b) {
		return turn(b.order, b.iu, b.iv, b.iw, 0, 0, 0, b.x, b.y, b.z);
	}

	// Turns by u (x axis), v (y axis), w (z axis) in degrees, in axis order o ("w>v>u" first), about c.
	static double[] turn(long o, double u, double v, double w, double... c) {
		double[] m = move(-c[0], -c[1], -c[2]);
		for (char a : ORDERS[(int) o].toCharArray())
			m = mul(rot(a - 'u', a == 'u' ? u : a == 'v' ? v : w), m);
		return mul(c.length > 3 ? move(c[3], c[4], c[5]) : move(c[0], c[1], c[2]), m);
	}

	// affine maps: 3×3 row-major, then the shift
	static double[] move(double x, double y, double z) {
		return new double[] { 1, 0, 0, 0, 1, 0, 0, 0, 1, x, y, z };
	}

	static double[] rot(int axis, double deg) {
		double[] m = move(0, 0, 0);
		int a = (axis + 1) % 3, b = (axis + 2) % 3;
		m[a * 4] = m[b * 4] = Math.cos(Math.toRadians(deg));
		m[a * 3 + b] = -Math.sin(Math.toRadians(deg));
		m[b * 3 + a] = Math.sin(Math.toRadians(deg));
		return m;
	}

	static double[] mul(double[] a, double[] b) {
		double[] r = new double[12];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++)
				r[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
			r[9 + i] = a[i * 3] * b[9] + a[i * 3 + 1] * b[10] + a[i * 3 + 2] * b[11] + a[9 + i];
		}
		return r;
	}

	static double[] invert(double[] m) {
		double[] r = new double[12];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				r[i * 3 + j] = m[j * 3 + i];
		for (int i = 0; i < 3; i++)
			r[9 + i] = -(r[i * 3] * m[9] + r[i * 3 + 1] * m[10] + r[i * 3 + 2] * m[11]);
		return r;
	}

	static double[] apply(double[] m, double x, double y, double z) {
		return new double[] { m[0] * x + m[1] * y + m[2] * z + m[9], m[3] * x + m[4] * y + m[5] * z + m[10],
				m[6] * x + m[7] * y + m[8] * z + m[11] };
	}

	static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	static double[] unit(double[] n) {
		double l = Math.sqrt(dot(n, n));
		for (int k = 0; k < 3 && l > 0; k++)
			n[k] /= l;
		return n;
	}

	static double sq(double a) {
		return a * a;
	}

	static int ch(long color, int k) {
		return (int) (color >> (16 - 8 * k) & 255);
	}

	// Turns the profile (r, z) about the body's z axis in seg steps, building the first keep;
	// lids close the cut ends, or the end rings of an open profile.
	static void revolve(Body b, double[] r, double[] z, boolean loop, int seg, int keep, boolean lids) {
		int n = r.length, cols = keep == seg ? seg : keep + 1;
		int[][] id = new int[cols][n];
		for (int j = 0; j < cols; j++)
			for (int i = 0; i < n; i++)
				id[j][i] = point(b, r[i] * Math.cos(2 * Math.PI * j / seg), r[i] * Math.sin(2 * Math.PI * j / seg), z[i]);
		for (int j = 0; j < keep; j++)
			for (int i = 0; i < (loop ? n : n - 1); i++)
				face(b, id[j][i], id[(j + 1) % cols][i], id[(j + 1) % cols][(i + 1) % n], id[j][(i + 1) % n]);
		if (lids && keep < seg) {
			face(b, id[0]);
			face(b, id[keep]);
		} else if (lids && !loop)
			for (int i : new int[] { 0, n - 1 })
				if (r[i] > 0) {
					int[] ring = new int[cols];
					for (int j = 0; j < cols; j++)
						ring[j] = id[j][i];
					face(b, ring);
				}
	}

	static void tiles(Body b, int nx, int nz, double w, double h) {
		int[][] id = new int[nx + 1][nz + 1];
		for (int i = 0; i <= nx; i++)
			for (int k = 0; k <= nz; k++)
				id[i][k] = point(b, (i - nx / 2.) * w, 0, (k - nz / 2.) * h);
		for (int i = 0; i < nx; i++)
			for (int k = 0; k < nz; k++)
				face(b, id[i][k], id[i + 1][k], id[i + 1][k + 1], id[i][k + 1]);
	}

	static int point(Body b, double x, double y, double z) {
		b.pts.put(b.pts.size() + 1, new double[] { 0, x, y, z });
		return b.pts.size();
	}

	static void face(Body b, int... p) {
		Face f = new Face(0, b.color, b.par);
		for (int k = 0; k < p.length; k++)
			f.corners.put(k + 1, new long[] { p[k], 0 });
		b.faces.put(b.faces.size() + 1, f);
	}

	// Lowest free body number; 1 is the world, 0 means none is left.
	static int free() {
		for (int n = 2; n <= 9980; n++)
			if (!scene.containsKey(n))
				return n;
		return 0;
	}

	static ArrayList<Body> copies(int nr) {
		ArrayList<Body> c = new ArrayList<>();
		for (Body b : scene.values())
			if ((b.mask & 16) != 0 && b.parent == nr)
				c.add(b);
		return c;
	}

	// Bodies from b then hang on heir.
	static void remove(Body b, int heir) {
		scene.remove(b.nr);
		for (Body o : scene.values())
			if (o.parent == b.nr)
				o.parent = heir;
		if (selBody == b.nr)
			selBody = 0;
		changed();
	}

	static void changed() {
		records = null;
		parts = null;
	}

	static ArrayList<String> records() {
		if (records == null) {
			records = new ArrayList<>();
			for (Body b : scene.values())
				records.addAll(records(b));
		}
		return records;
	}

	// "&num[]=N&typ[]=T&mask[]=M&nr0[]=A&nr1[]=B&col06[]=…" to "&col20[]=…", K then P, F, E.
	static ArrayList<String> records(Body b) {
		ArrayList<String> r = new ArrayList<>();
		r.add(record('K', b.mask, b.nr, b.parent, b.name, b.color, fmt(b.x), fmt(b.y), fmt(b.z), fmt(b.iu), fmt(b.iv),
				fmt(b.iw), fmt(b.cu), fmt(b.cv), fmt(b.cw), b.par, fmt(b.rfl), b.order, fmt(b.rfr)));
		for (Map.Entry<Integer, double[]> e : b.pts.entrySet())
			r.add(record('P', (long) e.getValue()[0], e.getKey(), b.nr, fmt(e.getValue()[1]), fmt(e.getValue()[2]),
					fmt(e.getValue()[3])));
		for (Map.Entry<Integer, Face> e : b.faces.entrySet())
			r.add(record('F', e.getValue().mask, e.getKey(), b.nr, e.getValue().color, e.getValue().par));
		for (Map.Entry<Integer, Face> e : b.faces.entrySet())
			for (Map.Entry<Integer, long[]> c : e.getValue().corners.entrySet())
				r.add(record('E', c.getValue()[1], c.getKey(), c.getValue()[0], b.nr, e.getKey()));
		return r;
	}

	static String record(char typ, long mask, long nr0, long nr1, Object... col) {
		StringBuilder s = new StringBuilder("&num[]=" + nummer + "&typ[]=" + typ + "&mask[]=" + mask + "&nr0[]=" + nr0
				+ "&nr1[]=" + nr1);
		for (int k = 0; k < 15; k++)
			s.append(k < 4 ? "&col0" : "&col").append(k + 6).append("[]=").append(k < col.length ? col[k] : "");
		return s.toString();
	}

	static long bytes(ArrayList<String> r) {
		long n = 0;
		for (String s : r)
			n += s.length();
		return n;
	}

	static String fmt(double v) {
		return new BigDecimal(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	static double d(String s) {
		return Double.parseDouble(s);
	}

	static int i(String s) {
		return (int) Double.parseDouble(s);
	}

	static long l(String s) {
		return (long) Double.parseDouble(s);
	}
}
