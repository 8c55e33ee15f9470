/* Library calls: Parcel fields, index checks, formatting, share targets, fonts, hash lookup, mappings. */
package app.location.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;

import androidx.browser.trusted.sharing.ShareTarget;
import androidx.core.provider.FontsContractCompat.FontInfo;

import collection.HashArraySet;
import com.google.android.gms.common.api.Status;
import tasks.CompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test calls the Parcel, formatting and lookup helpers directly and compares their results or
 * exception text.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    /**
     * Lets lambdas throw checked exceptions so that err can capture them.
     */
    interface Call {
        void run() throws Exception;
    }

    static String err(Call call) {
        try {
            call.run();
            return "ok";
        } catch (Exception exception) {
            // Message text from " Parcel:" onward is cut off, dropping details that depend on the
            // parcel instance, so only the class name and the leading message are compared.
            return (exception.getClass().getSimpleName() + ": " + exception.getMessage()).split(" Parcel:")[0];
        }
    }

    static void is(String want, Call call) {
        assertEquals(want, err(call));
    }

    static int field(Parcel parcel, int id) {
        // The low 16 bits of the header are the field id, hence the char cast; the whole header is
        // returned because the readers also take the size from it.
        int header = parcel.readInt();
        assertEquals(id, (char) header);
        return header;
    }

    @Test
    public void parcelFieldsRoundTrip() {
        Parcel parcel = Parcel.obtain();
        Binder binder = new Binder();
        // The returned position is kept for finishHeader, which fills in the object size once
        // every field is written.
        int object = CommonUtils.beginHeader(parcel, 0x4f45);
        CommonUtils.writeString(parcel, 1, "");
        // A null string writes no field at all, so reading goes from field 1 straight to field 3.
        CommonUtils.writeString(parcel, 2, null);
        // This hand-written header declares a 4-byte field; the int 2 inside it reads back as true
        // because it is non-zero.
        CommonUtils.writeHeader(parcel, 3, 4);
        parcel.writeInt(2);
        CommonUtils.writeParcelable(parcel, 4, new Rect(1, 2, 3, 4), 0);
        CommonUtils.writeParcelableArray(parcel, 5, new Point[] {null, new Point(3, 4)}, 0);
        CommonUtils.writeParcelableList(parcel, 6, Arrays.asList(new Point(5, 6), null));
        CommonUtils.writeBinder(parcel, 7, binder);
        CommonUtils.writeString(parcel, 8, "skipped");
        // A zero-size field 9 reads back as a null string.
        CommonUtils.writeHeader(parcel, 9, 0);
        CommonUtils.finishHeader(parcel, object);
        int end = parcel.dataPosition();
        parcel.setDataPosition(0);
        // readObjectHeader returns the end position recorded by finishHeader.
        assertEquals(end, ParcelHelper.readObjectHeader(parcel));
        assertEquals("", ParcelHelper.readString(parcel, field(parcel, 1)));
        assertTrue(ParcelHelper.readBoolean(parcel, field(parcel, 3)));
        // Point reads half the Rect; the rest is skipped.
        assertEquals(new Point(1, 2), ParcelHelper.readParcelable(parcel, field(parcel, 4), Point.CREATOR));
        assertArrayEquals(new Point[] {null, new Point(3, 4)},
                ParcelHelper.readTypedArray(parcel, field(parcel, 5), Point.CREATOR));
        assertEquals(Arrays.asList(new Point(5, 6), null),
                ParcelHelper.readTypedList(parcel, field(parcel, 6), Point.CREATOR));
        assertSame(binder, ParcelHelper.readBinder(parcel, field(parcel, 7)));
        // Skipping uses the size from the header, so field 9 is read next without the string being
        // touched.
        ParcelHelper.skipField(parcel, field(parcel, 8));
        assertNull(ParcelHelper.readString(parcel, field(parcel, 9)));
        // Passes because every field was consumed and the position equals end.
        ParcelHelper.checkNoOverread(parcel, end);
    }

    @Test
    public void parcelReadErrors() {
        Parcel parcel = Parcel.obtain();
        String readError = "ParcelReadException: ";
        // Each pass rewrites the header and size at the start: size 0 is valid, 1 and
        // Integer.MAX_VALUE run past the data, and -1 is paired with a header whose id is not the
        // object id.
        for (int size : new int[] {0, 1, Integer.MAX_VALUE, -1}) {
            parcel.setDataPosition(0);
            parcel.writeInt(size < 0 ? 0xFFFF0001 : 0xFFFF4F45);
            parcel.writeInt(size);
            parcel.setDataPosition(0);
            // The end in the message is 8 plus the size, for example 9 for size 1; for
            // Integer.MAX_VALUE the int sum wraps negative, and the expected text wraps the same
            // way.
            is(size == 0 ? "ok" : readError + (size < 0 ? "Expected object header. Got 0xffff0001"
                    : "Size read is invalid start=8 end=" + (8 + size)), () -> ParcelHelper.readObjectHeader(parcel));
        }
        for (int end : new int[] {4, 12}) {
            is(readError + "Overread allowed size end=" + end, () -> ParcelHelper.checkNoOverread(parcel, end));
        }
        // Header 1 | 8 << 16 is field 1 declaring 8 bytes, which readInt refuses because it needs
        // 4; readLong likewise refuses a 4-byte field.
        is(readError + "Expected size 4 got 8 (0x8)", () -> ParcelHelper.readInt(parcel, 1 | 8 << 16));
        is(readError + "Expected size 8 got 4 (0x4)", () -> ParcelHelper.readLong(parcel, 1 | 4 << 16));
    }

    @Test
    public void indexChecksAndLenientFormatting() {
        String outOfBounds = "IndexOutOfBoundsException: ";
        // checkIndex needs index < size, checkPosition allows index == size, and checkFromToIndex
        // allows start == end.
        ParcelHelper.checkIndex(4, 5);
        ParcelHelper.checkPosition(5, 5);
        ParcelHelper.checkFromToIndex(2, 2, 5);
        is(outOfBounds + "index (-1) must not be negative", () -> ParcelHelper.checkIndex(-1, 5));
        is(outOfBounds + "index (5) must be less than size (5)", () -> ParcelHelper.checkIndex(5, 5));
        is(outOfBounds + "index (6) must not be greater than size (5)", () -> ParcelHelper.checkPosition(6, 5));
        is(outOfBounds + "start index (-1) must not be negative", () -> ParcelHelper.checkFromToIndex(-1, 9, 5));
        is(outOfBounds + "start index (6) must not be greater than size (5)", () -> ParcelHelper.checkFromToIndex(6, 7, 5));
        is(outOfBounds + "end index (6) must not be greater than size (5)", () -> ParcelHelper.checkFromToIndex(0, 6, 5));
        is(outOfBounds + "end index (1) must not be less than start index (2)",
                () -> ParcelHelper.checkFromToIndex(2, 1, 5));
        // A negative size is reported as an argument error before the index is looked at.
        is("IllegalArgumentException: negative size: -1", () -> ParcelHelper.checkIndex(0, -1));
        // Only the first n elements are checked: with n = 2 the null at index 1 fails, and with n
        // = 1 it is never reached.
        is("NullPointerException: at index 1", () -> CommonUtils.checkElementsNotNull(new Object[] {1, null}, 2));
        CommonUtils.checkElementsNotNull(new Object[] {1, null}, 1);
        Object bad = new Object() {
            @Override
            public String toString() {
                throw new IllegalStateException();
            }
        };
        // A toString that throws is replaced by the class name, identity hash and exception class
        // in angle brackets, so formatting does not fail on it.
        String threw = "<" + bad.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(bad))
                + " threw java.lang.IllegalStateException>";
        // All three formatters behave alike: missing arguments leave %s in place, and extra ones
        // are appended in square brackets after the text.
        for (BiFunction<String, Object[], String> format : List.<BiFunction<String, Object[], String>>of(
                CommonUtils::lenientFormat, ParcelHelper::formatArgs, ParcelHelper::formatArgsSafe)) {
            assertEquals("a 1 b %s", format.apply("a %s b %s", new Object[] {1}));
            assertEquals("a null b " + threw + " [3, 4]", format.apply("a %s b %s", new Object[] {null, bad, 3, 4}));
        }
    }

    @Test
    public void shareTargetsFontsHashLookupAndMappings() throws Exception {
        // The relaxed JSON with unquoted keys parses; missing method, encoding type and files stay
        // null, while missing title and text come back as the words title and text.
        ShareTarget target = CommonUtils.parseFileChooserRequest("{action:a,params:{}}");
        assertEquals("a null null title text null", target.action + " " + target.method + " " + target.encodingType
                + " " + target.params.title + " " + target.params.text + " " + target.params.files);
        target = CommonUtils.parseFileChooserRequest(
                "{action:a,method:P,params:{text:x,files:[{name:f,accept:[i,j]},{name:g,accept:k}]}}");
        assertEquals("P title x [i, j][k]", target.method + " " + target.params.title + " " + target.params.text + " "
                + target.params.files.get(0).acceptedTypes + target.params.files.get(1).acceptedTypes);
        is("JSONException: No value for action", () -> CommonUtils.parseFileChooserRequest("{params:{}}"));

        int[] weights = {500, 300, -400, 700, 400, 400}; // negative: italic
        // best[n] is the index chosen from the first n fonts, with no font for n = 0. Trace: 500
        // beats 300 at the same distance of 100 from 400 because it came first; italic 400 then
        // wins over both; 700 changes nothing; normal 400 beats italic 400; a second normal 400
        // loses the tie to the first.
        int[] best = {-1, 0, 0, 2, 2, 4, 4};
        FontInfo[] fonts = new FontInfo[6];
        for (int n = 0; n <= 6; n++) {
            assertSame(n == 0 ? null : fonts[best[n]], ParcelHelper.selectBestFont(Arrays.copyOf(fonts, n)));
            if (n == 6) break;
            // Negative weights mark italic fonts, and their absolute value is the weight.
            fonts[n] = new FontInfo(Uri.EMPTY, 0, Math.abs(weights[n]), weights[n] < 0, 0);
        }
        Application app = RuntimeEnvironment.getApplication();
        File source = new File("pom.xml");
        // A readable file yields a typeface here, while a stream whose read fails yields null.
        assertNotNull(ParcelHelper.createTypefaceFromStream(app, new FileInputStream(source)));
        assertNull(ParcelHelper.createTypefaceFromStream(app, new FileInputStream(source) {
            @Override
            public int read(byte[] buffer) throws IOException {
                throw new IOException();
            }
        }));
        // Both calls leave the cache directory empty, so any temporary copy is removed after
        // success and failure alike.
        assertEquals(0, app.getCacheDir().list().length);

        HashArraySet set = new HashArraySet();
        assertEquals(-1, ParcelHelper.findHashIndex(set, "a", 5));
        set.size = 5;
        // Hashes must be sorted for the binary search; hash 5 occupies indices 1 to 3.
        set.hashes = new int[] {3, 5, 5, 5, 7};
        set.array = "abcde".split("");
        // c, b and d are found at 2, 1 and 3; z has hash 5 but no match, so the result is the
        // complement of 4, the slot after the run of equal hashes; the hash 4 of x would go at
        // index 1, giving ~1.
        int[] want = {2, 1, 3, ~4, ~1}; // c, b, d, z: hash 5; x: hash 4
        for (int i = 0; i < 5; i++) {
            assertEquals(want[i], ParcelHelper.findHashIndex(set, "cbdzx".split("")[i], i < 4 ? 5 : 4));
        }
        // Growing size beyond the arrays is reported as a concurrent modification rather than as
        // an index error.
        set.size = 6;
        is("ConcurrentModificationException: null", () -> ParcelHelper.findHashIndex(set, "x", 9));

        for (int i = 0; i < 10; i++) {
            // Each single-bit flag maps to its bit position; 3 has two bits set and is rejected.
            assertEquals(i, CommonUtils.flagToIndex(1 << i));
        }
        is("IllegalArgumentException: type needs to be >= FIRST and <= LAST, type=3", () -> CommonUtils.flagToIndex(3));
        for (Class<?> type : new Class<?>[] {boolean.class, byte.class, char.class, short.class, int.class,
                long.class, float.class, double.class, void.class, String.class}) {
            // Primitive types, void included, map to their wrapper classes, and String comes back
            // unchanged, matching MethodType.wrap.
            assertEquals(MethodType.methodType(type).wrap().returnType(), CommonUtils.toBoxedClass(() -> type));
        }
        for (int code = -1; code < 2; code++) {
            CompletionSource done = new CompletionSource();
            // Status codes -1 and 0 count as success and complete with "r"; code 1 fails with an
            // ApiFailure built from the code and the message.
            CommonUtils.resolveResult(new Status(code, "m"), "r", done);
            assertEquals(code > 0 ? "null api.ApiFailure: 1: m" : "r null", done.task.result + " " + done.task.exception);
        }
    }
}
