/*
 * Prepares a Host for tests. It reads host.json from the test classpath, replaces each "@D"
 * followed by digits with the UTC date that many days back, and writes the result to a temporary
 * file. It then starts the Host on that file with the given licence accessor and a print stream
 * into an in-memory buffer. Commands run through run, result and sent, which clear the buffer
 * first and split the command's output into lines; the static helpers turn plug-in values into
 * JSON and rebuild the times the data refers to.
 */
package com.atlassian.fecru.plugin.jira;

import com.atlassian.fecru.sal.pluginsettings.appconfig.FisheyeAccessor;
import com.evbevex.fisheye.license.LicenseInfo;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import standin.Host;

/**
 * Starts the stand-in host with the plug-in on src/test/resources/host.json, where "@DN" is the
 * date N days ago, and runs its commands.
 */
public class TestHost implements AutoCloseable {
    /**
     * Reports both licence flags as true; tests pass Host.UNLICENSED when the licence should be
     * missing.
     */
    public static final FisheyeAccessor LICENSED = () -> new LicenseInfo() {
        @Override
        public boolean isFishEye() {
            return true;
        }

        @Override
        public boolean isCrucible() {
            return true;
        }
    };
    /**
     * Field visibility ANY lets valueToTree serialise objects that have private fields and no
     * getters.
     */
    private static final ObjectMapper JSON = new ObjectMapper().setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    public final Host host;
    /**
     * One buffer serves every command. run resets it, so each call sees only its own output, and
     * commands must run one after another.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public TestHost(FisheyeAccessor fisheyeAccessor) throws Exception {
        String data = new String(TestHost.class.getResourceAsStream("/host.json").readAllBytes(), StandardCharsets.UTF_8);
        // Dates are computed in UTC, the same as millis, so the data and the expected times agree
        // whatever the machine's time zone. For example, "@D1" becomes yesterday's UTC date in ISO
        // form.
        data = Pattern.compile("@D(\\d+)").matcher(data)
                .replaceAll(m -> LocalDate.now(ZoneOffset.UTC).minusDays(Long.parseLong(m.group(1))).toString());
        File file = File.createTempFile("host", ".json");
        // deleteOnExit removes the file only when the JVM ends, so each TestHost leaves one file
        // in place until then.
        file.deleteOnExit();
        Files.writeString(file.toPath(), data);
        // The print stream writes UTF-8, the same charset that run decodes with.
        host = new Host(file, fisheyeAccessor, new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    /** The lines the command printed. */
    public List<String> run(String command) {
        out.reset();
        host.command(command);
        // split drops trailing empty strings, so a final newline adds no empty line. A command
        // that prints nothing gives a list holding one empty string.
        return Arrays.asList(out.toString(StandardCharsets.UTF_8).split("\n"));
    }

    /** The command's result line. */
    public JsonNode result(String command) throws Exception {
        List<String> lines = run(command);
        // The last printed line is taken as the JSON result; earlier lines, such as sent events,
        // are ignored.
        return JSON.readTree(lines.get(lines.size() - 1));
    }

    /** The events of that kind that the command sent to the tracker. */
    public List<JsonNode> sent(String command, String event) throws Exception {
        List<JsonNode> events = new ArrayList<>();
        // Event lines read "sent", the event name, a space and then JSON. The trailing space keeps
        // one event name from matching a longer name that starts the same way, and the JSON is
        // read from the first brace.
        for (String line : run(command))
            if (line.startsWith("sent " + event + " "))
                events.add(JSON.readTree(line.substring(line.indexOf('{'))));
        return events;
    }

    /** A plug-in result as JSON. */
    public static JsonNode json(Object value) {
        return JSON.valueToTree(value);
    }

    /** The time of the test data's "@DN" date at that UTC time of day, in milliseconds. */
    public static long millis(int daysAgo, String time) {
        // Joins the UTC date N days back with the time of day into an ISO instant. For example,
        // millis(1, "10:00:00") is 10:00 UTC yesterday in epoch milliseconds. time must be in
        // HH:mm:ss form for Instant.parse.
        return Instant.parse(LocalDate.now(ZoneOffset.UTC).minusDays(daysAgo) + "T" + time + "Z").toEpochMilli();
    }

    /** The text at the JSON pointer in each element of the array. */
    public static List<String> values(Iterable<JsonNode> array, String pointer) {
        List<String> values = new ArrayList<>();
        // asText(null) gives null for a missing node, so an element that lacks the field shows up
        // as null rather than being skipped. An empty pointer selects the element itself.
        array.forEach(n -> values.add(n.at(pointer).asText(null)));
        return values;
    }

    @Override
    public void close() throws Exception {
        host.close();
    }
}
