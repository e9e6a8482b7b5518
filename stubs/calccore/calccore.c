/*
 * calccore.c - stand-in for the app's native calculator core, libcalccore.
 *
 * The real engine is not available, so this library stands in for it. It keeps
 * one process-wide calculator state (model, display string, loan registers,
 * flags, the core preferences), a table of saved contexts, and does plain
 * level-payment loan and amortization maths. The engine's key logic (key
 * presses, display formatting, annunciators, tape entries, qualifying, ...) is NOT
 * rebuilt: KeyPress accepts every key and does nothing. Only the natives the
 * app calls exist (JNI binds lazily). Not thread-safe: the app drives the core
 * from one thread at a time.
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include"
 *        -I"$JAVA_HOME/include/linux" -o libcalccore.so calccore.c
 * (no libm: powers are integer powers, so the library needs only libc)
 *
 * Preference buffer (CalcCore.allocatePreference; sizePrefData() = 48 bytes,
 * read only by C): double v[4], int32 count, int32 cursor, int32 ival, int32 pad.
 * Getters write their value(s) and reset the cursor; readPreferenceDouble
 * returns v[cursor++] (0 once exhausted); readPreferenceInt returns ival.
 *
 * exportContext(h) returns byte[3][] of FIXED lengths; every number is in
 * NATIVE byte order (ByteBuffer.order(ByteOrder.nativeOrder()); little-endian
 * on x86-64 and arm64). createContextWithData / updateContextWithData take the
 * same arrays and skip any array whose length differs.
 *   [0] header, 48 bytes:
 *        0 int32 model (as passed to Init)
 *        4 int32 flags: 1 periodic, 2 canadian, 4 tape on, 8 amort active
 *        8 int32 amortization phase: 0 range, 1 interest, 2 principal,
 *                3 balance, 4 total paid (model 13 = 3423 has no phase 4)
 *       12 int32 layout version = 1 (ignored on import)
 *       16 char[32] display, ASCII, NUL padded (at most 31 characters)
 *   [1] registers, 21 doubles = 168 bytes, register i at byte 8*i:
 *        0 loan amount        1 annual rate %       2 term (periods)
 *        3 payments per year  4 first-payment offset (periods, 0..ppy-1)
 *        5 purchase price     6 down payment        7 property tax
 *        8 insurance          9 mortgage insurance 10 income
 *       11 debts             12 expenses           13 amort range begin
 *       14 amort range end    15 row begin          16 row end
 *       17..20 stack X, Y, Z, T         (13..16 are in periods)
 *       Costs 7..9: a value <= 10 is a percent per year (of the price; for
 *       mortgage insurance, of the loan amount), larger is dollars per year.
 *   [2] preferences, 9 int32 = 36 bytes, in CalcCore.prefAction order:
 *        HoldDecimalPlaces, HoldPayments, TaxInsurance, MortgageInsurance,
 *        AmortizationDisplay, DisplayRatios, BeginEndMode, InsuranceBasis,
 *        MortgageDeduction (out-of-range values import as the default).
 * Example, 200000 at 6% for 360 monthly periods, range 1..360: reg[0]=200000
 * reg[1]=6 reg[2]=360 reg[3]=12 reg[13]=1 reg[14]=360, other registers 0.
 *
 * Amortization: the amortization range (13, 14) is the user's; the totals
 * (getTtlIntValue, getTtlPIValue, getTaxDedValue) are over it. The row range
 * (15, 16) is what a tape steps through. runRealAmort takes stack X as the
 * start (a period when periodic, else a year; year 1 is periods 1..ppy-offset),
 * sets the row range and phase 0, and makes isAmort true; setTapeStatus(true)
 * with no amortization active starts the rows at the amortization range.
 * runAmort(true) steps one phase; wrapping back to phase 0 moves the row range
 * on one period (periodic) or one year. While an amortization or the tape is
 * active, getAmortRangeBegin/End give the row range, and readStack gives:
 * phase 0 [begin, end], 1 [end, interest], 2 [principal, end],
 * 3 [balance after the row, end], 4 [P&I paid, end]; otherwise the range
 * getters give the amortization range and readStack [X, Y].
 * setTapeStatus(false) ends the tape and the amortization (isAmort false).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_renmevel_ashley_calccore_CalcCore_##name

enum { R_LOAN, R_RATE, R_TERM, R_PPY, R_OFFSET, R_PRICE, R_DOWN, R_TAX, R_INS,
       R_MINS, R_INCOME, R_DEBTS, R_EXPENSES, R_BEGIN, R_END, R_ROWB, R_ROWE,
       R_X, R_Y, R_Z, R_T, NREG };
enum { P_DECIMALS, P_HOLDPMT, P_TAXINS, P_MTGINS, P_AMORTDISP, P_RATIOS,
       P_BEGINEND, P_INSBASIS, P_MTGDED, NPREF };
enum { F_PERIODIC = 1, F_CANADIAN = 2, F_TAPE = 4, F_AMORT = 8 };
enum { PH_RANGE, PH_INTEREST, PH_PRINCIPAL, PH_BALANCE, PH_PAID };

#define DISPLAY_LEN 32
#define MAX_CONTEXTS 1024
#define MODEL_3423 13     /* CalcCore.eCalc3423: its tape skips phase 4 */
static const jsize part_len[3] = { 16 + DISPLAY_LEN, NREG * 8, NPREF * 4 };

