// Stand-in for mobile-ffmpeg's FFmpeg (com.arthenica.mobileffmpeg): runs Debian's ffmpeg with the same arguments.
package com.arthenica.mobileffmpeg;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong nextExecutionId = new AtomicLong(3000);
    private static final Map<Long, Process> running = new ConcurrentHashMap<>();
    private static final Set<Long> cancelled = ConcurrentHashMap.newKeySet();
    private static final ExecutorService asyncExecutor = Executors.newCachedThreadPool();

    /** Splits the command on spaces; single or double quotes group a part and are dropped. */
    public static int execute(String command) {
        return execute(parseArguments(command));
    }

    public static int execute(String... arguments) {
        return run(nextExecutionId.getAndIncrement(), arguments);
    }

    public static long executeAsync(String command, ExecuteCallback callback) {
        return executeAsync(parseArguments(command), callback);
    }

    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        long id = nextExecutionId.getAndIncrement();
        asyncExecutor.submit(() -> callback.apply(id, run(id, arguments)));
        return id;
    }

    /** Stops the run with this id (also one not started yet); it returns RETURN_CODE_CANCEL. */
    public static void cancel(long executionId) {
        cancelled.add(executionId);
        Process process = running.get(executionId);
        if (process != null) process.destroy();
    }

    private static int run(long id, String[] arguments) {
        // Unlike mobile-ffmpeg, which runs ffmpeg in-process through its native library, this stub
        // starts an ffmpeg executable found on the PATH and puts two options ahead of the caller's
        // arguments.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-nostdin"));
        command.addAll(Arrays.asList(arguments));
        try {
            if (cancelled.remove(id)) return Config.RETURN_CODE_CANCEL;
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            running.put(id, process);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            }
            int rc = process.waitFor();
            Config.lastCommandOutput = output.toString();
            return cancelled.remove(id) ? Config.RETURN_CODE_CANCEL : rc;
        } catch (Exception e) {
            Config.lastCommandOutput = String.valueOf(e);
            return 1;
        } finally {
            running.remove(id);
        }
    }

    static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        boolean inArgument = false;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0; else current.append(c);
            } else if (c == '"' || c == '\'') {
                quote = c;
                inArgument = true;
            } else if (c == ' ') {
                if (inArgument) arguments.add(current.toString());
                current.setLength(0);
                inArgument = false;
            } else {
                current.append(c);
                inArgument = true;
            }
        }
        if (inArgument) arguments.add(current.toString());
        return arguments.toArray(new String[0]);
    }
}
