package com.lanvebex.enosysteminfra.enosysjarstarter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Runs a part's main class in a child JVM, as a user would; the tests of every part use it. */
final class ChildJvm
{
    /** What the child JVM gave. */
    record Result(int code, String out, String err)
    {
    }

    private ChildJvm()
    {
    }

    /**
     * Runs the main class of classes.get(0) in the folder, on a class path made of the places the
     * classes were loaded from (so without the test classes). Words starting with -D are JVM
     * options, the others its arguments. The cleared variables are taken out of the child's
     * environment before env is added.
     */
    static Result run(Path folder, List<Class<?>> classes, List<String> cleared, Map<String, String> env,
                      String... words) throws Exception
    {
        Set<String> classPath = new LinkedHashSet<>();
        for (Class<?> type : classes)
        {
            classPath.add(Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString());
        }
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", String.join(File.pathSeparator, classPath)));
        List<String> arguments = new ArrayList<>();
        for (String word : words)
        {
            (word.startsWith("-D") ? command : arguments).add(word);
        }
        command.add(classes.get(0).getName());
        command.addAll(arguments);
        Path err = folder.resolve("stderr.txt");
        ProcessBuilder builder = new ProcessBuilder(command).directory(folder.toFile()).redirectError(err.toFile());
        builder.environment().keySet().removeAll(cleared);
        builder.environment().putAll(env);
        Process process = builder.start();
        String out = new String(process.getInputStream().readAllBytes(), UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new Result(process.exitValue(), out, Files.readString(err));
    }
}
