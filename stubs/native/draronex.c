/*
 * draronex.c - a plain stand-in for the vehicle diagnosis engine (the maker's native
 * "draronex" library with its per-vehicle plug-ins), which cannot be had.
 *
 * It implements every native method of com.ralmezo.platform.MyExport.  It keeps the one shared
 * UI message (the SharedMessage frame: 16-byte big-endian header, title[128], info[128], size
 * u32, body) and, on loadDynamicLibrary(X64), runs a worker that plays the diagnosis session of
 * one simulated vehicle: each screen is written into the frame and announced through
 * MyExport.performDiagUpdateInMainThread; the worker then waits in the lock until shareUnlock,
 * reads the reply (the restored frame or sel/index/focus) and goes on.  The start parameters are
 * the body of the PT_START frame the app restores before the load (DiagnosisStartParameter
 * layout).  A run ends with a PT_END screen and MyExport.onCloseDynamicLibraryComplete;
 * closeDynamicLibrary stops it without one.
 * No adapter is used: control units, trouble codes, live data, actuators, service data and
 * coding of the vehicle are simulated here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define FN(n) JNICALL Java_com_ralmezo_platform_MyExport_##n
#define TRY(x) do { if ((x) < 0) return -1; } while (0)

enum { PT_START = 0, PT_MENU = 1, PT_GRID = 2, PT_SCAN = 3, PT_MSG = 4, PT_INPUT = 5, PT_MULTIINPUT = 6,
       PT_VER = 8, PT_DTC = 9, PT_CDS = 10, PT_ACT = 11, PT_SPEC = 12, PT_LIST = 13, PT_END = 14,
       PT_PLAY = 15, PT_ZOO = 17, PT_VEHICLE = 20, PT_HIDDEN = 22, PT_CTRL = 25, PT_INFO = 27,
       PT_TLIST = 35, PT_TOPO = 37 };
enum { KEY_NONE = 0xFFF9, KEY_OK = 0xFFFA, KEY_ESC = 0xFFFC, KEY_ERASE = 0xFFF1, KEY_FREEZE = 0xFFF5,
       KEY_USER1 = 0xFFE0, KEY_HIDDEN_BYTE = 0xFFEE, KEY_HIDDEN_BIT = 0xFFEF };
enum { MB_OK = 0x00, MB_YESNO = 0x04, MB_PROGRESS = 0x0E, IDYES = 6 };

#define HEAD 276
#define BODY_MAX 32768

/* ---- the shared UI message ---- */
static struct {
    uint8_t type, state, flag, mark;          /* mark doubles as the button byte */
    uint16_t count, index, focus, sel;
    uint32_t total;
    char title[128], info[128];
    uint8_t body[BODY_MAX];
    size_t len, pos;
} F;

static pthread_mutex_t mtx = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static int locked, running, stop;
static JavaVM *jvm;
static jclass cls;
static pthread_t worker;

/* ---- settings the app hands over ---- */
static int comm_type, comm_open, comm_speed, ignore_vci, smart;
static char comm_addr[64], zoo_sn[64], app_name[64], console[400], log_path[512], where[160];
static char auto_result[1024], scan_brand[64] = "Simulated", scan_model[64] = "Sedan 1.6";
static FILE *log_file;

/* ---- start parameters (body of the PT_START frame) ---- */
static struct {
    char diag_dir[512], title[128], vin[32], func[64], xls[128];
    int run_mode;
} P;

/* ---- the simulated vehicle ---- */
#define NSYS 5
static const struct { const char *name, *abbr; int addr; } sys[NSYS] = {
    {"Engine control module", "ENG", 0x7E0}, {"Transmission control module", "TCM", 0x7E1},
    {"Anti-lock brake system", "ABS", 0x7B0}, {"Airbag control module", "SRS", 0x7B2},
    {"Body control module", "BCM", 0x740},
};
static struct { const char *code, *text; int sys, current, present; } dtc[] = {   /* present: set per run */
    {"P0301", "Cylinder 1 misfire detected", 0, 1, 1},
    {"P0420", "Catalyst system efficiency below threshold (bank 1)", 0, 0, 1},
    {"C0035", "Left front wheel speed sensor circuit", 2, 0, 1},
    {"B1318", "Battery voltage low", 4, 0, 1},
};
#define NDTC (int) (sizeof dtc / sizeof dtc[0])
enum { WAVE, WARM, LOOP };
static const struct { int sys, kind; const char *name, *unit; double base, swing; int dec; const char *min, *max; } live[] = {
    {0, WAVE, "Engine speed", "rpm", 780, 40, 0, "650", "850"},
    {0, WARM, "Coolant temperature", "\xC2\xB0" "C", 90, 0, 0, "80", "105"},
    {0, WAVE, "Vehicle speed", "km/h", 0, 0, 0, "", ""},
    {0, WAVE, "Battery voltage", "V", 14.1, 0.15, 2, "13.5", "14.8"},
    {0, WAVE, "Intake air temperature", "\xC2\xB0" "C", 24, 1, 0, "", ""},
    {0, WAVE, "Throttle position", "%", 14.5, 0.8, 1, "10", "20"},
    {0, LOOP, "Fuel system status", "", 0, 0, 0, "", ""},
    {1, WARM, "Transmission oil temperature", "\xC2\xB0" "C", 80, 0, 0, "", "120"},
    {1, WAVE, "Input shaft speed", "rpm", 760, 30, 0, "", ""},
    {2, WAVE, "Wheel speed front left", "km/h", 0, 0, 0, "", ""},
    {2, WAVE, "Wheel speed front right", "km/h", 0, 0, 0, "", ""},
    {2, WAVE, "Brake pressure", "bar", 2.5, 0.5, 1, "", ""},
    {3, WAVE, "Driver airbag resistance", "Ohm", 2.4, 0.1, 1, "1.8", "3.2"},
    {3, WAVE, "Passenger airbag resistance", "Ohm", 2.6, 0.1, 1, "1.8", "3.2"},
    {4, WAVE, "Supply voltage", "V", 14.0, 0.2, 1, "11.0", "15.5"},
    {4, WAVE, "Interior temperature", "\xC2\xB0" "C", 21, 1, 0, "", ""},
};
#define NLIVE (int) (sizeof live / sizeof live[0])
static const struct { int sys; const char *name, *states; } act[] = {
    {0, "Fuel pump relay", "Off|On"}, {0, "Radiator fan", "Off|Low|High"}, {0, "Check engine lamp", "Off|On"},
    {2, "ABS return pump", "Off|On"}, {4, "Horn", "Off|On"}, {4, "Front wipers", "Off|Slow|Fast"},
};
#define NACT (int) (sizeof act / sizeof act[0])
typedef struct {
    int tick, act_state[NACT];
    int oil_life, oil_km, oil_days, svc_km, svc_months;
    char injector[8];
    uint8_t coding[3];
} Vehicle;
static const Vehicle V0 = {0, {0}, 14, 13650, 341, 15000, 12, "A1B2C3", {1, 0, 0}};
static Vehicle V;                       /* each run starts on the vehicle as it comes in (V0) */
static int quick_tests, msg_seq;

