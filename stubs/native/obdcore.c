/*
 * obdcore.c - plain stand-in for the OBD engine library "obdcore" that
 * com.peldatix.obdcore.ObdImplment loads (the maker's compiled engine is not in
 * the tree). It simulates one vehicle behind the adapter, in process:
 *  - the adapter (a new-type VCI): serial number, firmware version and image,
 *    battery voltage, its own clock, and the records it keeps in flash: bind
 *    code and VIN, mileage setting, refuel log and trip records;
 *  - the vehicle: CAN 11-bit 500 kbit/s, engine ECU 7E8 and transmission ECU
 *    7E9, VIN, a repeating drive cycle (idle, accelerate, cruise, brake) from
 *    which speed, rpm, load, MAF, MAP, lambda, fuel, distances and times follow
 *    consistently, stored/pending/permanent trouble codes, MIL, freeze frame,
 *    readiness monitors and mode 6 results; a clear (mode 04) removes stored
 *    and pending codes, MIL, freeze frame and the since-clear counters.
 * The engine was started 5 minutes before the library loads; two earlier trips
 * sit in the adapter's trip memory. Ignition follows the JVM system property
 * "obdcore.ignition" ("off" = ignition off: ECUs stay silent, the engine stops
 * and the adapter closes the trip; anything else = on). Requests are answered
 * from this state; the BleConnector upcall connectJNI is used to open the
 * device. Plain portable C (no libm), built by src/build/android-prepare.sh.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define TANK_L 55.0
#define AMBIENT 18
#define MAX_TRIPS 64
#define MAX_REFUEL 16

typedef struct {            /* physical values at one moment */
    double speed, rpm, load, thr, map, maf, lam, stft, ltft, timing, iat, volt, coolant;
    int phase;              /* 0 idle, 1 accelerate, 2 cruise, 3 brake */
} live_t;

typedef struct {            /* while open: oil and idle oil in uL, revs in 1/1000, idle and coast in ms */
    long long no, start, run_s, odo0, dist_m, oil_ml, max_rpm, revs, max_spd, acc, dec,
              idle_s, idle_ml, coast_s, min_mv, fuel0, fuel1, tot_km, tot_s, tot_ml;
} trip_t;

typedef struct { long long time, km; int before, after; } refuel_t;

static struct {
    int init, ign, running;
    long long last_ms, power_on;
    double t_run, coolant, odo, fuel_l, clr_km, clr_s, mil_km, mil_s, life_s, life_l;
    int prev_phase;
    uint16_t st[4], pd[4], pm[4];
    int nst, npd, npm;
    int ff_ok; uint16_t ff_dtc; live_t ff;
    /* adapter */
    long long bind_code, utc_off, mileage, mileage_odo0, bat_timeout, diag_timeout, debug;
    char bind_vin[18], fw_ver[24];
    unsigned char fw_md5[16], pend_md5[16];
    int pend_size, min_mv;
    double fuel_scale;
    trip_t cur, trips[MAX_TRIPS];
    int ntrips; long long next_no;
    refuel_t refuel[MAX_REFUEL];
    int nrefuel;
} V;

typedef struct { int dev, entered, ecu, flow; char lang[8]; } inst_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static const char VIN[] = "1M8GDM9AXKP042788";
static const char SERIAL[] = "AD1021070315";
static const int ECUS[2] = {0x7E8, 0x7E9};

/* ---------------------------------------------------------------- simulation */

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static long long dev_time(void) { return (long long) time(NULL) + V.utc_off; }

static double tri(double x, double p) {           /* triangle wave 0..1..0 */
    double m = x - p * (long long) (x / p);
    return m < p / 2 ? 2 * m / p : 2 - 2 * m / p;
}

static void live_at(double t, live_t *L) {
    double sp = 0, u = t - 8;
    int ph = 0;
    if (u >= 0) {
        u -= 64.0 * (long long) (u / 64);
        if (u < 12) { sp = 6 * u; ph = 1; }
        else if (u < 42) { sp = 68 + 8 * tri(u - 12, 30); ph = 2; }
        else if (u < 48) { sp = 72 * (48 - u) / 6; ph = 3; }
    }
    L->phase = ph;
    L->speed = sp;
    L->rpm = sp > 0 ? 800 + sp * 29 : 760 + 20 * tri(t, 2);
    L->thr = ph == 1 ? 38 : ph == 2 ? 21 : ph == 3 ? 11.8 : 14.1;
    L->load = ph == 1 ? 64 : ph == 2 ? 36 + (sp - 72) * 0.8 : ph == 3 ? 9 : 21;
    L->map = 24 + L->load * 0.74;
    L->maf = L->rpm * L->load / 100 * 0.0133;
    L->lam = ph == 3 ? 1.99 : 1.0 + 0.03 * (tri(t, 1.7) - 0.5);
    L->stft = 3 * (tri(t, 3) - 0.5);
    L->ltft = 6.3;                                   /* lean: pending P0171 */
    L->timing = ph == 1 ? 18 : ph == 2 ? 30 : ph == 3 ? 35 : 10;
    L->iat = AMBIENT + 7;
    L->volt = 14.2 - 0.1 * tri(t, 5);
    L->coolant = V.coolant;
}

static double fuel_lph(const live_t *L) { return L->maf / (14.64 * L->lam) / 725 * 3600; }

static void cur_live(live_t *L) {
    if (V.running) { live_at(V.t_run, L); return; }
    memset(L, 0, sizeof *L);
    L->volt = 12.48; L->iat = AMBIENT; L->coolant = V.coolant; L->lam = 1;
}

static void sim_step(double dt) {
    live_t L;
    live_at(V.t_run + dt / 2, &L);
    double km = L.speed * dt / 3600, l = fuel_lph(&L) * dt / 3600;
    V.odo += km; V.clr_km += km; V.clr_s += dt; V.life_s += dt; V.life_l += l;
    if (V.nst) { V.mil_km += km; V.mil_s += dt; }
    V.fuel_l = V.fuel_l > l ? V.fuel_l - l : 0;
    V.cur.dist_m = (long long) (V.odo * 1000) - V.cur.odo0;
    V.cur.oil_ml += (long long) (l * 1e6);
    V.cur.revs += (long long) (L.rpm / 60 * dt * 1000);          /* milli-revs */
    if (L.rpm > V.cur.max_rpm) V.cur.max_rpm = (long long) L.rpm;
    if (L.speed > V.cur.max_spd) V.cur.max_spd = (long long) L.speed;
    if (L.speed == 0) { V.cur.idle_s += (long long) (dt * 1000); V.cur.idle_ml += (long long) (l * 1e6); }
    if (L.phase == 3) V.cur.coast_s += (long long) (dt * 1000);
    if (L.phase == 3 && V.prev_phase == 2) V.cur.dec++;            /* 12 km/h per s: harsh */
    V.prev_phase = L.phase;
    V.coolant += (90 - V.coolant) * dt / 240;
    V.t_run += dt;
}

static void run_for(double s) {
    while (s > 0) { double d = s > 0.5 ? 0.5 : s; sim_step(d); s -= d; }
}

static void engine_start(long long epoch) {
    V.running = 1; V.t_run = 0; V.prev_phase = 0;
    memset(&V.cur, 0, sizeof V.cur);
    V.cur.start = epoch;
    V.cur.odo0 = (long long) (V.odo * 1000);
    V.cur.fuel0 = (long long) (V.fuel_l * 100 / TANK_L + 0.5);
    V.min_mv = 10900 - (int) ((90 - V.coolant) * 6);                /* cranking dip, deeper when cold */
    V.cur.min_mv = V.min_mv;
}

