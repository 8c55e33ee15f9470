/*
 * Reads length-prefixed fields out of a Parcel, builds index and argument error messages, and
 * picks and loads fonts. It also holds and expires the in-memory and persisted location handoff.
 * Each field reader takes the field's header int, gets the payload size from it with
 * readHeaderSize, reads the value, and then jumps to start plus size so the next header is read
 * from the right place. The static lastLocation and lastLocationElapsedMs are shared with
 * LocationDelegate. Both classes touch them only while holding the ParcelHelper.class monitor, so
 * their read-check-clear steps never interleave.
 */
package app.location.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.Trace;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.core.provider.FontsContractCompat.FontInfo;

import arrays.ArraySearch;
import collection.HashArraySet;
import parcel.ParcelReadException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ParcelHelper {

    public static long cachedAtMs = 0;
    /**
     * The last handoff location kept in memory, or null. LocationDelegate fills it and
     * clearLocationHandoff expires it.
     */
    public static Location lastLocation = null;
    /**
     * The SystemClock.elapsedRealtime() stamp for lastLocation. Its age is measured against this
     * clock, not the wall clock.
     */
    public static long lastLocationElapsedMs = 0;
    public static Method cachedMethod;

    public ParcelHelper() {
        new ConcurrentHashMap<>();
    }

    public ParcelHelper(int i) {
    }

    // The field size sits in the upper 16 bits; when they are all set, the size follows as a separate int.
    public static int readHeaderSize(Parcel parcel, int i) {
        // For example, header 0x00084f45 gives size 8 from the upper half. For header 0xFFFF0003,
        // the next int in the parcel is consumed as the size, so the data position moves by 4.
        return (i & 0xFFFF0000) != 0xFFFF0000 ? (char) (i >> 16) : parcel.readInt();
    }

    /**
     * Returns the absolute end position of the object payload, not its size. Callers can later
     * compare it with checkNoOverread.
     */
    public static int readObjectHeader(Parcel parcel) {
        int readInt = parcel.readInt();
        int readHeaderSize = readHeaderSize(parcel, readInt);
        int dataPosition = parcel.dataPosition();
        // The low 16 bits must carry the object header id 0x4f45.
        if ((char) readInt != 20293) {
            String hexString = Integer.toHexString(readInt);
            throw new ParcelReadException("Expected object header. Got 0x".concat(hexString), parcel);
        }
        // End equals start plus size. For example, position 12 with size 40 gives end 52. The i <
        // dataPosition test catches int wraparound from a huge size, and the dataSize test rejects
        // a payload that runs past the parcel.
        int i = readHeaderSize + dataPosition;
        if (i < dataPosition || i > parcel.dataSize()) {
            StringBuilder sb = new StringBuilder(String.valueOf(dataPosition).length() + 32 + String.valueOf(i).length());
            sb.append("Size read is invalid start=");
            sb.append(dataPosition);
            sb.append(" end=");
            sb.append(i);
            throw new ParcelReadException(sb.toString(), parcel);
        }
        return i;
    }

    /**
     * Used for fixed-width primitives, where any declared size other than expectedSize means the
     * stream and the reader disagree.
     */
    public static void checkExpectedSize(Parcel parcel, int i, int expectedSize) {
        int readHeaderSize = readHeaderSize(parcel, i);
        if (readHeaderSize != expectedSize) {
            String hexString = Integer.toHexString(readHeaderSize);
            StringBuilder sb = new StringBuilder("Expected size ");
            sb.append(expectedSize);
            sb.append(" got ");
            sb.append(readHeaderSize);
            sb.append(" (0x");
            sb.append(hexString);
            sb.append(")");
            throw new ParcelReadException(sb.toString(), parcel);
        }
    }

    public static int smear(int i) {
        // Mixes the bits of i with fixed multiply and rotate steps. Equal inputs always give equal
        // outputs.
        return 461845907 * Integer.rotateLeft(i * -862048943, 15);
    }

    public static boolean isAtLeastO() {
        // True on API level 26 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * A declared size of 0 means the field holds null, and nothing past the header is read.
     */
    public static Object[] readTypedArray(Parcel parcel, int i, Parcelable.Creator creator) {
        int readHeaderSize = readHeaderSize(parcel, i);
        int dataPosition = parcel.dataPosition();
        if (readHeaderSize == 0) {
            return null;
        }
        Object[] createTypedArray = parcel.createTypedArray(creator);
        // Jumping to start plus size, instead of trusting where createTypedArray stopped, keeps
        // later fields aligned even if the payload has trailing bytes.
        parcel.setDataPosition(readHeaderSize + dataPosition);
        return createTypedArray;
    }

    public static ArrayList readTypedList(Parcel parcel, int i, Parcelable.Creator creator) {
        int readHeaderSize = readHeaderSize(parcel, i);
        int dataPosition = parcel.dataPosition();
        if (readHeaderSize == 0) {
            return null;
        }
        ArrayList createTypedArrayList = parcel.createTypedArrayList(creator);
        parcel.setDataPosition(readHeaderSize + dataPosition);
        return createTypedArrayList;
    }

    /**
     * Skips a field the caller does not want by advancing exactly its declared size.
     */
    public static void skipField(Parcel parcel, int i) {
        int readHeaderSize = readHeaderSize(parcel, i);
        parcel.setDataPosition(parcel.dataPosition() + readHeaderSize);
    }

    /**
     * Substitutes only literal "%s" tokens, in order. Extra tokens stay as text and extra
     * arguments go in a bracketed tail. For example, "a %s b %s" with (1) gives "a 1 b %s", and
     * with (1, 2, 3) it gives "a 1 b 2 [3]".
     */
    public static String formatArgs(String str, Object... args) {
        int length = args.length;
        // Preallocates room for the template plus about 16 characters per argument.
        StringBuilder sb = new StringBuilder(str.length() + (length * 16));
        int argIndex = 0;
        int start = 0;
        while (true) {
            length = args.length;
            if (argIndex >= length) {
                break;
            }
            int indexOf = str.indexOf("%s", start);
            if (indexOf == -1) {
                break;
            }
            sb.append(str, start, indexOf);
            sb.append(lenientToString(args[argIndex]));
            start = indexOf + 2;
            argIndex++;
        }
        // Copies whatever follows the last substituted token, or the whole template if none
        // matched.
        sb.append(str, start, str.length());
        if (argIndex < length) {
            String separator = " [";
            while (argIndex < args.length) {
                sb.append(separator);
                sb.append(lenientToString(args[argIndex]));
                argIndex++;
                separator = ", ";
            }
            sb.append(']');
        }
        return sb.toString();
    }

    public static void checkBundleKey(Bundle bundle, String str) {
        if (bundle.containsKey(str)) {
            return;
        }
        throw new IllegalArgumentException("Bundle must contain ".concat(str));
    }

    /**
     * The parcel position must land exactly on the end returned by readObjectHeader. Reading short
     * or long both throw.
     */
    public static void checkNoOverread(Parcel parcel, int i) {
        int dataPosition = parcel.dataPosition();
        if (dataPosition != i) {
            StringBuilder sb = new StringBuilder(String.valueOf(i).length() + 26);
            sb.append("Overread allowed size end=");
            sb.append(i);
            throw new ParcelReadException(sb.toString(), parcel);
        }
    }

    // Prefers the font closest to regular weight (400), non-italic on ties.
    public static FontInfo selectBestFont(FontInfo[] fonts) {
        FontInfo best = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontInfo font : fonts) {
            // The weight distance counts double, so italic acts only as a tie-break. Weight 400
            // italic scores 1, 300 upright scores 200, and 700 upright scores 600. The strict
            // comparison keeps the first font on equal scores. An empty array returns null.
            int score = (Math.abs(font.getWeight() - 400) * 2) + (font.isItalic() ? 1 : 0);
            if (best == null || bestScore > score) {
                best = font;
                bestScore = score;
            }
        }
        return best;
    }

    // Returns the index of the key, or the bitwise complement of the insertion point when absent.
    public static final int findHashIndex(HashArraySet set, Object obj, int hash) {
        // The hashes array is sorted and equal hashes sit next to each other, so the search lands
        // somewhere in the run of matching hashes.
        int size = set.size;
        if (size == 0) {
            // With no elements, -1 is the complement of insertion point 0.
            return -1;
        }
        int index;
        try {
            index = ArraySearch.binarySearch(set.hashes, size, hash);
        } catch (IndexOutOfBoundsException unused) {
            // The search can overrun when size and hashes disagree because another thread changed
            // the set meanwhile, so that case is reported as concurrent modification.
            throw new ConcurrentModificationException();
        }
        // A negative search result is passed back unchanged. The equality check resolves a hash
        // hit to the actual key.
        if (index < 0 || Objects.equals(obj, set.array[index])) {
            return index;
        }
        int end = index + 1;
        // Scans forward through the remaining equal-hash run. end stops just past it, which is
        // where a new entry with this hash belongs.
        while (end < size && set.hashes[end] == hash) {
            if (Objects.equals(obj, set.array[end])) {
                return end;
            }
            end++;
        }
        // Then scans backward, because the search may have landed in the middle of the run.
        for (int i = index - 1; i >= 0 && set.hashes[i] == hash; i--) {
            if (Objects.equals(obj, set.array[i])) {
                return i;
            }
        }
        // For example, with hashes [3,5,5,7], key hash 5 and no equal key, the forward scan stops
        // at 3 and the result is ~3.
        return ~end;
    }

    public static String badPositionMessage(int index, int size, String str) {
        if (index < 0) {
            // The negative check comes first, so a negative index never reaches the size message.
            return CommonUtils.lenientFormat("%s (%s) must not be negative", str, index);
        } else if (size >= 0) {
            return CommonUtils.lenientFormat("%s (%s) must not be greater than size (%s)", str, index, size);
        } else {
            throw new IllegalArgumentException("negative size: " + size);
        }
    }

    public static void checkFromToIndex(int start, int end, int size) {
        String badPositionMessage;
        // A valid range needs 0 <= start <= end <= size. An empty range with start equal to end
        // passes.
        if (start < 0 || end < start || end > size) {
            // When several bounds fail, the message names the start index first, then the end
            // index, and only then the ordering. For example, (2, 1, 5) gives "end index (1) must
            // not be less than start index (2)".
            if (start < 0 || start > size) {
                badPositionMessage = badPositionMessage(start, size, "start index");
            } else if (end < 0 || end > size) {
                badPositionMessage = badPositionMessage(end, size, "end index");
            } else {
                badPositionMessage = CommonUtils.lenientFormat("end index (%s) must not be less than start index (%s)", end, start);
            }
            throw new IndexOutOfBoundsException(badPositionMessage);
        }
    }

    public static void checkIndex(int i, int size) {
        // Element index: size itself is out of range here, unlike checkPosition.
        if (i >= 0 && i < size) {
            return;
        }
        if (i < 0) {
            throw new IndexOutOfBoundsException(CommonUtils.lenientFormat("%s (%s) must not be negative", "index", i));
        } else if (size >= 0) {
            throw new IndexOutOfBoundsException(CommonUtils.lenientFormat("%s (%s) must be less than size (%s)", "index", i, size));
        } else {
            throw new IllegalArgumentException("negative size: " + size);
        }
    }

    public static void checkPosition(int i, int size) {
        // Position index: size itself is allowed, such as an insertion point at the end.
        if (i < 0 || i > size) {
            throw new IndexOutOfBoundsException(badPositionMessage(i, size, "index"));
        }
    }

    public static void checkNotNull(Object obj, String str) {
        if (obj == null) {
            throw new NullPointerException(str);
        }
    }

    /**
     * Same substitution rules as formatArgs, but arguments are rendered through
     * lenientToStringAlt.
     */
    public static String formatArgsSafe(String str, Object... args) {
        int length = args.length;
        StringBuilder sb = new StringBuilder(str.length() + (length * 16));
        int argIndex = 0;
        int start = 0;
        while (true) {
            length = args.length;
            if (argIndex >= length) {
                break;
            }
            int indexOf = str.indexOf("%s", start);
            if (indexOf == -1) {
                break;
            }
            sb.append(str, start, indexOf);
            sb.append(lenientToStringAlt(args[argIndex]));
            start = indexOf + 2;
            argIndex++;
        }
        sb.append(str, start, str.length());
        if (argIndex < length) {
            String separator = " [";
            while (argIndex < args.length) {
                sb.append(separator);
                sb.append(lenientToStringAlt(args[argIndex]));
                argIndex++;
                separator = ", ";
            }
            sb.append(']');
        }
        return sb.toString();
    }

    // Drops persisted and in-memory location handoff data that is missing or too old.
    public static synchronized void clearLocationHandoff(Context context) {
        SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(
                "belreren_location_handoff",
                Context.MODE_PRIVATE
        );
        long cachedAt = sharedPreferences.getLong(
                "cached_at_wall_ms",
                0L
        );
        // The persisted stamp uses the wall clock, because it must still mean something after a
        // reboot, when elapsedRealtime restarts.
        long age = System.currentTimeMillis() - cachedAt;
        // Clears when there is no stamp, when the stamp is more than one minute in the future (a
        // clock change), or when it is two minutes old or more. An age of exactly 120000 ms is
        // cleared here.
        if (cachedAt <= 0 || age < -60000 || age >= 120000L) {
            // commit writes synchronously, so the cleared state is on disk before the lock is
            // released.
            sharedPreferences.edit().clear().commit();
        }
        // The in-memory copy expires on the monotonic clock with the same two-minute limit.
        if (lastLocation != null && SystemClock.elapsedRealtime() - lastLocationElapsedMs >= 120000L) {
            lastLocation = null;
        }
    }

    /**
     * Null for a zero-size field. Otherwise one strong binder is read and the position jumps to
     * the declared end.
     */
    public static IBinder readBinder(Parcel parcel, int i) {
        int readHeaderSize = readHeaderSize(parcel, i);
        int dataPosition = parcel.dataPosition();
        if (readHeaderSize == 0) {
            return null;
        }
        IBinder readStrongBinder = parcel.readStrongBinder();
        parcel.setDataPosition(readHeaderSize + dataPosition);
        return readStrongBinder;
    }

    /**
     * Renders null as "null". When toString throws, it logs a warning and returns a "<Class@hash
     * threw ExceptionName>" marker, so formatting an error message never fails itself.
     */
    public static String lenientToString(Object obj) {
        if (obj == null) {
            return "null";
        }
        try {
            return obj.toString();
        } catch (Exception e) {
            // Builds the identity form by hand, because calling toString again could throw again.
            String str = obj.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(obj));
            Logger logger = Logger.getLogger("com.google.common.base.Strings");
            StringBuilder sb = new StringBuilder(str.length() + 27);
            sb.append("Exception during lenientFormat for ");
            sb.append(str);
            logger.logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", sb.toString(), e);
            String name = e.getClass().getName();
            StringBuilder sb2 = new StringBuilder(name.length() + str.length() + 9);
            sb2.append("<");
            sb2.append(str);
            sb2.append(" threw ");
            sb2.append(name);
            sb2.append(">");
            return sb2.toString();
        }
    }

    public static String lenientToStringAlt(Object obj) {
        if (obj == null) {
            return "null";
        }
        try {
            return obj.toString();
        } catch (Exception e) {
            String str = obj.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(obj));
            Logger logger = Logger.getLogger("com.google.common.base.Strings");
            StringBuilder sb = new StringBuilder(str.length() + 27);
            sb.append("Exception during lenientFormat for ");
            sb.append(str);
            logger.logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", sb.toString(), e);
            String name = e.getClass().getName();
            StringBuilder sb2 = new StringBuilder(name.length() + str.length() + 9);
            sb2.append("<");
            sb2.append(str);
            sb2.append(" threw ");
            sb2.append(name);
            sb2.append(">");
            return sb2.toString();
        }
    }

    public static int readInt(Parcel parcel, int i) {
        // Ints are stored in exactly four bytes. Any other declared size throws before anything is
        // read.
        checkExpectedSize(parcel, i, 4);
        return parcel.readInt();
    }

    /**
     * The creator reads from the current position. Afterwards the position is reset to the
     * declared end, whatever the creator consumed.
     */
    public static Parcelable readParcelable(Parcel parcel, int i, Parcelable.Creator creator) {
        int readHeaderSize = readHeaderSize(parcel, i);
        int dataPosition = parcel.dataPosition();
        if (readHeaderSize == 0) {
            return null;
        }
        Parcelable parcelable = (Parcelable) creator.createFromParcel(parcel);
        parcel.setDataPosition(readHeaderSize + dataPosition);
        return parcelable;
    }

    /**
     * A zero-size field returns null, which sets it apart from an empty string. An empty string
     * still has a non-zero payload.
     */
    public static String readString(Parcel parcel, int i) {
        int readHeaderSize = readHeaderSize(parcel, i);
        int dataPosition = parcel.dataPosition();
        if (readHeaderSize == 0) {
            return null;
        }
        String readString = parcel.readString();
        parcel.setDataPosition(readHeaderSize + dataPosition);
        return readString;
    }

    public static boolean readBoolean(Parcel parcel, int i) {
        checkExpectedSize(parcel, i, 4);
        // Any non-zero int reads as true.
        return parcel.readInt() != 0;
    }

    public static long readLong(Parcel parcel, int i) {
        // Longs must declare exactly eight bytes.
        checkExpectedSize(parcel, i, 8);
        return parcel.readLong();
    }

    /**
     * Implemented by subclasses. None of the static helpers here calls these three methods.
     */
    public abstract Typeface createTypeface(Context context, FontInfo[] fonts);

    public abstract void onFailure(Throwable th);

    public abstract void onResult(CustomTabsClient result);

    public static void beginTraceSection(String str) {
        // Trace section names longer than 127 characters are rejected, so longer names are cut to
        // their first 127 characters.
        if (str.length() > 127) {
            str = str.substring(0, 127);
        }
        Trace.beginSection(str);
    }

    public static Typeface createTypefaceFromStream(Context context, FileInputStream fileInputStream) {
        boolean copyToFile;
        File cacheDir = context.getCacheDir();
        File file = null;
        if (cacheDir != null) {
            // The process id, the thread id and a counter make the name unique. createNewFile
            // succeeds only for the caller that actually creates the file, so concurrent callers
            // never share one.
            String str = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
            for (int i = 0; i < 100; i++) {
                File candidate = new File(cacheDir, str + i);
                try {
                    if (candidate.createNewFile()) {
                        file = candidate;
                        break;
                    }
                } catch (IOException unused) {
                }
            }
        }
        // Gives up with null when there is no cache directory or all 100 names are taken.
        if (file == null) {
            return null;
        }
        Typeface createFromFile;
        try {
            copyToFile = CommonUtils.copyToFile(file, fileInputStream);
            // The Typeface is loaded before the file is deleted, because the file is needed only
            // while loading. A failed copy yields null.
            createFromFile = copyToFile ? Typeface.createFromFile(file.getPath()) : null;
        } catch (RuntimeException unused2) {
            file.delete();
            return null;
        } catch (Throwable th) {
            file.delete();
            throw th;
        }
        file.delete();
        return createFromFile;
    }
}