/* ---- frame helpers (the caller holds mtx) ---- */
static void put(const void *p, size_t n) { if (F.len + n <= BODY_MAX) { memcpy(F.body + F.len, p, n); F.len += n; } }
static void put8(unsigned v) { uint8_t b = (uint8_t) v; put(&b, 1); }
static void put16(unsigned v) { put8(v >> 8); put8(v); }
static void put32(uint32_t v) { put16(v >> 16); put16(v & 0xFFFF); }
static void putstr(const char *s) { put(s, strlen(s) + 1); }
static void putarr(const void *p, size_t n) { put16(n); put(p, n); }
static unsigned get8(void) { return F.pos < F.len ? F.body[F.pos++] : 0; }
static unsigned get16(void) { unsigned h = get8(); return (h << 8) | get8(); }
static uint32_t get32(void) { uint32_t h = get16(); return (h << 16) | get16(); }
static void getstr(char *out, size_t n) {
    size_t i = 0;
    while (F.pos < F.len && F.body[F.pos]) { if (i + 1 < n) out[i++] = (char) F.body[F.pos]; F.pos++; }
    if (F.pos < F.len) F.pos++;
    out[i] = 0;
}
static void copy(char *dst, size_t n, const char *src) { snprintf(dst, n, "%s", src ? src : ""); }

static void page(int type, const char *title) {
    F.type = (uint8_t) type;
    F.count = F.index = F.focus = F.sel = 0;
    F.state = F.flag = F.mark = 0;
    F.total = 0;
    copy(F.title, sizeof F.title, title);
    F.info[0] = 0;
    F.len = F.pos = 0;
}

static int save(uint8_t *out) {        /* the frame as SharedMessage.parse reads it */
    uint8_t *p = out;
    size_t size = HEAD + F.len;
    *p++ = F.type;
    *p++ = F.count >> 8; *p++ = F.count; *p++ = F.index >> 8; *p++ = F.index;
    *p++ = F.focus >> 8; *p++ = F.focus; *p++ = F.sel >> 8; *p++ = F.sel;
    *p++ = F.state; *p++ = F.flag; *p++ = F.mark;
    *p++ = F.total >> 24; *p++ = F.total >> 16; *p++ = F.total >> 8; *p++ = F.total;
    memset(p, 0, 256);
    memcpy(p, F.title, strnlen(F.title, 127)); p += 128;
    memcpy(p, F.info, strnlen(F.info, 127)); p += 128;
    *p++ = size >> 24; *p++ = size >> 16; *p++ = size >> 8; *p++ = size;
    memcpy(p, F.body, F.len);
    return (int) size;
}

static void restore(const uint8_t *d, size_t n) {   /* a reply frame: header, texts, body */
    if (n < HEAD) return;
    F.type = d[0];
    F.count = d[1] << 8 | d[2]; F.index = d[3] << 8 | d[4];
    F.focus = d[5] << 8 | d[6]; F.sel = d[7] << 8 | d[8];
    F.state = d[9]; F.flag = d[10]; F.mark = d[11];
    F.total = (uint32_t) d[12] << 24 | d[13] << 16 | d[14] << 8 | d[15];
    memcpy(F.title, d + 16, 127); F.title[127] = 0;
    memcpy(F.info, d + 144, 127); F.info[127] = 0;
    F.len = n - HEAD > BODY_MAX ? BODY_MAX : n - HEAD;
    memcpy(F.body, d + HEAD, F.len);
    F.pos = 0;
}

static void note(const char *what) {
    if (log_file) { fprintf(log_file, "%ld %s\n", (long) time(NULL), what); fflush(log_file); }
}