static void trip_close(void) {
    trip_t t = V.cur;
    V.running = 0;
    t.no = V.ntrips ? V.trips[V.ntrips - 1].no + 1 : V.next_no;   /* numbers stay contiguous */
    V.next_no = t.no + 1;
    t.run_s = (long long) V.t_run;
    t.oil_ml = (long long) (t.oil_ml / 1000 * V.fuel_scale);
    t.idle_ml = (long long) (t.idle_ml / 1000 * V.fuel_scale);
    t.revs /= 1000; t.idle_s /= 1000; t.coast_s /= 1000;
    t.fuel1 = (long long) (V.fuel_l * 100 / TANK_L + 0.5);
    t.tot_km = (long long) V.odo;
    t.tot_s = (long long) V.life_s;
    t.tot_ml = (long long) (V.life_l * 1000);
    if (V.ntrips == MAX_TRIPS) { memmove(V.trips, V.trips + 1, sizeof(trip_t) * (MAX_TRIPS - 1)); V.ntrips--; }
    V.trips[V.ntrips++] = t;
}

static void add_refuel(long long time, int before, int after) {
    if (V.nrefuel == MAX_REFUEL) { memmove(V.refuel + 1, V.refuel + 2, sizeof(refuel_t) * (MAX_REFUEL - 2)); V.nrefuel--; }
    V.refuel[V.nrefuel].time = time; V.refuel[V.nrefuel].km = (long long) V.odo;
    V.refuel[V.nrefuel].before = before; V.refuel[V.nrefuel].after = after;
    V.nrefuel++;
}

static void sim_init(void) {
    long long now = time(NULL);
    memset(&V, 0, sizeof V);
    V.init = 1; V.fuel_scale = 1; V.mileage = -1; V.next_no = 1;
    strcpy(V.fw_ver, "V12");
    V.power_on = now - 3 * 86400;
    V.odo = 48210; V.fuel_l = 0.20 * TANK_L; V.coolant = AMBIENT;
    V.clr_km = 1234; V.clr_s = 171000; V.mil_km = 85; V.mil_s = 5400;
    V.st[0] = 0x0420; V.nst = 1;                 /* catalyst below threshold */
    V.pd[0] = 0x0171; V.npd = 1;                 /* system too lean */
    V.pm[0] = 0x0420; V.pm[1] = 0x0301; V.npm = 2;
    add_refuel(V.power_on, 20, 0);               /* first record: level at plug-in */
    V.fuel_l = 0.95 * TANK_L;
    add_refuel(V.power_on + 1800, 20, 95);
    engine_start(now - 2 * 86400);
    run_for(900); trip_close(); V.coolant = AMBIENT;
    engine_start(now - 86400);
    run_for(600);
    V.st[V.nst++] = 0x0301;                      /* misfire cylinder 1 confirmed: freeze frame */
    V.ff_dtc = 0x0301; V.ff_ok = 1; live_at(V.t_run, &V.ff);
    run_for(900); trip_close(); V.coolant = AMBIENT;
    engine_start(now - 300);
    run_for(300);
    V.ign = 1;
    V.last_ms = now_ms();
}

static int ignition_setting(JNIEnv *env) {
    jclass c = (*env)->FindClass(env, "java/lang/System");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring k = (*env)->NewStringUTF(env, "obdcore.ignition");
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, c, m, k);
    int on = 1;
    if (v) {
        const char *s = (*env)->GetStringUTFChars(env, v, NULL);
        on = strcmp(s, "off") != 0;
        (*env)->ReleaseStringUTFChars(env, v, s);
        (*env)->DeleteLocalRef(env, v);
    }
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, c);
    return on;
}

/* Brings the simulation up to now; called under the lock by every request. */
static void sim_update(JNIEnv *env) {
    long long now = now_ms();
    double dt = (now - V.last_ms) / 1000.0;
    int ign = ignition_setting(env);
    V.last_ms = now;
    if (V.running) run_for(dt);
    else V.coolant += (AMBIENT - V.coolant) * (dt < 1800 ? dt / 1800 : 1);
    if (ign && !V.ign) engine_start(dev_time());
    if (!ign && V.ign) trip_close();
    V.ign = ign;
}

/* ---------------------------------------------------------------- OBD requests */

static const unsigned char MODE01[] = {0x01, 0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x1F,
                                       0x21, 0x2F, 0x31, 0x33, 0x34, 0x41, 0x42, 0x46, 0x4D, 0x4E, 0xA6};
static const unsigned char FREEZE[] = {0x02, 0x04, 0x05, 0x06, 0x07, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11};

typedef struct { unsigned char pid, sub; const char *text, *unit; int dec; } item_t;
static const item_t ITEMS[] = {
    {0x04, 0, "Calculated engine load", "%", 1},
    {0x05, 0, "Engine coolant temperature", "\xC2\xB0" "C", 0},
    {0x06, 0, "Short term fuel trim - Bank 1", "%", 1},
    {0x07, 0, "Long term fuel trim - Bank 1", "%", 1},
    {0x0B, 0, "Intake manifold absolute pressure", "kPa", 0},
    {0x0C, 0, "Engine speed", "rpm", 0},
    {0x0D, 0, "Vehicle speed", "km/h", 0},
    {0x0E, 0, "Timing advance", "\xC2\xB0", 1},
    {0x0F, 0, "Intake air temperature", "\xC2\xB0" "C", 0},
    {0x10, 0, "Mass air flow rate", "g/s", 2},
    {0x11, 0, "Absolute throttle position", "%", 1},
    {0x1F, 0, "Run time since engine start", "s", 0},
    {0x21, 0, "Distance traveled with MIL on", "km", 0},
    {0x2F, 0, "Fuel tank level input", "%", 1},
    {0x31, 0, "Distance traveled since codes cleared", "km", 0},
    {0x33, 0, "Absolute barometric pressure", "kPa", 0},
    {0x34, 0, "O2 sensor 1 equivalence ratio", "", 3},
    {0x34, 1, "O2 sensor 1 current", "mA", 2},
    {0x42, 0, "Control module voltage", "V", 3},
    {0x46, 0, "Ambient air temperature", "\xC2\xB0" "C", 0},
    {0x4D, 0, "Time run with MIL on", "min", 0},
    {0x4E, 0, "Time since trouble codes cleared", "min", 0},
    {0xA6, 0, "Odometer", "km", 1},
};
#define NITEMS ((int) (sizeof ITEMS / sizeof ITEMS[0]))

static int has(const unsigned char *set, int n, int pid) {
    for (int i = 0; i < n; i++) if (set[i] == pid) return 1;
    return 0;
}

static int put16(unsigned char *d, double v) {
    unsigned x = v < 0 ? 0 : v > 65535 ? 65535 : (unsigned) (v + 0.5);
    d[0] = x >> 8; d[1] = x & 0xFF;
    return 2;
}

static int put8(unsigned char *d, double v) { d[0] = v < 0 ? 0 : v > 255 ? 255 : (unsigned char) (v + 0.5); return 1; }

static int bitmap(const unsigned char *set, int n, int base, unsigned char *d) {
    memset(d, 0, 4);
    for (int i = 0; i < n; i++)
        if (set[i] > base && set[i] <= base + 32) d[(set[i] - base - 1) / 8] |= 0x80 >> ((set[i] - base - 1) % 8);
    for (int i = 0; i < n; i++) if (set[i] > base + 32) d[3] |= 1;
    return 4;
}

/* readiness: byte B continuous, C/D non-continuous (spark); seconds of running needed */
static const int NEED[8] = {240, -1, 900, -1, -1, 120, 60, -1};

static int monitors(double ran, unsigned char *d) {
    d[1] = 0x07; d[2] = 0; d[3] = 0;
    for (int i = 0; i < 8; i++)
        if (NEED[i] >= 0) { d[2] |= 1 << i; if (ran < NEED[i]) d[3] |= 1 << i; }
    return 4;
}

