/*
 * Collects static helpers that the rest of the app calls independently: a length-prefixed field
 * writer for Parcel, a rolling diagnostics log kept in preferences and the report built from it, a
 * JSON parser for file-chooser requests, reflection and formatting helpers, and small file and
 * package utilities. The Parcel writers all share beginHeader and finishHeader, which must be
 * called as a pair around each field's payload. appendDiagnosticEvent and buildDiagnosticsReport
 * read and write one preferences file and key. Both are synchronized on the class, so a report is
 * never built while an append is in progress.
 */
package app.location.support;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.StrictMode;
import android.util.Log;

import androidx.browser.trusted.sharing.ShareTarget;
import androidx.core.content.PermissionChecker;

import app.belreren.LauncherActivity;

import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiFailure;
import api.ResolvableFailure;
import reflect.ClassSupplier;
import tasks.CompletionSource;

public abstract class CommonUtils {
  /**
   * Throws NullPointerException naming the first null among the first count slots, e.g. "at index
   * 2". A count larger than the array length ends in ArrayIndexOutOfBoundsException once the loop
   * passes the end.
   */
  public static void checkElementsNotNull(Object[] objects, int count) {
    for (int i = 0; i < count; i++) {
      if (objects[i] == null) {
        throw new NullPointerException("at index " + i);
      }
    }
  }
  
  /**
   * Like the other write helpers, a null value writes nothing, so the field id is absent from the
   * parcel rather than present with an empty payload.
   */
  public static void writeBinder(Parcel parcel, int i, IBinder iBinder) {
    if (iBinder == null) {
      return;
    }
    // i is reused: on entry it is the field id, and afterwards it is the payload start position
    // that finishHeader needs.
    i = beginHeader(parcel, i);
    parcel.writeStrongBinder(iBinder);
    finishHeader(parcel, i);
  }
  
  public static void writeParcelable(Parcel parcel, int i, Parcelable parcelable, int flags) {
    if (parcelable == null) {
      return;
    }
    i = beginHeader(parcel, i);
    parcelable.writeToParcel(parcel, flags);
    finishHeader(parcel, i);
  }
  
  public static void writeString(Parcel parcel, int i, String string) {
    if (string == null) {
      return;
    }
    i = beginHeader(parcel, i);
    parcel.writeString(string);
    finishHeader(parcel, i);
  }
  
  /**
   * Writes the element count, then for each element either 0 for null or a size slot followed by
   * that element's bytes.
   */
  public static void writeParcelableArray(Parcel parcel, int i, Parcelable[] array, int flags) {
    if (array == null) {
      return;
    }
    i = beginHeader(parcel, i);
    int length = array.length;
    parcel.writeInt(length);
    int index = 0;
    while (true) {
      if (index >= length) {
        finishHeader(parcel, i);
        return;
      }
      Parcelable parcelable = array[index];
      if (parcelable == null) {
        parcel.writeInt(0);
      } else {
        int dataPosition = parcel.dataPosition();
        // The 1 only reserves the slot. After the element is written, the code seeks back and
        // overwrites it with the element's byte length, e.g. 24 when writeToParcel moves the
        // position from 40 to 64, then returns to the end.
        parcel.writeInt(1);
        int dataPosition2 = parcel.dataPosition();
        parcelable.writeToParcel(parcel, flags);
        int dataPosition3 = parcel.dataPosition();
        parcel.setDataPosition(dataPosition);
        parcel.writeInt(dataPosition3 - dataPosition2);
        parcel.setDataPosition(dataPosition3);
      }
      index++;
    } 
  }
  
  /**
   * Same layout as writeParcelableArray, but elements are cast from the raw list, so a
   * non-Parcelable element throws ClassCastException, and they are always written with flags 0.
   */
  public static void writeParcelableList(Parcel parcel, int i, List list) {
    if (list == null) {
      return;
    }
    i = beginHeader(parcel, i);
    int size = list.size();
    parcel.writeInt(size);
    int index = 0;
    while (true) {
      if (index >= size) {
        finishHeader(parcel, i);
        return;
      }
      Parcelable parcelable = (Parcelable)list.get(index);
      if (parcelable == null) {
        parcel.writeInt(0);
      } else {
        int dataPosition = parcel.dataPosition();
        parcel.writeInt(1);
        int dataPosition2 = parcel.dataPosition();
        parcelable.writeToParcel(parcel, 0);
        int dataPosition3 = parcel.dataPosition();
        parcel.setDataPosition(dataPosition);
        parcel.writeInt(dataPosition3 - dataPosition2);
        parcel.setDataPosition(dataPosition3);
      } 
      index++;
    } 
  }
  
