/*
 * Computes the five daily prayer times as UTC epoch milliseconds from a date and coordinates.
 * SolarTime builds solar coordinates (SolarCoords) for the day and its neighbours and turns them
 * into transit, sunrise and sunset as fractional UTC hours; hourAngle and afternoon give the times
 * for other sun altitudes. compute converts these hours to milliseconds, bounds fajr and isha by
 * half of the night between today's sunset and tomorrow's sunrise, and rounds every result to the
 * minute. nextOccurrence runs compute for today in the default time zone and, if that time has
 * passed, for tomorrow.
 */
package com.alrerex.adhkar;

/**
 * حاسبة مواقيت الصلاة محلياً من الإحداثيات: الفجر بزاوية ‎-19.5° والعشاء
 * بزاوية ‎-17.5°، مع حدّ نصف الليل لكليهما، والعصر بظلّ المثل.
 */
public class PrayerTimesNative {

  /**
   * Indexes into the array that compute returns.
   */
  public static final int FAJR = 0, DHUHR = 1, ASR = 2, MAGHRIB = 3, ISHA = 4;

  private static double d2r(double degrees) { return degrees * Math.PI / 180.0; }

  private static double r2d(double radians) { return radians * 180.0 / Math.PI; }

  /**
   * Always yields a value in [0, per), even for negative input: norm(-30, 360) = 330.
   */
  private static double norm(double a, double per) { return a - per * Math.floor(a / per); }

  private static double unwind(double angle) { return norm(angle, 360.0); }

  /**
   * Folds an angle into about [-180, 180]: 350 becomes 350 - 360 * round(0.972) = -10.
   */
  private static double quadrantShift(double x) {
    if (x >= -180.0 && x <= 180.0) return x;
    return x - 360.0 * Math.round(x / 360.0);
  }

  /**
   * Takes a 1-based month; January and February count as months 13 and 14 of the previous year.
   * Trace for 2000-01-01, hour 12: y=1999, m=13, a=19, b=-13, giving 2452653 + 428 + 1 + 0.5 - 13
   * - 1524.5 = 2451545.0.
   */
  private static double julianDay(int year, int month, int day, double hour) {
    double y = month <= 2 ? year - 1 : year;
    double m = month <= 2 ? month + 12 : month;
    double a = Math.floor(y / 100.0);
    double b = Math.floor(2 - a + Math.floor(a / 4.0));
    return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + day + (hour / 24.0) + b - 1524.5;
  }

  /**
   * Centuries of 36525 days counted from Julian day 2451545.0, so that instant gives t = 0.
   */
  private static double julianCentury(double jd) { return (jd - 2451545.0) / 36525.0; }

  private static class SolarCoords {
    double declination, rightAscension, apparentSiderealTime;

    /**
     * jd is 0h UT of a day; every polynomial term is in degrees and is then combined into
     * declination, right ascension (unwound to [0, 360)) and sidereal time.
     */
    SolarCoords(double jd) {
      double t = julianCentury(jd);
      double l0 = meanSolarLongitude(t);
      double Lp = meanLunarLongitude(t);
      double omega = ascendingLunarNodeLongitude(t);
      double lambda = d2r(apparentSolarLongitude(t, l0));
      double theta0 = meanSiderealTime(t);
      double deltaPsi = nutationInLongitude(t, l0, Lp, omega);
      double deltaEpsilon = nutationInObliquity(t, l0, Lp, omega);
      double epsilon0 = meanObliquityOfTheEcliptic(t);
      double epsilonApparent = d2r(apparentObliquityOfTheEcliptic(t, epsilon0));

      this.declination = r2d(Math.asin(Math.sin(epsilonApparent) * Math.sin(lambda)));
      this.rightAscension = unwind(r2d(Math.atan2(Math.cos(epsilonApparent) * Math.sin(lambda), Math.cos(lambda))));
      // Apparent sidereal time is the mean value plus the nutation in longitude scaled by the
      // cosine of the true obliquity.
      this.apparentSiderealTime = theta0 + ((deltaPsi * 3600 * Math.cos(d2r(epsilon0 + deltaEpsilon))) / 3600);
    }
  }