typedef struct {
    int32_t model, flags, phase;
    char display[DISPLAY_LEN];
    double reg[NREG];
    int32_t pref[NPREF];
} State;

typedef struct {
    double v[4];
    int32_t count, cursor, ival, pad;
} PrefBuf;

/* type 3 multi-choice, 4 on/off; valid values are 0..choices-1 */
static const struct { const char *key; int type, choices, def; } prefs[NPREF] = {
    { "HoldDecimalPlaces",   3, 3, 0 }, /* 0 two places, 1 four, 2 floating */
    { "HoldPayments",        4, 2, 0 }, /* off */
    { "TaxInsurance",        3, 2, 0 }, /* 0 yearly amounts, 1 monthly */
    { "MortgageInsurance",   3, 2, 0 }, /* 0 annual premium, 1 up-front */
    { "AmortizationDisplay", 3, 2, 0 }, /* 0 annual, 1 periodic */
    { "DisplayRatios",       4, 2, 1 }, /* on */
    { "BeginEndMode",        3, 2, 0 }, /* 0 end, 1 begin */
    { "InsuranceBasis",      3, 2, 0 }, /* 0 of price, 1 of loan amount */
    { "MortgageDeduction",   4, 2, 1 }, /* on */
};

static State live;
static State *slots[MAX_CONTEXTS];

static void reset_state(State *s, int model)
{
    memset(s, 0, sizeof *s);
    s->model = model;
    strcpy(s->display, "0.");
    s->reg[R_PPY] = 12;
    for (int i = 0; i < NPREF; i++)
        s->pref[i] = prefs[i].def;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *r)
{ reset_state(&live, 0); return JNI_VERSION_1_6; }

/* ---- preference buffer (memcpy in and out: it need not be aligned) ---- */

static void *buf_addr(JNIEnv *env, jobject bb)
{
    if (!bb || (*env)->GetDirectBufferCapacity(env, bb) < (jlong)sizeof(PrefBuf)) return NULL;
    return (*env)->GetDirectBufferAddress(env, bb);
}

static int buf_load(JNIEnv *env, jobject bb, PrefBuf *pb)
{
    void *p = buf_addr(env, bb);
    if (!p) return 0;
    memcpy(pb, p, sizeof *pb);
    if (pb->count < 0 || pb->count > 4) pb->count = 0;
    if (pb->cursor < 0 || pb->cursor > pb->count) pb->cursor = pb->count;
    return 1;
}

static void buf_store(JNIEnv *env, jobject bb, const PrefBuf *pb)
{
    void *p = buf_addr(env, bb);
    if (p) memcpy(p, pb, sizeof *pb);
}

static void put2(JNIEnv *env, jobject bb, int n, double a, double b)
{
    PrefBuf pb;
    if (!buf_load(env, bb, &pb)) return;
    pb.v[0] = a; pb.v[1] = b; pb.v[2] = pb.v[3] = 0;
    pb.count = n; pb.cursor = 0;
    buf_store(env, bb, &pb);
}

/* ---- loan maths ---------------------------------------------------------- */

/* nearest integer, 0 for NaN and anything beyond +-1e6 */
static long rnd(double x) { return x > -1e6 && x < 1e6 ? (long)(x < 0 ? x - 0.5 : x + 0.5) : 0; }

static double ipow(double x, long k)      /* x^k for k >= 0, by squaring */
{
    double y = 1;
    for (; k > 0; k >>= 1, x *= x)
        if (k & 1) y *= x;
    return y;
}