static void upcall(JNIEnv *env, const char *name) {
    jmethodID m = cls ? (*env)->GetStaticMethodID(env, cls, name, "()V") : NULL;
    if (m) (*env)->CallStaticVoidMethod(env, cls, m);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

/* Hands the frame to the app and waits until it answers; returns the selected key, -1 on stop.
 * mtx is held on entry and on return (released while the app works). */
static int show(JNIEnv *env) {
    char line[200];
    snprintf(line, sizeof line, "screen %d %s", F.type, F.title);
    note(line);
    F.total = (uint32_t) F.len;
    locked = 1;
    pthread_mutex_unlock(&mtx);
    upcall(env, "performDiagUpdateInMainThread");
    pthread_mutex_lock(&mtx);
    while (locked && !stop) pthread_cond_wait(&cond, &mtx);
    F.pos = 0;
    return stop ? -1 : F.sel;
}

static void idle(int ms) {              /* mtx held; a reply or a stop ends the pause early */
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    t.tv_sec += ms / 1000;
    t.tv_nsec += (long) (ms % 1000) * 1000000L;
    if (t.tv_nsec >= 1000000000L) { t.tv_sec++; t.tv_nsec -= 1000000000L; }
    if (!stop) pthread_cond_timedwait(&cond, &mtx, &t);
}

/* ---- screens of the session ---- */
static JNIEnv *wenv;

static int msgbox(int flag, const char *title, const char *text) {
    page(PT_MSG, title);
    F.flag = (uint8_t) flag;
    F.index = (uint16_t) ++msg_seq;
    putstr(text);
    return show(wenv);
}

static int menu(const char *title, const char *const *items, int n) {
    page(PT_MENU, title);
    F.count = (uint16_t) n;
    for (int i = 0; i < n; i++) putstr(items[i]);
    return show(wenv);
}

static int faults(int s) {
    int n = 0;
    for (int i = 0; i < NDTC; i++) n += dtc[i].sys == s && dtc[i].present;
    return n;
}

static void live_value(int i, char *out, size_t n) {
    double v = live[i].base + live[i].swing * (((V.tick * 7 + i * 13) % 21) - 10) / 10.0;
    if (live[i].kind == WARM) { v = 35 + V.tick * 0.8; if (v > live[i].base) v = live[i].base; }
    if (live[i].kind == LOOP) { copy(out, n, V.tick < 40 ? "Open loop" : "Closed loop"); return; }
    snprintf(out, n, "%.*f", live[i].dec, v);
}

static int ver_page(const char *title, const char *const *rows, int n) {
    page(PT_VER, title);
    F.count = (uint16_t) n;
    for (int i = 0; i < 2 * n; i++) putstr(rows[i]);
    TRY(show(wenv));
    return 0;
}

static int ecu_info(int s) {
    char part[32], sw[16], hw[16];
    snprintf(part, sizeof part, "5Q0 907 %03X", sys[s].addr & 0xFFF);
    snprintf(sw, sizeof sw, "%04d", 1200 + s * 37);
    snprintf(hw, sizeof hw, "H%02d", 10 + s);
    const char *rows[] = {"Control unit", sys[s].name, "Part number", part, "Software version", sw,
                          "Hardware version", hw};
    return ver_page("ECU information", rows, 4);
}

static int freeze_frame(int d) {
    char title[64], rpm[16], ect[16], spd[16], load[16];
    snprintf(title, sizeof title, "Freeze frame %s", dtc[d].code);
    snprintf(rpm, sizeof rpm, "%d", 720 + d * 415);
    snprintf(ect, sizeof ect, "%d", 62 + d * 9);
    snprintf(spd, sizeof spd, "%d", d * 23);
    snprintf(load, sizeof load, "%.1f", 18.5 + d * 7.25);
    const char *rows[][3] = {{"Engine speed", rpm, "rpm"}, {"Coolant temperature", ect, "\xC2\xB0" "C"},
                             {"Vehicle speed", spd, "km/h"}, {"Calculated load", load, "%"}};
    page(PT_GRID, title);
    F.count = 4;
    for (int i = 0; i < 4; i++) for (int j = 0; j < 3; j++) putstr(rows[i][j]);
    TRY(show(wenv));
    return 0;
}

/* The string value of "key" in a JSON text; 0 when it has none. */
static int json_value(const char *json, const char *key, char *out, size_t n) {
    char pat[32];
    size_t i = 0;
    snprintf(pat, sizeof pat, "\"%s\":\"", key);
    const char *p = strstr(json, pat);
    if (!p) return 0;
    for (p += strlen(pat); *p && *p != '"' && i + 1 < n; p++) {
        if (*p == '\\' && p[1]) p++;
        out[i++] = *p;
    }
    out[i] = 0;
    return i > 0;
}

/* Asks the maker's service (through the app) for the text of a trouble code. */
static int online_help(int d) {
    char text[600], shown[300];
    page(PT_ZOO, "Online help");
    F.flag = 10;
    putstr(sys[dtc[d].sys].abbr);       /* service: the code table of the control unit */
    putstr("describe");
    putstr(dtc[d].code);
    putstr("text/plain");
    int key = show(wenv);
    if (key < 0) return -1;
    if (key == KEY_ESC) return 0;
    unsigned code = get16();
    getstr(text, sizeof text);
    if (code != 0) snprintf(shown, sizeof shown, "Online help is not available (error %u).", code);
    else if (!json_value(text, "desc", shown, sizeof shown)) snprintf(shown, sizeof shown, "No online help for %s.", dtc[d].code);
    return msgbox(MB_OK, dtc[d].code, shown);
}

static int clear_codes(int s) {
    int key = msgbox(MB_YESNO, sys[s].name, "Erase all trouble codes of this control unit? Ignition on, engine off.");
    if (key != IDYES) return key < 0 ? -1 : 0;
    TRY(msgbox(MB_PROGRESS, sys[s].name, "Erasing trouble codes..."));
    for (int i = 0; i < NDTC; i++) if (dtc[i].sys == s) dtc[i].present = 0;
    TRY(msgbox(MB_OK, sys[s].name, "Trouble codes erased."));
    return 0;
}

static int read_codes(int s) {
    char title[128];
    int idx[NDTC];
    TRY(msgbox(MB_PROGRESS, sys[s].name, "Reading trouble codes..."));
    for (;;) {
        int n = 0;
        for (int i = 0; i < NDTC; i++) if (dtc[i].sys == s && dtc[i].present) idx[n++] = i;
        snprintf(title, sizeof title, "%s: %d trouble code(s)", sys[s].abbr, n);
        page(PT_DTC, title);
        F.count = (uint16_t) n;
        F.state = 1;
        F.mark = n ? 0x02 | 0x04 | 0x08 : 0;
        for (int i = 0; i < n; i++) {
            putstr(dtc[idx[i]].code);
            putstr(dtc[idx[i]].text);
            putstr(dtc[idx[i]].current ? "Current" : "Stored");
            putstr(dtc[idx[i]].current ? "Fault present now; check ignition coil, plug and injector of the cylinder."
                                       : "Fault stored earlier; check wiring and connectors.");
        }
        putstr("");
        putstr("Erase");
        putstr("Freeze frame");
        putstr("Online help");
        putstr("");
        for (int i = 0; i < n; i++) put16(dtc[idx[i]].current ? 0x09 : 0x08);   /* status word */
        for (int i = 0; i < n; i++) put8(0x04 | 0x08);                          /* freeze, help */
        int key = show(wenv), row = F.focus;
        if (key < 0) return -1;
        if (key == KEY_ESC) return 0;
        if (key == KEY_ERASE) TRY(clear_codes(s));
        else if (key == KEY_FREEZE && row < n) TRY(freeze_frame(idx[row]));
        else if (key == KEY_USER1 && row < n) TRY(online_help(idx[row]));
    }
}

static int cds(int s, const int *chosen) {
    char v[32];
    snprintf(where, sizeof where, "%s/Live data", sys[s].abbr);
    for (;;) {
        int m = 0;
        page(PT_CDS, "Live data");
        copy(F.info, sizeof F.info, "@REFERENCE");
        F.focus = 0xFFFF;
        for (int i = 0; i < NLIVE; i++) {
            if (!chosen[i]) continue;
            uint8_t id[2] = {(uint8_t) s, (uint8_t) i};
            live_value(i, v, sizeof v);
            putarr(id, 2);
            putstr(live[i].name);
            putstr(v);
            putstr(live[i].unit);
            putstr("");
            m++;
        }
        putstr("");
        putstr("");
        putstr("");
        for (int i = 0; i < NLIVE; i++) {
            if (!chosen[i]) continue;
            putstr("");
            putstr(live[i].min);
            putstr(live[i].max);
        }
        F.count = (uint16_t) m;
        int key = show(wenv);
        if (key < 0) return -1;
        if (key == KEY_ESC) return 0;
        V.tick++;
        idle(250);
    }
}

static int live_data(int s) {
    int item[NLIVE], chosen[NLIVE], n = 0;
    for (int i = 0; i < NLIVE; i++) if (live[i].sys == s) item[n++] = i;
    for (;;) {
        page(PT_LIST, "Select data items");
        F.count = (uint16_t) n;
        for (int i = 0; i < n; i++) putstr(live[item[i]].name);
        put16(n);
        int key = show(wenv);
        if (key < 0) return -1;
        if (key == KEY_ESC) return 0;
        unsigned picked = get16();
        memset(chosen, 0, sizeof chosen);
        for (int i = 0; i < n; i++) chosen[item[i]] = get16() > 0 || picked == 0;
        TRY(cds(s, chosen));
    }
}

static const char *state_text(int a, char *out, size_t n) {
    const char *p = act[a].states;
    for (int k = V.act_state[a]; k > 0 && p; k--) { p = strchr(p, '|'); if (p) p++; }
    if (!p) p = act[a].states;
    size_t len = strcspn(p, "|");
    snprintf(out, n, "%.*s", (int) len, p);
    return out;
}

static int actuation(int s) {
    int a[NACT], n = 0;
    char v[32];
    for (int i = 0; i < NACT; i++) if (act[i].sys == s) a[n++] = i;
    if (!n) return msgbox(MB_OK, sys[s].name, "This control unit has no actuation tests.") < 0 ? -1 : 0;
    snprintf(where, sizeof where, "%s/Actuation test", sys[s].abbr);
    for (;;) {
        int on = 0;
        page(PT_ACT, "Actuation test");
        F.count = (uint16_t) (n + 1);
        F.focus = 0xFFFF;
        F.flag = (uint8_t) n;
        for (int i = 0; i < n; i++) {
            uint8_t id[2] = {(uint8_t) s, (uint8_t) a[i]};
            on += V.act_state[a[i]] > 0;
            putarr(id, 2);
            putstr(act[a[i]].name);
            putstr(state_text(a[i], v, sizeof v));
            putstr("");
        }
        uint8_t id[2] = {(uint8_t) s, 0xFF};
        snprintf(v, sizeof v, "%.2f", 12.6 - 0.35 * on + (V.tick % 5) * 0.01);
        putarr(id, 2);
        putstr("Supply voltage");
        putstr(v);
        putstr("V");
        for (int i = 0; i < n; i++) { putstr(act[a[i]].name); put8(1); }
        int key = show(wenv);
        if (key < 0) return -1;
        if (key == KEY_ESC) { for (int i = 0; i < n; i++) V.act_state[a[i]] = 0; return 0; }
        if (key < n) {
            int states = 1;
            for (const char *p = act[a[key]].states; (p = strchr(p, '|')); p++) states++;
            V.act_state[a[key]] = (V.act_state[a[key]] + 1) % states;
        } else {
            idle(300);
        }
        V.tick++;
    }
}

static int test_results(int s) {
    char mis[8];
    snprintf(mis, sizeof mis, "%d", dtc[0].present ? 27 : 0);
    const char *engine[][4] = {{"Catalyst monitor bank 1", dtc[1].present ? "0.08" : "0.42", "0.10", "1.00"},
                               {"Oxygen sensor heater B1S1", "1.80", "0.50", "4.00"},
                               {"Misfire count cylinder 1", mis, "0", "10"},
                               {"EVAP system leak", "0.012", "0.000", "0.040"}};
    const char *other[][4] = {{"Supply voltage", "12.6", "11.0", "15.5"}, {"Self test", "Passed", "-", "-"}};
    int rows = s == 0 ? 4 : 2;
    page(PT_PLAY, "Test results");
    F.index = 4;                        /* columns */
    F.count = (uint16_t) rows;
    F.flag = 1;
    put16(3); put16(0);
    for (int c = 1; c < 4; c++) { put16(1); put16(2); }
    for (int r = 0; r < rows; r++) for (int c = 0; c < 4; c++) putstr(s == 0 ? engine[r][c] : other[r][c]);
    TRY(show(wenv));
    return 0;
}

static int system_menu(int s) {
    static const char *const items[] = {"ECU information", "Read trouble codes", "Clear trouble codes",
                                        "Live data", "Actuation test", "Test results"};
    for (;;) {
        snprintf(where, sizeof where, "%s", sys[s].abbr);
        int key = menu(sys[s].name, items, 6);
        if (key < 0) return -1;
        if (key == KEY_ESC) return 0;
        switch (key) {
        case 0: TRY(ecu_info(s)); break;
        case 1: TRY(read_codes(s)); break;
        case 2: TRY(clear_codes(s)); break;
        case 3: TRY(live_data(s)); break;
        case 4: TRY(actuation(s)); break;
        case 5: TRY(test_results(s)); break;
        }
    }
}

static int quick_test(void) {
    char v[32], prompt[128];
    int bad = 0;
    for (int s = 0; s < NSYS; s++) {
        page(PT_SCAN, "Quick test");
        F.count = NSYS;
        F.index = (uint16_t) s;
        putstr(sys[s].name);
        TRY(show(wenv));
        bad += faults(s) > 0;
    }
    snprintf(prompt, sizeof prompt, "Quick test %d: %d of %d control units report faults.", ++quick_tests, bad, NSYS);
    for (;;) {
        page(PT_TOPO, "Network topology");
        F.count = NSYS;
        F.focus = 0xFFFF;
        F.flag = 2;
        for (int s = 0; s < NSYS; s++) {
            uint8_t id[2] = {(uint8_t) (sys[s].addr >> 8), (uint8_t) sys[s].addr};
            if (faults(s)) snprintf(v, sizeof v, "%d fault(s)", faults(s)); else copy(v, sizeof v, "OK");
            putarr(id, 2);
            putstr(sys[s].name);
            putstr(v);
            putstr("");
        }
        putstr("Enter");
        put8(1);
        putstr("Back");
        put8(1);
        putstr(prompt);
        int key = show(wenv), row = F.focus;
        if (key < 0) return -1;
        if (key == KEY_NONE) { idle(300); continue; }
        return key == 0 && row < NSYS ? system_menu(row) : 0;
    }
}

static int unit_list(void) {
    char help[64];
    for (;;) {
        page(PT_TLIST, "Control units");
        F.count = NSYS;
        for (int s = 0; s < NSYS; s++) {
            snprintf(help, sizeof help, "%s, address 0x%03X", sys[s].abbr, sys[s].addr);
            putstr(sys[s].name);
            putstr(help);
            put8(faults(s) > 0);
        }
        int key = show(wenv);
        if (key < 0) return -1;
        if (key == KEY_ESC) return 0;
        if (key < NSYS) TRY(system_menu(key));
    }
}

static int vehicle_info(void) {
    const char *rows[] = {"VIN", P.vin, "Make", scan_brand, "Model", scan_model, "Model year", "2020",
                          "Engine", "1.6 l petrol, 4 cylinders"};
    return ver_page("Vehicle information", rows, 5);
}

static int oil_reset(void) {
    char life[8], km[16], days[16];
    for (;;) {
        snprintf(life, sizeof life, "%d", V.oil_life);
        snprintf(km, sizeof km, "%d", V.oil_km);
        snprintf(days, sizeof days, "%d", V.oil_days);
        const char *rows[][3] = {{"Oil life remaining", life, "%"}, {"Distance since service", km, "km"},
                                 {"Time since service", days, "days"}};
        page(PT_SPEC, "Oil service reset");
        F.count = 3;
        F.focus = 0xFFFF;
        F.flag = 2;
        for (int i = 0; i < 3; i++) {
            uint8_t id[2] = {0, (uint8_t) i};
            putarr(id, 2);
            putstr(rows[i][0]);
            putstr(rows[i][1]);
            putstr(rows[i][2]);
        }
        putstr("Reset");
        put8(V.oil_life < 100);
        putstr("Exit");
        put8(1);
        putstr(V.oil_life < 100 ? "Reset the service interval after the oil change." : "Service interval reset.");
        int key = show(wenv);
        if (key < 0) return -1;
        if (key == 1 || key == KEY_ESC) return 0;
        if (key == 0) { V.oil_life = 100; V.oil_km = 0; V.oil_days = 0; }
        else idle(300);
    }
}

static int injector_coding(void) {
    char code[64], text[128];
    for (;;) {
        page(PT_INPUT, "Injector coding");
        F.flag = 'X';
        putstr("Code printed on injector 1 (6 hexadecimal digits)");
        putstr(V.injector);
        int key = show(wenv);
        if (key < 0) return -1;
        if (key == KEY_ESC) return 0;
        getstr(code, sizeof code);
        int ok = strlen(code) == 6 && strspn(code, "0123456789abcdefABCDEF") == 6;
        if (ok) {
            copy(V.injector, sizeof V.injector, code);
            snprintf(text, sizeof text, "Injector code %s stored in the engine control module.", code);
            return msgbox(MB_OK, "Injector coding", text) < 0 ? -1 : 0;
        }
        snprintf(text, sizeof text, "\"%s\" is not a valid code: enter 6 hexadecimal digits.", code);
        TRY(msgbox(MB_OK, "Injector coding", text));
    }
}

static int service_interval(void) {
    char km[32], months[32], list[32], text[128];
    for (;;) {
        snprintf(km, sizeof km, "%d", V.svc_km);
        snprintf(list, sizeof list, "%s6|%s12|%s24", V.svc_months == 6 ? "@|" : "", V.svc_months == 12 ? "@|" : "",
                 V.svc_months == 24 ? "@|" : "");   /* "@" stands before the chosen entry */
        page(PT_MULTIINPUT, "Service interval");
        F.count = 3;
        putstr("Distance interval (km)"); putstr(km); put8(1);
        putstr("Time interval (months)"); putstr(list); put8(1);
        putstr("@PROMPT"); putstr("Set the interval to the next service.");
        int key = show(wenv);
        if (key < 0) return -1;
        if (key == KEY_ESC) return 0;
        if (key != KEY_OK) continue;
        getstr(km, sizeof km);
        getstr(months, sizeof months);
        int d = atoi(km), m = atoi(months);
        if (d >= 1000 && d <= 50000 && (m == 6 || m == 12 || m == 24)) {
            V.svc_km = d;
            V.svc_months = m;
            snprintf(text, sizeof text, "Next service in %d km or %d months.", d, m);
            return msgbox(MB_OK, "Service interval", text) < 0 ? -1 : 0;
        }
        TRY(msgbox(MB_OK, "Service interval", "Enter 1000 to 50000 km and 6, 12 or 24 months."));
    }
}

static int coding(void) {
    uint8_t want[3];
    int selected = 0;
    memcpy(want, V.coding, 3);
    for (;;) {
        page(PT_HIDDEN, "Comfort settings");
        F.count = 3;
        F.focus = 1;
        F.index = (uint16_t) selected;
        F.mark = 2;                     /* buttons */
        putstr("Long coding");
        putarr(want, 3);
        putarr(V.coding, 3);
        put8(0); putstr(""); putstr("Daytime running lights"); put8(want[0]); put8(1);
        put8(0); putstr(""); putstr("Lock doors when driving"); put8(want[1]); put8(1);
        put8(1); putstr("Display language"); put16(3);
        putstr("English"); putstr("Deutsch"); putstr("Espanol");
        put16(want[2]); put8(1);
        putstr("Change the settings, then write the coding.");
        putstr("Write"); put8(memcmp(want, V.coding, 3) != 0);
        putstr("Cancel"); put8(1);
        int key = show(wenv);
        if (key < 0) return -1;
        if (key == KEY_HIDDEN_BIT && F.index < 3 && F.len == 3) {
            unsigned kind = get8(), hi = get8(), lo = get8();
            selected = F.index;
            want[selected] = (uint8_t) (kind == 0 ? hi != 0 : ((hi << 8 | lo) % 3));
        } else if (key == KEY_HIDDEN_BYTE && F.index < 3) {
            selected = F.index;
        } else if (key == 0) {
            memcpy(V.coding, want, 3);
            return msgbox(MB_OK, "Comfort settings", "Coding written to the body control module.") < 0 ? -1 : 0;
        } else if (key == 1 || key == KEY_ESC) {
            return 0;
        }
    }
}

static int security_access(void) {
    char text[128];
    uint8_t seed[4];
    uint32_t r = (uint32_t) time(NULL) * 2654435761u + (uint32_t) msg_seq;
    for (int i = 0; i < 4; i++) seed[i] = (uint8_t) (r >> (8 * i));
    page(PT_ZOO, "Security access");
    F.flag = 1;
    putstr(P.vin);
    put16(3);
    putarr(seed, 4);
    put16((r >> 7) & 0x7FFF);
    putstr("");
    int key = show(wenv);
    if (key < 0) return -1;
    if (key == KEY_ESC) return 0;
    /* the key the maker's algorithm 3 gives for this seed, random number and VIN */
    unsigned status = get8(), n = status == 0 ? get16() : 0, good = n == 4, vl = strlen(P.vin);
    for (unsigned i = 0; good && i < 4; i++)
        good = get8() == (uint8_t) (seed[i] ^ (3 * 31 + ((r >> 7) & 0x7FFF) + (unsigned char) P.vin[i % vl]));
    if (good) snprintf(text, sizeof text, "Security access granted.");
    else snprintf(text, sizeof text, "Security access denied: %s.", status == 3 ? "service not reachable" : "wrong key");
    return msgbox(MB_OK, "Security access", text) < 0 ? -1 : 0;
}

static int special_menu(void) {
    static const char *const items[] = {"Oil service reset", "Injector coding", "Service interval",
                                        "Comfort settings", "Security access"};
    for (;;) {
        snprintf(where, sizeof where, "Special functions");
        int key = menu("Special functions", items, 5);
        if (key < 0) return -1;
        if (key == KEY_ESC) return 0;
        switch (key) {
        case 0: TRY(oil_reset()); break;
        case 1: TRY(injector_coding()); break;
        case 2: TRY(service_interval()); break;
        case 3: TRY(coding()); break;
        case 4: TRY(security_access()); break;
        }
    }
}

static int main_menu(void) {
    static const char *const items[] = {"Quick test", "Control units", "Special functions", "Vehicle information"};
    for (;;) {
        where[0] = 0;
        int key = menu(P.title, items, 4);
        if (key < 0) return -1;
        if (key == KEY_ESC) return 0;
        switch (key) {
        case 0: TRY(quick_test()); break;
        case 1: TRY(unit_list()); break;
        case 2: TRY(special_menu()); break;
        case 3: TRY(vehicle_info()); break;
        }
    }
}

/* Private protocol (scan type 6 read codes, 7 clear codes): codes go to the app by PT_CTRL. */
static int private_run(void) {
    char codes[256] = "";
    TRY(msgbox(MB_PROGRESS, P.title, P.run_mode == 7 ? "Clearing trouble codes..." : "Reading trouble codes..."));
    if (P.run_mode == 7) {
        for (int i = 0; i < NDTC; i++) if (dtc[i].sys == 0) dtc[i].present = 0;
        page(PT_CTRL, "Clear trouble codes");
        put8(10); put8(0); putarr(NULL, 0);
        put8(1);                        /* cleared */
        TRY(show(wenv));
        return 0;
    }
    for (int i = 0; i < NDTC; i++) {
        if (dtc[i].sys || !dtc[i].present) continue;
        if (codes[0]) strcat(codes, ";");
        strcat(codes, dtc[i].code);
    }
    if (!codes[0]) return 0;
    page(PT_CTRL, "Trouble codes");
    put8(8); put8(0); putarr(P.xls, strlen(P.xls));
    put8(1);                            /* model 1: all codes in one string */
    putstr(sys[0].abbr);
    putstr(codes);
    TRY(show(wenv));
    return 0;
}

static int session(void) {
    char info[256];
    page(PT_VEHICLE, "Vehicle");
    F.flag = 1;
    putstr(P.vin); putstr(scan_brand); putstr(scan_model); putstr("2020");
    TRY(show(wenv));
    snprintf(info, sizeof info, "Diagnosis of %s %s, VIN %s. Keep the ignition on during the test.", scan_brand, scan_model, P.vin);
    page(PT_INFO, "Information");
    put8(1); put8(0);
    putarr(info, strlen(info));
    putstr("");
    TRY(show(wenv));
    if (P.run_mode == 6 || P.run_mode == 7) return private_run();
    if (P.run_mode == 0 && P.func[0] && strcmp(P.func, "OBD") != 0) return special_menu();
    return main_menu();
}

static void read_start(void) {      /* DiagnosisStartParameter.serialize layout */
    char skip[512];
    memset(&P, 0, sizeof P);
    if (F.type == PT_START) {
        F.pos = 0;
        getstr(skip, sizeof skip);                      /* display dir */
        getstr(P.diag_dir, sizeof P.diag_dir);
        getstr(skip, sizeof skip);                      /* culture */
        getstr(P.title, sizeof P.title);
        getstr(skip, sizeof skip);                      /* serial number */
        get8(); get8(); get8();                         /* 1, 12, unit */
        getstr(skip, sizeof skip); get8();              /* "_DATA.MDB", 0 */
        getstr(skip, sizeof skip); get8();              /* link dir, product type */
        getstr(P.vin, sizeof P.vin);
        getstr(skip, sizeof skip);                      /* vehicle info */
        get32(); get8();                                /* 0 0 0 0, comm box */
        getstr(skip, sizeof skip);                      /* link menu */
        P.run_mode = (int) get8();
        getstr(skip, sizeof skip);                      /* scan path */
        get32(); get8();                                /* system id, 1 */
        getstr(skip, sizeof skip); get8(); get8();      /* user dir, 0, topology */
        get32();                                        /* function id */
        getstr(P.func, sizeof P.func);
        getstr(P.xls, sizeof P.xls);
    }
    if (!P.vin[0]) copy(P.vin, sizeof P.vin, "VSMUL00000R000042");
    if (!P.title[0]) copy(P.title, sizeof P.title, "Simulated vehicle");
}

static void *run(void *arg) {
    JNIEnv *env;
    (void) arg;
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK) {
        pthread_mutex_lock(&mtx);
        running = 0;
        pthread_mutex_unlock(&mtx);
        return NULL;
    }
    wenv = env;
    pthread_mutex_lock(&mtx);
    for (int i = 0; i < NDTC; i++) dtc[i].present = 1;
    V = V0;
    note("run start");
    if (session() >= 0) {               /* ended by the user: PT_END, no answer awaited */
        page(PT_END, "Diagnosis finished");
        note("screen 14 end");
        pthread_mutex_unlock(&mtx);
        upcall(env, "performDiagUpdateInMainThread");
        pthread_mutex_lock(&mtx);
    }
    note("run end");
    locked = 0;
    pthread_mutex_unlock(&mtx);
    upcall(env, "onCloseDynamicLibraryComplete");
    pthread_mutex_lock(&mtx);
    running = 0;
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&mtx);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static jboolean start(JNIEnv *env, jclass c, jstring file) {
    const char *f = file ? (*env)->GetStringUTFChars(env, file, NULL) : NULL;
    jboolean ok = JNI_FALSE;
    pthread_attr_t attr;
    if (!cls) cls = (*env)->NewGlobalRef(env, c);
    pthread_mutex_lock(&mtx);
    if (f && *f && !running) {
        read_start();
        stop = 0;
        locked = 0;
        running = 1;
        pthread_attr_init(&attr);
        pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
        if (pthread_create(&worker, &attr, run, NULL) == 0) ok = JNI_TRUE; else running = 0;
        pthread_attr_destroy(&attr);
    }
    pthread_mutex_unlock(&mtx);
    if (f) (*env)->ReleaseStringUTFChars(env, file, f);
    return ok;
}

