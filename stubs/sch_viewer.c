/*
 * STAND-IN for the engine library sch_viewer: the viewer's CAD engine and renderer, which can't be
 * had here. It is not that engine. It reads a small subset of DXF (a group code and a value, a line
 * each): the LAYER and STYLE tables and the entities' layers (8) and layouts (410), and it draws
 * the LINE entities (10/20 to 11/21) of one layout into the view's bitmap. The pom builds it with
 * gcc into libsch_viewer.so, which SchemataCAD loads through java.library.path.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <math.h>
#include <unistd.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_evtenia_SchemataCAD_SchemataCADView_##name
#define LAYER_BIT 1
#define VISIBLE 0x20000000

typedef struct { double x1, y1, x2, y2; int layer, page; } Line;
typedef struct { char *name; int colour, flags; } Layer;

static int opened, page, nlines, nlayers, npages, nfonts;
static char *title, **pages, **fonts;
static Line *lines;
static Layer *layers;
static int screen_w = 100, screen_h = 100, margin = 5;
static double zoom = 1, fit = 1, scroll_x, scroll_y, minx, miny, maxx = 1, maxy = 1;

static void close_drawing(void)
{
    for (int i = 0; i < nlayers; i++) free(layers[i].name);
    for (int i = 0; i < npages; i++) free(pages[i]);
    for (int i = 0; i < nfonts; i++) free(fonts[i]);
    free(layers); free(pages); free(fonts); free(lines); free(title);
    layers = NULL; pages = fonts = NULL; lines = NULL; title = NULL;
    opened = page = nlines = nlayers = npages = nfonts = 0;
}

static int find_layer(const char *name, int colour)
{
    for (int i = 0; i < nlayers; i++)
        if (strcasecmp(layers[i].name, name) == 0) return i;
    layers = realloc(layers, (nlayers + 1) * sizeof(Layer));
    layers[nlayers].name = strdup(name);
    layers[nlayers].colour = abs(colour);
    layers[nlayers].flags = LAYER_BIT | (colour < 0 ? 0 : VISIBLE); /* a negative colour: off */
    return nlayers++;
}

static int find_name(char ***names, int *count, const char *name)
{
    for (int i = 0; i < *count; i++)
        if (strcmp((*names)[i], name) == 0) return i;
    *names = realloc(*names, (*count + 1) * sizeof(char *));
    (*names)[*count] = strdup(name);
    return (*count)++;
}

static int ends_with(const char *s, const char *end)
{
    size_t n = strlen(s), m = strlen(end);
    return n >= m && strcasecmp(s + n - m, end) == 0;
}

/* The next line, cut off and trimmed; NULL at the end of the text. */
static char *next_line(char **p)
{
    if (**p == 0) return NULL;
    char *start = *p, *end = strchr(start, '\n');
    *p = end ? end + 1 : start + strlen(start);
    if (end) *end = 0;
    while (isspace((unsigned char)*start)) start++;
    for (char *e = start + strlen(start); e > start && isspace((unsigned char)e[-1]); ) *--e = 0;
    return start;
}

typedef struct { char type[64], name[64], font[64], layer[64], layout[64]; int colour; double x1, y1, x2, y2; } Item;

static void add_item(const char *section, Item *it)
{
    if (strcmp(section, "TABLES") == 0) {
        if (strcmp(it->type, "LAYER") == 0) find_layer(it->name, it->colour);
        if (strcmp(it->type, "STYLE") == 0 && (ends_with(it->font, ".shx") || ends_with(it->font, ".shp"))) {
            for (char *c = it->font; *c; c++) *c = tolower((unsigned char)*c);
            find_name(&fonts, &nfonts, it->font);
        }
    } else if (strcmp(section, "ENTITIES") == 0 && it->type[0] && strcmp(it->type, "SECTION") != 0) {
        int layer = find_layer(it->layer[0] ? it->layer : "0", 7);
        int pg = find_name(&pages, &npages, it->layout[0] ? it->layout : "Model");
        if (strcmp(it->type, "LINE") == 0) {
            lines = realloc(lines, (nlines + 1) * sizeof(Line));
            lines[nlines++] = (Line){ it->x1, it->y1, it->x2, it->y2, layer, pg };
        }
    }
}

