/*
 * Stores the single unlock gesture in a file-backed GestureLibrary and matches attempts against
 * it. loadDefaultLibrary copies a bundled library into a temporary file. saveGesture moves that
 * file into place, adds the user's gesture with its strokes merged, and writes the stroke count to
 * a separate file. matchesGesture first requires the attempt's stroke count to equal the saved
 * one, then runs recognition. When the platform returns NaN scores, it falls back to a scorer
 * built on hidden android.gesture classes via reflection. The library and stroke count are cached
 * in static fields that saveGesture and clearGestures reset.
 */
package raldezo.gesture.setup;

import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.gesture.Prediction;
import android.os.Build;
import android.util.Log;

import com.analytics.events.EventReporter;
import com.crash.report.ErrorReporter;
import com.utils.ReflectionUtils;
import com.utils.storage.FileLocations;
import com.utils.prefs.PreferenceHelper;
import com.utils.storage.StreamReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public final class GestureManager {
    /**
     * Loaded lazily by getLibrary and set back to null whenever the gesture file is replaced or
     * deleted.
     */
    private static GestureLibrary cachedLibrary;
    /**
     * 0 means not loaded yet; getStrokeCount then reads it from its file.
     */
    private static int cachedStrokeCount = 0;

    // Joins all strokes into one so that multi-stroke gestures are compared as a single path.
    private static Gesture mergeStrokes(Gesture gesture) {
        // A gesture with zero or one stroke is returned unchanged.
        int strokesCount = gesture.getStrokesCount();
        if (strokesCount <= 1) {
            return gesture;
        }
        Gesture merged = new Gesture();
        ArrayList<GesturePoint> gesturePoints = new ArrayList<>();
        for (GestureStroke gestureStroke : gesture.getStrokes()) {
            // points holds flat x,y pairs, so each step of 2 yields one point with timestamp 0. A
            // stroke of 6 floats becomes 3 points.
            for (int i = 0; i < gestureStroke.points.length; i += 2) {
                gesturePoints.add(new GesturePoint(gestureStroke.points[i], gestureStroke.points[i + 1], 0L));
            }
        }
        merged.addStroke(new GestureStroke(gesturePoints));
        return merged;
    }

    static GestureLibrary getLibrary(Context context) {
        if (cachedLibrary == null) {
            cachedLibrary = GestureLibraries.fromFile(FileLocations.getFile("gesture", context));
            cachedLibrary.load();
        }
        return cachedLibrary;
    }

    public static void saveGesture(Context context, Gesture gesture) {
        File file = FileLocations.getFile("gesture", context);
        // The old file is deleted and the temporary bundled library renamed into its place, so the
        // new gesture is added to that content. The cache is cleared so getLibrary loads the
        // renamed file.
        file.delete();
        File tempFile = FileLocations.getFile("gesture_temp", context);
        tempFile.renameTo(file);
        cachedLibrary = null;
        GestureLibrary library = getLibrary(context);
        addGesture(library, gesture);
        try {
            cachedStrokeCount = gesture.getStrokesCount();
            // The count is written as decimal text, e.g. "2", overwriting the file. An IOException
            // is only printed.
            String value = cachedStrokeCount + "";
            File countFile = FileLocations.getFile("s0Tr6OKECNgjoEHMaZdb", context);
            OutputStream out = new FileOutputStream(countFile, false);
            out.write(value.getBytes("UTF-8"));
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void addGesture(GestureLibrary library, Gesture gesture) {
        // Saved under the label "gesture", which matchesGesture requires as the top prediction.
        library.addGesture("gesture", mergeStrokes(gesture));
        library.save();
    }

    /**
     * An attempt whose stroke count is not strokeCount is rejected before recognition.
     */
    public static boolean matchesGesture(GestureLibrary library, int strokeCount, Gesture gesture, Context context) {
        // For example, a two-stroke attempt against a saved count of 1 returns false without
        // running recognition.
        if (strokeCount != gesture.getStrokesCount()) {
            return false;
        } else {
            ArrayList<Prediction> predictions = recognize(library, mergeStrokes(gesture), context);
            if (predictions == null || predictions.isEmpty()) {
                return false;
            }
            Prediction prediction = predictions.get(0);
            // An "sl" top label is a plain failure. Any label other than "sl" or "gesture" throws.
            // A "gesture" label passes only with a score above 2.0.
            if ("sl".equals(prediction.name)) {
                return false;
            } else if (!"gesture".equals(prediction.name)) {
                throw new IllegalArgumentException();
            }
            return prediction.score > 2.0;
        }
    }

    static boolean isStrongMatch(GestureLibrary library, Gesture gesture, Context context) {
        // Accepts only single-stroke input, which is scored without merging. It needs a top score
        // above 5.0, whatever the label.
        if (gesture.getStrokesCount() != 1) {
            return false;
        } else {
            ArrayList<Prediction> predictions = recognize(library, gesture, context);
            return predictions != null && !predictions.isEmpty() && predictions.get(0).score > 5.0;
        }
    }

    private static boolean hasNanScore(ArrayList<Prediction> gestures) {
        // A null list counts as having no NaN score.
        if (gestures != null) {
            Iterator<Prediction> iterator = gestures.iterator();
            while (iterator.hasNext()) {
                Prediction prediction = iterator.next();
                if (Double.isNaN(prediction.score)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int getStrokeCount(Context context) {
        if (cachedStrokeCount > 0) {
            return cachedStrokeCount;
        } else {
            try {
                String strokeCount = null;
                File file = FileLocations.getFile("s0Tr6OKECNgjoEHMaZdb", context);
                if (file.exists()) {
                    InputStream inputStream = new FileInputStream(file);
                    strokeCount = StreamReader.read(inputStream);
                    inputStream.close();
                }
                // A missing file or unreadable content gives 1. The value is cached, so the file
                // is read at most once per load.
                cachedStrokeCount = strokeCount == null ? 1 : Integer.parseInt(strokeCount);
            } catch (Exception e) {
                cachedStrokeCount = 1;
            }
            return cachedStrokeCount;
        }
    }

    // Scores the gesture against the stored instances through the hidden android.gesture API,
    // used when the library itself returns NaN scores.
    private static ArrayList<Prediction> recognizeByReflection(GestureLibrary library, Gesture gesture) {
        try {
            Class classOfInstance = Class.forName("android.gesture.Instance");
            Method createInstance = classOfInstance.getDeclaredMethod("createInstance", int.class, int.class, Gesture.class, String.class);
            createInstance.setAccessible(true);
            // A vector is built for the attempt with the same hidden factory the platform uses,
            // and compared with each stored instance's vector.
            Object instance = createInstance.invoke(null, 2, 2, gesture, null);
            Object mStore = ReflectionUtils.getFieldValue(library, "mStore");
            Object mClassifier = ReflectionUtils.getFieldValue(mStore, "mClassifier");
            float[] vector1 = (float[]) ReflectionUtils.getFieldValue(instance, "vector");
            ArrayList instances = (ArrayList) ReflectionUtils.invokeMethod(mClassifier, "getInstances", new Object[0]);
            TreeMap<String, Double> bestScores = new TreeMap<>();
            for (int i = 0; i < instances.size(); i++) {
                Object storedInstance = instances.get(i);
                float[] vector2 = (float[]) ReflectionUtils.getFieldValue(storedInstance, "vector");
                // Stored instances whose vector length differs are skipped.
                if (vector2.length == vector1.length) {
                    double d = VectorDistance.compute(vector2, vector1);
                    if (Double.isNaN(d)) {
                        Log.i("test", "nan found");
                    }
                    // The score is the inverse of the distance: 0.25 becomes 4.0, and an exact 0
                    // becomes Double.MAX_VALUE instead of dividing by zero.
                    if (d == 0.0D) {
                        d = Double.MAX_VALUE;
                    } else {
                        d = 1.0D / d;
                    }
                    String str = (String) ReflectionUtils.getFieldValue(storedInstance, "label");
                    Double best = bestScores.get(str);
                    // The TreeMap keeps only the best score per label.
                    if ((best == null) || (d > best)) {
                        bestScores.put(str, d);
                    }
                }
            }
            ArrayList<Prediction> predictions = new ArrayList<>();
            Iterator<String> iterator = bestScores.keySet().iterator();
            while (iterator.hasNext()) {
                String str = iterator.next();
                double d = bestScores.get(str);
                Constructor<Prediction> constructor = Prediction.class.getDeclaredConstructor(String.class, Double.TYPE);
                constructor.setAccessible(true);
                predictions.add(constructor.newInstance(str, d));
            }
            Class learnerClass = Class.forName("android.gesture.InstanceLearner");
            Field comparatorField = learnerClass.getDeclaredField("sComparator");
            comparatorField.setAccessible(true);
            Object comparator = comparatorField.get(null);
            // The platform's own comparator orders the list, so index 0 is the best match, as
            // callers expect.
            Collections.sort(predictions, (Comparator) comparator);
            return predictions;
        } catch (Exception exception) {
            // Any failure is reported with the OS release and device, and null is returned.
            // matchesGesture and isStrongMatch treat null as no match.
            exception.printStackTrace();
            ErrorReporter.setValue("android", Build.VERSION.RELEASE);
            ErrorReporter.setValue("device", Build.MANUFACTURER + " " + Build.MODEL);
            ErrorReporter.report(exception);
        }
        return null;
    }

    private static ArrayList<Prediction> recognize(GestureLibrary library, Gesture gesture, Context context) {
        ArrayList<Prediction> ret = library.recognize(gesture);
        // The reflective scorer is used only when the platform result contains a NaN.
        if (hasNanScore(ret)) {
            ret = recognizeByReflection(library, gesture);
            // The "nan" analytics event is sent at most once; the stored flag of 1 suppresses
            // repeats.
            if ((hasNanScore(ret)) && (PreferenceHelper.getLong(context, "misc", "nan") != 1L)) {
                Map<String, String> params = new HashMap<>();
                params.put("android", Build.VERSION.RELEASE);
                params.put("manufacturer", Build.MANUFACTURER);
                params.put("model", Build.MODEL);
                EventReporter.logEvent("nan", params);
                PreferenceHelper.putLong(context, "misc", "nan", 1L);
            }
        }
        return ret;
    }

    public static void clearGestures(final Context context) {
        // Removes both files and resets both caches. Later reads go back to disk, and
        // getStrokeCount falls back to 1.
        FileLocations.delete("gesture", context);
        cachedLibrary = null;
        FileLocations.delete("s0Tr6OKECNgjoEHMaZdb", context);
        cachedStrokeCount = 0;
    }

    static GestureLibrary loadDefaultLibrary(Context context) {
        File tempFile = FileLocations.getFile("gesture_temp", context);
        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.sl);
            FileOutputStream outputStream = new FileOutputStream(tempFile);
            // An IOException is ignored, and the library is loaded from whatever the temporary
            // file holds.
            StreamCopier.copyStream(inputStream, outputStream);
        } catch (IOException ex) {

        }
        GestureLibrary loadedLibrary = GestureLibraries.fromFile(tempFile);
        loadedLibrary.load();
        return loadedLibrary;
    }

    public static void clearTempGesture(Context context) {
        // Removes the temporary file left by loadDefaultLibrary, for example when setup is
        // abandoned before saveGesture moves it.
        FileLocations.delete("gesture_temp", context);
    }
}