/* ---- JNI ---- */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (void) reserved;
    jvm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass c = (*env)->FindClass(env, "com/ralmezo/platform/MyExport");
    if (c) cls = (*env)->NewGlobalRef(env, c); else (*env)->ExceptionClear(env);
    return JNI_VERSION_1_6;
}

static void jcopy(JNIEnv *env, jstring s, char *out, size_t n) {
    const char *p = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    copy(out, n, p);
    if (p) (*env)->ReleaseStringUTFChars(env, s, p);
}

JNIEXPORT void FN(setComm)(JNIEnv *env, jclass c, jint type) { comm_type = type; }
JNIEXPORT void FN(setContext)(JNIEnv *env, jclass c, jobject context, jobject am) { if (!cls) cls = (*env)->NewGlobalRef(env, c); }
JNIEXPORT void FN(setConsole)(JNIEnv *env, jclass c, jstring path) { jcopy(env, path, console, sizeof console); }

JNIEXPORT void FN(startLog)(JNIEnv *env, jclass c, jstring idm) {
    char id[64], dir[400];
    jcopy(env, idm, id, sizeof id);
    copy(dir, sizeof dir, console);
    char *slash = strrchr(dir, '/');
    if (slash) *slash = 0; else copy(dir, sizeof dir, ".");
    pthread_mutex_lock(&mtx);
    if (log_file) fclose(log_file);
    snprintf(log_path, sizeof log_path, "%s/%s.log", dir, id[0] ? id : "diagnosis");
    log_file = fopen(log_path, "a");
    pthread_mutex_unlock(&mtx);
}