/* Reads the group pairs; gives 0 when no 0/SECTION group makes it DXF. */
static int parse(char *text)
{
    char section[64] = "", *code, *value;
    int is_dxf = 0;
    Item it = { "", "", "", "", "", 7 };
    while ((code = next_line(&text)) && (value = next_line(&text))) {
        int group = atoi(code);
        char *field = NULL;
        if (group == 0) {
            add_item(section, &it);
            it = (Item){ "", "", "", "", "", 7 };
            field = it.type;
            if (strcmp(value, "SECTION") == 0) is_dxf = 1;
            if (strcmp(value, "ENDSEC") == 0) section[0] = 0;
        } else if (group == 2 && strcmp(it.type, "SECTION") == 0) field = section;
        else if (group == 2) field = it.name;
        else if (group == 3) field = it.font;
        else if (group == 8) field = it.layer;
        else if (group == 410) field = it.layout;
        else if (group == 62) it.colour = atoi(value);
        else if (group == 10) it.x1 = atof(value);
        else if (group == 20) it.y1 = atof(value);
        else if (group == 11) it.x2 = atof(value);
        else if (group == 21) it.y2 = atof(value);
        if (field) { strncpy(field, value, 63); field[63] = 0; }
    }
    add_item(section, &it);
    if (npages == 0) find_name(&pages, &npages, "Model");
    return is_dxf;
}

/* Fits the current page's lines inside the margin at zoom 1.0, centred. */
static void zoom_all(void)
{
    minx = miny = 1e300; maxx = maxy = -1e300;
    for (int i = 0; i < nlines; i++)
        if (lines[i].page == page) {
            minx = fmin(minx, fmin(lines[i].x1, lines[i].x2)); maxx = fmax(maxx, fmax(lines[i].x1, lines[i].x2));
            miny = fmin(miny, fmin(lines[i].y1, lines[i].y2)); maxy = fmax(maxy, fmax(lines[i].y1, lines[i].y2));
        }
    if (minx > maxx) { minx = miny = 0; maxx = maxy = 1; }
    double dx = maxx > minx ? maxx - minx : 1, dy = maxy > miny ? maxy - miny : 1;
    fit = fmin((screen_w - 2 * margin) / dx, (screen_h - 2 * margin) / dy);
    zoom = 1;
    scroll_x = -(screen_w - (maxx - minx) * fit) / 2;
    scroll_y = -(screen_h - (maxy - miny) * fit) / 2;
}

/* Sets the zoom, keeping the drawing point under (x,y) at (to_x,to_y). */
static void zoom_to(double q, int x, int y, double to_x, double to_y)
{
    double s = fit * zoom, px = (x + scroll_x) / s, py = (y + scroll_y) / s;
    zoom = q;
    scroll_x = px * fit * q - to_x;
    scroll_y = py * fit * q - to_y;
}

static jintArray scroller(JNIEnv *env)
{
    double s = fit * zoom;
    jint info[6] = { (jint)((maxx - minx) * s), (jint)((maxy - miny) * s), screen_w, screen_h, (jint)scroll_x, (jint)scroll_y };
    jintArray a = (*env)->NewIntArray(env, 6);
    (*env)->SetIntArrayRegion(env, a, 0, 6, info);
    return a;
}