static int ppy_of(const State *s)
{ long k = rnd(s->reg[R_PPY]); return k >= 1 && k <= 365 ? (int)k : 12; }
static int term_of(const State *s) { long n = rnd(s->reg[R_TERM]); return n > 0 ? (int)n : 0; }
static int offset_of(const State *s)
{ long o = rnd(s->reg[R_OFFSET]); return o > 0 && o < ppy_of(s) ? (int)o : 0; }

static double rate_of(const State *s) { return s->reg[R_RATE] / 100.0 / ppy_of(s); }

static double pi_payment(const State *s)
{
    double p = s->reg[R_LOAN], r = rate_of(s);
    int n = term_of(s);
    if (n <= 0) return 0;
    return r == 0 ? p / n : p * r / (1 - 1 / ipow(1 + r, n));
}

/* balance after k payments (k clamped to 0..n; exactly 0 after the last) */
static double balance_after(const State *s, long k)
{
    double p = s->reg[R_LOAN], r = rate_of(s), pmt = pi_payment(s), g;
    int n = term_of(s);
    if (k <= 0 || n <= 0) return p;
    if (k >= n) return 0;
    if (r == 0) return p - pmt * k;
    g = ipow(1 + r, k);
    return p * g - pmt * (g - 1) / r;
}

/* interest, principal, P&I paid and end balance over periods b..e */
static void range_sums(const State *s, long b, long e, double *in, double *pr,
                       double *paid, double *bal)
{
    if (b < 1) b = 1;
    if (e > term_of(s)) e = term_of(s);
    if (b > e) {                                   /* empty range */
        *in = *pr = *paid = 0;
        *bal = balance_after(s, e);
        return;
    }
    *bal = balance_after(s, e);
    *pr = balance_after(s, b - 1) - *bal;
    *paid = pi_payment(s) * (e - b + 1);
    *in = *paid - *pr;
}

static double cost(double v, double base) { return v <= 10 ? v * base / 100.0 : v; }

static double piti_payment(const State *s)
{
    double price = s->reg[R_PRICE];
    double yearly = cost(s->reg[R_TAX], price) + cost(s->reg[R_INS], price)
                  + cost(s->reg[R_MINS], s->reg[R_LOAN]);
    return pi_payment(s) + yearly / ppy_of(s);
}

/* totals over the stored range: 0 interest, 1 P&I paid */
static double total(int which)
{
    double in, pr, pd, bal;
    range_sums(&live, rnd(live.reg[R_BEGIN]), rnd(live.reg[R_END]), &in, &pr, &pd, &bal);
    return which ? pd : in;
}

/* ---- amortization ranges and phases --------------------------------------- */

/* row = periods of year y: year 1 is 1..ppy-offset, later years are whole */
static void year_range(State *s, long y)
{
    long k = ppy_of(s), o = offset_of(s), n = term_of(s), b, e;
    if (y < 1) y = 1;
    if (y > 100000) y = 100000;
    b = (y - 1) * k - o + 1;
    e = y * k - o;
    s->reg[R_ROWB] = b < 1 ? 1 : b;
    s->reg[R_ROWE] = e > n ? n : e;
}

static void advance_range(State *s)
{
    long b = rnd(s->reg[R_ROWB]);
    if (b < 1) b = 1;
    if (s->flags & F_PERIODIC) {
        s->reg[R_ROWB] = b + 1;
        s->reg[R_ROWE] = b + 1 > term_of(s) ? term_of(s) : b + 1;
    } else {
        year_range(s, (b + offset_of(s) - 1) / ppy_of(s) + 2);   /* next year */
    }
}

static int cycle_len(const State *s) { return s->model == MODEL_3423 ? 4 : 5; }
static int stepping(void) { return (live.flags & (F_AMORT | F_TAPE)) != 0; }

static void phase_values(const State *s, double v[2])
{
    double b = s->reg[R_ROWB], e = s->reg[R_ROWE], in, pr, pd, bal;
    range_sums(s, rnd(b), rnd(e), &in, &pr, &pd, &bal);
    v[1] = e;
    switch (s->phase) {
    case PH_INTEREST:  v[0] = e; v[1] = in; break;
    case PH_PRINCIPAL: v[0] = pr;  break;
    case PH_BALANCE:   v[0] = bal; break;
    case PH_PAID:      v[0] = pd;  break;
    default:           v[0] = b;   break;
    }
}

/* ---- lifecycle, display, keys -------------------------------------------- */