/* Data bytes of mode 01 (freeze = 0) or mode 02 (freeze = 1) for one PID of the engine ECU; -1 unsupported. */
static int pid_data(int pid, int freeze, unsigned char *d) {
    live_t L;
    const unsigned char *set = freeze ? FREEZE : MODE01;
    int n = freeze ? (int) sizeof FREEZE : (int) sizeof MODE01;
    if (freeze) { if (!V.ff_ok && pid) return -1; L = V.ff; } else cur_live(&L);
    if ((pid & 0x1F) == 0) {                          /* supported-PID bitmaps */
        int any = !pid;
        for (int i = 0; i < n; i++) any |= set[i] > pid;
        if (!any) return -1;
        if (freeze && !V.ff_ok) { memset(d, 0, 4); return 4; }
        return bitmap(set, n, pid, d);
    }
    if (!has(set, n, pid)) return -1;
    switch (pid) {
    case 0x01: d[0] = (V.nst ? 0x80 : 0) | V.nst; return monitors(V.clr_s, d);
    case 0x02: d[0] = V.ff_dtc >> 8; d[1] = V.ff_dtc & 0xFF; return 2;
    case 0x04: return put8(d, L.load * 2.55);
    case 0x05: return put8(d, L.coolant + 40);
    case 0x06: return put8(d, L.stft * 1.28 + 128);
    case 0x07: return put8(d, L.ltft * 1.28 + 128);
    case 0x0B: return put8(d, L.map);
    case 0x0C: return put16(d, L.rpm * 4);
    case 0x0D: return put8(d, L.speed);
    case 0x0E: return put8(d, (L.timing + 64) * 2);
    case 0x0F: return put8(d, L.iat + 40);
    case 0x10: return put16(d, L.maf * 100);
    case 0x11: return put8(d, L.thr * 2.55);
    case 0x1F: return put16(d, V.t_run);
    case 0x21: return put16(d, V.mil_km);
    case 0x2F: return put8(d, V.fuel_l / TANK_L * 255);
    case 0x31: return put16(d, V.clr_km);
    case 0x33: return put8(d, 101);
    case 0x34: put16(d, L.lam * 32768); return 2 + put16(d + 2, ((L.lam - 1) * 2.5 + 128) * 256);
    case 0x41: d[0] = 0; return monitors(V.t_run, d);
    case 0x42: return put16(d, L.volt * 1000);
    case 0x46: return put8(d, AMBIENT + 40);
    case 0x4D: return put16(d, V.mil_s / 60);
    case 0x4E: return put16(d, V.clr_s / 60);
    case 0xA6: { unsigned x = (unsigned) (V.odo * 10); d[0] = x >> 24; d[1] = x >> 16; d[2] = x >> 8; d[3] = x; return 4; }
    }
    return -1;
}

static double item_value(int pid, int sub, const unsigned char *d) {
    int w = d[0] * 256 + d[1];
    switch (pid) {
    case 0x04: case 0x11: case 0x2F: return d[0] / 2.55;
    case 0x05: case 0x0F: case 0x46: return d[0] - 40;
    case 0x06: case 0x07: return (d[0] - 128) / 1.28;
    case 0x0C: return w / 4.0;
    case 0x0E: return d[0] / 2.0 - 64;
    case 0x10: return w / 100.0;
    case 0x34: return sub ? (d[2] * 256 + d[3]) / 256.0 - 128 : w * 2 / 65536.0;
    case 0x42: return w / 1000.0;
    case 0xA6: return ((unsigned) d[0] << 24 | d[1] << 16 | d[2] << 8 | d[3]) / 10.0;
    case 0x0B: case 0x0D: case 0x33: return d[0];
    }
    return w;
}

static void clear_codes(void) {
    V.nst = V.npd = 0; V.ff_ok = 0;
    V.clr_km = V.clr_s = V.mil_km = V.mil_s = 0;
}

static int dtc_list(int mode, const uint16_t **l) {
    if (mode == 0x03) { *l = V.st; return V.nst; }
    if (mode == 0x07) { *l = V.pd; return V.npd; }
    *l = V.pm; return V.npm;
}

/* One request to one ECU (index into ECUS): reply length, 0 = no answer. */
static int ecu_request(int e, const unsigned char *q, int n, unsigned char *r) {
    int k;
    const uint16_t *l;
    if (!V.ign || n < 1) return 0;
    switch (q[0]) {
    case 0x01:
        if (n < 2) return 0;
        if (e) {                                  /* transmission: supported list and status only */
            static const unsigned char tcm[] = {0x01};
            if (q[1] == 0) k = bitmap(tcm, 1, 0, r + 2);
            else if (q[1] == 1) { memset(r + 2, 0, 4); k = 4; }
            else return 0;
        } else if ((k = pid_data(q[1], 0, r + 2)) < 0) return 0;
        r[0] = 0x41; r[1] = q[1];
        return k + 2;
    case 0x02:
        if (e || n < 2 || (k = pid_data(q[1], 1, r + 3)) < 0) return 0;
        r[0] = 0x42; r[1] = q[1]; r[2] = 0;
        return k + 3;
    case 0x03: case 0x07: case 0x0A:
        k = e ? 0 : dtc_list(q[0], &l);
        r[0] = q[0] + 0x40; r[1] = k;
        for (int i = 0; i < k; i++) { r[2 + 2 * i] = l[i] >> 8; r[3 + 2 * i] = l[i] & 0xFF; }
        return 2 + 2 * k;
    case 0x04:
        if (!e) clear_codes();
        r[0] = 0x44;
        return 1;
    case 0x08:
        if (e) return 0;
        if (n < 2 || q[1] != 0x01) { r[0] = 0x7F; r[1] = 0x08; r[2] = 0x12; return 3; }
        memset(r, 0, 7); r[0] = 0x48; r[1] = 0x01;   /* EVAP leak test started */
        return 7;
    case 0x09:
        if (e || n < 2) return 0;
        r[0] = 0x49; r[1] = q[1]; r[2] = 1;
        if (q[1] == 0x02) { memcpy(r + 3, VIN, 17); return 20; }
        if (q[1] == 0x0A) { memcpy(r + 3, "ECM-EngineControl\0\0\0", 20); return 23; }
        return 0;
    }
    r[0] = 0x7F; r[1] = q[0]; r[2] = 0x11;
    return 3;
}

static int func_mode(int func) { return func == 1 ? 0x09 : func == 2 ? 0x01 : func == 3 ? 0x02 : 0; }

/* Decoded value of one item (mode 01 or 02 by func); "" when unsupported, NULL when nothing answers. */
static const char *item_text(int func, int pid, int sub, char *buf) {
    unsigned char q[3] = {(unsigned char) func_mode(func), (unsigned char) pid, 0}, r[64];
    int n = ecu_request(0, q, 3, r), off = q[0] == 0x02 ? 3 : 2;
    if (!V.ign) return NULL;
    buf[0] = 0;
    if (q[0] == 0x09 && pid == 0x02 && n == 20) { memcpy(buf, r + 3, 17); buf[17] = 0; return buf; }
    if (!n || r[0] == 0x7F || (q[0] != 0x01 && q[0] != 0x02)) return buf;
    for (int i = 0; i < NITEMS; i++)
        if (ITEMS[i].pid == pid && ITEMS[i].sub == sub) {
            snprintf(buf, 32, "%.*f", ITEMS[i].dec, item_value(pid, sub, r + off));
            break;
        }
    return buf;
}

/* ---------------------------------------------------------------- JNI helpers */

#define FN(name) JNIEXPORT JNICALL Java_com_peldatix_obdcore_ObdImplment_##name
#define I(h) ((inst_t *) (intptr_t) (h))
#define LOCK(env) pthread_mutex_lock(&lock); sim_update(env)
#define UNLOCK() pthread_mutex_unlock(&lock)

static jbyteArray bytes(JNIEnv *env, const void *p, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) p);
    return a;
}