FN(jint, SchOpenFile)(JNIEnv *env, jclass cls, jstring jname, jint length)
{
    close_drawing();
    jmethodID read = (*env)->GetStaticMethodID(env, cls, "file_read", "([BI)I");
    jmethodID progress = (*env)->GetStaticMethodID(env, cls, "update_progress_my", "(II)V");
    jbyteArray buf = (*env)->NewByteArray(env, 65536);
    char *text = malloc(1);
    long size = 0;
    for (;;) {
        jint got = (*env)->CallStaticIntMethod(env, cls, read, buf, 65536);
        if (got <= 0) break;
        text = realloc(text, size + got + 1);
        (*env)->GetByteArrayRegion(env, buf, 0, got, (jbyte *)text + size);
        size += got;
        if (length > 0) (*env)->CallStaticVoidMethod(env, cls, progress, (jint)(size >= length ? 100 : size * 100 / length), 100);
    }
    text[size] = 0;
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    int res = ends_with(name, ".kni") ? 2001 : parse(text) ? 0 : 1;
    if (res == 0) {
        title = strdup(name);
        opened = 1;
        zoom_all();
    } else
        close_drawing();
    (*env)->ReleaseStringUTFChars(env, jname, name);
    free(text);
    return res;
}

FN(void, SchClose)(JNIEnv *env, jclass cls) { close_drawing(); }
FN(jint, IsDrawing)(JNIEnv *env, jclass cls) { return opened; }
FN(jstring, GetDocTitle)(JNIEnv *env, jclass cls)
{
    char text[600] = "";
    if (opened) {
        strncpy(text, title, 300);
        if (npages > 1) { strcat(text, " ["); strncat(text, pages[page], 280); strcat(text, "]"); }
    }
    return (*env)->NewStringUTF(env, text);
}

FN(jint, EnablePrevPage)(JNIEnv *env, jclass cls) { return opened && page > 0; }
FN(jint, EnableNextPage)(JNIEnv *env, jclass cls) { return opened && page < npages - 1; }
FN(void, SchPagePrev)(JNIEnv *env, jclass cls) { if (opened && page > 0) { page--; zoom_all(); } }
FN(void, SchPageNext)(JNIEnv *env, jclass cls) { if (opened && page < npages - 1) { page++; zoom_all(); } }

FN(void, SetScreenSize)(JNIEnv *env, jclass cls, jint w, jint h, jint scroller_size, jint margin_size)
{
    screen_w = w; screen_h = h; margin = margin_size;
}
FN(void, SchZoomAll)(JNIEnv *env, jclass cls) { zoom_all(); }
FN(void, SchZoomIn)(JNIEnv *env, jclass cls, jint x, jint y) { zoom_to(zoom * 2, x, y, screen_w / 2.0, screen_h / 2.0); }
FN(void, SchZoomOut)(JNIEnv *env, jclass cls, jint x, jint y) { zoom_to(zoom / 2, x, y, screen_w / 2.0, screen_h / 2.0); }
FN(void, SetZoom)(JNIEnv *env, jclass cls, jdouble q, jint x, jint y) { zoom_to(q, x, y, x, y); }
FN(jdouble, GetZoom)(JNIEnv *env, jclass cls) { return zoom; }
FN(jintArray, SchScrollTo)(JNIEnv *env, jclass cls, jint x, jint y)
{
    scroll_x = x; scroll_y = y;
    return scroller(env);
}
FN(jintArray, ReCreateScroller)(JNIEnv *env, jclass cls, jint a, jint b) { return scroller(env); }

FN(jstring, GetLayerName)(JNIEnv *env, jclass cls, jint i) { return (*env)->NewStringUTF(env, i >= 0 && i < nlayers ? layers[i].name : ""); }
FN(jint, GetLayerFlags)(JNIEnv *env, jclass cls, jint i) { return i >= 0 && i < nlayers ? layers[i].flags : 0; }
FN(void, SetLayerFlags)(JNIEnv *env, jclass cls, jint i, jint value, jint mask)
{
    if (i >= 0 && i < nlayers) layers[i].flags = (layers[i].flags & ~mask) | (value & mask);
}

