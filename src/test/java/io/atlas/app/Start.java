/*
 * Replays a script of channel calls against the running app and prints what came back. It prepares
 * the device with one launcher app and a documents UI and reports whether the native library
 * loaded. Then, for each line that is neither blank nor a comment, it splits off channel, method
 * and an optional JSON object, turns that object into plain Maps and Lists, and dispatches it
 * through DartSide. It prints the answer followed by every message Java sent back to Dart during
 * that call.
 */
package io.atlas.app;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * The start: runs the app under Robolectric and plays Dart's part from a calls file (-Dcalls,
 * default examples/calls.txt). Each line is "channel method" and, optionally, a JSON object of
 * arguments; # starts a comment. Prints one line per call with its answer, then what Java sent to
 * Dart.
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {

    @Test
    public void play() throws Exception {
        DartSide dart = new DartSide();
        // The device: one other app, and a documents UI that opens directories.
        dart.installApp("com.example.browser", "Browser", 0, DartSide.launcherFilter());
        dart.installDocumentsUi();
        System.out.println("native library loaded: " + AtlasApplication.Companion.isNativeLibraryLoaded()
            + (AtlasApplication.Companion.getNativeLibraryError() == null ? "" : " (" + AtlasApplication.Companion.getNativeLibraryError() + ")"));
        String callsFile = System.getProperty("calls", "examples/calls.txt");
        for (String line : Files.readAllLines(Paths.get(callsFile), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The limit of 3 keeps spaces inside the JSON in parts[2]; for example, a line of
            // channel, method and {"a": 1} splits into three parts.
            String[] parts = line.split("\\s+", 3);
            // A line with only channel and method sends null arguments.
            Object arguments = parts.length > 2 ? toJava(new JSONObject(parts[2])) : null;
            DartSide.Answer answer = dart.call(parts[0], parts[1], arguments);
            // The cases are checked in this order, so an error answer is never shown as a null
            // value.
            String shown = !answer.answered ? "no answer"
                : answer.notImplemented ? "not implemented"
                : answer.errorCode != null ? "error " + answer.errorCode + " " + answer.errorMessage
                : show(answer.value);
            System.out.println(parts[0] + " " + parts[1] + " -> " + shown);
            // Messages sent to Dart are drained after each call, so they print under the call that
            // caused them.
            for (Map.Entry<String, MethodCall> sent; (sent = dart.messenger.sentToDart().poll()) != null; ) {
                System.out.println("dart <- " + sent.getKey() + " " + sent.getValue().method + " " + show(sent.getValue().arguments));
            }
        }
    }

    /** JSON objects and arrays as the Maps and Lists that Dart's codec hands to Java. */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes Java null; strings, numbers and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }

    /** A value as text; byte arrays as their length. */
    private static String show(Object value) {
        if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        }
        if (value instanceof Map) {
            StringJoiner joined = new StringJoiner(", ", "{", "}");
            ((Map<?, ?>) value).forEach((key, item) -> joined.add(key + "=" + show(item)));
            return joined.toString();
        }
        if (value instanceof List) {
            StringJoiner joined = new StringJoiner(", ", "[", "]");
            ((List<?>) value).forEach(item -> joined.add(show(item)));
            return joined.toString();
        }
        return String.valueOf(value);
    }
}