JNIEXPORT void FN(endLog)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mtx);
    if (log_file) fclose(log_file);
    log_file = NULL;
    pthread_mutex_unlock(&mtx);
}

JNIEXPORT jstring FN(getLogPath)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, log_path); }

JNIEXPORT jobject FN(initBox)(JNIEnv *env, jclass c) {
    char sn[64];
    snprintf(sn, sizeof sn, "SIM%08X", (unsigned) (sys[0].addr * 2654435761u));
    const char *kv[][2] = {{"serialNo", sn}, {"version", "V1.02"}, {"vciType", "0x85"}};
    jclass hm = (*env)->FindClass(env, "java/util/HashMap");
    if (!hm) return NULL;
    jobject map = (*env)->NewObject(env, hm, (*env)->GetMethodID(env, hm, "<init>", "()V"));
    jmethodID putm = (*env)->GetMethodID(env, hm, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    for (int i = 0; i < 3; i++) {
        jstring k = (*env)->NewStringUTF(env, kv[i][0]), v = (*env)->NewStringUTF(env, kv[i][1]);
        (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, map, putm, k, v));
        (*env)->DeleteLocalRef(env, k);
        (*env)->DeleteLocalRef(env, v);
    }
    return map;
}

JNIEXPORT jboolean FN(initZoo)(JNIEnv *env, jclass c, jstring sn) { jcopy(env, sn, zoo_sn, sizeof zoo_sn); return zoo_sn[0] != 0; }