static jobjectArray strings(JNIEnv *env, int n) {
    jclass c = (*env)->FindClass(env, "java/lang/String");
    jobjectArray a = (*env)->NewObjectArray(env, n, c, NULL);
    (*env)->DeleteLocalRef(env, c);
    return a;
}

static void set_str(JNIEnv *env, jobjectArray a, int i, const char *s) {
    jstring j = (*env)->NewStringUTF(env, s);
    (*env)->SetObjectArrayElement(env, a, i, j);
    (*env)->DeleteLocalRef(env, j);
}

static jobject new_obj(JNIEnv *env, const char *cls) {
    jclass c = (*env)->FindClass(env, cls);
    jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    (*env)->DeleteLocalRef(env, c);
    return o;
}

/* Calls an instance method returning void, boolean or an object (dropped). */
static void call(JNIEnv *env, jobject o, const char *name, const char *sig, ...) {
    va_list ap;
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    char ret = sig[strlen(sig) - 1];
    va_start(ap, sig);
    if (ret == 'V') (*env)->CallVoidMethodV(env, o, m, ap);
    else if (ret == 'Z') (*env)->CallBooleanMethodV(env, o, m, ap);
    else { jobject res = (*env)->CallObjectMethodV(env, o, m, ap); if (res) (*env)->DeleteLocalRef(env, res); }
    va_end(ap);
    (*env)->DeleteLocalRef(env, c);
}

static void put_obj(JNIEnv *env, jobject map, const char *key, jobject v) {
    jstring k = (*env)->NewStringUTF(env, key);
    call(env, map, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", k, v);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
}

static void put_str(JNIEnv *env, jobject map, const char *key, const char *v) {
    put_obj(env, map, key, (*env)->NewStringUTF(env, v));
}

static void add(JNIEnv *env, jobject list, jobject o) {
    call(env, list, "add", "(Ljava/lang/Object;)Z", o);
    (*env)->DeleteLocalRef(env, o);
}

/* {text, unit, pid (java.lang.Short), iids (byte[4])[, value]} */
static jobject item_map(JNIEnv *env, const char *text, const char *unit, int pid, const unsigned char *iid, const char *value) {
    jobject m = new_obj(env, "java/util/HashMap");
    jclass sc = (*env)->FindClass(env, "java/lang/Short");
    jobject sh = (*env)->CallStaticObjectMethod(env, sc, (*env)->GetStaticMethodID(env, sc, "valueOf", "(S)Ljava/lang/Short;"), (jshort) pid);
    (*env)->DeleteLocalRef(env, sc);
    put_str(env, m, "text", text);
    put_str(env, m, "unit", unit);
    put_obj(env, m, "pid", sh);
    put_obj(env, m, "iids", bytes(env, iid, 4));
    if (value) put_str(env, m, "value", value);
    return m;
}

static jobject item_list(JNIEnv *env, const unsigned char *set, int n) {
    jobject list = new_obj(env, "java/util/ArrayList");
    for (int i = 0; i < NITEMS; i++)
        if (has(set, n, ITEMS[i].pid)) {
            unsigned char iid[4] = {0xF4, ITEMS[i].pid, ITEMS[i].sub, 0};
            add(env, list, item_map(env, ITEMS[i].text, ITEMS[i].unit, 0xF400 | ITEMS[i].pid, iid, NULL));
        }
    return list;
}

static void dtc_text(int code, char *s) {
    snprintf(s, 6, "%c%d%X%X%X", "PCBU"[(code >> 14) & 3], (code >> 12) & 3, (code >> 8) & 0xF, (code >> 4) & 0xF, code & 0xF);
}

/* ---------------------------------------------------------------- engine instance */

jlong FN(nativeCreateInstance)(JNIEnv *env, jclass cls) {
    inst_t *p = calloc(1, sizeof(inst_t));
    pthread_mutex_lock(&lock);
    if (!V.init) sim_init();
    UNLOCK();
    return (jlong) (intptr_t) p;
}

void FN(nativeReleaseInstance)(JNIEnv *env, jclass cls, jlong h) { free(I(h)); }

jboolean FN(nativeSetDebugLevel)(JNIEnv *env, jclass cls, jlong h, jlong level) {
    V.debug = level;
    return JNI_TRUE;
}

void FN(nativeSetContext)(JNIEnv *env, jclass cls, jobject ctx) {}

jboolean FN(nativeInitContext)(JNIEnv *env, jclass cls, jlong h, jstring arg) {
    const char *s = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : NULL;
    const char *c1 = s ? strchr(s, ',') : NULL, *c2 = c1 ? strchr(c1 + 1, ',') : NULL;
    int ok = c1 && c2 && c1 > s && c2[1];               /* "LANG,UNIT,<data dir>" */
    if (ok) snprintf(I(h)->lang, sizeof I(h)->lang, "%.*s", (int) (c1 - s), s);
    if (s) (*env)->ReleaseStringUTFChars(env, arg, s);
    return ok ? JNI_TRUE : JNI_FALSE;
}

void FN(nativeFreeContext)(JNIEnv *env, jclass cls, jlong h) { I(h)->lang[0] = 0; }

jboolean FN(nativeInitDevice)(JNIEnv *env, jclass cls, jlong h, jstring arg) {
    jclass c = (*env)->FindClass(env, "com/peldatix/obdbluetooth/BleConnector");
    jmethodID m = c ? (*env)->GetStaticMethodID(env, c, "connectJNI", "(Ljava/lang/String;)Z") : NULL;
    if (!m) { (*env)->ExceptionClear(env); return JNI_FALSE; }
    I(h)->dev = (*env)->CallStaticBooleanMethod(env, c, m, arg) == JNI_TRUE;
    (*env)->DeleteLocalRef(env, c);
    return I(h)->dev ? JNI_TRUE : JNI_FALSE;
}

void FN(nativeFreeDevice)(JNIEnv *env, jclass cls, jlong h) { I(h)->dev = I(h)->entered = 0; }

jint FN(nativeAutoDetectBps)(JNIEnv *env, jclass cls, jlong h) {
    LOCK(env);
    int r = I(h)->dev && V.ign ? 500000 : 0;
    UNLOCK();
    return r;
}

jboolean FN(nativeEnterSystem)(JNIEnv *env, jclass cls, jlong h, jstring link) {
    const char *s = link ? (*env)->GetStringUTFChars(env, link, NULL) : NULL;
    LOCK(env);
    I(h)->entered = I(h)->dev && V.ign && s && strncmp(s, "CAN,std,500k,", 13) == 0;
    I(h)->flow = 0;
    int r = I(h)->entered;
    UNLOCK();
    if (s) (*env)->ReleaseStringUTFChars(env, link, s);
    return r ? JNI_TRUE : JNI_FALSE;
}

void FN(nativeExitSystem)(JNIEnv *env, jclass cls, jlong h) { I(h)->entered = 0; }

jintArray FN(nativeGetEcuList)(JNIEnv *env, jclass cls, jlong h) {
    LOCK(env);
    int ok = I(h)->entered && V.ign;
    UNLOCK();
    if (!ok) return NULL;
    jintArray a = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, a, 0, 2, ECUS);
    return a;
}

jboolean FN(nativeSetCurEcuId)(JNIEnv *env, jclass cls, jlong h, jint id) {
    for (int i = 0; i < 2; i++)
        if (ECUS[i] == id && I(h)->entered) { I(h)->ecu = i; return JNI_TRUE; }
    return JNI_FALSE;
}

/* ---------------------------------------------------------------- raw requests */

static jobjectArray replies(JNIEnv *env, jlong h, const unsigned char *q, int n) {
    unsigned char r[2][64];
    int len[2], cnt = 0;
    LOCK(env);
    for (int e = 0; e < 2; e++) cnt += (len[e] = I(h)->entered ? ecu_request(e, q, n, r[e]) : 0) > 0;
    UNLOCK();
    if (!cnt) return NULL;
    jclass c = (*env)->FindClass(env, "[B");
    jobjectArray a = (*env)->NewObjectArray(env, cnt, c, NULL);
    for (int e = 0, i = 0; e < 2; e++)
        if (len[e]) { jbyteArray b = bytes(env, r[e], len[e]); (*env)->SetObjectArrayElement(env, a, i++, b); (*env)->DeleteLocalRef(env, b); }
    (*env)->DeleteLocalRef(env, c);
    return a;
}