  private static double meanSolarLongitude(double t) {
    double term1 = 280.4664567, term2 = 36000.76983 * t, term3 = 0.0003032 * t * t;
    return unwind(term1 + term2 + term3);
  }

  private static double meanLunarLongitude(double t) { return unwind(218.3165 + 481267.8813 * t); }

  private static double ascendingLunarNodeLongitude(double t) {
    double term1 = 125.04452, term2 = 1934.136261 * t, term3 = 0.0020708 * t * t, term4 = Math.pow(t, 3) / 450000;
    return unwind(term1 - term2 + term3 + term4);
  }

  private static double meanSolarAnomaly(double t) {
    double term1 = 357.52911, term2 = 35999.05029 * t, term3 = 0.0001537 * t * t;
    return unwind(term1 + term2 - term3);
  }

  private static double solarEquationOfTheCenter(double t, double m) {
    double mRad = d2r(m);
    double term1 = (1.914602 - (0.004817 * t) - (0.000014 * t * t)) * Math.sin(mRad);
    double term2 = (0.019993 - (0.000101 * t)) * Math.sin(2 * mRad);
    double term3 = 0.000289 * Math.sin(3 * mRad);
    return term1 + term2 + term3;
  }

  private static double apparentSolarLongitude(double t, double l0) {
    double longitude = l0 + solarEquationOfTheCenter(t, meanSolarAnomaly(t));
    double omega = 125.04 - (1934.136 * t);
    return unwind(longitude - 0.00569 - (0.00478 * Math.sin(d2r(omega))));
  }

  private static double meanObliquityOfTheEcliptic(double t) {
    return 23.439291 - (0.013004167 * t) - (0.0000001639 * t * t) + (0.0000005036 * Math.pow(t, 3));
  }

  private static double apparentObliquityOfTheEcliptic(double t, double epsilon0) {
    return epsilon0 + (0.00256 * Math.cos(d2r(125.04 - (1934.136 * t))));
  }

  /**
   * The jd recovered from t makes term2 grow about 361 degrees per day, so only the unwound
   * remainder is meaningful.
   */
  private static double meanSiderealTime(double t) {
    double jd = (t * 36525) + 2451545.0;
    double term1 = 280.46061837, term2 = 360.98564736629 * (jd - 2451545), term3 = 0.000387933 * t * t, term4 = Math.pow(t, 3) / 38710000;
    return unwind(term1 + term2 + term3 - term4);
  }

  /**
   * Each coefficient is in arcseconds; dividing by 3600 gives degrees.
   */
  private static double nutationInLongitude(double t, double l0, double Lp, double omega) {
    double term1 = (-17.2 / 3600) * Math.sin(d2r(omega));
    double term2 = (1.32 / 3600) * Math.sin(2 * d2r(l0));
    double term3 = (0.23 / 3600) * Math.sin(2 * d2r(Lp));
    double term4 = (0.21 / 3600) * Math.sin(2 * d2r(omega));
    return term1 + term2 + term3 + term4;
  }

  private static double nutationInObliquity(double t, double l0, double Lp, double omega) {
    double term1 = (9.2 / 3600) * Math.cos(d2r(omega));
    double term2 = (0.57 / 3600) * Math.cos(2 * d2r(l0));
    double term3 = (0.1 / 3600) * Math.cos(2 * d2r(Lp));
    double term4 = (0.09 / 3600) * Math.cos(2 * d2r(omega));
    return term1 + term2 + term3 - term4;
  }

  private static class SolarTime {
    SolarCoords solar, prev, next;
    double approxTransit, transit, sunrise, sunset;
    double lat, lng;