JNIEXPORT jboolean FN(Init)(JNIEnv *env, jclass c, jint model)
{ reset_state(&live, model); return JNI_TRUE; }
JNIEXPORT jboolean FN(TotalReset)(JNIEnv *env, jclass c)
{ reset_state(&live, live.model); return JNI_TRUE; }
JNIEXPORT jstring FN(GetMainDisplay)(JNIEnv *env, jclass c)
{ return (*env)->NewStringUTF(env, live.display); }

JNIEXPORT jboolean FN(KeyPress)(JNIEnv *env, jclass c, jint key) { return JNI_TRUE; }
JNIEXPORT void FN(clearConvert)(JNIEnv *env, jclass c) { }
JNIEXPORT void FN(clearRecall)(JNIEnv *env, jclass c) { }
JNIEXPORT void FN(clearStore)(JNIEnv *env, jclass c) { }
JNIEXPORT void FN(updateDisplay)(JNIEnv *env, jclass c) { }
JNIEXPORT void FN(resetRepeat)(JNIEnv *env, jclass c) { }
JNIEXPORT jboolean FN(isCanadianMode)(JNIEnv *env, jclass c)
{ return (live.flags & F_CANADIAN) != 0; }

/* ---- register getters and totals ------------------------------------------ */

#define GETTER(name, expr) \
    JNIEXPORT void FN(name)(JNIEnv *env, jclass c, jobject bb) { put2(env, bb, 1, (expr), 0); }

GETTER(getPurchasePrice, live.reg[R_PRICE])
GETTER(getLoanAmount, live.reg[R_LOAN])
GETTER(getLoanPIPayment, pi_payment(&live))
GETTER(getNewLoanPIPayment, pi_payment(&live))
GETTER(getIncome, live.reg[R_INCOME])
GETTER(getExpenses, live.reg[R_EXPENSES])
GETTER(getDebts, live.reg[R_DEBTS])
GETTER(getLoanCostInsurance, live.reg[R_INS])
GETTER(getLoanCostTax, live.reg[R_TAX])
GETTER(getLoanCostMtgInsurance, live.reg[R_MINS])
GETTER(getLoanInterest, live.reg[R_RATE])
GETTER(getLoanTotalPayment, pi_payment(&live) * term_of(&live))
GETTER(getLoanIOPayment, live.reg[R_LOAN] * rate_of(&live))
GETTER(getLoanPITIPayment, piti_payment(&live))
GETTER(getDownPayment, live.reg[R_DOWN])
GETTER(getLoanTerm, live.reg[R_TERM])
GETTER(getAmortRangeBegin, live.reg[stepping() ? R_ROWB : R_BEGIN])
GETTER(getAmortRangeEnd, live.reg[stepping() ? R_ROWE : R_END])

JNIEXPORT jdouble FN(getLoanAPR)(JNIEnv *env, jclass c) { return live.reg[R_RATE]; }
JNIEXPORT jint FN(payPerYear)(JNIEnv *env, jclass c) { return ppy_of(&live); }
JNIEXPORT jint FN(getMonthOffset)(JNIEnv *env, jclass c) { return offset_of(&live); }

JNIEXPORT jdouble FN(getTtlIntValue)(JNIEnv *env, jclass c) { return total(0); }
JNIEXPORT jdouble FN(getTtlPIValue)(JNIEnv *env, jclass c) { return total(1); }
JNIEXPORT jdouble FN(getTaxDedValue)(JNIEnv *env, jclass c)
{ return live.pref[P_MTGDED] ? total(0) : 0; }

/* ---- stack and amortization ---------------------------------------------- */

JNIEXPORT void FN(pushStack)(JNIEnv *env, jclass c, jobject bb)
{
    PrefBuf pb;
    if (!buf_load(env, bb, &pb)) return;
    memmove(&live.reg[R_Y], &live.reg[R_X], 3 * sizeof(double));
    live.reg[R_X] = pb.v[0];
}

JNIEXPORT void FN(readStack)(JNIEnv *env, jclass c, jobject bb)
{
    double v[2] = { live.reg[R_X], live.reg[R_Y] };
    if (stepping())
        phase_values(&live, v);
    put2(env, bb, 2, v[0], v[1]);
}

JNIEXPORT void FN(setPeriodic)(JNIEnv *env, jclass c, jboolean on)
{ live.flags = on ? (live.flags | F_PERIODIC) : (live.flags & ~F_PERIODIC); }

