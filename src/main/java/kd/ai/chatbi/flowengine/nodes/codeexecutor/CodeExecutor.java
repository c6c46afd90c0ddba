/*
 * Runs a python3 code block in a child process. The code plus a fixed runner is written to a temp
 * script, the inputs are sent as JSON on stdin, and the JSON between the result markers on stdout
 * becomes the returned map. Both output streams are drained on daemon threads while the process
 * runs, and the script is deleted whatever the outcome. A run is bounded by a one-minute timeout,
 * and a non-zero exit, missing markers, a timeout or an interrupt all surface as
 * FlowEngineException.
 */
package kd.ai.chatbi.flowengine.nodes.codeexecutor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.ai.chatbi.flowengine.exception.FlowEngineException;

/**
 * Runs workflow code on the local interpreter (python3). The code must define main(**inputs); the
 * inputs go in as JSON on stdin and main's result comes back as JSON between markers on stdout.
 */
public class CodeExecutor {
    /**
     * Wraps the JSON result so anything else main writes to stdout is ignored; only the text
     * between the first and the last marker is parsed.
     */
    private static final String RESULT_TAG = "<<CODE_EXECUTION_RESULT>>";
    /**
     * Counted from after the inputs are written, not from process start.
     */
    private static final long TIMEOUT_MS = 60000L;

    /**
     * Appended after the user code; the leading blank lines end any open block, default=str turns
     * values JSON cannot encode into their str form, and ensure_ascii=False keeps non-ASCII text,
     * which PYTHONIOENCODING then writes as UTF-8.
     */
    private static final String PYTHON_RUNNER = "\n\nif __name__ == '__main__':\n"
            + "    import json as __json, sys as __sys\n"
            + "    __inputs = __json.loads(__sys.stdin.read())\n"
            + "    __output = main(**__inputs)\n"
            + "    __sys.stdout.write('" + RESULT_TAG + "' + __json.dumps(__output, ensure_ascii=False, default=str) + '" + RESULT_TAG + "')\n";

    /**
     * Returns what main(**inputs) returns. With strict, that must be a dict; otherwise a value that
     * is not a dict comes back as {"result": value}. A missing interpreter gives an IOException
     * whose message names it; a failing script gives a FlowEngineException with its error output,
     * which does not name the interpreter (the run log tells a missing interpreter by that name).
     */
    public static Map<String, Object> executeWorkflowCodeTemplate(String language, String code, Map<String, Object> inputs, boolean strict) throws IOException {
        if (!"python3".equals(language)) {
            throw new FlowEngineException("Unsupported code language: " + language);
        }
        // Created before the try so the finally can always delete it.
        File script = File.createTempFile("workflow_code_", ".py");
        try {
            Files.write(script.toPath(), (code + PYTHON_RUNNER).getBytes(StandardCharsets.UTF_8));
            // The language text is the command itself, so "python3" must be found on the PATH of
            // this JVM process.
            ProcessBuilder builder = new ProcessBuilder(language, script.getAbsolutePath());
            builder.environment().put("PYTHONIOENCODING", "utf-8");
            Process process = builder.start();
            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            // The readers start before stdin is written and before the wait, so a script that
            // writes a lot cannot block on a full pipe.
            Thread outReader = copy(process.getInputStream(), stdout);
            Thread errReader = copy(process.getErrorStream(), stderr);
            // Closing stdin sends end of file, which sys.stdin.read() in the runner waits for.
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write(JSON.toJSONString(inputs == null ? new HashMap<>() : inputs,
                        SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
            }
            if (!process.waitFor(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                // The reader threads are daemons and are not joined on this path, so they cannot
                // hold up the caller.
                process.destroyForcibly();
                throw new FlowEngineException("Code run timed out after " + TIMEOUT_MS + " ms");
            }
            // Joining makes sure all output is in the buffers before it is read; the streams end
            // once the process has exited.
            outReader.join();
            errReader.join();
            String out = new String(stdout.toByteArray(), StandardCharsets.UTF_8);
            int start = out.indexOf(RESULT_TAG);
            int end = out.lastIndexOf(RESULT_TAG);
            // end <= start covers a single marker; in every failing case only stderr is reported,
            // such as a Python traceback.
            if (process.exitValue() != 0 || start < 0 || end <= start) {
                throw new FlowEngineException("Code run failed: "
                        + new String(stderr.toByteArray(), StandardCharsets.UTF_8).trim());
            }
            Object result = JSON.parse(out.substring(start + RESULT_TAG.length(), end));
            // A JSON object in the output parses to a JSONObject, which is itself a Map.
            if (result instanceof JSONObject) {
                return (JSONObject) result;
            }
            if (strict) {
                throw new FlowEngineException("main() must return a dict, got: " + result);
            }
            // Non-strict example: main returning 5 gives {"result": 5}.
            Map<String, Object> wrapped = new HashMap<>();
            wrapped.put("result", result);
            return wrapped;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new FlowEngineException("Code run interrupted", e);
        } finally {
            Files.deleteIfExists(script.toPath());
        }
    }

    private static Thread copy(InputStream in, ByteArrayOutputStream out) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            int n;
            try {
                // Stops at end of stream (-1); an IOException ends the copy quietly, keeping what
                // was read so far.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