    /**
     * Expects a 1-based month. The previous and next days' coordinates exist only for
     * interpolation within the day; sunrise and sunset are the times the sun reaches -5/6 of a
     * degree.
     */
    SolarTime(int year, int month, int day, double latitude, double longitude) {
      this.lat = latitude;
      this.lng = longitude;
      double jd = julianDay(year, month, day, 0);
      this.solar = new SolarCoords(jd);
      this.prev = new SolarCoords(jd - 1);
      this.next = new SolarCoords(jd + 1);
      this.approxTransit = approximateTransit(this.lng, this.solar.apparentSiderealTime, this.solar.rightAscension);
      this.transit = correctedTransit(this.approxTransit, this.lng, this.solar.apparentSiderealTime, this.solar.rightAscension,
          this.prev.rightAscension, this.next.rightAscension);
      this.sunrise = correctedHourAngle(this.approxTransit, -5.0 / 6, this.lat, this.lng, false,
          this.solar.apparentSiderealTime, this.solar.rightAscension, this.prev.rightAscension,
          this.next.rightAscension, this.solar.declination, this.prev.declination, this.next.declination);
      this.sunset = correctedHourAngle(this.approxTransit, -5.0 / 6, this.lat, this.lng, true,
          this.solar.apparentSiderealTime, this.solar.rightAscension, this.prev.rightAscension,
          this.next.rightAscension, this.solar.declination, this.prev.declination, this.next.declination);
    }

    /**
     * Returns UTC hours on this date, possibly below 0 or above 24; it is NaN when the sun never
     * reaches the given altitude that day.
     */
    double hourAngle(double angle, boolean afterTransit) {
      return correctedHourAngle(this.approxTransit, angle, this.lat, this.lng, afterTransit,
          this.solar.apparentSiderealTime, this.solar.rightAscension, this.prev.rightAscension,
          this.next.rightAscension, this.solar.declination, this.prev.declination, this.next.declination);
    }

    /**
     * Finds the altitude at which a shadow equals shadowLength times the object plus its noon
     * shadow. Example: latitude equal to declination gives tangent 0, inverse 1.0 for a shadow
     * length of 1, and an altitude of 45 degrees.
     */
    double afternoon(double shadowLength) {
      double tangent = Math.abs(this.lat - this.solar.declination);
      double inverse = shadowLength + Math.tan(d2r(tangent));
      double angle = r2d(Math.atan(1.0 / inverse));
      return hourAngle(angle, true);
    }
  }

  /**
   * Works in fractions of a day. The result is pulled to within half a day of expected local noon;
   * at longitude 170, expected is about 0.028, so a raw 0.99 becomes -0.01.
   */
  private static double approximateTransit(double longitude, double siderealTime, double rightAscension) {
    double transit = norm((rightAscension - longitude - siderealTime) / 360.0, 1.0);
    // keep the fraction on the same day as local noon
    double expected = norm((12.0 - longitude / 15.0) / 24.0, 1.0);
    if (transit - expected > 0.5) return transit - 1.0;
    return expected - transit > 0.5 ? transit + 1.0 : transit;
  }

  /**
   * One refinement step: the cosine formula gives a first time, right ascension and declination
   * are interpolated to that time, the true altitude there is computed, and the altitude error
   * divided by its rate of change corrects the time, which is returned in hours.
   */
  private static double correctedHourAngle(double approxTransit, double angle, double latitude,
      double longitude, boolean afterTransit, double siderealTime, double rightAscension,
      double previousRa, double nextRa, double declination, double previousDecl, double nextDecl) {
    double latRad = d2r(latitude);
    double angleRad = d2r(angle);
    double cosHourAngle = ((Math.sin(angleRad) - (Math.sin(latRad) * Math.sin(d2r(declination)))) / (Math.cos(latRad) * Math.cos(d2r(declination))));
    // acos returns NaN when |cosHourAngle| > 1 (the sun stays above or below the angle), and the
    // NaN passes through to the result.
    double timeDiff = r2d(Math.acos(cosHourAngle)) / 360.0;
    double fraction = afterTransit ? (approxTransit + timeDiff) : (approxTransit - timeDiff);
    double theta = unwind(siderealTime + 360.985647 * fraction);
    double interpolatedRa = unwind(interpolateAngles(rightAscension, previousRa, nextRa, fraction));
    double interpolatedDecl = interpolate(declination, previousDecl, nextDecl, fraction);
    double hourAngle = theta + longitude - interpolatedRa;
    double currentAltitude = altitudeOfCelestialBody(latitude, interpolatedDecl, hourAngle);
    double altitudeDiff = currentAltitude - angle;
    double correction = altitudeDiff / (360 * Math.cos(d2r(interpolatedDecl)) * Math.cos(d2r(latitude)) * Math.sin(d2r(hourAngle)));
    return (fraction + correction) * 24;
  }

