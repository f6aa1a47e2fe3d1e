/*
 * Stand-in for libp7zip's P7ZipApi (com.hzy.libp7zip, hzy3774; native p7zip, not served): runs a
 * 7z command line ('7z a [-t7z] <archive> <files...>' to create, '7z x <archive> [-o<dir>]' to
 * extract; arguments may be single- or double-quoted; -mx/-y and other switches are accepted),
 * here with Apache commons-compress. Returns 7z's exit codes: 0 ok, 2 fatal error, 7 bad command.
 */
package com.hzy.libp7zip;

import com.hzy.lib7z.Z7Extractor;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class P7ZipApi {
    private static final int EXIT_OK = 0;
    private static final int EXIT_FATAL = 2;
    private static final int EXIT_COMMAND = 7;

    public static int executeCommand(String command) {
        List<String> args = split(command);
        if (args.size() < 3 || !"7z".equals(args.get(0))) {
            return EXIT_COMMAND;
        }
        String op = args.get(1);
        List<String> files = new ArrayList<>();
        String outDir = null;
        for (int i = 2; i < args.size(); i++) {
            String a = args.get(i);
            // Every switch except -o is ignored here, so -t, -mx and -y have no effect, whereas
            // p7zip acts on them; for -o, the text after the switch is taken as the output folder.
            if (a.startsWith("-")) {
                if (a.startsWith("-o")) {
                    outDir = a.substring(2);
                }
                continue;
            }
            files.add(a);
        }
        if (files.isEmpty()) {
            return EXIT_COMMAND;
        }
        try {
            switch (op) {
                case "a":
                    if (files.size() < 2) {
                        return EXIT_COMMAND;
                    }
                    create(new File(files.get(0)), files.subList(1, files.size()));
                    return EXIT_OK;
                // 7z's e command extracts every file into one folder and drops the stored paths;
                // this stub treats e the same as x and keeps the folder structure.
                case "x":
                case "e":
                    File archive = new File(files.get(0));
                    // Without -o, p7zip extracts into the current working folder; this stub uses
                    // the archive's own folder instead.
                    String target = outDir != null ? outDir : archive.getAbsoluteFile().getParent();
                    return Z7Extractor.extractFile(archive.getPath(), target, null) == 0 ? EXIT_OK : EXIT_FATAL;
                default:
                    return EXIT_COMMAND;
            }
        } catch (IOException e) {
            return EXIT_FATAL;
        }
    }

    private static void create(File archive, List<String> inputs) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
            for (String path : inputs) {
                File f = new File(path);
                add(out, f, f.getName());
            }
        }
    }

    private static void add(SevenZOutputFile out, File f, String name) throws IOException {
        if (!f.exists()) {
            throw new IOException("no such file: " + f);
        }
        SevenZArchiveEntry entry = out.createArchiveEntry(f, name);
        out.putArchiveEntry(entry);
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
        }
        out.closeArchiveEntry();
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) {
            for (File c : children) {
                add(out, c, name + "/" + c.getName());
            }
        }
    }

    private static List<String> split(String command) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char quote = 0;
        boolean has = false;
        for (char ch : command.trim().toCharArray()) {
            if (quote != 0) {
                if (ch == quote) {
                    quote = 0;
                } else {
                    cur.append(ch);
                }
            } else if (ch == '\'' || ch == '"') {
                quote = ch;
                has = true;
            } else if (Character.isWhitespace(ch)) {
                if (has || cur.length() > 0) {
                    out.add(cur.toString());
                    cur.setLength(0);
                    has = false;
                }
            } else {
                cur.append(ch);
            }
        }
        if (has || cur.length() > 0) {
            out.add(cur.toString());
        }
        return out;
    }
}