JNIEXPORT void FN(runRealAmort)(JNIEnv *env, jclass c)
{
    long start = rnd(live.reg[R_X]), n = term_of(&live);
    if (live.flags & F_PERIODIC) {
        start = start > n ? n : start;
        live.reg[R_ROWB] = live.reg[R_ROWE] = start < 1 ? 1 : start;
    } else {
        year_range(&live, start);
    }
    live.flags |= F_AMORT;
    live.phase = PH_RANGE;
}

JNIEXPORT void FN(runAmort)(JNIEnv *env, jclass c, jboolean step)
{
    if (!step) return;
    live.phase = (live.phase + 1) % cycle_len(&live);
    if (live.phase == PH_RANGE)
        advance_range(&live);
}

JNIEXPORT jboolean FN(isAmort)(JNIEnv *env, jclass c) { return (live.flags & F_AMORT) != 0; }

JNIEXPORT jboolean FN(isPeriodicAmort)(JNIEnv *env, jclass c)
{ return live.pref[P_AMORTDISP] == 1; }
/* true starts rows at the amortization range unless one runs; false ends it */
JNIEXPORT void FN(setTapeStatus)(JNIEnv *env, jclass c, jboolean on)
{
    if (on && !stepping()) {
        live.reg[R_ROWB] = live.reg[R_BEGIN];
        live.reg[R_ROWE] = live.reg[R_END];
        live.phase = PH_RANGE;
    }
    live.flags = on ? (live.flags | F_TAPE) : (live.flags & ~(F_TAPE | F_AMORT));
}

/* ---- preferences ------------------------------------------------------------ */

static int pref_index(JNIEnv *env, jstring key)
{
    const char *k;
    int i, found = -1;
    if (!key || !(k = (*env)->GetStringUTFChars(env, key, NULL))) return -1;
    for (i = 0; i < NPREF && found < 0; i++)
        if (strcmp(k, prefs[i].key) == 0)
            found = i;
    (*env)->ReleaseStringUTFChars(env, key, k);
    return found;
}

static int pref_valid(int i, int v) { return v >= 0 && v < prefs[i].choices; }

/* the bSend flag has no meaning here */
JNIEXPORT jint FN(readPreferences)(JNIEnv *env, jclass c, jstring key, jobject bb,
                                   jboolean send)
{
    int i = pref_index(env, key);
    PrefBuf pb;
    if (buf_load(env, bb, &pb)) {
        pb.count = pb.cursor = 0;
        pb.ival = i < 0 ? 0 : live.pref[i];
        buf_store(env, bb, &pb);
    }
    return i < 0 ? -1 : prefs[i].type;
}

