/* Library calls: Parcel fields, index checks, formatting, share targets, fonts, hash lookup, mappings. */
package app.location.support;

import static app.location.support.CommonUtils.*;
import static app.location.support.ParcelHelper.*;
import static org.junit.Assert.*;

import android.graphics.*;
import android.os.*;
import font.FontEntry;
import java.io.*;
import java.lang.invoke.MethodType;
import java.util.*;
import java.util.function.BiFunction;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import tasks.CompletionSource;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
  interface Call { void run() throws Exception; }

  static String err(Call c) {
    try {
      c.run();
      return "ok";
    } catch (Exception e) {
      return (e.getClass().getSimpleName() + ": " + e.getMessage()).split(" Parcel:")[0];
    }
  }

  static void is(String want, Call c) {
    assertEquals(want, err(c));
  }

  static int field(Parcel p, int id) {
    int h = p.readInt();
    assertEquals(id, (char) h);
    return h;
  }

  @Test
  public void parcelFieldsRoundTrip() {
    var p = Parcel.obtain();
    var binder = new Binder();
    int object = beginHeader(p, 0x4f45);
    writeString(p, 1, "");
    writeString(p, 2, null);
    writeHeader(p, 3, 4);
    p.writeInt(2);
    writeParcelable(p, 4, new Rect(1, 2, 3, 4), 0);
    writeParcelableArray(p, 5, new Point[] {null, new Point(3, 4)}, 0);
    writeParcelableList(p, 6, Arrays.asList(new Point(5, 6), null));
    writeBinder(p, 7, binder);
    writeString(p, 8, "skipped");
    writeHeader(p, 9, 0);
    finishHeader(p, object);
    int end = p.dataPosition();
    p.setDataPosition(0);
    assertEquals(end, readObjectHeader(p));
    assertEquals("", readString(p, field(p, 1)));
    assertTrue(readBoolean(p, field(p, 3)));
    // Point reads half the Rect; the rest is skipped.
    assertEquals(new Point(1, 2), readParcelable(p, field(p, 4), Point.CREATOR));
    assertArrayEquals(new Point[] {null, new Point(3, 4)}, readTypedArray(p, field(p, 5), Point.CREATOR));
    assertEquals(Arrays.asList(new Point(5, 6), null), readTypedList(p, field(p, 6), Point.CREATOR));
    assertSame(binder, readBinder(p, field(p, 7)));
    skipField(p, field(p, 8));
    assertNull(readString(p, field(p, 9)));
    checkNoOverread(p, end);
  }

  @Test
  public void parcelReadErrors() {
    var p = Parcel.obtain();
    var e = "ParcelReadException: ";
    for (int size : new int[] {0, 1, Integer.MAX_VALUE, -1}) {
      p.setDataPosition(0);
      p.writeInt(size < 0 ? 0xFFFF0001 : 0xFFFF4F45);
      p.writeInt(size);
      p.setDataPosition(0);
      is(size == 0 ? "ok" : e + (size < 0 ? "Expected object header. Got 0xffff0001"
          : "Size read is invalid start=8 end=" + (8 + size)), () -> readObjectHeader(p));
    }
    for (int end : new int[] {4, 12}) is(e + "Overread allowed size end=" + end, () -> checkNoOverread(p, end));
    is(e + "Expected size 4 got 8 (0x8)", () -> ParcelHelper.readInt(p, 1 | 8 << 16));
    is(e + "Expected size 8 got 4 (0x4)", () -> readLong(p, 1 | 4 << 16));
  }

  @Test
  public void indexChecksAndLenientFormatting() {
    var o = "IndexOutOfBoundsException: ";
    checkIndex(4, 5);
    checkPosition(5, 5);
    checkFromToIndex(2, 2, 5);
    is(o + "index (-1) must not be negative", () -> checkIndex(-1, 5));
    is(o + "index (5) must be less than size (5)", () -> checkIndex(5, 5));
    is(o + "index (6) must not be greater than size (5)", () -> checkPosition(6, 5));
    is(o + "start index (-1) must not be negative", () -> checkFromToIndex(-1, 9, 5));
    is(o + "start index (6) must not be greater than size (5)", () -> checkFromToIndex(6, 7, 5));
    is(o + "end index (6) must not be greater than size (5)", () -> checkFromToIndex(0, 6, 5));
    is(o + "end index (1) must not be less than start index (2)", () -> checkFromToIndex(2, 1, 5));
    is("IllegalArgumentException: negative size: -1", () -> checkIndex(0, -1));
    is("NullPointerException: at index 1", () -> checkElementsNotNull(new Object[] {1, null}, 2));
    checkElementsNotNull(new Object[] {1, null}, 1);
    var bad = new Object() { public String toString() { throw new IllegalStateException(); } };
    var threw = "<" + bad.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(bad))
        + " threw java.lang.IllegalStateException>";
    for (var f : List.<BiFunction<String, Object[], String>>of(
        CommonUtils::lenientFormat, ParcelHelper::formatArgs, ParcelHelper::formatArgsSafe)) {
      assertEquals("a 1 b %s", f.apply("a %s b %s", new Object[] {1}));
      assertEquals("a null b " + threw + " [3, 4]", f.apply("a %s b %s", new Object[] {null, bad, 3, 4}));
    }
  }

  @Test
  public void shareTargetsFontsHashLookupAndMappings() throws Exception {
    var t = parseFileChooserRequest("{action:a,params:{}}");
    assertEquals("a null null title text null",
        t.action + " " + t.method + " " + t.encodingType + " " + t.params.title + " " + t.params.text + " " + t.params.files);
    t = parseFileChooserRequest("{action:a,method:P,params:{text:x,files:[{name:f,accept:[i,j]},{name:g,accept:k}]}}");
    assertEquals("P title x [i, j][k]", t.method + " " + t.params.title + " " + t.params.text + " "
        + t.params.files.get(0).acceptedTypes + t.params.files.get(1).acceptedTypes);
    is("JSONException: No value for action", () -> parseFileChooserRequest("{params:{}}"));

    int[] weights = {500, 300, -400, 700, 400, 400}; // negative: italic
    int[] best = {-1, 0, 0, 2, 2, 4, 4};
    FontEntry[] fonts = new FontEntry[6];
    for (int n = 0; n <= 6; n++) {
      assertSame(n == 0 ? null : fonts[best[n]], selectBestFont(Arrays.copyOf(fonts, n)));
      if (n == 6) break;
      fonts[n] = new FontEntry();
      fonts[n].weight = Math.abs(weights[n]);
      fonts[n].italic = weights[n] < 0;
    }
    var app = RuntimeEnvironment.getApplication();
    var source = new File("pom.xml");
    assertNotNull(createTypefaceFromStream(app, new FileInputStream(source)));
    assertNull(createTypefaceFromStream(app, new FileInputStream(source) {
      public int read(byte[] b) throws IOException { throw new IOException(); }
    }));
    assertEquals(0, app.getCacheDir().list().length);

    var set = new collection.HashArraySet();
    assertEquals(-1, findHashIndex(set, "a", 5));
    set.size = 5;
    set.hashes = new int[] {3, 5, 5, 5, 7};
    set.array = "abcde".split("");
    int[] want = {2, 1, 3, ~4, ~1}; // c, b, d, z: hash 5; x: hash 4
    for (int i = 0; i < 5; i++) assertEquals(want[i], findHashIndex(set, "cbdzx".split("")[i], i < 4 ? 5 : 4));
    set.size = 6;
    is("ConcurrentModificationException: null", () -> findHashIndex(set, "x", 9));

    for (int i = 0; i < 10; i++) assertEquals(i, flagToIndex(1 << i));
    is("IllegalArgumentException: type needs to be >= FIRST and <= LAST, type=3", () -> flagToIndex(3));
    for (Class<?> c : new Class<?>[] {boolean.class, byte.class, char.class, short.class, int.class, long.class,
        float.class, double.class, void.class, String.class}) {
      assertEquals(MethodType.methodType(c).wrap().returnType(), toBoxedClass(() -> c));
    }
    for (int code = -1; code < 2; code++) {
      var done = new CompletionSource();
      resolveResult(new com.google.android.gms.common.api.Status(code, "m"), "r", done);
      assertEquals(code > 0 ? "null api.ApiFailure: 1: m" : "r null", done.task.result + " " + done.task.exception);
    }
  }
}