jobjectArray FN(nativeReadValue)(JNIEnv *env, jclass cls, jlong h, jbyte func, jshort pid, jbyte sys) {
    unsigned char q[3] = {(unsigned char) func_mode(func), (unsigned char) pid, 0};
    return replies(env, h, q, q[0] == 0x02 ? 3 : 2);
}

jobjectArray FN(nativeSendReceive)(JNIEnv *env, jclass cls, jlong h, jint method, jbyteArray cmd) {
    unsigned char q[16];
    int n = (*env)->GetArrayLength(env, cmd);
    if (n > 16) n = 16;
    (*env)->GetByteArrayRegion(env, cmd, 0, n, (jbyte *) q);
    return replies(env, h, q, n);
}

static jbyteArray one_reply(JNIEnv *env, jlong h, unsigned char *q, int n) {
    unsigned char r[64];
    LOCK(env);
    int len = I(h)->entered ? ecu_request(I(h)->ecu, q, n, r) : 0;
    UNLOCK();
    return len ? bytes(env, r, len) : NULL;
}

jbyteArray FN(nativeReadStatus)(JNIEnv *env, jclass cls, jlong h, jbyte func, jbyte pid) {
    unsigned char q[3] = {(unsigned char) func_mode(func), (unsigned char) pid, 0};
    return one_reply(env, h, q, q[0] == 0x02 ? 3 : 2);
}

jbyteArray FN(nativeClearTroubleCode)(JNIEnv *env, jclass cls, jlong h) {
    unsigned char q[1] = {0x04}, r[8];
    LOCK(env);
    if (I(h)->entered) ecu_request(1, q, 1, r);          /* every ECU gets it; the engine's reply counts */
    int len = I(h)->entered ? ecu_request(0, q, 1, r) : 0;
    UNLOCK();
    return len ? bytes(env, r, len) : NULL;
}

jbyteArray FN(nativeComponetTest)(JNIEnv *env, jclass cls, jlong h, jshort tid) {
    unsigned char q[2] = {0x08, (unsigned char) tid};
    return one_reply(env, h, q, 2);
}

jbyteArray FN(nativeGetkwData)(JNIEnv *env, jclass cls, jlong h) {
    unsigned char d[7] = {0, 0, 0, 0x00, 0x07, 0xA1, 0x20};   /* CAN: no key bytes, 500000 bit/s */
    return I(h)->entered ? bytes(env, d, 7) : NULL;
}

/* ---------------------------------------------------------------- PIDs and values */

jshortArray FN(nativeGetPIDs)(JNIEnv *env, jclass cls, jlong h, jbyte func, jbyte sys) {
    jshort p[32];
    int n = 0, mode = func_mode(func);
    LOCK(env);
    int ok = I(h)->entered && V.ign && (mode != 0x02 || V.ff_ok);
    UNLOCK();
    if (!ok || !mode) return NULL;
    if (mode == 0x09) { p[n++] = (jshort) 0xF802; p[n++] = (jshort) 0xF80A; }
    else for (int i = 0; i < (mode == 1 ? (int) sizeof MODE01 : (int) sizeof FREEZE); i++)
        p[n++] = (jshort) (0xF400 | (mode == 1 ? MODE01 : FREEZE)[i]);
    jshortArray a = (*env)->NewShortArray(env, n);
    (*env)->SetShortArrayRegion(env, a, 0, n, p);
    return a;
}

jobjectArray FN(nativeGetItemIDs)(JNIEnv *env, jclass cls, jlong h, jbyte func, jshortArray pids) {
    unsigned char iid[NITEMS][4];
    int n = 0, np = (*env)->GetArrayLength(env, pids);
    jshort *p = (*env)->GetShortArrayElements(env, pids, NULL);
    for (int i = 0; i < NITEMS; i++)
        for (int j = 0; j < np; j++)
            if ((p[j] & 0xFF) == ITEMS[i].pid) { iid[n][0] = 0xF4; iid[n][1] = ITEMS[i].pid; iid[n][2] = ITEMS[i].sub; iid[n++][3] = 0; break; }
    (*env)->ReleaseShortArrayElements(env, pids, p, JNI_ABORT);
    jclass c = (*env)->FindClass(env, "[B");
    jobjectArray a = (*env)->NewObjectArray(env, n, c, NULL);
    for (int i = 0; i < n; i++) { jbyteArray b = bytes(env, iid[i], 4); (*env)->SetObjectArrayElement(env, a, i, b); (*env)->DeleteLocalRef(env, b); }
    (*env)->DeleteLocalRef(env, c);
    return a;
}

jobjectArray FN(nativeGetValueByPid)(JNIEnv *env, jclass cls, jlong h, jshortArray pids, jbyte func) {
    int n = pids ? (*env)->GetArrayLength(env, pids) : 0;
    char buf[n + 1][32];
    const char *v[n + 1];
    jshort *p = n ? (*env)->GetShortArrayElements(env, pids, NULL) : NULL;
    LOCK(env);
    for (int i = 0; i < n; i++) v[i] = I(h)->entered ? item_text(func, p[i] & 0xFF, 0, buf[i]) : NULL;
    UNLOCK();
    if (p) (*env)->ReleaseShortArrayElements(env, pids, p, JNI_ABORT);
    if (!n || !v[0]) return NULL;
    jobjectArray a = strings(env, n);
    for (int i = 0; i < n; i++) set_str(env, a, i, v[i]);
    return a;
}

jobjectArray FN(nativeGetValueByIid)(JNIEnv *env, jclass cls, jlong h, jobjectArray iids, jbyte func) {
    int n = iids ? (*env)->GetArrayLength(env, iids) : 0;
    char buf[n + 1][32];
    const char *v[n + 1];
    unsigned char iid[n + 1][4];
    for (int i = 0; i < n; i++) {
        jbyteArray b = (jbyteArray) (*env)->GetObjectArrayElement(env, iids, i);
        memset(iid[i], 0, 4);
        if (b && (*env)->GetArrayLength(env, b) == 4) (*env)->GetByteArrayRegion(env, b, 0, 4, (jbyte *) iid[i]);
        if (b) (*env)->DeleteLocalRef(env, b);
    }
    LOCK(env);
    for (int i = 0; i < n; i++)
        v[i] = !I(h)->entered ? NULL : iid[i][0] == 0xF4 ? item_text(func, iid[i][1], iid[i][2], buf[i])
             : iid[i][0] == 0xF8 ? item_text(1, iid[i][1], 0, buf[i]) : (buf[i][0] = 0, V.ign ? buf[i] : NULL);
    UNLOCK();
    if (!n || !v[0]) return NULL;
    jobjectArray a = strings(env, n);
    for (int i = 0; i < n; i++) set_str(env, a, i, v[i]);
    return a;
}

jobject FN(nativeQueryFlowListItem)(JNIEnv *env, jclass cls, jlong h, jboolean refresh) {
    LOCK(env);
    int ok = I(h)->entered && (V.ign || (I(h)->flow && !refresh));
    if (ok) I(h)->flow = 1;
    UNLOCK();
    return ok ? item_list(env, MODE01, sizeof MODE01) : NULL;
}

jobject FN(nativeQueryFreezeListItem)(JNIEnv *env, jclass cls, jlong h) {
    LOCK(env);
    int ok = I(h)->entered && V.ign && V.ff_ok;
    UNLOCK();
    return ok ? item_list(env, FREEZE, sizeof FREEZE) : NULL;
}