JNIEXPORT void FN(shareInit)(JNIEnv *env, jclass c, jchar state) {
    pthread_mutex_lock(&mtx);
    page(PT_START, "");
    F.state = (uint8_t) state;
    pthread_mutex_unlock(&mtx);
}

JNIEXPORT jboolean FN(initComm)(JNIEnv *env, jclass c, jint type, jstring address) {
    comm_type = type;
    jcopy(env, address, comm_addr, sizeof comm_addr);
    comm_open = 1;                      /* the vehicle is simulated here: no adapter link is needed */
    return JNI_TRUE;
}

JNIEXPORT void FN(closeComm)(JNIEnv *env, jclass c, jint device) { comm_open = 0; }
JNIEXPORT jboolean FN(shareSwtichCommSpeed)(JNIEnv *env, jclass c, jint speed) {
    if (!comm_open || speed <= 0) return JNI_FALSE;
    comm_speed = speed;
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(loadDynamicLibrary)(JNIEnv *env, jclass c, jstring file) { return start(env, c, file); }
JNIEXPORT jboolean FN(loadDynamicLibraryX64)(JNIEnv *env, jclass c, jstring file) { return start(env, c, file); }

JNIEXPORT void FN(closeDynamicLibrary)(JNIEnv *env, jclass c) {
    struct timespec t;
    pthread_mutex_lock(&mtx);
    stop = 1;
    pthread_cond_broadcast(&cond);
    clock_gettime(CLOCK_REALTIME, &t);
    t.tv_sec += 5;
    while (running && !pthread_equal(pthread_self(), worker))
        if (pthread_cond_timedwait(&cond, &mtx, &t)) break;
    pthread_mutex_unlock(&mtx);
}

JNIEXPORT void FN(shareTerminate)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mtx);
    stop = 1;
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&mtx);
}