  // Writes a field id with a placeholder length and returns the position where the payload starts.
  public static int beginHeader(Parcel parcel, int i) {
    // The upper 16 bits are all ones and the lower 16 carry the id, e.g. id 3 gives 0xFFFF0003, so
    // ids must fit in 16 bits. The real length goes in the next int, written as 0 here and patched
    // by finishHeader.
    parcel.writeInt(-65536 | i);
    parcel.writeInt(0);
    return parcel.dataPosition();
  }
  
  // Goes back to the placeholder written by beginHeader and stores the payload length.
  public static void finishHeader(Parcel parcel, int i) {
    int dataPosition = parcel.dataPosition();
    // i - 4 is the placeholder int just before the payload start. E.g. a payload start of 8 and a
    // current position of 20 store a length of 12, then the position returns to 20 so later writes
    // append.
    parcel.setDataPosition(i - 4);
    parcel.writeInt(dataPosition - i);
    parcel.setDataPosition(dataPosition);
  }
  
  /**
   * Packs size into the upper 16 bits and id into the lower, e.g. id 2 with size 4 gives
   * 0x00040002. Unlike beginHeader, no separate length int follows.
   */
  public static void writeHeader(Parcel parcel, int id, int size) {
    parcel.writeInt(id | size << 16);
  }
  
