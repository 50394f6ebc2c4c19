/*
 * Copies the jar named by the first argument into the jar named by the second, one entry at a
 * time. Each class file is rewritten through an ASM ClassRemapper so that every type name it
 * references passes through map, and the class entry's own path is renamed by the same rule. Other
 * entries are copied as they are. If a renamed entry's name was already written, that entry is
 * dropped.
 */
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/** Renames the support-library percent classes to their androidx names (jar in, jar out). */
public class Jetify {
    static String map(String name) {
        // This check must come before the general percent rule. The prefix
        // "android/support/percent/" is 24 characters, so "android/support/percent/R$id" becomes
        // "androidx/percentlayout/R$id" rather than a name under widget.
        if (name.startsWith("android/support/percent/R")) return "androidx/percentlayout/" + name.substring(24);
        if (name.startsWith("android/support/percent/")) return "androidx/percentlayout/widget/" + name.substring(24);
        if (name.startsWith("android/support/v4/view/")) return "androidx/core/view/" + name.substring(24);
        // "android/support/annotation/" is 27 characters, so only the simple name and any
        // subpackage are kept.
        if (name.startsWith("android/support/annotation/")) return "androidx/annotation/" + name.substring(27);
        return name;
    }

    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override public String map(String internalName) { return Jetify.map(internalName); }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            Set<String> seen = new HashSet<>();
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                String name = e.getName();
                if (name.endsWith(".class")) {
                    ClassReader reader = new ClassReader(data);
                    // With flags 0 the writer keeps the max sizes and frames as read from the
                    // input, with their type names remapped, instead of computing them again.
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, remapper), 0);
                    data = writer.toByteArray();
                    // Drops ".class" (6 characters) before mapping. For example,
                    // "android/support/v4/view/ViewCompat.class" becomes
                    // "androidx/core/view/ViewCompat.class".
                    name = map(name.substring(0, name.length() - 6)) + ".class";
                }
                // ZipOutputStream rejects a repeated entry name, so only the first entry that maps
                // to a given name is kept.
                if (!seen.add(name)) continue;
                out.putNextEntry(new ZipEntry(name));
                out.write(data);
                out.closeEntry();
            }
        }
    }
}
