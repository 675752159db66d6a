/*
 * STAND-IN for the flight dynamics binary, the operations centre's Fortran program that
 * IFDSOCImpl starts through fd.command. It is not a flight dynamics library: it speaks the same
 * line protocol and answers every routine that src/main/java/esa/isoc/fd/lib sends, computed
 * from the call's values, the time and the data files (../data) with simple models: a
 * low-precision sun, visibility by sun aspect angle (60.3 to 119.7 degrees), a toy orbit on the
 * anti-sun side and a rate-limited slew. Angles in and out are radians, times MJD2000 (days since
 * 2000-01-01 00:00 UTC).
 *
 * Run as: java FdSoc.java <data directory>
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FdSoc {

	static final double DEG = Math.PI / 180;
	/** RA bins per row, by absolute declination index, as in SkyBin */
	static final int[] RA_BINS = { 36, 35, 34, 31, 28, 23, 18, 12, 6, 1 };
	/** the number of argument lines each routine's wrapper sends */
	static final Map<String, Integer> ARGS = new HashMap<>();
	static {
		String[] counts = { "CCINIT 0", "ATTINI 0", "SLINIT 1", "JD2000 6", "DJ2000 1", "DATREV 1", "REVDAT 1",
				"ORBITA 2", "GJ2EFS 4", "GEOLAT 3", "CCROLL 9", "CCPOSA 9", "CCHKCN 5", "CCGTIN 1", "RD2QUA 4",
				"QUA2RD 4", "RDRO2Q 4", "Q2RDRO 5", "RDPZ2Q 4", "Q2RDPZ 5", "SLEWTM 11", "SLWTIM 11", "SLWCSL 9",
				"SLWERR 10", "SLWDOG 10", "DDTP2P 3", "DDTHEX 12", "DDTRAS 16", "DDTGPS 17", "DBOPEN 3", "DBCLOS 1",
				"DBSKEY 2", "DBSETR 4", "DBNEXT 1", "DBPREV 1", "DBCURR 1", "DBGTIN 2", "DBGTCR 3", "DBGTBN 3" };
		for (String c : counts) {
			ARGS.put(c.split(" ")[0], Integer.valueOf(c.split(" ")[1]));
		}
	}

	final Path data;
	final int firstRev, lastRev;
	final double revStart, period, orbFirst, orbLast;

	Map<String, String> in = new HashMap<>();
	StringBuilder out = new StringBuilder();
	int iret;
	/** the intervals of the last CCHKCN, as {start, end} MJD2000 */
	List<double[]> lastIntervals = new ArrayList<>();
	Map<Integer, Dbob> handles = new HashMap<>();
	int nextHandle = 1;

	/** an open DBOB and its cursor */
	static class Dbob {
		int first, last, rev, dec, ra;
		List<double[]> record;
	}

	FdSoc(Path data) throws IOException {
		this.data = data;
		double[] revno = numbers("revno"), orbita = numbers("orbita");
		firstRev = (int) revno[0];
		revStart = revno[1];
		period = revno[2];
		lastRev = (int) revno[3];
		orbFirst = orbita[0];
		orbLast = orbita[1];
	}

	/** the numbers on the first line of a data file */
	double[] numbers(String file) throws IOException {
		String[] t = Files.readAllLines(data.resolve(file)).get(0).trim().split("\\s+");
		double[] n = new double[t.length];
		for (int i = 0; i < t.length; i++) {
			n[i] = Double.parseDouble(t[i]);
		}
		return n;
	}

	public static void main(String[] args) throws IOException {
		new FdSoc(Paths.get(args[0])).run();
	}

	void run() throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
		System.out.println("M:READY   :");
		System.out.flush();
		String line;
		while ((line = r.readLine()) != null) {
			if (!line.startsWith("S:")) {
				continue;
			}
			String name = line.substring(2).replace(":", "").trim();
			if (name.equals("EXIT")) {
				break;
			}
			Integer n = ARGS.get(name);
			in.clear();
			for (int i = 0; n != null && i < n; i++) {
				String arg = r.readLine();
				if (arg == null) {
					return;
				}
				int colon = arg.indexOf(':', 2);
				in.put(arg.substring(2, colon).trim(), arg.substring(colon + 1).trim());
			}
			out.setLength(0);
			iret = n == null ? 99 : 0;
			try {
				if (n != null) {
					call(name);
				}
			} catch (RuntimeException e) {
				out.setLength(0);
				iret = 99;
			}
			System.out.print(out);
			System.out.println("I:IRET    :" + iret);
			System.out.println("X:EndBlock:");
			System.out.flush();
		}
	}

	// --- the routines ---

	void call(String name) {
		switch (name) {
		case "CCINIT":
		case "ATTINI":
		case "SLINIT":
			break;
		case "JD2000":
			put("MJDATE", mjd(i("YEAR"), i("MONTH"), i("DAY"), i("HOUR"), i("MINUTE"), d("SECOND")));
			break;
		case "DJ2000": {
			long ms = Math.round((d("MJDATE") + 10957) * 86400000.0);
			LocalDateTime t = LocalDateTime.ofEpochSecond(Math.floorDiv(ms, 1000), 0, ZoneOffset.UTC);
			put("YEAR", t.getYear());
			put("MONTH", t.getMonthValue());
			put("DAY", t.getDayOfMonth());
			put("HOUR", t.getHour());
			put("MINUTE", t.getMinute());
			put("SECOND", t.getSecond() + Math.floorMod(ms, 1000) / 1000.0);
			break;
		}
		case "DATREV": {
			double mjd = d("MJDATE");
			int rev = firstRev + (int) Math.floor((mjd - revStart) / period);
			iret = mjd < revStart ? 1 : rev > lastRev ? 2 : 0;
			put("REV", rev);
			break;
		}
		case "REVDAT": {
			int rev = i("REV");
			iret = rev < firstRev ? 1 : rev > lastRev ? 2 : 0;
			put("TS", start(rev));
			put("TE", start(rev) + period);
			break;
		}
		case "ORBITA": {
			double mjd = d("MJDATE");
			int code = i("CODE");
			iret = mjd < orbFirst ? 1 : mjd > orbLast ? 2 : code != 0 && code != 3 ? 3 : 0;
			double[] p = orbit(mjd), before = orbit(mjd - 30 / 86400.0), after = orbit(mjd + 30 / 86400.0);
			put("SATNUM", 1);
			for (int k = 0; k < 3; k++) {
				put("X(" + (k + 1) + ")", p[k]);
				put("X(" + (k + 4) + ")", (after[k] - before[k]) / 60);
			}
			put("DREV", firstRev + (mjd - revStart) / period);
			break;
		}
		case "GJ2EFS": {
			double th = (280.46061837 + 360.98564736629 * (d("MJDATE") - 0.5)) * DEG;
			double x = d("X(1)"), y = d("X(2)");
			put("XEFS(1)", x * Math.cos(th) + y * Math.sin(th));
			put("XEFS(2)", -x * Math.sin(th) + y * Math.cos(th));
			put("XEFS(3)", d("X(3)"));
			break;
		}
		case "GEOLAT": {
			double[] v = { d("XEFS(1)"), d("XEFS(2)"), d("XEFS(3)") };
			put("LONG", Math.atan2(v[1], v[0]) / DEG);
			put("LAT", Math.asin(v[2] / norm(v)) / DEG);
			put("HEIGHT", norm(v) - 6378137);
			break;
		}
		case "CCROLL": {
			double[] x = vec(d("RA"), d("DEC"));
			put("ROLL", wrap(d("POSANG") - pa(x, sun(time("TIME")))));
			break;
		}
		case "CCPOSA": {
			double[] x = vec(d("RA"), d("DEC"));
			put("POSANG", wrap(d("ROLL") + pa(x, sun(time("TIME")))));
			break;
		}
		case "CCHKCN": {
			int rev = i("IREV");
			iret = rev < firstRev || start(rev) < orbFirst ? 8 : rev > lastRev || start(rev) + period > orbLast ? 9 : 0;
			if (iret == 0) {
				lastIntervals = visibleIntervals(vec(d("RA"), d("DEC")), rev, b("OBSER"));
				put("NINTS", lastIntervals.size());
			}
			break;
		}
		case "CCGTIN": {
			int n = i("INTVAL");
			if (n < 1 || n > lastIntervals.size()) {
				iret = 7;
			} else {
				putTime("START", lastIntervals.get(n - 1)[0]);
				putTime("END", lastIntervals.get(n - 1)[1]);
			}
			break;
		}
		case "RD2QUA": {
			double[] x = vec(d("RAX"), d("DECX")), z = vec(d("RAZ"), d("DECZ"));
			if (Math.abs(dot(x, z)) > 1e-6) {
				iret = 1;
			} else {
				putQuaternion(x, z);
			}
			break;
		}
		case "QUA2RD": {
			double[][] a = axes(quaternion());
			if (a == null) {
				iret = 1;
			} else {
				put("RAX", ra(a[0]));
				put("DECX", dec(a[0]));
				put("RAZ", ra(a[2]));
				put("DECZ", dec(a[2]));
			}
			break;
		}
		case "RDRO2Q": {
			double[] x = vec(d("RAX"), d("DECX")), s = sun(d("MJDATE"));
			if (Math.abs(dot(x, s)) > 1 - 1e-9) {
				iret = 1;
			} else {
				putQuaternion(x, zAt(x, d("ROLL") + pa(x, s)));
			}
			break;
		}
		case "Q2RDRO": {
			double[][] a = axes(quaternion());
			if (a == null) {
				iret = 2;
			} else {
				put("RAX", ra(a[0]));
				put("DECX", dec(a[0]));
				put("ROLL", wrap(pa(a[0], a[2]) - pa(a[0], sun(d("MJDATE")))));
			}
			break;
		}
		case "RDPZ2Q": {
			double[] x = vec(d("RAX"), d("DECX"));
			if (!"Z1".equals(in.get("INSTID"))) {
				iret = 50;
			} else {
				putQuaternion(x, zAt(x, d("POSANG")));
			}
			break;
		}
		case "Q2RDPZ": {
			double[][] a = axes(quaternion());
			if (!"Z1".equals(in.get("INSTID"))) {
				iret = 50;
			} else if (a == null) {
				iret = 1;
			} else {
				put("RAX", ra(a[0]));
				put("DECX", dec(a[0]));
				put("POSANG", wrap(pa(a[0], a[2])));
			}
			break;
		}
		case "SLEWTM":
		case "SLWTIM":
		case "SLWCSL":
		case "SLWERR":
			slew(name);
			break;
		case "SLWDOG":
			dogLeg();
			break;
		case "DDTP2P": {
			double[] c = vec(d("RACNT"), d("DECCNT"));
			double[] p = unit(cross(c, zAt(c, d("POSANG"))));
			put("RAPOL", ra(p));
			put("DECPOL", dec(p));
			break;
		}
		case "DDTHEX":
		case "DDTRAS":
		case "DDTGPS":
			pattern(name);
			break;
		default:
			dbob(name);
		}
	}

	/** SLEWTM and its parts: duration, rates, constraints, error attitudes */
	void slew(String name) {
		double mjd = d("MJDATE");
		double[] sx = vec(d("STATT(1)"), d("STATT(2)")), sz = vec(d("STATT(3)"), d("STATT(4)"));
		double[] tx = vec(d("FIATT(1)"), d("FIATT(2)")), tz = vec(d("FIATT(3)"), d("FIATT(4)"));
		// rotation from the start to the target frame: R = T S^t
		double[][] s = { sx, cross(sz, sx), sz }, t = { tx, cross(tz, tx), tz };
		double[][] r = new double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 3; k++) {
					r[i][j] += t[k][i] * s[k][j];
				}
			}
		}
		double angle = Math.acos(Math.max(-1, Math.min(1, (r[0][0] + r[1][1] + r[2][2] - 1) / 2)));
		double[] axis = unit(new double[] { r[2][1] - r[1][2], r[0][2] - r[2][0], r[1][0] - r[0][1] });
		// rate-limited profile: 7 deg/min at most, reached after 60 s
		double rate = 7 * DEG / 60, ramp = 60, acc, dur, max;
		if (angle >= rate * ramp) {
			acc = ramp;
			dur = angle / rate + ramp;
			max = rate;
		} else {
			acc = Math.sqrt(angle * ramp / rate);
			dur = 2 * acc;
			max = acc == 0 ? 0 : angle / acc;
		}
		boolean closedLoop = angle < 2 * DEG;
		double[] sunDir = sun(mjd);
		int ic = (visible(sx, sunDir) ? 0 : 1) + (visible(tx, sunDir) ? 0 : 2);
		if (!name.equals("SLWCSL") && !name.equals("SLWERR")) {
			iret = ic == 0 ? 0 : 8;
			put("SLWDUR", dur);
			put("ACCTIM", acc);
			put("MAXRAT", max);
		}
		if (!name.equals("SLWERR")) {
			put("CLOSESLW", closedLoop);
		}
		if (name.equals("SLWTIM")) {
			put("SLWANG", angle);
			put("ICSUN", ic);
			put("ICEART", 0);
			put("ICMOON", 0);
		}
		if (name.equals("SLEWTM")) {
			for (int k = 1; k <= 3; k++) {
				put("SLWAM(" + k + ")", axis[k - 1] * angle);
				put("ICSUN(" + k + ")", ic);
				put("ICEAR(" + k + ")", 0);
				put("ICMON(" + k + ")", 0);
			}
		}
		if (name.equals("SLEWTM") || name.equals("SLWERR")) {
			for (int k = 1; k <= 4; k++) {
				put("LOATT(" + k + ")", d("FIATT(" + k + ")"));
				put("HIATT(" + k + ")", d("FIATT(" + k + ")"));
			}
		}
	}

	/** two intermediate attitudes a third and two thirds along the way, Z on the sun side */
	void dogLeg() {
		double[] s = vec(d("STATT(1)"), d("STATT(2)")), t = vec(d("FIATT(1)"), d("FIATT(2)")), sunDir = sun(d("MJDATE"));
		double omega = Math.acos(Math.max(-1, Math.min(1, dot(s, t))));
		if (omega < 1e-9 || Math.PI - omega < 1e-9) {
			iret = 7;
			return;
		}
		for (int k = 1; k <= 2; k++) {
			double f = k / 3.0;
			double[] x = add(scale(s, Math.sin((1 - f) * omega) / Math.sin(omega)), scale(t, Math.sin(f * omega) / Math.sin(omega)));
			if (Math.abs(dot(x, sunDir)) > 1 - 1e-9) {
				iret = 7;
				return;
			}
			double[] z = zAt(x, pa(x, sunDir));
			put("INTATT1" + k, ra(x));
			put("INTATT2" + k, dec(x));
			put("INTATT3" + k, ra(z));
			put("INTATT4" + k, dec(z));
		}
	}

	/** the dither patterns: points RA/DC/PA(nnnn), nnnn = 1..NUMPTS */
	void pattern(String name) {
		double t = time("REFTI");
		int startp = i("STARTP"), numpts = i("NUMPTS");
		List<double[]> points = new ArrayList<>();
		if (name.equals("DDTHEX")) {
			double[] c = vec(d("RA1X"), d("DEC1X"));
			double heading = d("ROLL") + pa(c, sun(t));
			iret = startp < 1 || startp > 7 ? 12 : numpts < 1 ? 13 : 0;
			for (int n = 0; iret == 0 && n < numpts; n++) {
				int k = (startp - 1 + n) % 7;
				points.add(k == 6 ? c : offset(c, heading + k * 60 * DEG, d("DISTPT")));
			}
		} else if (name.equals("DDTRAS")) {
			// a grid on the tangent plane at the centre, rows along the great circle of the pole
			double[] c = vec(d("RACNT"), d("DECCNT")), pole = vec(d("RAPOL"), d("DECPOL"));
			double[] along = unit(cross(pole, c)), across = cross(c, along);
			int nh = i("NHORIZ"), nv = i("NVERTI");
			double step = d("DISTPT");
			iret = startp < 1 || startp > nh * nv ? 12 : numpts < 1 ? 13 : 0;
			for (int n = 0; iret == 0 && n < numpts; n++) {
				int k = (startp - 1 + n) % (nh * nv), row = k / nh, col = row % 2 == 0 ? k % nh : nh - 1 - k % nh;
				double x = Math.tan((col - (nh - 1) / 2.0) * step), y = Math.tan(((nv - 1) / 2.0 - row) * step);
				points.add(unit(add(c, add(scale(along, x), scale(across, y)))));
			}
		} else {
			double[] gx = vec(d("RAGC"), d("DECGC")), gp = vec(d("RAGP"), d("DECGP"));
			double[] gz = unit(add(gp, scale(gx, -dot(gp, gx)))), gy = cross(gz, gx);
			int steps = i("NUMSTP");
			double step = d("STPSIZ"), incl = d("INCLIN");
			iret = startp < 1 ? 12 : numpts < 1 ? 13 : steps < 1 ? 14 : 0;
			for (int n = 0; iret == 0 && n < numpts; n++) {
				int k = startp - 1 + n, leg = k / steps;
				double l0 = d("GPLON1") + leg * step, s = (k % steps) * step;
				double[] p0 = { Math.cos(l0), Math.sin(l0), 0 };
				double[] h = { -Math.sin(l0) * Math.cos(incl), Math.cos(l0) * Math.cos(incl), Math.sin(incl) };
				double[] g = add(scale(p0, Math.cos(s)), scale(h, Math.sin(s)));
				points.add(add(add(scale(gx, g[0]), scale(gy, g[1])), scale(gz, g[2])));
			}
		}
		double[] sunDir = sun(t);
		for (int n = 0; n < points.size(); n++) {
			String id = String.format("%04d", n + 1);
			double[] p = points.get(n);
			put("RA(" + id + ")", ra(p));
			put("DC(" + id + ")", dec(p));
			put("PA(" + id + ")", wrap(d("ROLL") + pa(p, sunDir)));
		}
	}

	/** the DBOB routines: a cursor over revolution, declination index, right ascension index */
	void dbob(String name) {
		if (name.equals("DBOPEN")) {
			Path file = data.resolve("dbob" + i("VERSON"));
			try {
				String[] t = Files.readAllLines(file).get(0).trim().split("\\s+");
				if (Integer.parseInt(t[0]) != i("BNSIZE")) {
					iret = 2;
					return;
				}
				Dbob db = new Dbob();
				db.first = Integer.parseInt(t[1]);
				db.last = Integer.parseInt(t[2]);
				handles.put(nextHandle, db);
				put("HANDLE", nextHandle++);
			} catch (IOException e) {
				iret = 2;
			}
			return;
		}
		Dbob db = handles.get(i("HANDLE"));
		if (db == null) {
			iret = 1;
			return;
		}
		switch (name) {
		case "DBCLOS":
			handles.remove(i("HANDLE"));
			break;
		case "DBSKEY":
			iret = i("KETYPE") == 2 ? 0 : 7;
			break;
		case "DBSETR": {
			int rev = i("IREV"), ra = i("RAIND"), dec = i("DECIND");
			iret = rev < db.first ? 11 : rev > db.last ? 12 : Math.abs(dec) > 9 ? 6 : ra < 1 || ra > RA_BINS[Math.abs(dec)] ? 5 : 0;
			if (iret == 0) {
				db.rev = rev;
				db.ra = ra;
				db.dec = dec;
				db.record = null;
			}
			break;
		}
		case "DBNEXT":
			if (db.ra < RA_BINS[Math.abs(db.dec)]) {
				db.ra++;
			} else if (db.dec < 9) {
				db.dec++;
				db.ra = 1;
			} else if (db.rev < db.last) {
				db.rev++;
				db.dec = -9;
				db.ra = 1;
			} else {
				iret = 8;
			}
			db.record = null;
			break;
		case "DBPREV":
			if (db.ra > 1) {
				db.ra--;
			} else if (db.dec > -9) {
				db.dec--;
				db.ra = RA_BINS[Math.abs(db.dec)];
			} else if (db.rev > db.first) {
				db.rev--;
				db.dec = 9;
				db.ra = 1;
			} else {
				iret = 9;
			}
			db.record = null;
			break;
		case "DBCURR":
			put("IREV", db.rev);
			put("RAIND", db.ra);
			put("DECIND", db.dec);
			put("NINTER", record(db).size());
			break;
		case "DBGTIN": {
			int n = i("NINTER");
			if (n < 1 || n > record(db).size()) {
				iret = 14;
				break;
			}
			double[] iv = record(db).get(n - 1);
			putTime("START", iv[0]);
			putTime("END", iv[1]);
			put("DURAT", (int) Math.round((iv[1] - iv[0]) * 86400));
			put("TYPE", 1);
			double[] c = binCorner(db.ra, db.dec, 0, 0);
			put("SAA", Math.acos(dot(vec(c[0] * DEG, c[1] * DEG), sun((iv[0] + iv[1]) / 2))));
			break;
		}
		case "DBGTCR": {
			int ra = i("RAIND"), dec = i("DECIND");
			String[] corner = { "POINA", "POINB", "POINC", "POIND", "CENTR" };
			int[][] side = { { -1, 1 }, { 1, 1 }, { 1, -1 }, { -1, -1 }, { 0, 0 } };
			for (int k = 0; k < 5; k++) {
				double[] p = binCorner(ra, dec, side[k][0], side[k][1]);
				put(corner[k] + "(1)", p[0] * DEG);
				put(corner[k] + "(2)", p[1] * DEG);
			}
			break;
		}
		case "DBGTBN": {
			double ra = d("RA") / DEG, dec = d("DEC") / DEG;
			int decIdx = dec > 0 ? (int) Math.floor((Math.floor(dec) + 5) / 10) : (int) Math.ceil((Math.floor(dec) - 5) / 10);
			int n = RA_BINS[Math.abs(decIdx)], raIdx = (int) Math.floor(ra / (360.0 / n)) + 1;
			put("RAIND", raIdx > n ? 1 : raIdx);
			put("DECIND", decIdx);
			break;
		}
		default:
			iret = 99;
		}
	}

	/** the visible intervals of the bin centre at the cursor */
	List<double[]> record(Dbob db) {
		if (db.record == null) {
			double[] c = binCorner(db.ra, db.dec, 0, 0);
			db.record = visibleIntervals(vec(c[0] * DEG, c[1] * DEG), db.rev, true);
		}
		return db.record;
	}

	/** a corner (sides -1 or 1) or the centre (0, 0) of a sky bin in degrees, as SkyBin has it */
	static double[] binCorner(int raIdx, int decIdx, int raSide, int decSide) {
		double w = 360.0 / RA_BINS[Math.abs(decIdx)], h = Math.abs(decIdx) == 9 ? 5 : 10;
		if (w >= 360) {
			w *= 0.99999;
		}
		double dec = Math.abs(decIdx) == 9 ? Math.signum(decIdx) * (85 + h / 2) : decIdx * h;
		double ra = w * (raIdx - 1) + w / 2 + raSide * w / 2;
		ra = ra < 0 ? 0.00001 : ra >= 360 ? 359.9964 : ra;
		return new double[] { ra, dec + decSide * h / 2 };
	}

	// --- models ---

	double start(int rev) {
		return revStart + (rev - firstRev) * period;
	}

	/**
	 * The intervals of the revolution in which the direction is visible, sampled each minute;
	 * observing leaves out the first 3 hours (the daily communication period).
	 */
	List<double[]> visibleIntervals(double[] v, int rev, boolean observing) {
		List<double[]> intervals = new ArrayList<>();
		double ts = start(rev);
		int minutes = (int) Math.round(period * 1440);
		double[] open = null;
		for (int k = observing ? 180 : 0; k <= minutes; k++) {
			double t = ts + k / 1440.0;
			boolean vis = k < minutes && visible(v, sun(t));
			if (vis && open == null) {
				open = new double[] { t, t };
				intervals.add(open);
			} else if (!vis && open != null) {
				open[1] = t;
				open = null;
			}
		}
		return intervals;
	}

	static boolean visible(double[] v, double[] sunDir) {
		double saa = Math.acos(Math.max(-1, Math.min(1, dot(v, sunDir)))) / DEG;
		return saa >= 60.3 && saa <= 119.7;
	}

	/** the direction of the sun (low precision, ecliptic obliquity 23.439 degrees) */
	static double[] sun(double mjd) {
		double n = mjd - 0.5;
		double l = (280.460 + 0.9856474 * n) * DEG, g = (357.528 + 0.9856003 * n) * DEG;
		double lambda = l + (1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g)) * DEG, eps = 23.439 * DEG;
		return new double[] { Math.cos(lambda), Math.cos(eps) * Math.sin(lambda), Math.sin(eps) * Math.sin(lambda) };
	}

	/** the spacecraft about 1.5e9 m from the Earth on the anti-sun side, wobbling out of the ecliptic */
	static double[] orbit(double mjd) {
		double eps = 23.439 * DEG, wobble = 0.1 * Math.sin(2 * Math.PI * mjd / 180);
		double[] pole = { 0, -Math.sin(eps), Math.cos(eps) };
		return scale(add(scale(sun(mjd), -Math.cos(wobble)), scale(pole, Math.sin(wobble))), 1.5e9);
	}

	/** the position angle (north through east) of direction s seen at x */
	static double pa(double[] x, double[] s) {
		return Math.atan2(dot(s, east(x)), dot(s, north(x)));
	}

	/** the direction perpendicular to x at position angle p */
	static double[] zAt(double[] x, double p) {
		return add(scale(north(x), Math.cos(p)), scale(east(x), Math.sin(p)));
	}

	static double[] offset(double[] c, double heading, double distance) {
		return add(scale(c, Math.cos(distance)), scale(zAt(c, heading), Math.sin(distance)));
	}

	static double[] north(double[] x) {
		double ra = ra(x), dec = dec(x);
		return new double[] { -Math.sin(dec) * Math.cos(ra), -Math.sin(dec) * Math.sin(ra), Math.cos(dec) };
	}

	static double[] east(double[] x) {
		double ra = ra(x);
		return new double[] { -Math.sin(ra), Math.cos(ra), 0 };
	}

	/** the quaternion (x, y, z, w) of the rotation whose matrix has the body X, Y, Z as columns */
	void putQuaternion(double[] x, double[] z) {
		double[] y = unit(cross(z, x));
		z = cross(x, y);
		double m00 = x[0], m11 = y[1], m22 = z[2], tr = m00 + m11 + m22;
		double[] q;
		if (tr > 0) {
			double s = Math.sqrt(tr + 1) * 2;
			q = new double[] { (y[2] - z[1]) / s, (z[0] - x[2]) / s, (x[1] - y[0]) / s, s / 4 };
		} else if (m00 > m11 && m00 > m22) {
			double s = Math.sqrt(1 + m00 - m11 - m22) * 2;
			q = new double[] { s / 4, (y[0] + x[1]) / s, (z[0] + x[2]) / s, (y[2] - z[1]) / s };
		} else if (m11 > m22) {
			double s = Math.sqrt(1 + m11 - m00 - m22) * 2;
			q = new double[] { (y[0] + x[1]) / s, s / 4, (z[1] + y[2]) / s, (z[0] - x[2]) / s };
		} else {
			double s = Math.sqrt(1 + m22 - m00 - m11) * 2;
			q = new double[] { (z[0] + x[2]) / s, (z[1] + y[2]) / s, s / 4, (x[1] - y[0]) / s };
		}
		for (int k = 0; k < 4; k++) {
			put("QATT(" + (k + 1) + ")", q[k]);
		}
	}

	double[] quaternion() {
		return new double[] { d("QATT(1)"), d("QATT(2)"), d("QATT(3)"), d("QATT(4)") };
	}

	/** the body X, Y, Z axes of a quaternion, null for a zero quaternion */
	static double[][] axes(double[] q) {
		double m = Math.sqrt(dot(q, q) + q[3] * q[3]);
		if (m == 0) {
			return null;
		}
		double x = q[0] / m, y = q[1] / m, z = q[2] / m, w = q[3] / m;
		return new double[][] { { 1 - 2 * (y * y + z * z), 2 * (x * y + w * z), 2 * (x * z - w * y) },
				{ 2 * (x * y - w * z), 1 - 2 * (x * x + z * z), 2 * (y * z + w * x) },
				{ 2 * (x * z + w * y), 2 * (y * z - w * x), 1 - 2 * (x * x + y * y) } };
	}

	// --- vectors and time ---

	static double[] vec(double ra, double dec) {
		return new double[] { Math.cos(dec) * Math.cos(ra), Math.cos(dec) * Math.sin(ra), Math.sin(dec) };
	}

	static double ra(double[] v) {
		double ra = Math.atan2(v[1], v[0]);
		return ra < 0 ? ra + 2 * Math.PI : ra;
	}

	static double dec(double[] v) {
		return Math.asin(Math.max(-1, Math.min(1, v[2] / norm(v))));
	}

	/** dot product of the first three components */
	static double dot(double[] a, double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	static double[] cross(double[] a, double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	static double[] add(double[] a, double[] b) {
		return new double[] { a[0] + b[0], a[1] + b[1], a[2] + b[2] };
	}

	static double[] scale(double[] a, double f) {
		return new double[] { a[0] * f, a[1] * f, a[2] * f };
	}

	static double norm(double[] a) {
		return Math.sqrt(dot(a, a));
	}

	static double[] unit(double[] a) {
		double n = norm(a);
		return n == 0 ? a : scale(a, 1 / n);
	}

	/** an angle in (-pi, pi] */
	static double wrap(double a) {
		return Math.atan2(Math.sin(a), Math.cos(a));
	}

	static double mjd(int y, int mo, int d, int h, int mi, double s) {
		return LocalDateTime.of(y, mo, d, h, mi).toEpochSecond(ZoneOffset.UTC) / 86400.0 - 10957 + s / 86400;
	}

	/** the time given as label(1) .. label(6): year, month, day, hour, minute, second */
	double time(String label) {
		return mjd(i(label + "(1)"), i(label + "(2)"), i(label + "(3)"), i(label + "(4)"), i(label + "(5)"), i(label + "(6)"));
	}

	void putTime(String label, double mjd) {
		LocalDateTime t = LocalDateTime.ofEpochSecond(Math.round((mjd + 10957) * 86400), 0, ZoneOffset.UTC);
		int[] f = { t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond() };
		for (int k = 0; k < 6; k++) {
			put(label + "(" + (k + 1) + ")", f[k]);
		}
	}

	// --- arguments and answers ---

	int i(String label) {
		return Integer.parseInt(in.get(label));
	}

	double d(String label) {
		return Double.parseDouble(in.get(label).replace(',', '.').replace("INF", "Infinity"));
	}

	boolean b(String label) {
		return ".TRUE.".equals(in.get(label));
	}

	void put(String label, int value) {
		answer("I", label, String.valueOf(value));
	}

	void put(String label, double value) {
		answer("D", label, String.valueOf(value));
	}

	void put(String label, boolean value) {
		answer("L", label, value ? "T" : "F");
	}

	void answer(String type, String label, String value) {
		out.append(String.format("%s:%-8s:%s%n", type, label, value));
	}
}
