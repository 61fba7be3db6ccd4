/*
 * Runs an external program through commons-exec and keeps its exit value and its output and error
 * text, split into lines, for reading afterwards. The factory hands out a new executor on every
 * call. An executor holds the results of its latest exec in fields, so the getters only reflect
 * the most recent run. setEnvMap must be called before exec to take effect.
 */
package com.selretec.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.environment.EnvironmentUtils;

/**
 * Creates executors that run commands with commons-exec. The arguments reach the command as given,
 * with no shell and no quoting in between.
 */
public class DefaultCommandExecutorFactory implements CommandExecutorFactory {
    @Override
    public CommandExecutor createCommandExecutor() {
        return new DefaultCommandExecutor();
    }

    private static class DefaultCommandExecutor implements CommandExecutor {
        /**
         * Extra variables for the child process. When this is empty, the child inherits this
         * process's environment unchanged.
         */
        private Map<String, String> envMap = Collections.emptyMap();
        private List<String> command = Collections.emptyList();
        private int exitValue;
        private List<String> output = Collections.emptyList();
        private List<String> error = Collections.emptyList();

        @Override
        public int exec(List<String> command, String stdinInput) throws Exception {
            this.command = command;
            // The first element is the program and the rest are its arguments. An empty list fails
            // here with an index exception.
            CommandLine commandLine = new CommandLine(command.get(0));
            for (String argument : command.subList(1, command.size())) {
                // false tells CommandLine not to wrap an argument that contains spaces or quotes
                // in quotes of its own.
                commandLine.addArgument(argument, false);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            DefaultExecutor executor = new DefaultExecutor();
            // With no exit values set, commons-exec treats no code as a failure. A failing command
            // therefore returns its code here instead of throwing.
            executor.setExitValues(null);
            executor.setStreamHandler(new PumpStreamHandler(out, err, stdinInput == null ? null
                    : new ByteArrayInputStream(stdinInput.getBytes(Charset.defaultCharset()))));
            // A null environment makes commons-exec use this process's own environment. A
            // non-empty envMap is laid over a copy of it, so the given variables add to or replace
            // inherited ones rather than being all the child sees.
            Map<String, String> environment = null;
            if (!envMap.isEmpty()) {
                environment = new HashMap<String, String>(EnvironmentUtils.getProcEnvironment());
                environment.putAll(envMap);
            }
            exitValue = executor.execute(commandLine, environment);
            output = toLines(out);
            error = toLines(err);
            return exitValue;
        }

        private static List<String> toLines(ByteArrayOutputStream stream) {
            String text = new String(stream.toByteArray(), Charset.defaultCharset());
            // Splitting empty text would give one empty line, so empty output yields an empty list
            // instead.
            if (text.isEmpty()) {
                return new ArrayList<String>();
            }
            // split drops trailing empty strings, so "a\r\nb\n" gives [a, b].
            return new ArrayList<String>(Arrays.asList(text.split("\r?\n")));
        }

        @Override
        public List<String> getOutput() {
            return output;
        }

        @Override
        public List<String> getError() {
            return error;
        }

        @Override
        public void setEnvMap(Map<String, String> envMap) {
            this.envMap = envMap;
        }

        @Override
        public String toString() {
            return command + " exit value " + exitValue + ", output " + output + ", error " + error;
        }
    }
}