  private static double altitudeOfCelestialBody(double latitude, double declination, double hourAngle) {
    double latRad = d2r(latitude), dRad = d2r(declination), latCos = Math.cos(latRad);
    double hourAngleCos = Math.cos(d2r(hourAngle)), latSin = Math.sin(latRad), dSin = Math.sin(dRad);
    return r2d(Math.asin((latSin * dSin) + (latCos * Math.cos(dRad) * hourAngleCos)));
  }

  private static double correctedTransit(double approxTransit, double longitude, double siderealTime,
      double rightAscension, double previousRa, double nextRa) {
    double theta = unwind(siderealTime + 360.985647 * approxTransit);
    double interpolatedRa = unwind(interpolateAngles(rightAscension, previousRa, nextRa, approxTransit));
    // The hour angle at approximate transit, folded to [-180, 180] and divided by -360, is the
    // day-fraction correction.
    return (approxTransit + quadrantShift(theta + longitude - interpolatedRa) / -360) * 24;
  }

  /**
   * Quadratic interpolation from the previous (y1), current (y2) and next (y3) daily values at day
   * fraction n. Example: y1=10, y2=11, y3=13, n=0.5 gives a=1, b=2, c=1 and 11 + 0.25 * 3.5 =
   * 11.875.
   */
  private static double interpolate(double y2, double y1, double y3, double n) {
    double a = y2 - y1, b = y3 - y2, c = b - a;
    return y2 + (n / 2) * (a + b + n * c);
  }

  private static double interpolateAngles(double y2, double y1, double y3, double n) {
    // The differences are taken modulo 360, so a step from 359 to 1 degree counts as +2 rather
    // than -358.
    double a = unwind(y2 - y1), b = unwind(y3 - y2), c = b - a;
    return y2 + (n / 2) * (a + b + n * c);
  }

  /**
   * m is 0-based. The hours are split by truncation: 12.5 becomes 12:30:00. The UTC Calendar is
   * lenient by default, so -0.5 (hour -1, minute 30) rolls back to 23:30 on the previous day and
   * hours past 24 roll forward.
   */
  private static long utcDate(int y, int m, int d, double dLocal) {
    java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
    cal.clear();
    int hour = (int) Math.floor(dLocal);
    int minute = (int) Math.floor((dLocal - hour) * 60.0);
    int second = (int) Math.floor((dLocal - (hour + (minute / 60.0))) * 3600.0);
    cal.set(y, m, d, hour, minute, second);
    return cal.getTimeInMillis();
  }

  private static long roundedMinute(long millis) {
    java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
    cal.setTimeInMillis(millis);
    int second = cal.get(java.util.Calendar.SECOND);
    long roundedMillis = millis;
    // Rounds to the nearest minute: 05:45:40 gains 20 seconds to 05:46:00, while 05:45:29 loses 29
    // seconds.
    if (second >= 30) roundedMillis += (60 - second) * 1000;
    else roundedMillis -= second * 1000;
    return roundedMillis;
  }