#define GETTER(name, jtype, expr) \
    JNIEXPORT jtype FN(name)(JNIEnv *env, jclass c) { pthread_mutex_lock(&mtx); jtype r = (jtype) (expr); pthread_mutex_unlock(&mtx); return r; }
#define SETTER(name, jtype, stmt) \
    JNIEXPORT void FN(name)(JNIEnv *env, jclass c, jtype v) { pthread_mutex_lock(&mtx); stmt; pthread_mutex_unlock(&mtx); }

GETTER(shareGetType, jchar, F.type)
GETTER(shareGetTotal, jlong, F.total)
GETTER(shareGetCount, jint, F.count)
GETTER(shareGetIndex, jint, F.index)
GETTER(shareGetFocus, jint, F.focus)
GETTER(shareGetSel, jint, F.sel)
GETTER(shareGetState, jchar, F.state)
GETTER(shareGetFlag, jchar, F.flag)
GETTER(shareGetMark, jchar, F.mark)
GETTER(shareGetButton, jchar, F.mark)
GETTER(shareGetWord, jint, get16())
GETTER(shareGetChar, jchar, get8())
GETTER(shareGetDWord, jlong, get32())
GETTER(shareIsLocked, jboolean, locked != 0)
SETTER(shareSetTotal, jlong, F.total = (uint32_t) v)
SETTER(shareSetCount, jint, F.count = (uint16_t) v)
SETTER(shareSetIndex, jint, F.index = (uint16_t) v)
SETTER(shareSetFocus, jint, F.focus = (uint16_t) v)
SETTER(shareSetSel, jint, F.sel = (uint16_t) v)
SETTER(shareSetState, jchar, F.state = (uint8_t) v)
SETTER(shareSetFlag, jchar, F.flag = (uint8_t) v)
SETTER(shareSetMark, jchar, F.mark = (uint8_t) v)
SETTER(shareSetButton, jchar, F.mark = (uint8_t) v)
SETTER(shareAddWord, jint, put16((unsigned) v))
SETTER(shareAddChar, jchar, put8(v))
SETTER(shareAddDWord, jlong, put32((uint32_t) v))

JNIEXPORT void FN(shareIncCount)(JNIEnv *env, jclass c) { pthread_mutex_lock(&mtx); F.count++; pthread_mutex_unlock(&mtx); }
JNIEXPORT void FN(shareResetPtr)(JNIEnv *env, jclass c) { pthread_mutex_lock(&mtx); F.pos = 0; pthread_mutex_unlock(&mtx); }

JNIEXPORT void FN(shareSetInfo)(JNIEnv *env, jclass c, jstring s) {
    char t[128];
    jcopy(env, s, t, sizeof t);
    pthread_mutex_lock(&mtx); copy(F.info, sizeof F.info, t); pthread_mutex_unlock(&mtx);
}

JNIEXPORT void FN(shareSetTitle)(JNIEnv *env, jclass c, jstring s) {
    char t[128];
    jcopy(env, s, t, sizeof t);
    pthread_mutex_lock(&mtx); copy(F.title, sizeof F.title, t); pthread_mutex_unlock(&mtx);
}

JNIEXPORT void FN(shareAddFloat)(JNIEnv *env, jclass c, jfloat f) {
    uint32_t u;
    memcpy(&u, &f, 4);
    pthread_mutex_lock(&mtx); put32(u); pthread_mutex_unlock(&mtx);
}

JNIEXPORT jfloat FN(shareGetFloat)(JNIEnv *env, jclass c) {
    float f;
    pthread_mutex_lock(&mtx);
    uint32_t u = get32();
    pthread_mutex_unlock(&mtx);
    memcpy(&f, &u, 4);
    return f;
}

JNIEXPORT void FN(shareAddBinary)(JNIEnv *env, jclass c, jbyteArray data) {
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    jbyte *p = n ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    pthread_mutex_lock(&mtx);
    putarr(p, (size_t) n);
    pthread_mutex_unlock(&mtx);
    if (p) (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
}

JNIEXPORT jbyteArray FN(shareGetBinary)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mtx);
    size_t n = get16();
    if (n > F.len - F.pos) n = F.len - F.pos;
    jbyteArray r = (*env)->NewByteArray(env, (jsize) n);
    if (r) (*env)->SetByteArrayRegion(env, r, 0, (jsize) n, (const jbyte *) F.body + F.pos);
    F.pos += n;
    pthread_mutex_unlock(&mtx);
    return r;
}