  /**
   * Events are stored as one newline-joined string under a single preference key. A null context
   * is ignored, while a null event throws at replace.
   */
  public static synchronized void appendDiagnosticEvent(Context context, String event) {
    if (context == null)
      return; 
    SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("belreren_location_diagnostics", Context.MODE_PRIVATE);
    ArrayList<String> events = new ArrayList<>();
    String stored = sharedPreferences.getString("events", "");
    if (stored != null && !stored.isEmpty())
      events.addAll(Arrays.asList(stored.split("\n"))); 
    // Line breaks are flattened to spaces because the stored log is split on newlines, so each
    // event must stay on one line.
    String line = event.replace('\n', ' ').replace('\r', ' ').trim();
    events.add((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US)).format(new Date()) + " pid=" + android.os.Process.myPid() + " " + line);
    // Oldest entries are dropped first, keeping at most 100.
    while (events.size() > 100)
      events.remove(0); 
    String joined;
    // Then the oldest entries are dropped until the joined text is at most 24000 characters. The
    // newest entry is always kept, even if it alone is longer.
    for (joined = joinLines(events); joined.length() > 24000 && events.size() > 1; joined = joinLines(events))
      events.remove(0); 
    // commit writes synchronously, so the log is stored before the method returns and releases the
    // class lock.
    sharedPreferences.edit().putString("events", joined).commit();
  }
  
  public static synchronized String buildDiagnosticsReport(Context context) {
    StringBuilder builder = new StringBuilder("Trailpoint location diagnostics\nGenerated: ")
        .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date()))
        .append("\nApp: ").append(getPackageVersion(context, context.getPackageName())).append("\nDevice: ")
        .append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append("\nAndroid: ")
        .append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\nChrome: ")
        .append(getPackageVersion(context, "com.android.chrome")).append("\nFine permission: ")
        .append(PermissionChecker.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ? "granted" : "denied")
        .append("\nCoarse permission: ")
        .append(PermissionChecker.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED ? "granted" : "denied")
        .append("\nLocation services: ").append(LauncherActivity.isLocationEnabled(context)).append("\nEnabled providers: ");
    String providers;
    try {
      // getProviders(true) lists only enabled providers. A RuntimeException from the system
      // service is reported by its class name rather than aborting the report.
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      providers = locationManager == null ? "unavailable" : locationManager.getProviders(true).toString();
    } catch (RuntimeException e) {
      providers = "error:".concat(e.getClass().getSimpleName());
    }
    StringBuilder report = builder.append(providers).append("\nProcess: ").append(android.os.Process.myPid())
        .append("\n\nEvents:\n");
    // Reads the same preferences key that appendDiagnosticEvent writes; the shared class lock
    // keeps an append from running while the report is built.
    String events = context.getApplicationContext().getSharedPreferences("belreren_location_diagnostics", Context.MODE_PRIVATE)
        .getString("events", "");
    return report.append(events == null || events.isEmpty() ? "No events recorded." : events)
        .append("\n\nPrivacy: exact latitude and longitude are never written to this report.").toString();
  }
  
  public static Boolean cachedValue;
  
  /**
   * Joins with single newlines and no trailing one. An empty list yields the empty string, which
   * both diagnostics methods treat as no events.
   */
  public static String joinLines(ArrayList<String> lines) {
    StringBuilder stringBuilder = new StringBuilder();
    for (String line : lines) {
      if (stringBuilder.length() > 0)
        stringBuilder.append('\n'); 
      stringBuilder.append(line);
    } 
    return stringBuilder.toString();
  }
  
  /**
   * action and params are required and throw JSONException when missing. method and enctype
   * default to null, and title and text default to the literal words "title" and "text".
   */
  public static ShareTarget parseFileChooserRequest(String json) throws JSONException {
    JSONObject request = new JSONObject(json);
    String action = request.getString("action");
    String method = request.optString("method", null);
    String encodingType = request.optString("enctype", null);
    JSONObject params = request.getJSONObject("params");
    String title = params.optString("title", "title");
    String text = params.optString("text", "text");
    JSONArray files = params.optJSONArray("files");
    // filters stays null rather than becoming an empty list when the files array is absent.
    ArrayList<ShareTarget.FileFormField> filters = null;
    if (files != null) {
      filters = new ArrayList<ShareTarget.FileFormField>(files.length());
      for (int i = 0; i < files.length(); i++) {
        JSONObject file = files.getJSONObject(i);
        String name = file.getString("name");
        Object accept = file.get("accept");
        List<String> acceptedTypes;
        if (accept instanceof JSONArray) {
          JSONArray acceptArray = (JSONArray)accept;
          ArrayList<String> types = new ArrayList<>(acceptArray.length());
          for (int j = 0; j < acceptArray.length(); j++)
            types.add(acceptArray.getString(j)); 
          acceptedTypes = types;
        } else {
          acceptedTypes = Collections.singletonList(accept.toString());
        } 
        filters.add(new ShareTarget.FileFormField(name, acceptedTypes));
      }
    } 
    return new ShareTarget(action, method, encodingType, new ShareTarget.Params(title, text, filters));
  }
  
  /**
   * Looks the platform API up by reflection so the code also runs where the class does not exist.
   * A missing class, a null result, any element that is not an int array, or any Throwable all
   * yield the empty set.
   */
  public static Set getEmojiConsistencySet() {
    try {
      Object result = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet")
          .invoke(null);
      if (result == null)
        return Collections.EMPTY_SET; 
      Set set = (Set)result;
      for (Object item : set) {
        if (!(item instanceof int[]))
          return Collections.EMPTY_SET; 
      } 
      return set;
    } catch (Throwable throwable) {
      return Collections.EMPTY_SET;
    } 
  }
  
  /**
   * Maps a single-bit flag to its bit position, e.g. 64 to 6 and 512 to 9. Anything else,
   * including combinations such as 3, throws IllegalArgumentException.
   */
  public static int flagToIndex(int i) {
    if (i != 1) {
      if (i != 2) {
        if (i != 4) {
          if (i != 8) {
            if (i != 16) {
              if (i != 32) {
                if (i != 64) {
                  if (i != 128) {
                    if (i != 256) {
                      if (i == 512)
                        return 9; 
                      throw new IllegalArgumentException("type needs to be >= FIRST and <= LAST, type=" + i);
                    } 
                    return 8;
                  } 
                  return 7;
                } 
                return 6;
              } 
              return 5;
            } 
            return 4;
          } 
          return 3;
        } 
        return 2;
      } 
      return 1;
    } 
    return 0;
  }
  
  /**
   * Primitive classes map to their wrapper types, void included, e.g. int to Integer. Reference
   * classes are returned unchanged.
   */
  public static final Class toBoxedClass(ClassSupplier classSupplier) {
    Class<?> clazz = classSupplier.getJavaClass();
    if (clazz.isPrimitive()) {
      switch (clazz.getName()) {
        case "double":
          return Double.class;
        case "int":
          return Integer.class;
        case "byte":
          return Byte.class;
        case "char":
          return Character.class;
        case "long":
          return Long.class;
        case "void":
          return Void.class;
        case "boolean":
          return Boolean.class;
        case "float":
          return Float.class;
        case "short":
          return Short.class;
        default:
          break;
      }
    }
    return clazz;
  }
  
  /**
   * Every argument is first turned into a string in place, so the caller's args array is modified.
   */
  public static String lenientFormat(String template, Object... args) {
    int argIndex = 0;
    for (int i = 0; i < args.length; i++) {
      Object arg = args[i];
      // null becomes "null". A toString that throws is logged and replaced by a marker naming the
      // class, identity hash and exception, so a bad argument never makes formatting fail.
      if (arg == null) {
        arg = "null";
      } else {
        try {
          arg = arg.toString();
        } catch (Exception e) {
          String objectName = arg.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(arg));
          Logger.getLogger("com.google.common.base.Strings")
              .log(Level.WARNING, "Exception during lenientFormat for ".concat(objectName), e);
          arg = "<" + objectName + " threw " + e.getClass().getName() + ">";
        } 
      } 
      args[i] = arg;
    } 
    // The capacity guesses 16 characters per argument on top of the template length.
    StringBuilder builder = new StringBuilder(args.length * 16 + template.length());
    int start = 0;
    // Each %s is replaced in order. E.g. "a %s b" with args 1 and 2 gives "a 1 b [2]": surplus
    // arguments go into the bracketed tail, while surplus %s markers stay literal.
    for (; argIndex < args.length; argIndex++) {
      int placeholder = template.indexOf("%s", start);
      if (placeholder == -1)
        break; 
      builder.append(template, start, placeholder);
      builder.append(args[argIndex]);
      start = placeholder + 2;
    } 
    builder.append(template, start, template.length());
    if (argIndex < args.length) {
      builder.append(" [");
      builder.append(args[argIndex]);
      for (int i = argIndex + 1; i < args.length; i++) {
        builder.append(", ");
        builder.append(args[i]);
      } 
      builder.append(']');
    } 
    return builder.toString();
  }
  
  /**
   * Maps the whole file read-only. The mapping stays valid after try-with-resources closes the
   * descriptor and stream. Null is returned when no descriptor is available or any IOException
   * occurs.
   */
  public static MappedByteBuffer mapFileUri(Context context, Uri uri) {
    ContentResolver contentResolver = context.getContentResolver();
    try (ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "r", null)) {
      if (descriptor == null)
        return null; 
      try (FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor())) {
        FileChannel channel = stream.getChannel();
        long size = channel.size();
        return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
      } 
    } catch (IOException e) {
      return null;
    } 
  }
  
  public static String getPackageVersion(Context context, String packageName) {
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
      // getLongVersionCode needs API 28, so older releases fall back to the int versionCode. The
      // result reads like "1.2 (12)".
      long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
      return packageInfo.versionName + " (" + versionCode + ")";
    } catch (PackageManager.NameNotFoundException ignored) {
      return "not installed";
    } 
  }
  
  /**
   * Completes the source with result when the status code is zero or negative. Otherwise it fails
   * the task, using ResolvableFailure when a resolution is set and ApiFailure when it is not.
   */
  public static void resolveResult(Status status, Object result, CompletionSource completionSource) {
    if (status.statusCode <= 0) {
      completionSource.setResult(result);
    } else {
      ApiFailure apiException;
      if (status.resolution != null) {
        apiException = new ResolvableFailure(status);
      } else {
        apiException = new ApiFailure(status);
      } 
      completionSource.task.setException(apiException);
    } 
  }
  
  /**
   * Overwrites file with the rest of inputStream in 1024-byte chunks and returns whether the copy
   * succeeded. inputStream is left open for the caller to close.
   */
  public static boolean copyToFile(File file, FileInputStream inputStream) {
    // Disk writes are allowed under StrictMode for this call only; the finally block restores the
    // previous policy even on failure.
    StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
    FileOutputStream outputStream = null;
    try {
      outputStream = new FileOutputStream(file, false);
      byte[] buffer = new byte[1024];
      int read;
      while ((read = inputStream.read(buffer)) != -1)
        outputStream.write(buffer, 0, read); 
      return true;
    } catch (IOException e) {
      Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
      return false;
    } finally {
      if (outputStream != null)
        try {
          outputStream.close();
        } catch (IOException ignored) {} 
      StrictMode.setThreadPolicy(threadPolicy);
    } 
  }
}