  private static int[] addDays(int y, int m, int d, int days, java.util.TimeZone tz) {
    java.util.Calendar cal = java.util.Calendar.getInstance(tz);
    cal.clear();
    // Anchoring at noon in tz means a daylight-saving shift cannot move the sum onto a different
    // date.
    cal.set(y, m, d, 12, 0, 0);
    cal.add(java.util.Calendar.DAY_OF_MONTH, days);
    return new int[]{cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH)};
  }

  /** m = 0-based month, as in {@link java.util.Calendar}. */
  public static long[] compute(int y, int m, int d, double lat, double lng, java.util.TimeZone tz) {
    SolarTime today = new SolarTime(y, m + 1, d, lat, lng);
    long utcTransit = utcDate(y, m, d, today.transit);
    long utcSunrise = utcDate(y, m, d, today.sunrise);
    long utcSunset = utcDate(y, m, d, today.sunset);

    int[] tomorrowParts = addDays(y, m, d, 1, tz);
    SolarTime tomorrow = new SolarTime(tomorrowParts[0], tomorrowParts[1] + 1, tomorrowParts[2], lat, lng);

    long asr = utcDate(y, m, d, today.afternoon(1.0));
    // Night length is in seconds.
    double nightDurationInSeconds = (utcDate(tomorrowParts[0], tomorrowParts[1], tomorrowParts[2], tomorrow.sunrise) - utcSunset) / 1000.0;

    double adhkanFajrAngle = -19.5;
    double adhkanIshaAngle = -17.5;

    long fajrAngleMillis = Long.MIN_VALUE;
    double fajrAngleTime = today.hourAngle(adhkanFajrAngle, false);
    if (!Double.isNaN(fajrAngleTime)) fajrAngleMillis = utcDate(y, m, d, fajrAngleTime);

    long shariahFajr = utcSunrise - (long) (0.5 * nightDurationInSeconds * 1000.0);
    // Fajr is the later of the angle time and sunrise minus half the night, and falls back to half
    // the night when the angle is never reached. Example: a 10-hour night and a 05:00 sunrise give
    // 00:00, so an angle time of 03:40 is used.
    long fajr = (fajrAngleMillis == Long.MIN_VALUE || shariahFajr > fajrAngleMillis) ? shariahFajr : fajrAngleMillis;

    long ishaAngleMillis = Long.MAX_VALUE;
    double ishaAngleTime = today.hourAngle(adhkanIshaAngle, true);
    if (!Double.isNaN(ishaAngleTime)) ishaAngleMillis = utcDate(y, m, d, ishaAngleTime);

    long shariahIsha = utcSunset + (long) (0.5 * nightDurationInSeconds * 1000.0);
    // Isha mirrors fajr: the earlier of the angle time and sunset plus half the night.
    long isha = (ishaAngleMillis == Long.MAX_VALUE || shariahIsha < ishaAngleMillis) ? shariahIsha : ishaAngleMillis;

    long[] result = new long[5];
    result[FAJR] = roundedMinute(fajr);
    // Dhuhr is the solar transit plus one minute, then rounded.
    result[DHUHR] = roundedMinute(utcTransit + 60000);
    result[ASR] = roundedMinute(asr);
    result[MAGHRIB] = roundedMinute(utcSunset);
    result[ISHA] = roundedMinute(isha);
    return result;
  }

  /** The next occurrence of prayer idx strictly after "now". */
  public static long nextOccurrence(int idx, double lat, double lng) {
    java.util.TimeZone tz = java.util.TimeZone.getDefault();
    java.util.Calendar now = java.util.Calendar.getInstance(tz);
    long[] t = compute(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DAY_OF_MONTH), lat, lng, tz);
    if (t[idx] > now.getTimeInMillis()) return t[idx];
    int[] tomorrow = addDays(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DAY_OF_MONTH), 1, tz);
    long[] next = compute(tomorrow[0], tomorrow[1], tomorrow[2], lat, lng, tz);
    return next[idx];
  }
}