jshortArray FN(nativeQueryReadinessSupported)(JNIEnv *env, jclass cls, jlong h) {
    jshort p[2] = {(jshort) 0xF401, (jshort) 0xF441};
    LOCK(env);
    int ok = I(h)->entered && V.ign;
    UNLOCK();
    if (!ok) return NULL;
    jshortArray a = (*env)->NewShortArray(env, 2);
    (*env)->SetShortArrayRegion(env, a, 0, 2, p);
    return a;
}

jobject FN(nativeQueryReadinessListItem)(JNIEnv *env, jclass cls, jlong h, jshort pid) {
    static const char *CONT[3] = {"Misfire monitoring", "Fuel system monitoring", "Comprehensive component monitoring"};
    static const char *NONC[8] = {"Catalyst monitoring", "Heated catalyst monitoring", "Evaporative system monitoring",
                                  "Secondary air system monitoring", "A/C refrigerant monitoring", "Oxygen sensor monitoring",
                                  "Oxygen sensor heater monitoring", "EGR system monitoring"};
    unsigned char q[2] = {0x01, (unsigned char) pid}, r[16];
    LOCK(env);
    int len = I(h)->entered ? ecu_request(0, q, 2, r) : 0;
    UNLOCK();
    if (len < 6) return NULL;
    jobject list = new_obj(env, "java/util/ArrayList");
    unsigned char iid[4] = {0xF4, q[1], 0, 7};
    if (q[1] == 0x01) add(env, list, item_map(env, "MIL status", "", 0xF400 | q[1], iid, (r[2] & 0x80) ? "YES" : "NO"));
    for (int i = 0; i < 3; i++) {
        iid[2] = 1; iid[3] = i;
        add(env, list, item_map(env, CONT[i], "", 0xF400 | q[1], iid,
                                !(r[3] & (1 << i)) ? "not supported" : (r[3] & (0x10 << i)) ? "NO" : "YES"));
    }
    for (int i = 0; i < 8; i++) {
        iid[2] = 2; iid[3] = i;
        add(env, list, item_map(env, NONC[i], "", 0xF400 | q[1], iid,
                                !(r[4] & (1 << i)) ? "not supported" : (r[5] & (1 << i)) ? "NO" : "YES"));
    }
    return list;
}

jobject FN(nativeQueryMode6List)(JNIEnv *env, jclass cls, jlong h) {
    char v[4][24];
    double run;
    LOCK(env);
    int ok = I(h)->entered && V.ign;
    run = V.clr_s;
    double revs = V.running ? V.cur.revs / 1000.0 : 0;       /* crankshaft revolutions this drive cycle */
    UNLOCK();
    if (!ok) return NULL;
    jobject map = new_obj(env, "java/util/HashMap");
    for (int k = 0; k < 6; k++) {
        static const char *NAME[6] = {"Catalyst monitor Bank 1", "Oxygen sensor heater B1S1", "Misfire cylinder 1",
                                      "Misfire cylinder 2", "Misfire cylinder 3", "Misfire cylinder 4"};
        if (k == 0 && run < NEED[0]) continue;               /* not run since codes were cleared */
        if (k == 1 && run < NEED[6]) continue;
        double val = k == 0 ? 0.41 : k == 1 ? 4.6 : k == 2 ? revs * 0.012 : 0;
        double mn = k == 0 ? 0.55 : k == 1 ? 2.0 : 0, mx = k == 0 ? 1.0 : k == 1 ? 8.0 : 65535;
        snprintf(v[0], 24, "%d", k == 0 ? 0x80 : k == 1 ? 0x81 : 0x0C);
        snprintf(v[1], 24, k < 2 ? "%.2f" : "%.0f", val);
        snprintf(v[2], 24, k < 2 ? "%.2f" : "%.0f", mn);
        snprintf(v[3], 24, k < 2 ? "%.2f" : "%.0f", mx);
        jobject list = new_obj(env, "java/util/ArrayList"), t = new_obj(env, "java/util/HashMap");
        put_str(env, t, "tid", v[0]);
        put_str(env, t, "value", v[1]);
        put_str(env, t, "min", v[2]);
        put_str(env, t, "max", v[3]);
        put_str(env, t, "unit", k == 0 ? "ratio" : k == 1 ? "ohm" : "count");
        put_str(env, t, "result", val >= mn && val <= mx ? "PASS" : "FAIL");
        add(env, list, t);
        put_obj(env, map, NAME[k], list);
    }
    return map;
}

/* ---------------------------------------------------------------- trouble codes */

jobjectArray FN(nativeReadTroubleCode)(JNIEnv *env, jclass cls, jlong h, jbyte mode) {
    unsigned char q[1] = {(unsigned char) mode}, r[16];
    char s[8];
    LOCK(env);
    int len = I(h)->entered ? ecu_request(0, q, 1, r) : 0;
    UNLOCK();
    if (!len || r[0] == 0x7F) return NULL;
    jobjectArray a = strings(env, r[1]);
    for (int i = 0; i < r[1]; i++) { dtc_text(r[2 + 2 * i] << 8 | r[3 + 2 * i], s); set_str(env, a, i, s); }
    return a;
}

jshortArray FN(nativeReadTroubleCodeBefore)(JNIEnv *env, jclass cls, jlong h, jbyte mode) {
    unsigned char q[1] = {(unsigned char) mode}, r[16];
    jshort c[8];
    LOCK(env);
    int len = I(h)->entered ? ecu_request(0, q, 1, r) : 0;
    UNLOCK();
    if (!len || r[0] == 0x7F) return NULL;
    for (int i = 0; i < r[1]; i++) c[i] = (jshort) (r[2 + 2 * i] << 8 | r[3 + 2 * i]);
    jshortArray a = (*env)->NewShortArray(env, r[1]);
    (*env)->SetShortArrayRegion(env, a, 0, r[1], c);
    return a;
}

jobjectArray FN(nativeReadTroubleCodeAfter)(JNIEnv *env, jclass cls, jlong h, jbyte make, jshortArray codes) {
    char s[8];
    if (!codes) return NULL;
    int n = (*env)->GetArrayLength(env, codes);
    jshort *c = (*env)->GetShortArrayElements(env, codes, NULL);
    jobjectArray a = strings(env, n);
    for (int i = 0; i < n; i++) { dtc_text(c[i] & 0xFFFF, s); set_str(env, a, i, s); }
    (*env)->ReleaseShortArrayElements(env, codes, c, JNI_ABORT);
    return a;
}

jshortArray FN(nativeGetTroubleCode)(JNIEnv *env, jclass cls, jlong h, jbyteArray ecus) {
    unsigned char q[1] = {0x03}, r[16], e[4];
    jshort c[8];
    int n = 0, ne = (*env)->GetArrayLength(env, ecus);
    (*env)->GetByteArrayRegion(env, ecus, 0, ne > 4 ? 4 : ne, (jbyte *) e);
    LOCK(env);
    for (int i = 0; i < ne && i < 4; i++)
        for (int k = 0; k < 2; k++)
            if ((ECUS[k] & 0xFF) == e[i] && I(h)->entered && ecu_request(k, q, 1, r))
                for (int j = 0; j < r[1] && n < 8; j++) c[n++] = (jshort) (r[2 + 2 * j] << 8 | r[3 + 2 * j]);
    UNLOCK();
    jshortArray a = (*env)->NewShortArray(env, n);
    (*env)->SetShortArrayRegion(env, a, 0, n, c);
    return a;
}

jstring FN(nativeCodeToPCBU)(JNIEnv *env, jclass cls, jbyte hi, jbyte lo) {
    char s[8];
    dtc_text((hi & 0xFF) << 8 | (lo & 0xFF), s);
    return (*env)->NewStringUTF(env, s);
}