/* The index-th font that is (found 1) or is not (found 0) in SchemataCAD.PrgDirAndroid11 + "fonts". */
static jstring font_at(JNIEnv *env, int index, int found)
{
    jclass main = (*env)->FindClass(env, "com/evtenia/SchemataCAD/SchemataCAD");
    jstring jdir = (*env)->GetStaticObjectField(env, main, (*env)->GetStaticFieldID(env, main, "PrgDirAndroid11", "Ljava/lang/String;"));
    const char *dir = (*env)->GetStringUTFChars(env, jdir, NULL), *result = "";
    char path[1200];
    for (int i = 0; i < nfonts; i++) {
        snprintf(path, sizeof path, "%sfonts/%s", dir, fonts[i]);
        if ((access(path, F_OK) == 0) == found && index-- == 0) { result = fonts[i]; break; }
    }
    jstring s = (*env)->NewStringUTF(env, result);
    (*env)->ReleaseStringUTFChars(env, jdir, dir);
    return s;
}
FN(jstring, GetUsedFonts)(JNIEnv *env, jclass cls, jint i) { return font_at(env, i, 1); }
FN(jstring, GetMissingFonts)(JNIEnv *env, jclass cls, jint i) { return font_at(env, i, 0); }

FN(jint, GetArchitecture)(JNIEnv *env, jclass cls)
{
#if defined(__aarch64__)
    return 2;
#elif defined(__arm__)
    return 1;
#elif defined(__x86_64__)
    return 4;
#elif defined(__i386__)
    return 3;
#else
    return 0;
#endif
}

static jint colour_of(int aci, int black, int saturated_only)
{
    static const jint pure[] = { 0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0000FF, 0xFF00FF };
    if (aci >= 1 && aci <= 6) return 0xFF000000 | pure[aci - 1];
    if (aci == 8 && !saturated_only) return 0xFF808080;
    if (aci == 9 && !saturated_only) return 0xFFC0C0C0;
    return black ? 0xFFFFFFFF : 0xFF000000;
}

/* Clips the segment to the bitmap (Liang-Barsky), then steps along it with a width x width pen. */
static void draw_line(jint *px, int w, int h, double x1, double y1, double x2, double y2, int width, jint colour)
{
    double t0 = 0, t1 = 1, dx = x2 - x1, dy = y2 - y1;
    double p[4] = { -dx, dx, -dy, dy }, q[4] = { x1, w - 1 - x1, y1, h - 1 - y1 };
    for (int i = 0; i < 4; i++) {
        if (p[i] == 0) { if (q[i] < 0) return; continue; }
        double t = q[i] / p[i];
        if (p[i] < 0) t0 = fmax(t0, t); else t1 = fmin(t1, t);
    }
    if (t0 > t1) return;
    double ax = x1 + t0 * dx, ay = y1 + t0 * dy, bx = x1 + t1 * dx, by = y1 + t1 * dy;
    int steps = (int)fmax(fabs(bx - ax), fabs(by - ay)) + 1;
    for (int s = 0; s <= steps; s++) {
        int x = (int)lround(ax + (bx - ax) * s / steps), y = (int)lround(ay + (by - ay) * s / steps);
        for (int i = 0; i < width; i++)
            for (int j = 0; j < width; j++)
                if (x + i < w && y + j < h) px[(y + j) * w + x + i] = colour;
    }
}

FN(void, SchDraw)(JNIEnv *env, jclass cls, jobject bitmap, jint black, jint line_width, jint english, jint saturated_only, jint show_hidden)
{
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    jint *px = malloc(sizeof(jint) * w * h);
    for (long i = 0; i < (long)w * h; i++) px[i] = black ? 0xFF000000 : 0xFFFFFFFF;
    double s = fit * zoom;
    for (int i = 0; opened && i < nlines; i++) {
        Line *l = &lines[i];
        if (l->page != page || !(show_hidden || (layers[l->layer].flags & VISIBLE))) continue;
        draw_line(px, w, h, (l->x1 - minx) * s - scroll_x, (maxy - l->y1) * s - scroll_y,
                  (l->x2 - minx) * s - scroll_x, (maxy - l->y2) * s - scroll_y,
                  line_width, colour_of(layers[l->layer].colour, black, saturated_only));
    }
    jintArray a = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, a, 0, w * h, px);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V"), a, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, a);
    free(px);
}