JNIEXPORT jstring FN(shareGetString)(JNIEnv *env, jclass c) {
    char s[2048];
    pthread_mutex_lock(&mtx);
    getstr(s, sizeof s);
    pthread_mutex_unlock(&mtx);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring FN(shareGetTitle)(JNIEnv *env, jclass c) {
    char s[128];
    pthread_mutex_lock(&mtx); copy(s, sizeof s, F.title); pthread_mutex_unlock(&mtx);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring FN(shareGetInfo)(JNIEnv *env, jclass c) {
    char s[128];
    pthread_mutex_lock(&mtx); copy(s, sizeof s, F.info); pthread_mutex_unlock(&mtx);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT void FN(shareSetAppName)(JNIEnv *env, jclass c, jstring name) { jcopy(env, name, app_name, sizeof app_name); }

JNIEXPORT jint FN(shareShow)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mtx);
    int r = show(env);
    pthread_mutex_unlock(&mtx);
    return r;
}

JNIEXPORT void FN(shareLock)(JNIEnv *env, jclass c) { pthread_mutex_lock(&mtx); locked = 1; pthread_mutex_unlock(&mtx); }

JNIEXPORT void FN(shareUnlock)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&mtx);
    locked = 0;
    pthread_cond_broadcast(&cond);
    pthread_mutex_unlock(&mtx);
}

JNIEXPORT void FN(shareAfterDiagUpdate)(JNIEnv *env, jclass c) { Java_com_ralmezo_platform_MyExport_shareUnlock(env, c); }
JNIEXPORT void FN(afterDiagUpdate)(JNIEnv *env, jclass c) { Java_com_ralmezo_platform_MyExport_shareUnlock(env, c); }

JNIEXPORT jbyteArray FN(shareSaveToData)(JNIEnv *env, jclass c) {
    static uint8_t buf[HEAD + BODY_MAX];
    pthread_mutex_lock(&mtx);
    int n = save(buf);
    jbyteArray r = (*env)->NewByteArray(env, n);
    if (r) (*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *) buf);
    pthread_mutex_unlock(&mtx);
    return r;
}

JNIEXPORT void FN(shareRestoreFromData)(JNIEnv *env, jclass c, jbyteArray data) {
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    jbyte *p = n ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    pthread_mutex_lock(&mtx);
    if (p) restore((const uint8_t *) p, (size_t) n);
    pthread_mutex_unlock(&mtx);
    if (p) (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
}

JNIEXPORT jshort FN(shareGetVciVersion)(JNIEnv *env, jclass c) { return 0x0102; }
JNIEXPORT jbyte FN(shareGetVciType)(JNIEnv *env, jclass c) { return (jbyte) 0x85; }
JNIEXPORT jboolean FN(shareOpenSmartEnter)(JNIEnv *env, jclass c) { smart = 1; return JNI_TRUE; }
JNIEXPORT jboolean FN(shareCloseSmartEnter)(JNIEnv *env, jclass c) { smart = 0; return JNI_TRUE; }
JNIEXPORT jboolean FN(shareSmartEnterOnce)(JNIEnv *env, jclass c) { int r = smart; smart = 0; return r ? JNI_TRUE : JNI_FALSE; }

JNIEXPORT jstring FN(getDiagPath)(JNIEnv *env, jclass c, jstring culture) {
    char s[700];
    pthread_mutex_lock(&mtx);
    snprintf(s, sizeof s, "%s->%s", P.diag_dir, where);
    pthread_mutex_unlock(&mtx);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT void FN(clearCheckAutoResult)(JNIEnv *env, jclass c) { pthread_mutex_lock(&mtx); auto_result[0] = 0; pthread_mutex_unlock(&mtx); }

JNIEXPORT jstring FN(getCheckAutoResult)(JNIEnv *env, jclass c) {
    char s[sizeof auto_result];
    pthread_mutex_lock(&mtx); copy(s, sizeof s, auto_result); pthread_mutex_unlock(&mtx);
    return (*env)->NewStringUTF(env, s);
}

/* Control units that did not answer: the simulated ones all answer, so none is added. */
JNIEXPORT void FN(parseCheckAutoErrCode)(JNIEnv *env, jclass c) {}

JNIEXPORT void FN(parseCheckAutoTroubleCode)(JNIEnv *env, jclass c) {   /* "ENG:P0301,P0420;ABS:C0035" */
    pthread_mutex_lock(&mtx);
    auto_result[0] = 0;
    for (int s = 0; s < NSYS; s++) {
        if (!faults(s)) continue;
        size_t n = strlen(auto_result);
        snprintf(auto_result + n, sizeof auto_result - n, "%s%s:", n ? ";" : "", sys[s].abbr);
        for (int i = 0, k = 0; i < NDTC; i++) {
            if (dtc[i].sys != s || !dtc[i].present) continue;
            n = strlen(auto_result);
            snprintf(auto_result + n, sizeof auto_result - n, "%s%s", k++ ? "," : "", dtc[i].code);
        }
    }
    pthread_mutex_unlock(&mtx);
}

JNIEXPORT void FN(feedbackScanResult)(JNIEnv *env, jclass c, jstring code, jstring type, jstring brand,
                                      jstring model, jlong id, jstring path, jstring extra) {
    char b[64], m[64];
    jcopy(env, brand, b, sizeof b);
    jcopy(env, model, m, sizeof m);
    pthread_mutex_lock(&mtx);
    if (b[0]) copy(scan_brand, sizeof scan_brand, b);
    if (m[0]) copy(scan_model, sizeof scan_model, m);
    pthread_mutex_unlock(&mtx);
}

JNIEXPORT void FN(ignoreDownloadVci)(JNIEnv *env, jclass c, jboolean flag) { ignore_vci = flag; }

JNIEXPORT jboolean FN(shareForceDownloadVci)(JNIEnv *env, jclass c, jbyte type, jstring path) {
    char p[512];
    jcopy(env, path, p, sizeof p);
    return !ignore_vci && p[0] && access(p, R_OK) == 0;   /* the firmware file must be there */
}

JNIEXPORT jshortArray FN(shareReadPinVoltage)(JNIEnv *env, jclass c) {   /* pins 1..16, 0.1 V */
    jshort pins[16] = {0};
    pins[5] = 25; pins[13] = 25;        /* CAN high / low */
    pins[6] = 120;                      /* K line */
    pins[15] = (jshort) (124 + V.tick % 3);   /* battery */
    jshortArray r = (*env)->NewShortArray(env, 16);
    if (r) (*env)->SetShortArrayRegion(env, r, 0, 16, pins);
    return r;
}

JNIEXPORT jint FN(shareReadVehicleVoltage)(JNIEnv *env, jclass c) {   /* state << 16 | mV */
    return (jint) (1u << 16 | (unsigned) (12400 + (V.tick % 7) * 20));
}