jboolean FN(nativeIsManufacturerDefined)(JNIEnv *env, jclass cls, jshort code) {
    int letter = (code >> 14) & 3, d1 = (code >> 12) & 3, d2 = (code >> 8) & 0xF;
    int m = letter == 0 ? d1 == 1 || (d1 == 3 && d2 <= 3) : d1 == 1 || d1 == 2;   /* SAE J2012 */
    return m ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- link and adapter */

jint FN(nativeGetProtocol)(JNIEnv *env, jclass cls, jlong h) { return I(h)->entered ? 0x10 : 0; }
jboolean FN(nativeIsConnected)(JNIEnv *env, jclass cls, jlong h) { return I(h)->entered ? JNI_TRUE : JNI_FALSE; }
jboolean FN(nativeIsCanStd)(JNIEnv *env, jclass cls, jlong h) { return I(h)->entered ? JNI_TRUE : JNI_FALSE; }
jboolean FN(nativeIsCanExt)(JNIEnv *env, jclass cls, jlong h) { return JNI_FALSE; }
jboolean FN(nativeIsCanProt)(JNIEnv *env, jclass cls, jlong h) { return I(h)->entered ? JNI_TRUE : JNI_FALSE; }
jboolean FN(nativeIsKwpProt)(JNIEnv *env, jclass cls, jlong h) { return JNI_FALSE; }

jstring FN(nativeGetSerialNo)(JNIEnv *env, jclass cls, jlong h) { return I(h)->dev ? (*env)->NewStringUTF(env, SERIAL) : NULL; }

jstring FN(nativeGetSoftVer)(JNIEnv *env, jclass cls, jlong h) {
    char v[24];
    pthread_mutex_lock(&lock);
    strcpy(v, V.fw_ver);
    UNLOCK();
    return I(h)->dev ? (*env)->NewStringUTF(env, v) : NULL;
}

jfloat FN(nativeGetVoltage)(JNIEnv *env, jclass cls, jlong h) {
    live_t L;
    LOCK(env);
    cur_live(&L);
    UNLOCK();
    return I(h)->dev ? (jfloat) L.volt : 0;
}

jbyte FN(nativeGetStatus)(JNIEnv *env, jclass cls, jlong h) {
    LOCK(env);
    int s = (I(h)->entered ? 1 : 0) | (V.ign ? 2 : 0) | (V.bind_code ? 4 : 0);
    UNLOCK();
    return (jbyte) s;
}

jint FN(nativeCheckUpdateBinFile)(JNIEnv *env, jclass cls, jlong h, jbyteArray md5, jbyteArray ver, jint size, jboolean newVci) {
    if (!I(h)->dev || !md5 || (*env)->GetArrayLength(env, md5) != 16) return -1;
    pthread_mutex_lock(&lock);
    (*env)->GetByteArrayRegion(env, md5, 0, 16, (jbyte *) V.pend_md5);   /* image announced for transfer */
    V.pend_size = size;
    int r = memcmp(V.pend_md5, V.fw_md5, 16) != 0;
    UNLOCK();
    return r;
}

jboolean FN(nativeUpdateBinFile)(JNIEnv *env, jclass cls, jlong h, jstring path, jboolean newVci) {
    jclass c = (*env)->FindClass(env, "com/peldatix/obdcore/ObdImplment");
    jmethodID cb = (*env)->GetStaticMethodID(env, c, "downloadFirmwareCallback", "(ZI)V");
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = I(h)->dev ? fopen(p, "rb") : NULL;
    (*env)->ReleaseStringUTFChars(env, path, p);
    char buf[2048], ver[24] = {0};
    int done = 0, n, at = newVci ? 0x520 : 348, len = newVci ? 21 : 19;
    while (f && (n = (int) fread(buf, 1, sizeof buf, f)) > 0) {
        for (int i = 0; i < n; i++)                                 /* version text inside the image */
            if (done + i >= at && done + i < at + len) ver[done + i - at] = buf[i] ? buf[i] : ' ';
        done += n;
        (*env)->CallStaticVoidMethod(env, c, cb, JNI_TRUE, done);
        usleep(2000);
    }
    if (f) fclose(f);
    pthread_mutex_lock(&lock);
    int ok = f && done == V.pend_size;
    if (ok) {
        char *v = strpbrk(ver, "Vv");
        memcpy(V.fw_md5, V.pend_md5, 16);
        if (v) { v[strspn(v + 1, "0123456789.") + 1] = 0; strcpy(V.fw_ver, v); }
    }
    UNLOCK();
    if (!ok) (*env)->CallStaticVoidMethod(env, c, cb, JNI_FALSE, done);
    (*env)->DeleteLocalRef(env, c);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- new-VCI records */

jboolean FN(nativeBindVehicle)(JNIEnv *env, jclass cls, jlong h, jlong code) {
    if (!I(h)->dev) return JNI_FALSE;
    LOCK(env);
    V.bind_code = code;
    strcpy(V.bind_vin, code ? VIN : "");
    UNLOCK();
    return JNI_TRUE;
}

jlong FN(nativeGetBindCode)(JNIEnv *env, jclass cls, jlong h) { return I(h)->dev ? V.bind_code : -1; }
jstring FN(nativeGetBindVin)(JNIEnv *env, jclass cls, jlong h) { return (*env)->NewStringUTF(env, I(h)->dev ? V.bind_vin : ""); }

jboolean FN(nativeClearFuelRecord)(JNIEnv *env, jclass cls, jlong h) {
    if (!I(h)->dev) return JNI_FALSE;
    LOCK(env);
    V.nrefuel = 0;                                      /* a new log starts at the current level */
    add_refuel(dev_time(), (int) (V.fuel_l * 100 / TANK_L + 0.5), 0);
    UNLOCK();
    return JNI_TRUE;
}

jboolean FN(nativeSetMileage)(JNIEnv *env, jclass cls, jlong h, jlong km) {
    if (!I(h)->dev || km < 0) return JNI_FALSE;
    LOCK(env);
    V.mileage = km;
    V.mileage_odo0 = (long long) V.odo;
    UNLOCK();
    return JNI_TRUE;
}

jboolean FN(nativeSetDiagTimeout)(JNIEnv *env, jclass cls, jlong h, jlong t) {
    V.diag_timeout = t;
    return I(h)->dev ? JNI_TRUE : JNI_FALSE;
}

jboolean FN(nativeSetBatDetectionTimeout)(JNIEnv *env, jclass cls, jlong h, jlong t) {
    V.bat_timeout = t;
    return I(h)->dev ? JNI_TRUE : JNI_FALSE;
}

jlongArray FN(nativeGetVehicleInfo)(JNIEnv *env, jclass cls, jlong h) {
    live_t L;
    jlong v[8];
    if (!I(h)->dev) return NULL;
    LOCK(env);
    cur_live(&L);
    double lph = fuel_lph(&L) * V.fuel_scale, km = V.cur.dist_m / 1000.0, l = V.cur.oil_ml / 1e6 * V.fuel_scale;
    v[0] = (jlong) L.rpm; v[1] = (jlong) L.speed; v[2] = (jlong) (L.volt * 1000);
    v[3] = V.running && L.speed > 0 ? (jlong) (lph / L.speed * 100 * 1000) : 0;
    v[4] = km > 0.01 ? (jlong) (l / km * 100 * 1000) : 0;
    v[5] = (jlong) (km * 1000);
    v[6] = (jlong) (V.coolant + 40);
    v[7] = V.running ? 1 : 2;
    UNLOCK();
    jlongArray a = (*env)->NewLongArray(env, 8);
    (*env)->SetLongArrayRegion(env, a, 0, 8, v);
    return a;
}

jint FN(nativeGetVehicleVoltage)(JNIEnv *env, jclass cls, jlong h) {
    live_t L;
    LOCK(env);
    cur_live(&L);
    UNLOCK();
    return I(h)->dev ? (jint) (L.volt * 1000) : 0;
}

jint FN(nativeGetMinVoltage)(JNIEnv *env, jclass cls, jlong h) { return I(h)->dev ? V.min_mv : 0; }

jstring FN(nativeGetVehicleVIN)(JNIEnv *env, jclass cls, jlong h) { return (*env)->NewStringUTF(env, I(h)->dev ? VIN : ""); }

jbyte FN(nativeGetVehicleProt)(JNIEnv *env, jclass cls, jlong h) {
    LOCK(env);
    int on = I(h)->dev && V.ign;
    UNLOCK();
    return on ? 0 : (jbyte) 0xFF;                       /* 0 = CAN */
}

jbyte FN(nativeGetCanType)(JNIEnv *env, jclass cls, jlong h) { return 1; }
jlong FN(nativeGetBps)(JNIEnv *env, jclass cls, jlong h) { return 500000; }

jbyte FN(nativeGetVehicleStatus)(JNIEnv *env, jclass cls, jlong h) {
    LOCK(env);
    int s = V.running ? 1 : 2;
    UNLOCK();
    return (jbyte) s;
}

jobject FN(nativeGetVehicleCds)(JNIEnv *env, jclass cls, jlong h) {
    unsigned char fuel[1], odo[4], tot[4];
    if (!I(h)->dev) return NULL;
    LOCK(env);
    unsigned o = (unsigned) V.odo, t = V.mileage < 0 ? 0xFFFFFFFFu : (unsigned) (V.mileage + (long long) V.odo - V.mileage_odo0);
    if (!V.ign) o = 0xFFFFFFFFu;                        /* odometer is read from the ECU */
    fuel[0] = (unsigned char) (V.fuel_l * 100 / TANK_L + 0.5);
    UNLOCK();
    for (int i = 0; i < 4; i++) { odo[i] = o >> (24 - 8 * i); tot[i] = t >> (24 - 8 * i); }
    jobject cds = new_obj(env, "com/peldatix/obdcore/TLV88Array");
    const unsigned char *val[3] = {fuel, odo, tot};
    for (int i = 0; i < 3; i++) {
        jbyteArray b = bytes(env, val[i], i ? 4 : 1);
        call(env, cds, "SetValue", "(BB[B)V", (jbyte) (i + 1), (jbyte) (i ? 4 : 1), b);
        (*env)->DeleteLocalRef(env, b);
    }
    return cds;
}

jboolean FN(nativeSetUtcTime)(JNIEnv *env, jclass cls, jlong h, jlong sec) {
    if (!I(h)->dev) return JNI_FALSE;
    LOCK(env);
    V.utc_off = sec - (long long) time(NULL);
    UNLOCK();
    return JNI_TRUE;
}

jlong FN(nativeGetUTC)(JNIEnv *env, jclass cls, jlong h) { return I(h)->dev ? dev_time() : -1; }

jboolean FN(nativeSetFuelConsumption)(JNIEnv *env, jclass cls, jlong h, jlong deci) {
    if (!I(h)->dev || deci <= 0) return JNI_FALSE;
    LOCK(env);
    double km = V.cur.dist_m / 1000.0, avg = km > 0.01 ? V.cur.oil_ml / 1e6 * V.fuel_scale / km * 100 : 0;
    if (avg > 0) V.fuel_scale *= deci / 10.0 / avg;      /* calibrate to the driver's figure */
    UNLOCK();
    return avg > 0 ? JNI_TRUE : JNI_FALSE;
}

jintArray FN(nativeReadTripRecordInfo)(JNIEnv *env, jclass cls, jlong h) {
    jint v[2];
    if (!I(h)->dev) return NULL;
    LOCK(env);
    v[0] = (jint) (V.ntrips ? V.trips[0].no : V.next_no);
    v[1] = V.ntrips;
    UNLOCK();
    jintArray a = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, a, 0, 2, v);
    return a;
}

static void setl(JNIEnv *env, jobject o, int id, long long v) { call(env, o, "SetValue", "(IJ)V", (jint) id, (jlong) v); }
static void setb(JNIEnv *env, jobject o, int id, const void *p, int n) {
    jbyteArray b = bytes(env, p, n);
    call(env, o, "SetValue", "(I[B)V", (jint) id, b);
    (*env)->DeleteLocalRef(env, b);
}

jobject FN(nativeReadTripRecordData)(JNIEnv *env, jclass cls, jlong h, jint index, jint count) {
    trip_t t = {0};
    int found = 0;
    if (!I(h)->dev) return NULL;
    LOCK(env);
    for (int i = 0; i < V.ntrips; i++) if (V.trips[i].no == index) { t = V.trips[i]; found = 1; }
    long long power_on = V.power_on;
    UNLOCK();
    if (!found) return NULL;
    jobject m = new_obj(env, "com/peldatix/obdcore/VehicleTravelModel"), info = new_obj(env, "com/peldatix/obdcore/VehicleTraveInfo");
    long long run = t.run_s ? t.run_s : 1;
    long long vals[14] = {t.no, 1, t.start, t.run_s, t.dist_m, t.oil_ml, t.dist_m ? t.oil_ml * 10000 / t.dist_m : 0,
                          t.max_rpm, t.revs * 60 / run, t.max_spd, t.dist_m * 36 / 10 / run, t.acc, t.dec, 0};
    for (int i = 0; i < 14; i++) setl(env, m, i + 1, vals[i]);
    long long iv[19] = {t.idle_s, t.idle_ml, t.coast_s, 0, 0, 0, t.tot_km, t.tot_s, t.tot_ml, 0, 0, run, 0, power_on, 0, 0, 1, 0, 0};
    unsigned char g[6] = {0, 0, 0, 0, 0x03, 0xE8}, mv[2] = {(unsigned char) (t.min_mv >> 8), (unsigned char) t.min_mv},
                  lvl[2] = {(unsigned char) t.fuel0, (unsigned char) t.fuel1}, cause[1] = {0};
    for (int i = 0; i < 19; i++) {
        int id = i + 1;
        if (id == 10) setb(env, info, id, g, 0);                 /* no refuel during the trip */
        else if (id == 11) setb(env, info, id, g, 6);            /* g-sensor at rest, mg */
        else if (id == 16) setb(env, info, id, mv, 2);
        else if (id == 18) setb(env, info, id, lvl, 2);
        else if (id == 19) setb(env, info, id, cause, 1);
        else setl(env, info, id, iv[i]);
    }
    call(env, m, "SetValue", "(ILjava/lang/Object;)V", (jint) 15, info);
    (*env)->DeleteLocalRef(env, info);
    return m;
}

jboolean FN(nativeDeleteTripRecordData)(JNIEnv *env, jclass cls, jlong h, jint id, jint count) {
    int k = 0;
    if (!I(h)->dev) return JNI_FALSE;
    LOCK(env);
    for (int i = 0; i < V.ntrips; i++)
        if (V.trips[i].no < id || V.trips[i].no >= (long long) id + count) V.trips[k++] = V.trips[i];
    int r = k < V.ntrips;
    V.ntrips = k;
    UNLOCK();
    return r ? JNI_TRUE : JNI_FALSE;
}

jobject FN(nativeGetRefuel)(JNIEnv *env, jclass cls, jlong h) {
    refuel_t r[MAX_REFUEL];
    if (!I(h)->dev) return NULL;
    LOCK(env);
    int n = V.nrefuel;
    memcpy(r, V.refuel, sizeof r);
    UNLOCK();
    jobject o = new_obj(env, "com/peldatix/obdcore/RefuelInfo");
    for (int i = 0; i < n; i++)
        if (i == 0) call(env, o, "SetFirstRefuel", "(JJI)V", (jlong) r[i].time, (jlong) r[i].km, (jint) r[i].before);
        else call(env, o, "AddRefuelData", "(JJII)V", (jlong) r[i].time, (jlong) r[i].km, (jint) r[i].before, (jint) r[i].after);
    return o;
}