/* stores the buffer's int; false for an unknown key or an invalid value */
static jboolean write_pref(JNIEnv *env, State *s, jstring key, jobject bb)
{
    int i = pref_index(env, key);
    PrefBuf pb;
    if (!s || i < 0 || !buf_load(env, bb, &pb) || !pref_valid(i, pb.ival))
        return JNI_FALSE;
    s->pref[i] = pb.ival;
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(writePreferences)(JNIEnv *env, jclass c, jstring key, jobject bb)
{ return write_pref(env, &live, key, bb); }

JNIEXPORT void FN(setPreference)(JNIEnv *env, jclass c, jobject bb, jint v)
{
    PrefBuf pb;
    if (buf_load(env, bb, &pb)) { pb.ival = v; buf_store(env, bb, &pb); }
}

/* iPref and iChoice are ignored: the double becomes the buffer's value */
JNIEXPORT void FN(setPreferenceValue)(JNIEnv *env, jclass c, jobject bb, jint iPref,
                                      jint iChoice, jdouble v)
{ put2(env, bb, 1, v, 0); }

JNIEXPORT jint FN(sizePrefData)(JNIEnv *env, jclass c) { return (jint)sizeof(PrefBuf); }

JNIEXPORT jdouble FN(readPreferenceDouble)(JNIEnv *env, jclass c, jobject bb)
{
    PrefBuf pb;
    double v = 0;
    if (buf_load(env, bb, &pb) && pb.cursor < pb.count) {
        v = pb.v[pb.cursor++];
        buf_store(env, bb, &pb);
    }
    return v;
}

JNIEXPORT jint FN(readPreferenceInt)(JNIEnv *env, jclass c, jobject bb)
{ PrefBuf pb; return buf_load(env, bb, &pb) ? pb.ival : 0; }

/* ---- contexts: handle h is slots[h - 1] ------------------------------------ */

static State *slot(jint h) { return h >= 1 && h <= MAX_CONTEXTS ? slots[h - 1] : NULL; }

/* a new slot holds the default state (for the live model); 0 when full */
static jint new_slot(void)
{
    for (int i = 0; i < MAX_CONTEXTS; i++)
        if (!slots[i]) {
            if (!(slots[i] = malloc(sizeof(State)))) return 0;
            reset_state(slots[i], live.model);
            return i + 1;
        }
    return 0;
}

static void unpack(State *s, int part, const uint8_t *p)
{
    int32_t h[4];
    int i;
    if (part == 0) {
        memcpy(h, p, sizeof h);
        s->model = h[0];
        s->flags = h[1] & (F_PERIODIC | F_CANADIAN | F_TAPE | F_AMORT);
        s->phase = h[2] >= 0 && h[2] < cycle_len(s) ? h[2] : PH_RANGE;
        memcpy(s->display, p + 16, DISPLAY_LEN);
        s->display[DISPLAY_LEN - 1] = 0;
        for (i = 0; s->display[i]; i++)           /* keep it printable ASCII */
            if (s->display[i] < 0x20 || s->display[i] > 0x7e)
                s->display[i] = '?';
    } else if (part == 1) {
        memcpy(s->reg, p, sizeof s->reg);
    } else {
        memcpy(s->pref, p, sizeof s->pref);
        for (i = 0; i < NPREF; i++)
            if (!pref_valid(i, s->pref[i]))
                s->pref[i] = prefs[i].def;
    }
}

static void load_data(JNIEnv *env, State *s, jobjectArray data)
{
    uint8_t tmp[NREG * 8];
    jsize i, n = data ? (*env)->GetArrayLength(env, data) : 0;
    for (i = 0; i < n && i < 3; i++) {
        jbyteArray a = (*env)->GetObjectArrayElement(env, data, i);
        if (!a) continue;
        if ((*env)->GetArrayLength(env, a) == part_len[i]) {
            (*env)->GetByteArrayRegion(env, a, 0, part_len[i], (jbyte *)tmp);
            unpack(s, (int)i, tmp);
        }
        (*env)->DeleteLocalRef(env, a);
    }
}

JNIEXPORT jint FN(createContext)(JNIEnv *env, jclass c) { return new_slot(); }

JNIEXPORT jint FN(createContextWithData)(JNIEnv *env, jclass c, jobjectArray data)
{
    jint h = new_slot();
    if (h) load_data(env, slot(h), data);
    return h;
}

JNIEXPORT jint FN(updateContextWithData)(JNIEnv *env, jclass c, jint h, jobjectArray data)
{
    if (!slot(h)) return 0;
    load_data(env, slot(h), data);
    return h;
}

JNIEXPORT void FN(destroyContext)(JNIEnv *env, jclass c, jint h)
{
    if (slot(h)) { free(slots[h - 1]); slots[h - 1] = NULL; }
}

JNIEXPORT void FN(saveContext)(JNIEnv *env, jclass c, jint h) { if (slot(h)) *slot(h) = live; }
JNIEXPORT void FN(restoreContext)(JNIEnv *env, jclass c, jint h) { if (slot(h)) live = *slot(h); }

JNIEXPORT void FN(writePreferencesContext)(JNIEnv *env, jclass c, jint h, jstring key,
                                           jobject bb)
{ write_pref(env, slot(h), key, bb); }

/* NULL for an unknown handle */
JNIEXPORT jobjectArray FN(exportContext)(JNIEnv *env, jclass c, jint h)
{
    uint8_t part[3][NREG * 8];
    int32_t hdr[4];
    jclass bytes;
    jobjectArray out;
    State *s = slot(h);
    if (!s || !(bytes = (*env)->FindClass(env, "[B"))
        || !(out = (*env)->NewObjectArray(env, 3, bytes, NULL)))
        return NULL;
    hdr[0] = s->model; hdr[1] = s->flags; hdr[2] = s->phase; hdr[3] = 1;
    memcpy(part[0], hdr, sizeof hdr);
    memcpy(part[0] + 16, s->display, DISPLAY_LEN);
    memcpy(part[1], s->reg, sizeof s->reg);
    memcpy(part[2], s->pref, sizeof s->pref);
    for (int i = 0; i < 3; i++) {
        jbyteArray a = (*env)->NewByteArray(env, part_len[i]);
        if (!a) return NULL;
        (*env)->SetByteArrayRegion(env, a, 0, part_len[i], (const jbyte *)part[i]);
        (*env)->SetObjectArrayElement(env, out, i, a);
        (*env)->DeleteLocalRef(env, a);
    }
    return out;
}
